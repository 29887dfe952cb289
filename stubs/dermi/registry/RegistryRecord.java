/* Stand-in for DERMI's RegistryRecord: one child entry of a directory binding. */
package dermi.registry;

import java.io.Serializable;

public class RegistryRecord implements Serializable {
    private final String objectURI;

    public RegistryRecord(String objectURI) {
        this.objectURI = objectURI;
    }

    public String getObjectURI() {
        return objectURI;
    }
}
