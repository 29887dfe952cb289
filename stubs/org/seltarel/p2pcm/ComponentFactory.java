/*
 * Stand-in for p2pcm's ComponentFactory: makes the instance of its component for a group. Given a
 * configuration file, it joins the registry that the file names when not yet joined.
 */
package org.seltarel.p2pcm;

import dermi.Registry;
import dermi.exception.RemoteException;

import java.util.Properties;

public abstract class ComponentFactory {
    private final String iface;

    protected ComponentFactory(Properties componentProperties, String configFile) throws RemoteException {
        iface = componentProperties.getProperty("p2pcm.interface");
        if (configFile != null && !Registry.isConnected()) {
            Registry.loadRegistry(configFile);
        }
    }

    public Object createInstance(String ifaceName, String group) throws InterfaceNotFoundException {
        if (!ifaceName.equals(iface)) {
            throw new InterfaceNotFoundException(getClass().getName() + " does not serve " + ifaceName + ".");
        }
        return create(group);
    }

    protected abstract Object create(String group);
}
