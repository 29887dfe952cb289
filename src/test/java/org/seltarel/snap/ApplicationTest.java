package org.seltarel.snap;

import static org.junit.jupiter.api.Assertions.*;
import static org.seltarel.snap.Workspace.snapWar;

import dermi.Registry;
import dermi.exception.RemoteException;
import dermi.util.ByteWrapper;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import javax.xml.namespace.QName;

import org.apache.axis.transport.http.SimpleAxisServer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import rice.pastry.dist.DistNodeHandle;

/** Applications as the index.jsp that the deployer writes creates them, beside the platform's main one. */
class ApplicationTest {
    static final String MAIN = "p2p://snap.urv.net";
    static Application main;
    static String mainRoot;

    @BeforeAll
    static void platform() throws Exception {
        Workspace.reset();
        new File("webapps").mkdirs();
        mainRoot = Workspace.webapp("apps/snap", snapWar("appName", "SNAP", "appContext", "snap", "appP2PUrl", MAIN));
        main = new Application("localhost", 8080, Application.getSnapAppConfig(mainRoot));
    }

    /** Deploys a WAR named after the application with the batch deployer; returns its P2P URL. */
    static String deploy(String name) throws Exception {
        File war = Workspace.war(name + ".war", snapWar("appName", name, "appContext", name));
        Workspace.deployer().insertAndSignWar(war.getPath(), "p2p://" + name);
        return "p2p://snap.deim.urv.net/" + name;
    }

    /**
     * Counts live threads named Timer-, the default name of java.util.Timer threads, so each
     * started timer shows as one more.
     */
    static long timers() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
    }

    @Test
    void anInstanceReadsItsConfigurationJoinsItsGroupAndStartsClustering() throws Exception {
        long timers = timers();
        // The trailing appName pair does not change the name, which stays shop.
        Application shop = Workspace.instance("shop", 8081, snapWar("clustering", "2"), "appName", "Overridden");
        assertEquals("shop", shop.getName());
        // The configuration read back from apps/shop carries node port 9700.
        assertEquals("9700", Application.getSnapAppConfig(new File("apps/shop").getPath()).getProperty("dermi.node.port"));
        DistNodeHandle nh = (DistNodeHandle) shop.getAppLocalNodeHandle();
        // Instances are listed as the node's host:port, so shop's own node is its only member.
        assertEquals(List.of(nh.getAddress().getHostName() + ":" + nh.getAddress().getPort()), shop.getInstances());
        assertEquals(timers + 1, timers());
        assertTrue(main.getInstances().isEmpty());
    }

    @Test
    void deploysTheApplicationsWebServicesThroughAxis() throws Exception {
        SimpleAxisServer axis = new SimpleAxisServer();
        // Port 0 lets the system pick a free loopback port, which is read back below as the web
        // port.
        axis.setServerSocket(new ServerSocket(0, 50, InetAddress.getLoopbackAddress()));
        axis.start(true);
        Files.createDirectories(Path.of("apps/ws/WEB-INF"));
        Files.writeString(Path.of("apps/ws/WEB-INF/greeter.wsdd"),
                "<deployment xmlns='http://xml.apache.org/axis/wsdd/' xmlns:java='http://xml.apache.org/axis/wsdd/providers/java'>"
                + "<service name='Greeter' provider='java:RPC'><parameter name='className' value='java.lang.StringBuilder'/>"
                + "<parameter name='allowedMethods' value='*'/></service></deployment>");
        String root = Workspace.webapp("apps/ws", snapWar("appName", "ws", "appContext", "ws", "appP2PUrl", "p2p://snap.deim.urv.net/ws",
                "p2pweb_service_wsdd_1", "missing.wsdd", "p2pweb_service_wsdd_2", "greeter.wsdd"));
        new Application("127.0.0.1", axis.getServerSocket().getLocalPort(), Application.getSnapAppConfig(root));
        Object greeter = null;
        // The service is polled every 100 ms for up to 10 s, and lookup errors count as not yet
        // deployed.
        for (int i = 0; i < 100 && greeter == null; i++) {
            Thread.sleep(100);
            try {
                greeter = axis.getAxisServer().getConfig().getService(new QName("Greeter"));
            } catch (Exception notYet) {
            }
        }
        axis.stop();
        assertNotNull(greeter);
    }

    @Test
    void redirectDeploysTheRegistrysWarWhenNoInstanceRuns() throws Exception {
        String url = deploy("blog");
        Properties answer = main.redirectToSnapApp(url, "webapps", (IApplication) Application.getApplication(url));
        // With no running instance the WAR is copied locally: LOCAL true, TIMEOUT true, and URL is
        // the application name blog.
        assertEquals("true true blog", answer.getProperty("LOCAL") + " " + answer.getProperty("TIMEOUT") + " " + answer.getProperty("URL"));
        // The copy in webapps matches, byte for byte, the WAR bound under the _WARFILE name.
        assertArrayEquals(((ByteWrapper) Registry.lookupSer(url + "_WARFILE")).getBytes(), Files.readAllBytes(Path.of("webapps/blog.war")));
    }

    @Test
    void directoryCallsAnswerFromTheRegistryAndTheMembership() throws Exception {
        String url = deploy("wiki");
        Application.bindSnapRoot();
        assertTrue(Application.getApplications().contains(url));
        Application wiki = Workspace.instance("wiki", 8082, snapWar());
        // A running instance answers with its HTTP address: host, port 8082 and context wiki.
        assertEquals("http://localhost:8082/wiki", ((IApplication) Application.getApplication(url)).getAppInstance(url));
        // loadMainSNAPApp gives the main application's remote view, whose address uses port 8080
        // and context snap.
        assertEquals("http://localhost:8080/snap", Application.loadMainSNAPApp(mainRoot, MAIN).getAppInstance(MAIN));
        assertEquals(1, wiki.getInstances().size());
        assertNotNull(wiki.getStorageContext());
        assertTrue(wiki.getConnectedBTHandler().isConnected());
    }

    @Test
    void redirectPrefersAVerifiedLocalWarThenARunningInstance() throws Exception {
        String url = deploy("news");
        IApplication skel = (IApplication) Application.getApplication(url);
        // The first call copies news.war into webapps; the second finds it there.
        main.redirectToSnapApp(url, "webapps", skel);
        Properties answer = main.redirectToSnapApp(url, "webapps", skel);
        // A local WAR that passes verification gives LOCAL true without TIMEOUT.
        assertEquals("true false", answer.getProperty("LOCAL") + " " + answer.getProperty("TIMEOUT"));

        // Overwriting the copy makes verification fail, so the running instance on 8083 is chosen
        // instead.
        Files.writeString(Path.of("webapps/news.war"), "tampered");
        Workspace.instance("news", 8083, snapWar());
        answer = main.redirectToSnapApp(url, "webapps", skel);
        assertEquals("false http://localhost:8083/news", answer.getProperty("LOCAL") + " " + answer.getProperty("URL"));
    }

    @Test
    void deployRefusesAWarNotSignedByTheAdminOrNamedOutsideTheWebappFolder() throws Exception {
        String url = deploy("mail");
        IApplication skel = (IApplication) Application.getApplication(url);
        Object adminKey = Registry.lookupSer("p2p://public_key.admin.snap.urv.net");
        // Binding a fresh RSA key in place of the administrator's makes the signature check fail;
        // the finally block puts the real key back for the steps after it.
        Registry.bindSer("p2p://public_key.admin.snap.urv.net",
                (PublicKey) KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic());
        try {
            assertThrows(RemoteException.class, () -> main.redirectToSnapApp(url, "webapps", skel));
            assertFalse(new File("webapps/mail.war").exists());
        } finally {
            Registry.bindSer("p2p://public_key.admin.snap.urv.net", (PublicKey) adminKey);
        }
        Hashtable metadata = (Hashtable) Registry.lookupSer(url + "_METADATA");
        // A warFile that climbs out with .. is refused before anything is written.
        metadata.put("warFile", "../escaped.war");
        Registry.bind(url + "_METADATA", metadata);
        assertThrows(ApplicationDeploymentException.class, () -> main.redirectToSnapApp(url, "webapps", skel));
        assertFalse(new File("escaped.war").exists());
    }
}
