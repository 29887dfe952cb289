/*
 * Stand-in for the replication layer's membership service: a group's members are kept in the
 * registry, so every process sees them. A node that joins again replaces its earlier entry; one
 * that joins with its database running exports the group's SQLReplicator, to be reached from other
 * processes.
 */
package org.hsqldb.replication;

import dermi.ERemote;
import dermi.Registry;
import dermi.core.NodeHandle;
import dermi.exception.NotBoundException;
import dermi.exception.RemoteException;
import dermi.registry.FileRegistry;

import java.util.Vector;

public class MembershipImpl implements Membership {
    private final String group, members;

    public MembershipImpl(String group) {
        this.group = group;
        members = Membership.class.getName() + "$" + group + "$Members";
    }

    public void join(NodeHandle nodeHandle, boolean databaseActive) throws RemoteException {
        synchronized (Membership.class) {
            Vector<MembershipData> m = getMembers();
            m.removeIf(d -> d.getNodeHandle().equals(nodeHandle));
            m.add(new MembershipData(nodeHandle, databaseActive));
            Registry.bindSer(members, m);
        }
        if (databaseActive) {
            FileRegistry.export(SQLReplicatorImpl.classID(group), nodeHandle, new SQLReplicatorImpl(group));
        }
    }

    public Vector<MembershipData> getMembers() throws RemoteException {
        try {
            return (Vector<MembershipData>) Registry.lookupSer(members);
        } catch (NotBoundException e) {
            return new Vector<>();
        }
    }

    public ERemote getERef() {
        return this;
    }
}
