/*
 * Stand-in for p2pcm's ComponentUtil: describes components for their factories and publishes a
 * component class in the registry under 'p2pcm://<class name>'.
 */
package org.seltarel.p2pcm;

import dermi.Registry;
import dermi.exception.ComponentMetadataIncompleteException;
import dermi.exception.RemoteException;
import dermi.util.ByteWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class ComponentUtil {
    public static Properties getComponentProperties(Class factory, Class iface, Class impl)
        throws ComponentMetadataIncompleteException {
        if (!ComponentFactory.class.isAssignableFrom(factory) || !iface.isAssignableFrom(impl)) {
            throw new ComponentMetadataIncompleteException(impl.getName() + " is not a component of "
                    + iface.getName() + " made by " + factory.getName() + ".");
        }
        Properties p = new Properties();
        p.setProperty("p2pcm.interface", iface.getName());
        return p;
    }

    /** Reads a component's class file up to the end of in, which stays open, and publishes it. */
    public static void deployComponent(InputStream in) throws IOException, RemoteException {
        byte[] code = in.readAllBytes();
        String name = new ClassLoader(ComponentUtil.class.getClassLoader()) {
            String nameOf() {
                return defineClass(null, code, 0, code.length).getName();
            }
        }.nameOf();
        Registry.bindSer("p2pcm://" + name, new ByteWrapper(code));
    }
}
