/* Stand-in for FreePastry's common API NodeHandle: a node that may or may not still be up. */
package rice.p2p.commonapi;

public interface NodeHandle {
    boolean isAlive();
}
