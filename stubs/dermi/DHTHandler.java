/*
 * Stand-in for DERMI's DHTHandler, the storage context that an application keeps in the DHT. The
 * project only creates it and hands it out, so the stand-in holds nothing.
 */
package dermi;

public class DHTHandler {
    public DHTHandler(String propertiesFile, String context, String storageDir, String storageUrl, Object node) {
    }
}
