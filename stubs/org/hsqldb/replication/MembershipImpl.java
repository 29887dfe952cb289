/*
 * Stand-in for the replication layer's membership service: a group's members are kept in the
 * registry, so every process sees them. A node that joins again replaces its earlier entry.
 */
package org.hsqldb.replication;

import dermi.ERemote;
import dermi.Registry;
import dermi.core.NodeHandle;
import dermi.exception.NotBoundException;
import dermi.exception.RemoteException;

import java.util.Vector;

public class MembershipImpl implements Membership {
    private final String members;

    public MembershipImpl(String group) {
        members = Membership.class.getName() + "$" + group + "$Members";
    }

    public void join(NodeHandle nodeHandle, boolean databaseActive) throws RemoteException {
        synchronized (Membership.class) {
            Vector<MembershipData> m = getMembers();
            m.removeIf(d -> d.getNodeHandle().equals(nodeHandle));
            m.add(new MembershipData(nodeHandle, databaseActive));
            Registry.bindSer(members, m);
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
