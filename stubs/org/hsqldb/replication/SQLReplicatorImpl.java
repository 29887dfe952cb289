/*
 * Stand-in for the replication layer's SQLReplicator. It reaches the group's databases that are
 * open in this process: the application's own (dbDataPath and appContext of the group's metadata in
 * the registry) and the replicas under /otherDBs/. Shutting a database down also stops the HSQLDB
 * server that served it.
 */
package org.hsqldb.replication;

import dermi.Registry;
import dermi.exception.RemoteException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Hashtable;

import org.hsqldb.DatabaseManager;
import org.seltarel.p2pcm.InterfaceNotFoundException;

public class SQLReplicatorImpl implements SQLReplicator {
    private final String group;

    public SQLReplicatorImpl(String group) {
        this.group = group;
    }

    public Object queryInterface(String name) throws InterfaceNotFoundException {
        if (!name.startsWith(SQLReplicator.class.getName())) {
            throw new InterfaceNotFoundException("SQLReplicator does not serve " + name + ".");
        }
        return this;
    }

    public void shutdown() throws RemoteException {
        Hashtable metadata = (Hashtable) Registry.lookupSer(group + "_METADATA");
        String own = "" + metadata.get("dbDataPath") + metadata.get("appContext");
        String replica = "/otherDBs/" + group.replace('/', '_').replace(':', '_');
        int stopped = 0;
        for (Object uri : DatabaseManager.getDatabaseURIs()) {
            if (uri.toString().endsWith(own) || uri.toString().endsWith(replica)) {
                try (Connection c = DriverManager.getConnection("jdbc:hsqldb:" + uri, "sa", "")) {
                    c.createStatement().execute("SHUTDOWN");
                    stopped++;
                } catch (SQLException e) {
                    throw new RemoteException(e);
                }
            }
        }
        if (stopped == 0) {
            throw new RemoteException("No database of group '" + group + "' is running.");
        }
    }

    public void close() {
    }
}
