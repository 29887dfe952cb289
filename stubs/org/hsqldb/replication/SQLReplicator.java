/* Stand-in for the replication layer's SQLReplicator, which drives a group's replicated databases. */
package org.hsqldb.replication;

import dermi.exception.RemoteException;

import org.seltarel.p2pcm.InterfaceNotFoundException;

public interface SQLReplicator {
    Object queryInterface(String name) throws InterfaceNotFoundException;

    void shutdown() throws RemoteException;

    void close();
}
