/*
 * Stand-in for DERMI's DermiRemoteObject: an object that joins the overlay as the node that its
 * settings name and is exported there under its 'dermi.classID'.
 */
package dermi;

import dermi.core.OverlayConnection;
import dermi.exception.RemoteException;
import dermi.registry.FileRegistry;

import java.util.Properties;

public class DermiRemoteObject implements ERemote {
    protected OverlayConnection conn;

    public DermiRemoteObject() {
    }

    public DermiRemoteObject(Properties env) throws RemoteException {
        if (!Registry.isConnected()) {
            Registry.join(env);
        }
        conn = OverlayConnection.join(env);
        FileRegistry.export(env.getProperty("dermi.classID"), conn.getLocalNodeHandle(), this);
    }
}
