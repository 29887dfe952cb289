/*
 * Stand-in for DERMI's BittorrentHandler, an application's link to BitTorrent file sharing. No
 * swarm is reached: connecting only marks the handler connected.
 */
package dermi;

public class BittorrentHandler {
    private boolean connected = false;

    public BittorrentHandler(String storageDir) {
    }

    public boolean isConnected() {
        return connected;
    }

    public void connect() {
        connected = true;
    }
}
