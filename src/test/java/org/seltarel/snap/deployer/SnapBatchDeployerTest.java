/*
 * Tests the batch deployer against the file-based registry, from the work folder that Workspace
 * prepares. Before each test, the folders and keystore of earlier runs are removed and the
 * registry is left. One test deploys a WAR twice. It then checks the binding, the signature, the
 * key size, the descriptor inside the stored WAR, the component binding and the storage folder.
 * The other checks the refusals.
 */
package org.seltarel.snap.deployer;

import static org.junit.jupiter.api.Assertions.*;

import dermi.Registry;
import dermi.util.ByteWrapper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.security.interfaces.RSAPublicKey;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.seltarel.snap.Application;
import org.seltarel.snap.ApplicationDeploymentException;
import org.seltarel.snap.ApplicationMetadataIncompleteException;
import org.seltarel.snap.Workspace;

class SnapBatchDeployerTest {
    static final String URL = "p2p://snap.deim.urv.net/shop";

    @BeforeEach
    void reset() throws Exception {
        Workspace.reset();
        // With no folder set, any lookup throws a RemoteException, so no bindings from an earlier
        // test can be read.
        Registry.leave();
    }

    @Test
    void signsDeploysAndBindsAWar() throws Exception {
        File war = Workspace.war("shop.war", Workspace.snapWar("appName", "Shop", "appContext", "shop",
                "p2pcm_comp_class_1", "org.seltarel.snap.VerificationException.class"));
        SnapBatchDeployer deployer = Workspace.deployer();
        deployer.insertAndSignWar(war.getPath(), "p2p://shop");
        // The same WAR goes to the same URL twice, and the assertion below expects one listed
        // application, not two.
        deployer.insertAndSignWar(war.getPath(), "p2p://shop");

        assertEquals(List.of(URL), Application.getApplications());
        Hashtable metadata = (Hashtable) Registry.lookupSer(URL + "_METADATA");
        assertEquals("shop.war", metadata.get("warFile"));
        assertTrue(Workspace.signatureVerifies(URL));
        // The admin key that Workspace.deployer() generated is expected to have a 2048-bit
        // modulus.
        assertEquals(2048, ((RSAPublicKey) Registry.lookupSer("p2p://public_key.admin.snap.urv.net")).getModulus().bitLength());
        byte[] bytes = ((ByteWrapper) Registry.lookupSer(URL + "_WARFILE")).getBytes();

        Properties signed = new Properties();
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(bytes));
        for (ZipEntry z = zip.getNextEntry(); z != null; z = zip.getNextEntry()) {
            if (z.getName().endsWith("snap-war.xml")) {
                // loadFromXML reads the current zip entry and closes the stream, so the loop must
                // stop here.
                signed.loadFromXML(zip);
                break;
            }
        }
        assertEquals(URL, signed.getProperty("appP2PUrl"));
        assertInstanceOf(ByteWrapper.class, Registry.lookupSer("p2pcm://org.seltarel.snap.VerificationException"));
        // list() gives null when storage was never made, which fails here with a
        // NullPointerException rather than an assertion.
        assertEquals(0, new File("storage").list().length);
    }

    @Test
    void refusesIncompleteWarsAndMissingKeys() throws Exception {
        SnapBatchDeployer deployer = Workspace.deployer();
        File noDescriptor = Workspace.war("plain.war", null);
        assertThrows(ApplicationDeploymentException.class, () -> deployer.insertAndSignWar(noDescriptor.getPath(), "p2p://plain"));

        File noContext = Workspace.war("nocontext.war", Workspace.snapWar("appName", "Shop"));
        Exception e = assertThrows(ApplicationMetadataIncompleteException.class,
                () -> deployer.insertAndSignWar(noContext.getPath(), "p2p://shop"));
        assertTrue(e.getMessage().contains("\"appContext\""));
        File noName = Workspace.war("noname.war", Workspace.snapWar("appContext", "shop"));
        e = assertThrows(ApplicationMetadataIncompleteException.class,
                () -> deployer.insertAndSignWar(noName.getPath(), "p2p://shop"));
        assertTrue(e.getMessage().contains("\"appName\""));
        // Neither refused WAR left metadata bound under the full URL.
        assertThrows(dermi.exception.NotBoundException.class, () -> Registry.lookupSer(URL + "_METADATA"));

        Registry.leave();
        // Reset deletes keystore.rsa, so the deployer below has arguments but no key pair, and it
        // is expected to make no registry folder.
        Workspace.reset();
        File war = Workspace.war("shop.war", Workspace.snapWar("appName", "Shop", "appContext", "shop"));
        new SnapBatchDeployer(new String[] {"p2p://shop", war.getPath()});
        assertFalse(new File("registry").exists());
    }
}
