/*
 * Stand-in for DERMI's FileRegistry: hands out remote references. A reference finds, at each call,
 * an object exported under its 'dermi.classID' in this process: the one on the node given as the
 * call's first argument when that is a NodeHandle, else any. With none exported the call fails
 * with a RemoteException, as a call to an absent remote object does.
 */
package dermi.registry;

import dermi.ERemote;
import dermi.core.NodeHandle;
import dermi.exception.RemoteException;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class FileRegistry {
    private static final Map<String, Map<NodeHandle, Object>> exported = new HashMap<>();

    public static synchronized void export(String classID, NodeHandle node, Object object) {
        exported.computeIfAbsent(classID, k -> new LinkedHashMap<>()).put(node, object);
    }

    private static synchronized Object exportedObject(String classID, Object node) {
        Map<NodeHandle, Object> objects = exported.getOrDefault(classID, Map.of());
        if (node instanceof NodeHandle) {
            return objects.get(node);
        }
        return objects.isEmpty() ? null : objects.values().iterator().next();
    }

    /** A proxy of the remote interfaces of 'dermi.className' for the object 'dermi.classID'. */
    public static ERemote loadERef(Properties props) throws RemoteException {
        String classID = props.getProperty("dermi.classID");
        List<Class<?>> remotes = new ArrayList<>();
        Class<?> type;
        try {
            type = Class.forName(props.getProperty("dermi.className"));
        } catch (ClassNotFoundException e) {
            throw new RemoteException(e);
        }
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Class<?> i : c.getInterfaces()) {
                if (ERemote.class.isAssignableFrom(i)) {
                    remotes.add(i);
                }
            }
        }
        InvocationHandler call = new InvocationHandler() {
            public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
                if (m.getDeclaringClass() == Object.class) {
                    return m.invoke(this, args);
                }
                Object target = exportedObject(classID, args == null ? null : args[0]);
                if (target == null) {
                    throw new RemoteException("No remote object '" + classID + "' is exported"
                            + (args != null && args[0] instanceof NodeHandle ? " on node " + args[0] : "") + ".");
                }
                try {
                    return m.invoke(target, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            }
        };
        return (ERemote) Proxy.newProxyInstance(type.getClassLoader(), remotes.toArray(new Class<?>[0]), call);
    }
}
