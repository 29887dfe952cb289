package org.seltarel.snap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.security.PublicKey;
import java.security.Signature;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Properties;
import java.util.function.Predicate;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import dermi.Registry;
import dermi.util.ByteWrapper;

import org.seltarel.snap.deployer.SnapBatchDeployer;

/** The tests' working folder (target/work), made like the project root that the programs run in. */
public class Workspace {
    public static final String COMPONENT = "WEB-INF/classes/org/seltarel/snap/VerificationException.class";

    /** Removes what earlier runs left and copies in the deployers' settings and images. */
    public static void reset() throws IOException {
        // Paths are relative to the working folder. A folder goes with all it holds, and a name
        // that is absent is skipped.
        for (String made : new String[] {"registry", "storage", "webapps", "apps", "keystore.rsa", ".keepme", "server-config.wsdd"}) {
            delete(Path.of(made));
        }
        // basedir names the project root. Without it, the working folder counts as the root.
        Path root = Path.of(System.getProperty("basedir", ".")).toAbsolutePath();
        // When the tests run in the root itself, the files are already in place, so copying each
        // one onto itself is skipped.
        if (!root.equals(Path.of("").toAbsolutePath())) {
            for (String file : new String[] {"WEB-INF/dermi-config.xml", "images/snap_installer.jpg", "images/snap-deployer-logo.jpg"}) {
                // Files.copy does not create missing parent folders.
                Files.createDirectories(Path.of(file).getParent());
                Files.copy(root.resolve(file), Path.of(file), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    public static void delete(Path path) throws IOException {
        if (Files.exists(path)) {
            try (Stream<Path> all = Files.walk(path)) {
                // The deepest paths come first because File.delete leaves a folder that still
                // holds anything. Failures are ignored. Files.walk does not follow symbolic links,
                // so a link is removed, not its target.
                all.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
    }

    /** The descriptor of an application: the entries given as key, value, key, value... */
    public static Properties snapWar(String... entries) {
        Properties p = new Properties();
        // An odd number of entries throws ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < entries.length; i += 2) {
            p.setProperty(entries[i], entries[i + 1]);
        }
        return p;
    }

    /** Writes a WAR with an index page, a component class and, unless null, meta-inf/snap-war.xml. */
    public static File war(String name, Properties snapWar) throws IOException {
        File war = new File("apps", name);
        war.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(war))) {
            out.putNextEntry(new ZipEntry("index.html"));
            out.write("<html>SNAP</html>".getBytes());
            out.putNextEntry(new ZipEntry(COMPONENT));
            // The bytes of the compiled VerificationException make the component entry a real
            // class file.
            try (InputStream in = VerificationException.class.getResourceAsStream("VerificationException.class")) {
                out.write(in.readAllBytes());
            }
            if (snapWar != null) {
                out.putNextEntry(new ZipEntry("meta-inf/snap-war.xml"));
                ByteArrayOutputStream xml = new ByteArrayOutputStream();
                snapWar.storeToXML(xml, null);
                out.write(xml.toByteArray());
            }
        }
        return war;
    }

    /** Whether the WAR bound for url verifies against its metadata's signature and the admin's key. */
    public static boolean signatureVerifies(String url) throws Exception {
        Hashtable metadata = (Hashtable) Registry.lookupSer(url + "_METADATA");
        Signature rsa = Signature.getInstance("SHA1withRSA");
        rsa.initVerify((PublicKey) Registry.lookupSer("p2p://public_key.admin.snap.urv.net"));
        rsa.update(((ByteWrapper) Registry.lookupSer(url + "_WARFILE")).getBytes());
        return rsa.verify(((ByteWrapper) metadata.get("appSignature")).getBytes());
    }

    /** A batch deployer that has parsed no arguments, with the admin's key pair in keystore.rsa. */
    public static SnapBatchDeployer deployer() throws Exception {
        SnapBatchDeployer deployer = new SnapBatchDeployer(new String[0]);
        // Generating writes the pair to keystore.rsa, which loading then reads, so this order is
        // needed.
        deployer.generateKeyPair();
        deployer.loadKeyPair();
        return deployer;
    }

    /** Makes an application folder: its snap-war.xml, and the project's dermi-config.xml with settings added. */
    public static String webapp(String dir, Properties snapWar, String... settings) throws Exception {
        Files.createDirectories(Path.of(dir, "meta-inf"));
        Files.createDirectories(Path.of(dir, "WEB-INF"));
        try (OutputStream out = new FileOutputStream(dir + "/meta-inf/snap-war.xml")) {
            snapWar.storeToXML(out, null);
        }
        // This is read from the working folder, where reset() copies it.
        Properties config = Registry.getEnvironment("WEB-INF/dermi-config.xml");
        config.putAll(snapWar(settings));
        try (OutputStream out = new FileOutputStream(dir + "/WEB-INF/dermi-config.xml")) {
            config.storeToXML(out, null);
        }
        return new File(dir).getAbsolutePath();
    }

    /** Creates an application instance as its index.jsp does, in a folder made by webapp(). */
    public static Application instance(String folder, int port, Properties snapWar, String... settings) throws Exception {
        // The caller's values win. The defaults are written into the caller's own Properties.
        snapWar.putIfAbsent("appName", folder);
        snapWar.putIfAbsent("appContext", folder);
        snapWar.putIfAbsent("appP2PUrl", "p2p://snap.deim.urv.net/" + folder);
        return new Application("localhost", port, Application.getSnapAppConfig(webapp("apps/" + folder, snapWar, settings)));
    }

    public interface Work {
        void run() throws Exception;
    }

    /** Does work with System.out caught, then waits up to 30 s for until to hold of what was printed. */
    public static String printed(Work work, Predicate<String> until) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream console = System.out;
        // Auto-flush puts each println in the buffer at once, where until can see it.
        System.setOut(new PrintStream(out, true));
        try {
            work.run();
            // 300 checks 100 ms apart give the 30 s. When until never holds, the output is
            // returned anyway, with no failure.
            for (int i = 0; i < 300 && !until.test(out.toString()); i++) {
                Thread.sleep(100);
            }
        } finally {
            // System.out is restored even when work throws.
            System.setOut(console);
        }
        return out.toString();
    }
}
