package org.seltarel.snap.deployer;

import static org.junit.jupiter.api.Assertions.*;

import dermi.Registry;
import dermi.exception.NotBoundException;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.interfaces.RSAPrivateKey;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.zip.ZipFile;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.seltarel.snap.Application;
import org.seltarel.snap.Workspace;

/**
 * Each test runs the wizard in a child JVM, since the wizard ends its JVM, along one path. A driver
 * thread there finds the pages' widgets and fires their events. The paths build on each other.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SnapDeployerTest {
    static final String SHOP = "p2p://snap.deim.urv.net/shop";
    static final String BLOG = "p2p://snap.deim.urv.net/blog";
    static final String WAR_RADIO = "Sign and deploy a web application archive (WAR file)";
    static final String PACK_RADIO = "Pack, sign and deploy a web application directory";
    static final String LIST_RADIO = "List the deployed web applications";
    static final String REMOVE_RADIO = "Remove deployed web applications";

    @BeforeAll
    static void reset() throws Exception {
        Workspace.reset();
    }

    static String wizard(String path) throws Exception {
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        // Under Surefire the test class path is in this property. The JVM's own class path is the
        // fallback.
        String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        Process p = new ProcessBuilder(java, "-cp", classPath, SnapDeployerTest.class.getName(), path)
                .redirectErrorStream(true).start();
        // Output is read before waiting, because otherwise a child that fills the pipe would never
        // exit.
        String out = new String(p.getInputStream().readAllBytes());
        // The driver halts with 3 on an error or when the wizard does not end, which fails here
        // with the child's output.
        assertEquals(0, p.waitFor(), out);
        // Joining the registry the child wrote to lets the tests look up its bindings. Only the
        // first call joins.
        if (!Registry.isConnected()) {
            Registry.loadRegistry("WEB-INF/dermi-config.xml");
        }
        return out;
    }

    @Test
    @Order(1)
    void startsWithTheWelcomePageOnceTheRegistryIsJoined() throws Exception {
        assertTrue(wizard("start").contains("welcome page, registry joined: true"));
    }

    @Test
    @Order(2)
    void optionsPageOpensThePageOfEachChoice() throws Exception {
        String out = wizard("options");
        assertTrue(out.contains("list: No web applications are deployed yet. remove button: false"), out);
        assertTrue(out.contains("remove button: true"), out);
    }

    @Test
    @Order(3)
    void generatesAKeyPairWhenNoneIsFound() throws Exception {
        // This path must come before the war and pack paths, which expect the key pair to be
        // found.
        assertTrue(wizard("keys").contains("key pair found: false"));
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(new FileInputStream("keystore.rsa"), "snap".toCharArray());
        assertEquals(2048, ((RSAPrivateKey) ks.getKey("admin_privKey", "snap".toCharArray())).getModulus().bitLength());
    }

    @Test
    @Order(4)
    void signsAndDeploysAWar() throws Exception {
        Workspace.war("shop.war", Workspace.snapWar("appName", "Shop", "appContext", "shop",
                "p2pcm_comp_class_1", "org.seltarel.snap.VerificationException.class"));
        String out = wizard("war");
        assertTrue(out.contains("key pair found: true") && out.contains("password hidden: true"), out);
        assertTrue(Application.getApplications().contains(SHOP));
        assertNotNull(Registry.lookupSer("p2pcm://org.seltarel.snap.VerificationException"));
        assertTrue(Workspace.signatureVerifies(SHOP));
    }

    @Test
    @Order(5)
    void packsAWebappFolderThenDeploysIt() throws Exception {
        Files.createDirectories(Path.of("apps/news"));
        // A link to a file that does not exist makes packing fail, and the app must not be
        // deployed.
        Files.createSymbolicLink(Path.of("apps/news/logo.png"), Path.of("missing.png"));
        assertTrue(wizard("packfails").contains("ERROR OCCURRED"));
        assertFalse(Application.getApplications().contains("p2p://snap.deim.urv.net/news"));

        Files.createDirectories(Path.of("apps/blog"));
        Files.writeString(Path.of("apps/blog/index.html"), "<html>blog</html>");
        assertTrue(wizard("pack").contains("password hidden: true"));
        try (ZipFile war = new ZipFile("storage/blog.war")) {
            assertNotNull(war.getEntry("WEB-INF/dermi-config.xml"));
            String index = new String(war.getInputStream(war.getEntry("index.jsp")).readAllBytes());
            assertTrue(index.matches("(?s)<%@page import=\"[\\w.*]+(, [\\w.*]+)*\" %>.*"), index);
        }
        assertTrue(new File("apps/blog/orig_index.html").isFile());
        assertTrue(Workspace.signatureVerifies(BLOG));
    }

    @Test
    @Order(6)
    void listsTheDeployedApplications() throws Exception {
        String out = wizard("list");
        // The registry lists the applications in no fixed order.
        assertTrue(out.contains("list: " + SHOP + " " + BLOG + " remove button: false")
                || out.contains("list: " + BLOG + " " + SHOP + " remove button: false"), out);
    }

    @Test
    @Order(7)
    void removesTheSelectedApplication() throws Exception {
        String out = wizard("remove");
        assertTrue(out.contains("list: " + BLOG + " remove button: true"), out);
        assertEquals(List.of(BLOG), new ArrayList<>(Application.getApplications()));
        assertThrows(NotBoundException.class, () -> Registry.lookupSer(SHOP + "_WARFILE"));
    }

    // ---- the child JVM: the wizard on this thread, the driver on another ----

    static Thread ui;

    public static void main(String[] args) throws Exception {
        // Display.findDisplay needs the thread the wizard runs on, which is this one.
        ui = Thread.currentThread();
        Thread driver = new Thread(() -> {
            try {
                drive(args[0]);
                Thread.sleep(30000);
                System.out.println("The wizard did not end.");
            } catch (Throwable t) {
                t.printStackTrace(System.out);
            }
            // halt skips shutdown hooks and ends the JVM even while the wizard's threads still
            // run. The nonzero code fails the parent's check.
            Runtime.getRuntime().halt(3);
        });
        // A daemon driver cannot keep the JVM alive once the wizard has finished.
        driver.setDaemon(true);
        driver.start();
        SnapDeployer.main(args);
    }

    static void drive(String path) throws Exception {
        page(MainWizardDialog.class, s -> System.out.println("welcome page, registry joined: " + Registry.isConnected()));
        if (path.equals("start")) {
            click(MainWizardDialog.class, IDialogConstants.CANCEL_LABEL);
            return;
        }
        click(MainWizardDialog.class, IDialogConstants.NEXT_LABEL);
        switch (path) {
            case "options":
                click(MainOptionsWizardDialog.class, IDialogConstants.BACK_LABEL);
                click(MainWizardDialog.class, IDialogConstants.NEXT_LABEL);
                for (String radio : new String[] {WAR_RADIO, PACK_RADIO}) {
                    click(MainOptionsWizardDialog.class, radio);
                    click(MainOptionsWizardDialog.class, IDialogConstants.NEXT_LABEL);
                    click(KeyGenWizardDialog.class, IDialogConstants.BACK_LABEL);
                }
                for (String radio : new String[] {LIST_RADIO, REMOVE_RADIO}) {
                    click(MainOptionsWizardDialog.class, radio);
                    click(MainOptionsWizardDialog.class, IDialogConstants.NEXT_LABEL);
                    // The list page is printed in both modes. Only remove mode must show the
                    // Remove button.
                    printList();
                    click(ListAndRemoveDialog.class, IDialogConstants.BACK_LABEL);
                }
                click(MainOptionsWizardDialog.class, IDialogConstants.CANCEL_LABEL);
                break;
            case "keys":
            case "war":
                click(MainOptionsWizardDialog.class, WAR_RADIO);
                keyPairPage();
                if (path.equals("keys")) {
                    click(WarFileChooserDialog.class, IDialogConstants.CANCEL_LABEL);
                    break;
                }
                browse(WarFileChooserDialog.class, "apps/shop.war", "p2p://shop");
                signAndDeploy();
                break;
            case "pack":
            case "packfails":
                click(MainOptionsWizardDialog.class, PACK_RADIO);
                keyPairPage();
                String app = path.equals("pack") ? "blog" : "news";
                browse(TransformChooserDialog.class, new File("apps/" + app).getAbsolutePath(), "p2p://" + app, app);
                signAndDeploy();
                break;
            default:
                click(MainOptionsWizardDialog.class, path.equals("list") ? LIST_RADIO : REMOVE_RADIO);
                click(MainOptionsWizardDialog.class, IDialogConstants.NEXT_LABEL);
                if (path.equals("remove")) {
                    // The selection is set on the widget directly, and no event is fired for it.
                    page(ListAndRemoveDialog.class, s -> all(s, org.eclipse.swt.widgets.List.class).get(0).setSelection(new String[] {SHOP}));
                    click(ListAndRemoveDialog.class, "Remove");
                }
                printList();
                click(ListAndRemoveDialog.class, IDialogConstants.CANCEL_LABEL);
        }
    }

    static void keyPairPage() throws Exception {
        click(MainOptionsWizardDialog.class, IDialogConstants.NEXT_LABEL);
        // A progress bar on the page means keys are being generated, that is, none were found.
        page(KeyGenWizardDialog.class, s -> System.out.println("key pair found: " + !all(s, Control.class).stream()
                .anyMatch(c -> c instanceof org.eclipse.swt.widgets.ProgressBar)));
        click(KeyGenWizardDialog.class, IDialogConstants.NEXT_LABEL);
    }

    /** Types the fields in order and enables Next, as choosing a file with Browse does. */
    static void browse(Class<?> dialog, String... fields) throws Exception {
        page(dialog, s -> {
            List<Text> texts = all(s, Text.class);
            System.out.println("password hidden: " + texts.stream().anyMatch(t -> (t.getStyle() & SWT.PASSWORD) != 0));
            for (int i = 0; i < fields.length; i++) {
                // Text fields are taken in widget-tree order. Giving more fields than the page has
                // throws IndexOutOfBoundsException.
                texts.get(i).setText(fields[i]);
            }
            button(s, IDialogConstants.NEXT_LABEL).setEnabled(true);
        });
        click(dialog, IDialogConstants.NEXT_LABEL);
    }

    static void signAndDeploy() throws Exception {
        click(SignAndDeployWarFileDialog.class, IDialogConstants.NEXT_LABEL);
        click(FinishDialog.class, IDialogConstants.FINISH_LABEL);
    }

    static void printList() throws Exception {
        page(ListAndRemoveDialog.class, s -> System.out.println("list: "
                + String.join(" ", all(s, org.eclipse.swt.widgets.List.class).get(0).getItems())
                + " remove button: " + all(s, Button.class).stream().anyMatch(b -> b.getText().equals("Remove"))));
    }

    /** Fires a button's Selection; a radio button is chosen over the others first. */
    static void click(Class<?> dialog, String label) throws Exception {
        page(dialog, s -> {
            Button b = button(s, label);
            // SWT's setSelection neither fires events nor clears the other radios, so every radio
            // on the page is set here.
            if ((b.getStyle() & SWT.RADIO) != 0) {
                all(s, Button.class).forEach(radio -> radio.setSelection(radio == b));
            }
            // The listener may open the next page, whose event loop runs until it closes.
            s.getDisplay().asyncExec(() -> b.notifyListeners(SWT.Selection, new Event()));
        });
    }

    /** Waits for the open page of the dialog's class and runs task on it, once, in the UI thread. */
    static void page(Class<?> dialog, Consumer<Shell> task) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        // With 150 tries 200 ms apart, a page has about 30 s to open.
        for (int tries = 0; tries < 150; tries++) {
            // The display is null until the wizard has created it.
            Display display = Display.findDisplay(ui);
            if (display != null) {
                try {
                    display.asyncExec(() -> {
                        for (Shell s : display.getShells()) {
                            // Runnables queued by earlier tries may still run, and the count stops
                            // them from running the task a second time.
                            if (dialog.isInstance(s.getData()) && s.isVisible() && done.getCount() > 0) {
                                task.accept(s);
                                done.countDown();
                            }
                        }
                    });
                } catch (RuntimeException disposed) {
                }
            }
            if (done.await(200, TimeUnit.MILLISECONDS)) {
                return;
            }
        }
        throw new AssertionError("The " + dialog.getSimpleName() + " page did not open.");
    }

    static Button button(Shell s, String label) {
        // A label that no button has throws NoSuchElementException from get().
        return all(s, Button.class).stream().filter(b -> b.getText().equals(label)).findFirst().get();
    }

    /**
     * The search is depth first, each parent before its children, so the order follows the widget
     * tree.
     */
    static <T> List<T> all(Composite c, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Control child : c.getChildren()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            if (child instanceof Composite) {
                found.addAll(all((Composite) child, type));
            }
        }
        return found;
    }
}
