/*
 * Stand-in for a DERMI node's connection to the overlay. A node is a socket that listens at the
 * address that the 'dermi.node.host' and 'dermi.node.port' settings name; one node per address
 * serves every object of this process, and the calls that other processes send to the objects
 * exported on it (FileRegistry). The nodes that joined are listed in the registry, which is how a
 * node knows the others.
 */
package dermi.core;

import dermi.Registry;
import dermi.exception.NotBoundException;
import dermi.exception.RemoteException;
import dermi.registry.FileRegistry;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import rice.pastry.dist.DistNodeHandle;

public class OverlayConnection {
    private static final String NODES = "dermi://overlay/nodes";
    private static final Map<InetSocketAddress, OverlayConnection> local = new HashMap<>();
    private final DistNodeHandle handle;

    /** Joins the overlay as the node that env names, or returns that node when it already joined. */
    public static synchronized OverlayConnection join(Properties env) throws RemoteException {
        InetSocketAddress address = new InetSocketAddress(env.getProperty("dermi.node.host", "127.0.0.1"),
                Integer.parseInt(env.getProperty("dermi.node.port", "9700")));
        OverlayConnection c = local.get(address);
        if (c == null) {
            c = new OverlayConnection(address);
            local.put(address, c);
        }
        return c;
    }

    private OverlayConnection(InetSocketAddress address) throws RemoteException {
        handle = new DistNodeHandle(address);
        try {
            ServerSocket socket = new ServerSocket();
            socket.bind(address);
            Thread acceptor = new Thread(() -> {
                while (true) {
                    try {
                        Socket call = socket.accept();
                        Thread server = new Thread(() -> FileRegistry.serve(call, handle));
                        server.setDaemon(true);
                        server.start();
                    } catch (IOException e) {
                        return;
                    }
                }
            });
            acceptor.setDaemon(true);
            acceptor.start();
        } catch (IOException e) {
            throw new RemoteException(e);
        }
        Vector<DistNodeHandle> nodes = knownNodes();
        nodes.remove(handle);
        nodes.add(handle);
        Registry.bindSer(NODES, nodes);
    }

    public NodeHandle getLocalNodeHandle() {
        return handle;
    }

    public String getLocalNodeId() {
        return handle.toString();
    }

    /** Up to max known nodes other than the node with the given id. */
    public Collection getReplicaSet(String id, int max) throws RemoteException {
        Collection<DistNodeHandle> set = new ArrayList<>();
        for (DistNodeHandle nh : knownNodes()) {
            if (set.size() < max && !nh.toString().equals(id)) {
                set.add(nh);
            }
        }
        return set;
    }

    private static Vector<DistNodeHandle> knownNodes() throws RemoteException {
        try {
            return (Vector<DistNodeHandle>) Registry.lookupSer(NODES);
        } catch (NotBoundException e) {
            return new Vector<>();
        }
    }
}
