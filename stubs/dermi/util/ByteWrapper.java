/* Stand-in for DERMI's ByteWrapper: a byte array that can be bound into the registry. */
package dermi.util;

import java.io.Serializable;

public class ByteWrapper implements Serializable {
    private final byte[] bytes;

    public ByteWrapper(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] getBytes() {
        return bytes;
    }
}
