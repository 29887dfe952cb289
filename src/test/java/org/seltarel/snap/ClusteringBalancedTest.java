/*
 * Starts one application with a one-node database cluster. After the first connection, it checks
 * that the printed clustering report calls the cluster balanced and never mentions rebalancing.
 */
package org.seltarel.snap;

import static org.junit.jupiter.api.Assertions.*;
import static org.seltarel.snap.Workspace.snapWar;

import org.junit.jupiter.api.Test;

/** The clustering timer's first run, 20 s after the database starts, in a JVM of its own. */
class ClusteringBalancedTest {
    @Test
    void aClusterOfTheWantedSizeIsLeftAsItIs() throws Exception {
        Workspace.reset();
        Application app = Workspace.instance("one", 8080, snapWar("persistence", "database", "dbInitialPort", "9601",
                "dbPassivationThreshold", "30", "dbDataPath", "/data/", "clustering", "1"));
        // printed is given the word balanced as the condition on the text it collects.
        String out = Workspace.printed(() -> app.getConnection().close(), printed -> printed.contains("balanced"));
        assertTrue(out.contains("Database cluster is alive and balanced - (currentMembers = 1 desiredMembers = 1)"), out);
        assertFalse(out.contains("Rebalancing"));
    }
}
