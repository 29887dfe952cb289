/*
 * Runs its tests in @Order sequence against one Application built once in deployed(), so later
 * tests see the item table and databases the earlier ones made. The application's WAR is first
 * signed into the registry, then an unpacked copy in apps/db supplies the configuration. An
 * anonymous subclass records every setLastDatabaseCall argument in calls, which lets the first
 * test count database use. Other applications on their own ports check isolation, cluster limits,
 * port stepping and the non-database mode.
 */
package org.seltarel.snap;

import static org.junit.jupiter.api.Assertions.*;
import static org.seltarel.snap.Workspace.snapWar;

import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.seltarel.snap.ds.SnapDataSource;

/** An application's databases, beside those of other applications of the same server. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ApplicationDatabaseTest {
    /**
     * The deployed application and the second server in test 2 both use this URL, and it also
     * names the database group in test 3.
     */
    static final String URL = "p2p://snap.deim.urv.net/db";
    static final List<Long> calls = new ArrayList<>();
    static Application app;

    @BeforeAll
    static void deployed() throws Exception {
        Workspace.reset();
        Workspace.deployer().insertAndSignWar(Workspace.war("db.war", snapWar("appName", "db", "appContext", "db",
                "persistence", "database", "dbDataPath", "/data/")).getPath(), "p2p://db");
        Workspace.webapp("apps/db", snapWar("appName", "db", "appContext", "db", "appP2PUrl", URL, "persistence", "database",
                "dbInitialPort", "9301", "dbPassivationThreshold", "30", "dbDataPath", "/data/"));
        // The override records the time before delegating, so the superclass bookkeeping still
        // runs.
        app = new Application("localhost", 8080, Application.getSnapAppConfig("apps/db")) {
            public synchronized void setLastDatabaseCall(long lastCall) {
                calls.add(lastCall);
                super.setLastDatabaseCall(lastCall);
            }
        };
    }

    static int answer(Connection c, String query) throws SQLException {
        ResultSet rs = c.createStatement().executeQuery(query);
        rs.next();
        return rs.getInt(1);
    }

    @Test
    @Order(1)
    void connectionsRunSqlOnTheApplicationsDatabase() throws Exception {
        try (Connection c = app.getConnection()) {
            c.createStatement().execute("CREATE TABLE item (id INT)");
            c.createStatement().executeUpdate("INSERT INTO item VALUES (42)");
        }
        // Two recorded calls after opening one connection and running two statements on it.
        assertEquals(2, calls.size());
        try (Connection c = app.getConnection("sa", "")) {
            assertEquals(42, answer(c, "SELECT id FROM item"));
            assertThrows(SQLException.class, () -> c.createStatement().execute("SELECT id FROM missing"));
            assertThrows(SQLException.class, () -> c.prepareStatement("SELECT id FROM missing"));
        }
        // Instances are named by node address, localhost:9700 being the node port seen in
        // ApplicationTest, not by the database port 9301.
        assertEquals(List.of("localhost:9700"), new ArrayList<>(app.getDatabaseInstances()));
        SnapDataSource ds = new SnapDataSource();
        ds.setApplication(app);
        try (Connection c = ds.getConnection()) {
            assertEquals(42, answer(c, "SELECT id FROM item"));
        }
        // The data source reads the same row, so it reaches the same application's database.
        assertEquals(5, calls.size());
    }

    @Test
    @Order(2)
    void eachApplicationGetsItsOwnDatabaseWhileItsClusterHasRoom() throws Exception {
        Application books = Workspace.instance("books", 8082, snapWar("persistence", "database", "dbInitialPort", "9311",
                "dbPassivationThreshold", "30", "dbDataPath", "/data/"));
        try (Connection c = books.getConnection()) {
            // books has its own database, so the item table made in test 1 is missing there.
            assertThrows(SQLException.class, () -> answer(c, "SELECT id FROM item"));
        }
        try (Connection c = app.getConnection()) {
            assertEquals(42, answer(c, "SELECT id FROM item"));
        }
        Application second = Workspace.instance("db2", 8083, snapWar("appP2PUrl", URL, "appContext", "db", "persistence", "database",
                "dbInitialPort", "9321", "dbPassivationThreshold", "30", "dbDataPath", "/data/", "clustering", "1"), "dermi.node.port", "9701");
        // second shares URL with clustering 1; the group already has app's database as its one
        // member, so no connection is given.
        assertThrows(SQLException.class, second::getConnection);
    }

    @Test
    @Order(3)
    void newDatabaseInstancesStepPastTakenPorts() throws Exception {
        // With 9303 held, startNewDatabaseInstance must pass it by; the test then finds the new
        // server on 9305.
        try (ServerSocket taken = new ServerSocket(9303)) {
            app.startNewDatabaseInstance(app.getAppLocalNodeHandle(), URL, 0);
        }
        assertTrue(app.isDatabaseAlive(app.getAppLocalNodeHandle()));
        assertTrue(new java.io.File("apps/db/data/otherDBs/p2p___snap.deim.urv.net_db.properties").exists());
        try (Connection c = DriverManager.getConnection("jdbc:hsqldb:hsql://localhost:9305", "sa", "")) {
            // A query answered on 9305 shows that a database server listens there.
            assertEquals(1, answer(c, "SELECT COUNT(*) FROM INFORMATION_SCHEMA.SYSTEM_USERS"));
        }
    }

    @Test
    @Order(4)
    void withoutDatabasePersistenceNoConnectionIsGiven() throws Exception {
        Application plain = Workspace.instance("plain", 8081, snapWar());
        SQLException e = assertThrows(SQLException.class, plain::getConnection);
        // The exact message is checked, and the data source fails the same way for such an
        // application.
        assertEquals("Application's persistence mode is not database.", e.getMessage());
        SnapDataSource ds = new SnapDataSource();
        ds.setApplication(plain);
        assertThrows(SQLException.class, ds::getConnection);
    }
}
