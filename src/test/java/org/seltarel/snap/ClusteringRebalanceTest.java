package org.seltarel.snap;

import static org.junit.jupiter.api.Assertions.*;
import static org.seltarel.snap.Workspace.snapWar;

import java.io.File;

import org.hsqldb.DatabaseManager;
import org.junit.jupiter.api.Test;

/**
 * The clustering timer's first run, 20 s after the database starts, in a JVM of its own: the cluster
 * wants two database nodes and has one. Node 127.0.0.1 runs the shop, node 127.0.0.2 the main
 * application, which deploys the replica.
 */
class ClusteringRebalanceTest {
    @Test
    void aSmallClusterGetsAReplicaWithADatabase() throws Exception {
        Workspace.reset();
        new File("webapps").mkdirs();
        Workspace.deployer().insertAndSignWar(Workspace.war("shop.war", snapWar("appName", "shop", "appContext", "shop")).getPath(), "p2p://shop");
        Workspace.instance("snap", 8080, snapWar("appP2PUrl", "p2p://snap.urv.net"), "dermi.node.host", "127.0.0.2");
        Application shop = Workspace.instance("shop", 8081, snapWar("persistence", "database", "dbInitialPort", "9501",
                "dbPassivationThreshold", "30", "dbDataPath", "/data/", "clustering", "2"));
        String out = Workspace.printed(() -> shop.getConnection().close(),
                printed -> DatabaseManager.getDatabaseURIs().toString().contains("otherDBs"));
        assertTrue(out.contains("Deploying new replica on: 127.0.0.2:9700"), out);
        assertTrue(new File("webapps/shop.war").isFile());
        assertTrue(DatabaseManager.getDatabaseURIs().toString().contains("/data/otherDBs/p2p___snap.deim.urv.net_shop"));
    }
}
