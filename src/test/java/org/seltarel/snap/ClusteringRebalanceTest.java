/*
 * Deploys the shop WAR, launches main below as a second JVM whose output goes to node2.log, and
 * starts the shop here with clustering 2. The first connection makes the cluster start a database
 * on the second server, and its port is read from that server's log. After both databases are
 * shown to answer, the batch deployer's shutdownDatabases must stop them. Both JVMs share the
 * registry directory given with -Ddermi.registry.dir.
 */
package org.seltarel.snap;

import static org.junit.jupiter.api.Assertions.*;
import static org.seltarel.snap.Workspace.snapWar;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.hsqldb.DatabaseManager;
import org.junit.jupiter.api.Test;
import org.seltarel.snap.deployer.SnapBatchDeployer;

/**
 * Two servers, each its own process and node: this JVM runs the shop on node 127.0.0.1; a second
 * JVM (main below, in node2/) runs the main application on node 127.0.0.2 and does the container's
 * part for the replica that lands in its webapps/. The cluster wants two database nodes and has one.
 */
class ClusteringRebalanceTest {
    static final String SHOP = "p2p://snap.deim.urv.net/shop";

    static Properties shop() {
        return snapWar("appName", "shop", "appContext", "shop", "persistence", "database", "dbInitialPort", "9501",
                "dbPassivationThreshold", "30", "dbDataPath", "/data/", "clustering", "2");
    }

    @Test
    void theReplicasDatabaseRunsOnTheOtherServerAndTheDeployerStopsBoth() throws Exception {
        Workspace.reset();
        Workspace.deployer().insertAndSignWar(Workspace.war("shop.war", shop()).getPath(), "p2p://shop");
        // A fresh node2 directory keeps files of an earlier run from reaching the second server.
        Workspace.delete(Path.of("node2"));
        Files.createDirectories(Path.of("node2"));
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        // Under surefire the test class path is taken from surefire.test.class.path, falling back
        // to java.class.path.
        Process node2 = new ProcessBuilder(java, "-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
                "-Dbasedir=" + System.getProperty("basedir", ".."), "-Ddermi.node.host=127.0.0.2",
                "-Ddermi.registry.dir=" + new File("registry").getAbsolutePath(), ClusteringRebalanceTest.class.getName())
                .directory(new File("node2")).redirectErrorStream(true).redirectOutput(new File("node2.log")).start();
        try {
            // The shop starts only once the second server's main application is initialized, so a
            // node exists to host the replica.
            assertTrue(awaitLog("SnapApplication::snap\\] initialized") != null, log());
            Application shop = Workspace.instance("shop", 8081, shop());
            shop.getConnection().close();
            // Group 1 captures the replica database's port from the second server's log.
            Matcher replicaPort = awaitLog("HSQLDB successfully bound on port (\\d+)");
            assertNotNull(replicaPort, log());
            assertEquals(2, shop.getDatabaseInstances().size());
            // No otherDBs database runs in this JVM, so the second database is not a local one.
            assertFalse(DatabaseManager.getDatabaseURIs().toString().contains("otherDBs"));
            String replicaDatabase = "jdbc:hsqldb:hsql://127.0.0.1:" + replicaPort.group(1);
            DriverManager.getConnection(replicaDatabase, "sa", "").close();

            // A batch deployer built with no arguments is enough to call shutdownDatabases.
            new SnapBatchDeployer(new String[0]).shutdownDatabases(SHOP);
            // Half a second for both servers to close their ports before the refusals are checked.
            Thread.sleep(500);
            for (String database : new String[] {replicaDatabase, "jdbc:hsqldb:hsql://127.0.0.1:9501"}) {
                assertThrows(SQLException.class, () -> DriverManager.getConnection(database, "sa", ""), log());
            }
        } finally {
            node2.destroy();
        }
    }

    static String log() throws IOException {
        return Files.readString(Path.of("node2.log"));
    }

    /** Waits up to 60 s for the second server to print a line that matches regex. */
    static Matcher awaitLog(String regex) throws Exception {
        for (int i = 0; i < 600; i++) {
            // The whole log is re-read and matched on each pass, so a line printed before the call
            // also counts.
            Matcher m = Pattern.compile(regex).matcher(log());
            if (m.find()) {
                return m;
            }
            Thread.sleep(100);
        }
        return null;
    }

    /** The second server: the main application, then the replica once its WAR is in webapps/. */
    public static void main(String[] args) throws Exception {
        Workspace.reset();
        new File("webapps").mkdirs();
        Workspace.instance("snap", 8080, snapWar("appP2PUrl", "p2p://snap.urv.net"));
        File war = new File("webapps/shop.war");
        Path replica = Path.of("webapps/shop");
        // The loop ends once the extracted tree holds meta-inf/snap-war.xml.
        while (!Files.exists(replica.resolve("meta-inf/snap-war.xml"))) {
            Thread.sleep(100);
            try (ZipInputStream zip = new ZipInputStream(new FileInputStream(war))) {
                for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
                    Path file = new File(replica.toFile(), e.getName()).toPath();
                    Files.createDirectories(file.getParent());
                    Files.copy(zip, file);
                }
            } catch (IOException notYetWritten) {
                Workspace.delete(replica);
            }
        }
        // The replica gets the dermi-config.xml from this server's WEB-INF.
        Files.copy(Path.of("WEB-INF/dermi-config.xml"), replica.resolve("WEB-INF/dermi-config.xml"));
        new Application("localhost", 8081, Application.getSnapAppConfig(replica.toAbsolutePath().toString()));
        // Keeps this JVM up for two minutes; the test ends it sooner with destroy().
        Thread.sleep(120000);
    }
}
