/* Stand-in for the replication layer's group membership service. */
package org.hsqldb.replication;

import dermi.ERemote;
import dermi.core.NodeHandle;
import dermi.exception.RemoteException;

import java.util.Collection;

public interface Membership extends ERemote {
    void join(NodeHandle nodeHandle, boolean databaseActive) throws RemoteException;

    Collection<MembershipData> getMembers() throws RemoteException;

    ERemote getERef();
}
