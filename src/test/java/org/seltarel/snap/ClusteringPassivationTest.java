/*
 * Uses a passivation threshold of 0 so the first clustering run finds the database idle, then
 * expects it to drop out of the instance list and stop listening on 9401.
 */
package org.seltarel.snap;

import static org.junit.jupiter.api.Assertions.*;
import static org.seltarel.snap.Workspace.snapWar;

import java.sql.DriverManager;
import java.sql.SQLException;

import org.junit.jupiter.api.Test;

/** The clustering timer's first run, 20 s after the database starts, in a JVM of its own. */
class ClusteringPassivationTest {
    @Test
    void anIdleDatabaseIsPassivated() throws Exception {
        Workspace.reset();
        Application app = Workspace.instance("idle", 8080, snapWar("persistence", "database", "dbInitialPort", "9401",
                "dbPassivationThreshold", "0", "dbDataPath", "/data/", "clustering", "1"));
        app.getConnection().close();
        assertEquals(1, app.getDatabaseInstances().size());
        // Polls every 100 ms for up to 30 s, which covers the run 20 s after start.
        for (int i = 0; i < 300 && !app.getDatabaseInstances().isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertTrue(app.getDatabaseInstances().isEmpty());
        // A short wait lets the server close its port before the refused connection is checked.
        Thread.sleep(500);
        assertThrows(SQLException.class, () -> DriverManager.getConnection("jdbc:hsqldb:hsql://localhost:9401", "sa", ""));
    }
}
