/*
 * Stand-in for the replication layer's SQLReplicator. A node that joins a group with its database
 * running exports the group's replicator (see MembershipImpl). shutdown() reaches that replicator
 * on every member node, whichever process runs it, and each stops the group's databases of its own
 * process: the application's own (dbDataPath and appContext of the group's metadata in the
 * registry) and the replicas under /otherDBs/. Shutting a database down also stops the HSQLDB
 * server that served it.
 */
package org.hsqldb.replication;

import dermi.Registry;
import dermi.core.NodeHandle;
import dermi.exception.RemoteException;
import dermi.registry.FileRegistry;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Properties;

import org.hsqldb.DatabaseManager;
import org.hsqldb.jdbcDriver;
import org.seltarel.p2pcm.InterfaceNotFoundException;

public class SQLReplicatorImpl implements SQLReplicator, SQLReplicatorRemote {
    private final String group;

    public SQLReplicatorImpl(String group) {
        this.group = group;
    }

    /** The classID under which a node exports the group's replicator. */
    static String classID(String group) {
        return SQLReplicatorRemote.class.getName() + "$" + group;
    }

    public Object queryInterface(String name) throws InterfaceNotFoundException {
        if (!name.startsWith(SQLReplicator.class.getName())) {
            throw new InterfaceNotFoundException("SQLReplicator does not serve " + name + ".");
        }
        return this;
    }

    public void shutdown() throws RemoteException {
        Properties ref = new Properties();
        ref.setProperty("dermi.className", SQLReplicatorImpl.class.getName());
        ref.setProperty("dermi.classID", classID(group));
        SQLReplicatorRemote replicators = (SQLReplicatorRemote) FileRegistry.loadERef(ref);
        int stopped = 0;
        for (MembershipData member : new MembershipImpl(group).getMembers()) {
            try {
                stopped += replicators.shutdown(member.getNodeHandle());
            } catch (RemoteException e) {
                System.out.println("Databases on node " + member.getNodeHandle() + " not shut down: " + e.getMessage());
            }
        }
        if (stopped == 0) {
            throw new RemoteException("No database of group '" + group + "' is running.");
        }
    }

    public int shutdown(NodeHandle node) throws RemoteException {
        Hashtable metadata = (Hashtable) Registry.lookupSer(group + "_METADATA");
        String own = "" + metadata.get("dbDataPath") + metadata.get("appContext");
        String replica = "/otherDBs/" + group.replace('/', '_').replace(':', '_');
        int stopped = 0;
        for (Object uri : DatabaseManager.getDatabaseURIs()) {
            if (uri.toString().endsWith(own) || uri.toString().endsWith(replica)) {
                Properties user = new Properties();
                user.setProperty("user", "sa");
                user.setProperty("password", "");
                try (Connection c = new jdbcDriver().connect("jdbc:hsqldb:" + uri, user)) {
                    c.createStatement().execute("SHUTDOWN");
                    stopped++;
                } catch (SQLException e) {
                    throw new RemoteException(e);
                }
            }
        }
        return stopped;
    }

    public void close() {
    }
}
