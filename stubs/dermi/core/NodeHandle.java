/* Stand-in for DERMI's NodeHandle: names one node of the overlay. */
package dermi.core;

import java.io.Serializable;

public interface NodeHandle extends Serializable {
}
