/*
 * Stand-in for FreePastry's DistNodeHandle: a node reached at a socket address. The node is alive
 * while something accepts connections at that address.
 */
package rice.pastry.dist;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class DistNodeHandle implements dermi.core.NodeHandle, rice.p2p.commonapi.NodeHandle {
    private final InetSocketAddress address;

    public DistNodeHandle(InetSocketAddress address) {
        this.address = address;
    }

    public InetSocketAddress getAddress() {
        return address;
    }

    public boolean isAlive() {
        try (Socket s = new Socket()) {
            s.connect(address, 1000);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public boolean equals(Object o) {
        return o instanceof DistNodeHandle && ((DistNodeHandle) o).address.equals(address);
    }

    public int hashCode() {
        return address.hashCode();
    }

    public String toString() {
        return address.getAddress().getHostAddress() + ":" + address.getPort();
    }
}
