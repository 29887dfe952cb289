/* Stand-in for the replication layer's MembershipData: a member node and whether its database runs. */
package org.hsqldb.replication;

import dermi.core.NodeHandle;

import java.io.Serializable;

public class MembershipData implements Serializable {
    private final NodeHandle nodeHandle;
    private final boolean databaseActive;

    public MembershipData(NodeHandle nodeHandle, boolean databaseActive) {
        this.nodeHandle = nodeHandle;
        this.databaseActive = databaseActive;
    }

    public NodeHandle getNodeHandle() {
        return nodeHandle;
    }

    public boolean isDatabaseActive() {
        return databaseActive;
    }
}
