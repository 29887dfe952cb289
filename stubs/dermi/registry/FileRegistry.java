/*
 * Stand-in for DERMI's FileRegistry: hands out remote references. An object is exported on a node
 * under its 'dermi.classID', and the registry lists the nodes that export each classID, so every
 * process can find them. A call through a reference goes to the node given as the call's first
 * argument when that is a NodeHandle, else to an object exported in this process, else to a node
 * that the registry lists. A call to another process travels over that node's socket: the classID,
 * the method and the arguments go serialized, and the result, or the exception that the method
 * threw, comes back. With no such object reachable the call fails with a RemoteException, as a call
 * to an absent remote object does.
 */
package dermi.registry;

import dermi.ERemote;
import dermi.Registry;
import dermi.core.NodeHandle;
import dermi.exception.NotBoundException;
import dermi.exception.RemoteException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import rice.pastry.dist.DistNodeHandle;

public class FileRegistry {
    private static final String EXPORTERS = "dermi://exported/";
    private static final String RETURNED = "returned", THREW = "threw", ABSENT = "absent";
    private static final Map<String, Map<NodeHandle, Object>> exported = new HashMap<>();

    /** Exports object on node, a node of this process, and lists the node as an exporter of classID. */
    public static void export(String classID, NodeHandle node, Object object) throws RemoteException {
        synchronized (FileRegistry.class) {
            exported.computeIfAbsent(classID, k -> new LinkedHashMap<>()).put(node, object);
        }
        synchronized (Registry.class) {
            Vector<NodeHandle> nodes = exporters(classID);
            if (!nodes.contains(node)) {
                nodes.add(node);
                Registry.bindSer(EXPORTERS + classID, nodes);
            }
        }
    }

    private static Vector<NodeHandle> exporters(String classID) throws RemoteException {
        try {
            return (Vector<NodeHandle>) Registry.lookupSer(EXPORTERS + classID);
        } catch (NotBoundException e) {
            return new Vector<>();
        }
    }

    private static synchronized Object exportedObject(String classID, Object node) {
        Map<NodeHandle, Object> objects = exported.getOrDefault(classID, Map.of());
        if (node instanceof NodeHandle) {
            return objects.get(node);
        }
        return objects.isEmpty() ? null : objects.values().iterator().next();
    }

    /** Runs a call on an object of this process: its result, or the exception it threw. */
    private static Object[] run(Object target, Method m, Object[] args) throws IllegalAccessException {
        try {
            return new Object[] {RETURNED, m.invoke(target, args)};
        } catch (InvocationTargetException e) {
            return new Object[] {THREW, e.getCause()};
        }
    }

    /** Serves one connection to the socket of node: a call {classID, interface, method, parameter types, arguments}. */
    public static void serve(Socket socket, NodeHandle node) {
        try (socket) {
            Object[] call = (Object[]) new ObjectInputStream(socket.getInputStream()).readObject();
            Object target = exportedObject((String) call[0], node);
            Object[] reply = new Object[] {ABSENT, null};
            if (target != null) {
                Method m = ((Class<?>) call[1]).getMethod((String) call[2], (Class<?>[]) call[3]);
                reply = run(target, m, (Object[]) call[4]);
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                new ObjectOutputStream(bytes).writeObject(reply);
            } catch (IOException e) {
                bytes.reset();
                new ObjectOutputStream(bytes).writeObject(new Object[] {THREW, new RemoteException(e)});
            }
            socket.getOutputStream().write(bytes.toByteArray());
        } catch (IOException | ReflectiveOperationException | ClassCastException e) {
            // A probe of whether the node is alive sends nothing; a broken call leaves the caller
            // without an answer, which it takes for an unreachable node.
        }
    }

    /** Sends a call to node; the reply, or null when the node cannot be reached. */
    private static Object[] send(NodeHandle node, Object[] call) {
        try (Socket socket = new Socket()) {
            socket.connect(((DistNodeHandle) node).getAddress(), 1000);
            ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
            out.writeObject(call);
            out.flush();
            return (Object[]) new ObjectInputStream(socket.getInputStream()).readObject();
        } catch (IOException | ClassNotFoundException e) {
            return null;
        }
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
                Object first = args == null ? null : args[0];
                Object target = exportedObject(classID, first);
                Object[] reply = target == null ? null : run(target, m, args);
                List<NodeHandle> nodes = first instanceof NodeHandle ? List.of((NodeHandle) first) : exporters(classID);
                for (int i = 0; i < nodes.size() && (reply == null || reply[0].equals(ABSENT)); i++) {
                    reply = send(nodes.get(i), new Object[] {classID, m.getDeclaringClass(), m.getName(), m.getParameterTypes(), args});
                }
                if (reply == null || reply[0].equals(ABSENT)) {
                    throw new RemoteException("No remote object '" + classID + "' is exported"
                            + (first instanceof NodeHandle ? " on node " + first : "") + ".");
                }
                if (reply[0].equals(THREW)) {
                    throw (Throwable) reply[1];
                }
                return reply[1];
            }
        };
        return (ERemote) Proxy.newProxyInstance(type.getClassLoader(), remotes.toArray(new Class<?>[0]), call);
    }
}
