/*
 * Stand-in for the replication layer's remote view of an SQLReplicator: the calls that reach the
 * group's replicator on one node.
 */
package org.hsqldb.replication;

import dermi.ERemote;
import dermi.core.NodeHandle;
import dermi.exception.RemoteException;

public interface SQLReplicatorRemote extends ERemote {
    /** Shuts down the group's databases that run on node; returns how many. */
    int shutdown(NodeHandle node) throws RemoteException;
}
