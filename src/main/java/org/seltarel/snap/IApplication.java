package org.seltarel.snap;

import dermi.ERemote;
import dermi.core.NodeHandle;
import dermi.exception.RemoteException;

/**
 * The calls that other nodes make on an application through its remote reference.
 */
public interface IApplication extends ERemote {
    /**
     * Answers the web address of a running instance, made of host, port and application context.
     */
    public String getAppInstance(String appP2PUrl) throws RemoteException;

    /**
     * Deploys a replica of the application for the caller's node.
     */
    public Object deploySnapAppReplica(NodeHandle nh, String p2pUrl, String webAppDir)
        throws ApplicationDeploymentException, RemoteException;

    /**
     * Starts another database of the group; the tests pass a size of zero.
     */
    public void startNewDatabaseInstance(NodeHandle nh, String dbGroup, int clusterSize)
        throws RemoteException;
}
