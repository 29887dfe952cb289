import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.seltarel.snap.Application;
import org.seltarel.snap.IApplication;

/**
 * Does a servlet container's part, and no more, for the platform's main application and the shop
 * that the batch deployer bound as p2p://shop (see the README).
 */
public class SnapExample {
    public static void main(String[] args) throws Exception {
        String url = "p2p://snap.deim.urv.net/shop";
        // The container's JNDI tree, where applications bind their node handles
        System.setProperty("java.naming.factory.initial", "org.eclipse.jetty.jndi.InitialContextFactory");
        // The main application, as its index.jsp creates it
        Application main = new Application("localhost", 8080, Application.getSnapAppConfig("examples/snap"));

        // A client asks for the shop: with no instance running, its WAR comes from the registry
        new File("webapps").mkdirs();
        Properties answer = main.redirectToSnapApp(url, "webapps", (IApplication) Application.getApplication(url));
        System.out.println("Redirect: " + answer);

        // The container unpacks the WAR, and the shop's index.jsp creates its application
        Path root = Path.of("webapps", "shop");
        try (ZipInputStream war = new ZipInputStream(new FileInputStream("webapps/shop.war"))) {
            for (ZipEntry e = war.getNextEntry(); e != null; e = war.getNextEntry()) {
                Path file = root.resolve(e.getName().replaceFirst("^/", ""));
                Files.createDirectories(e.isDirectory() ? file : file.getParent());
                if (!e.isDirectory()) {
                    Files.copy(war, file, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        Application shop = new Application("localhost", 8080, Application.getSnapAppConfig(root.toString()));
        System.out.println("Instances of " + url + ": " + shop.getInstances());
        System.exit(0);
    }
}
