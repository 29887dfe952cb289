/*
 * Deploys a packaged web application WAR onto a peer-to-peer registry from the command line. main
 * builds the deployer with a p2p URL and a WAR path, the constructor runs the whole deployment,
 * and close then leaves the registry and exits with 0 or 1. First an RSA pair is loaded from
 * keystore.rsa. The WAR's snap-war.xml descriptor is then rewritten with the derived p2p URL into
 * a temporary copy under ./storage, and that copy's bytes are signed. The copy is read again to
 * deploy each listed component, shut down replicated databases for the URL's group, and bind the
 * public key, the metadata with its signature, and the WAR bytes into the registry. The key fields
 * are shared state, so loadKeyPair or generateKeyPair must fill them before any signing or
 * binding.
 */
package org.seltarel.snap.deployer;

import dermi.Registry;
import dermi.exception.NotBoundException;
import dermi.exception.RemoteException;
import dermi.util.ByteWrapper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.bouncycastle.jce.X509Principal;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.x509.X509V1CertificateGenerator;
import org.hsqldb.replication.Membership;
import org.hsqldb.replication.MembershipFactory;
import org.hsqldb.replication.MembershipImpl;
import org.hsqldb.replication.SQLReplicator;
import org.hsqldb.replication.SQLReplicatorFactory;
import org.hsqldb.replication.SQLReplicatorImpl;
import org.seltarel.p2pcm.ComponentFactory;
import org.seltarel.p2pcm.ComponentUtil;
import org.seltarel.snap.Application;
import org.seltarel.snap.ApplicationDeploymentException;
import org.seltarel.snap.ApplicationMetadataIncompleteException;

/**
 * SNAP Batch Deployer program. Allows to deploy a collection of DP2P components packaged into a WAR file.
 */
public class SnapBatchDeployer
{
    private String adminPassword;
    /**
     * Resolved against the working directory; it is the same path that deploySNAPApp and
     * getSnapAppsFromRegistry pass to Registry.loadRegistry, and shutdownDatabases hands it to
     * both component factories.
     */
    private final String configFile = "." + File.separator + "WEB-INF" + File.separator + "dermi-config.xml";
    /**
     * Set by loadKeyPair or generateKeyPair; privKey signs the rewritten WAR, and pubKey is bound
     * in the registry beside the signature made with privKey.
     */
    private PublicKey pubKey = null;
    private PrivateKey privKey = null;
    private String p2pURL = null;
    private String fileWAR = null;
    /**
     * Process exit code that close passes to System.exit; it stays 0 unless parseArgs catches an
     * exception.
     */
    private int exitStatus = 0;
    
    
    /**
     * The whole deployment runs inside this constructor, so by the time main calls close the work
     * has either finished or failed.
     */
    public SnapBatchDeployer (String[] args)
    {
        // The provider is registered before parseArgs so it is available to every key and
        // certificate step that follows.
        Security.addProvider(new BouncyCastleProvider());
        
        // Parse the command-line arguments
        parseArgs (args);
    }
    
    /**
     * Each error is printed, and main still reaches close, which then exits with status 1.
     */
    public void parseArgs (String[] args)
    {        
            try
            {
                // Missing arguments throw ArrayIndexOutOfBoundsException here, which the catch
                // below turns into exit status 1 like any other failure.
                p2pURL = args[0];
                fileWAR = args[1];
                
                // Keys must be loaded first, because insertAndSignWar initialises its signer with
                // privKey and deploySNAPApp binds pubKey.
                loadKeyPair();
                insertAndSignWar (fileWAR, p2pURL);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                exitStatus = 1;
            } 
    }

    public void close()
    {
         // Leaving is attempted only when a connection is open; any error is printed so that the
         // exit still happens.
         try {
            if (Registry.isConnected())
                Registry.leave();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Ends the JVM with 0 on success or 1 after a caught failure, so no code placed after
        // close ever runs.
        System.exit(exitStatus);
    }
    
    public void insertAndSignWar (String warFile, String p2pU) throws ApplicationDeploymentException, ApplicationMetadataIncompleteException, NoSuchAlgorithmException, InvalidKeyException, FileNotFoundException, IOException, SignatureException
    {        
        // Initialise the signer with the private key
        Signature rsa = Signature.getInstance("SHA1withRSA"); 
        // initSign throws InvalidKeyException if privKey has not been set yet.
        rsa.initSign(privKey);

        String tempWarFile = null;
        
        // Generem l'URL p2p
        String p2pUrl = "p2p://snap.deim.urv.net" + p2pU.substring(5, p2pU.length());

        // Extract metadata from the WAR file
        try {
            // The original WAR is read only for its descriptor properties; the URL override below
            // is then written into the copy.
            Properties p = extractWarInfo (warFile);
            p.setProperty ("appP2PUrl", p2pUrl);
            // Any failure in these steps, including a WAR with no descriptor, surfaces as a
            // deployment exception after its stack trace is printed.
            tempWarFile = updateWarFile (warFile, p);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new ApplicationDeploymentException ("Unable to update war file.");
        }
                
        // Sign
        InputStream is = new BufferedInputStream(new FileInputStream(tempWarFile));

        // The whole file is read into memory; its length is cast to int and used directly as the
        // array size in bytes.
        int length = (int) new File (tempWarFile).length();
        byte[] bytes = new byte[length];


        if (length > Integer.MAX_VALUE)
            throw new ApplicationDeploymentException("Application file to sign (" + tempWarFile + ") is too large!");
            
        //  Read in the bytes
        int offset = 0, numRead = 0;

        // read may return fewer bytes than requested, so the loop keeps advancing offset until the
        // array is full or read returns -1 at end of stream.
        while (offset < bytes.length && (numRead = is.read(bytes, offset, bytes.length - offset)) >= 0)
            offset += numRead;

        //  Ensure all the bytes have been read in
        if (offset < bytes.length)
            throw new ApplicationDeploymentException("Could not completely read file " + warFile);

        is.close();

        // The signer is fed exactly the bytes just read, and the resulting signature goes to
        // deploySNAPApp as appSignature.
        rsa.update(bytes);

        // Now that we have read the file and determined that it has a valid format, try deploying the file onto the P2P substrate
        deploySNAPApp (warFile, tempWarFile, p2pUrl, rsa.sign());
    }
    
    /**
     * Scans entries in archive order and loads the first one whose dotted, lower-cased name ends
     * in snap-war.xml, so both 'META-INF/SNAP-WAR.xml' and 'meta-inf/snap-war.xml' qualify.
     * Properties.loadFromXML closes the zip stream once it has read the entry, which is why the
     * method returns at once. Reaching the end of the archive without a match raises
     * ApplicationMetadataIncompleteException, and I/O failures become
     * ApplicationDeploymentException.
     */
    public Properties extractWarInfo (String warFile) throws ApplicationMetadataIncompleteException, ApplicationDeploymentException
    {
        ZipInputStream bis = null;
        Properties appProperties = new Properties();
        
        try
        {
            bis = new ZipInputStream (new BufferedInputStream (new FileInputStream (warFile)));
                
            for (ZipEntry z = bis.getNextEntry(); z != null; z = bis.getNextEntry())
            {
                String name = z.getName();
                name = name.replaceAll ("/", "."); 

                // First locate an snap-war.xml entry
                if (name.toLowerCase().endsWith ("snap-war.xml"))
                {
                    // Load the WAR metadata
                    appProperties.loadFromXML (bis);
                    return appProperties;
                }
            }
            throw new ApplicationMetadataIncompleteException ("Application metadata is incomplete: WAR lacks 'snap-war.xml' file.");
        }
        catch (FileNotFoundException fnf)
        {
            throw new ApplicationDeploymentException ("File not found while trying to extract WAR file.");
        }
        catch (IOException ioe)
        {
            throw new ApplicationDeploymentException ("I/O Exception while trying to extract WAR file.");
        }
        finally
        {
            // Close input/output streams
            try{bis.close();}catch(Exception e){}
        }    
    }
    
    /**
     * Writes a copy of warFile into a new temporary file under ./storage, carrying over every
     * entry except those whose lower-cased name ends in snap-war.xml. It then appends one fresh
     * descriptor entry holding snapWar_xml and returns the copy's absolute path. On an I/O error
     * the partial copy is deleted before the exception is rethrown.
     */
    private String updateWarFile (String warFile, Properties snapWar_xml) throws ApplicationDeploymentException
    {
        ZipOutputStream bos = null; 
        ZipInputStream bis = null; 
        File tempFile = null;
        try
        {
            (new File ("./storage")).mkdirs();
            
            // Open input/output streams
            bis = new ZipInputStream (new BufferedInputStream (new FileInputStream (warFile)));
            // createTempFile picks a unique name that starts with 'snap' and ends with 'war'
            // inside ./storage, which the mkdirs call above creates if needed.
            tempFile = File.createTempFile ("snap", "war", new File ("./storage"));
            bos = new ZipOutputStream (new BufferedOutputStream (new FileOutputStream (tempFile)));
            ByteArrayOutputStream byos = new ByteArrayOutputStream();
            // The new descriptor is serialised to memory first so it can be written out after all
            // the copied entries.
            snapWar_xml.storeToXML (byos, "SNAP Web-Application descriptor");
            
            // Copy input file contents to the output file
            ZipEntry z = bis.getNextEntry();
            byte[] buffer = new byte[1024];
            
            while (z != null)
            {
                int bytesRead;
            
                // The raw name is tested here without the slash-to-dot replacement used elsewhere;
                // the suffix contains no slash, so the result is the same either way.
                if (!z.getName().toLowerCase().endsWith ("snap-war.xml"))
                {
                    // The original ZipEntry object is reused, so its name and attributes carry
                    // over to the copy. Reading from bis then yields only that entry's data,
                    // ending with -1.
                    bos.putNextEntry (z);

                    // Read the bytes from the input stream into the byte buffer
                    while ((bytesRead = bis.read (buffer)) != -1)
                            bos.write (buffer, 0, bytesRead);
                }               
                z = bis.getNextEntry();
            }
                            
            // The input is closed once every entry has been copied; the finally block closes it a
            // second time.
            bis.close();
            
            // Copy input file contents to the output file --> snapWar.xml
            bos.putNextEntry (new ZipEntry ("/meta-inf/snap-war.xml"));
            
            // Copies the in-memory descriptor, through the same 1 KB buffer, into the entry opened
            // just above.
            ByteArrayInputStream byis = new ByteArrayInputStream (byos.toByteArray());
            
            int bytesRead;
            
            // Read the bytes from the input stream into the byte buffer
            while ((bytesRead = byis.read (buffer)) != -1)
                    bos.write (buffer, 0, bytesRead);                        
            
            // Close input/output streams
            bos.close();
            
            return tempFile.getAbsolutePath();
        }
        catch (FileNotFoundException fnf)
        {
            throw new ApplicationDeploymentException ("File not found while trying to extract WAR file.");
        }
        catch (IOException ioe)
        {
            // bos may still be null if opening the input or creating the temp file failed; the
            // surrounding catch swallows the resulting exception.
            try{bos.close();}catch(Exception e){}
            if (tempFile != null)
                tempFile.delete();
            throw new ApplicationDeploymentException ("I/O Exception while trying to extract WAR file.");
        }
        finally
        {
            // Close the input stream
            try{bis.close();}catch(Exception e){}
        }
    }
    
    /**
     * origName is the path the user gave, and warFile is the temporary signed copy. The method
     * works in three passes: it reads the descriptor, deploys each entry that matches a listed
     * component, and then binds everything in the registry. If the copy has no descriptor entry,
     * snapApp stays false and none of the later passes run.
     */
    private void deploySNAPApp (String origName, String warFile, String p2pUrl, byte[] appSignature) throws ApplicationDeploymentException, ApplicationMetadataIncompleteException
    {
        Properties appProperties = new Properties();
        boolean snapApp = false;
        
        ZipInputStream bis = null; 
        ArrayList<String> components = new ArrayList<String>();
        
        try
        {
            // First, process the entries inside war to obtain the details of the application
            bis = new ZipInputStream (new BufferedInputStream (new FileInputStream (warFile)));
                
            ZipEntry z = bis.getNextEntry();
            
            // Connects with the config file only when no connection is open, so repeated calls
            // reuse the existing one.
            if (!Registry.isConnected())
                Registry.loadRegistry(new File ("./WEB-INF/dermi-config.xml").getAbsolutePath());
            
            while (z != null)
            {                 
                String name = z.getName();
                name = name.replaceAll ("/", "."); 

                // First locate an snap-war.xml entry
                if (name.toLowerCase().endsWith ("snap-war.xml"))
                {
                    // Load the WAR metadata
                    appProperties.loadFromXML (bis);
                    
                    // Provide the value for appP2PUrl
                    appProperties.setProperty ("appP2PUrl", p2pUrl);
                    
                    System.out.println ("\nDeploying SNAP application...");
                    System.out.println ("   appName:   " + appProperties.getProperty ("appName"));
                    System.out.println ("   appCtx:    " + appProperties.getProperty ("appContext"));
                    System.out.println ("   appP2PUrl: " + p2pUrl);
                    System.out.println ("   warFile:   " + warFile + "\n");
                    
                    // Obtain all DP2P Components
                    for (int i=1; appProperties.getProperty ("p2pcm_comp_class_" + i) != null; i++)
                    {
                            // Component classes are numbered from 1 and read until the first
                            // missing number: if keys _1, _2 and _4 are present, only _1 and _2
                            // are collected.
                            components.add (appProperties.getProperty ("p2pcm_comp_class_" + i));
                    }
                    
                    
                    
                    // Set the warfile name into appProperties
                    StringTokenizer tokens = new StringTokenizer (origName, File.separator);
                    // Keeps the last segment of origName split on the platform separator, so
                    // 'dist/app.war' gives 'app.war' where the separator is '/'. This name goes
                    // into the registry metadata, not into the WAR.
                    String war = null;
                    while (tokens.hasMoreTokens())
                        war = tokens.nextToken();
                    appProperties.setProperty ("warFile", war);
                    
                    snapApp = true;
                    
                    // loadFromXML has already closed bis, so the loop has to stop here instead of
                    // asking for another entry.
                    break;
                }
                z = bis.getNextEntry();
            }
        }
        catch (Exception e)
        {
            ApplicationDeploymentException ade = new ApplicationDeploymentException ("Unable to deploy application due to an unexpected exception: " + warFile);
            e.printStackTrace();
            throw ade;
        }
        finally
        {
            // Close input/output streams
            try{bis.close();}catch(Exception e){}
        }
        if (snapApp)            
        {            
            // check metadata entries
            if (appProperties.getProperty ("appContext") == null || 
                appProperties.getProperty ("appName") == null ||
                p2pUrl == null ||
                appSignature == null)
            {
                // The checks run in a fixed order, so only the first missing item is reported.
                if (appProperties.getProperty ("appContext") == null)
                    throw new ApplicationMetadataIncompleteException ("Application's metadata field missing: \"appContext\"");
                else if (appProperties.getProperty ("appName") == null)
                    throw new ApplicationMetadataIncompleteException ("Application's metadata field missing: \"appName\"");
                else if (p2pUrl == null)
                    throw new ApplicationMetadataIncompleteException ("Parameter 'p2pUrl' is null!");
                else if (appSignature == null)
                    throw new ApplicationMetadataIncompleteException ("Unable to deploy web application: authentication signature is null!");
            }
            
            try 
            {
                // A fresh stream is opened because the first pass consumed and closed the previous
                // one.
                bis = new ZipInputStream (new BufferedInputStream (new FileInputStream (warFile)));
                
                for (ZipEntry z = bis.getNextEntry(); z != null; z = bis.getNextEntry())
                {
                    String name = z.getName();
                    // Entry paths are dotted to line up with class-style names; for example,
                    // 'lib/a/B.x' becomes 'lib.a.B.x', which matches a listed component 'a.B.x'.
                    name = name.replaceAll ("/", "."); 

                    for (Iterator it = components.iterator(); it.hasNext(); )           
                    {
                        // Both names are compared in lower case, so a class listed with capital
                        // letters matches its entry too.
                        if (name.toLowerCase().endsWith (((String) it.next()).toLowerCase()))
                        {
                            System.out.print ("Deploying component " + name + "...");
                            // deployComponent receives the zip stream positioned at the start of
                            // the matching entry's data.
                            ComponentUtil.deployComponent (bis);
                            System.out.println ("OK.");
                        }
                    }
                }
            }
            catch (Exception e)
            {
                ApplicationDeploymentException ade = new ApplicationDeploymentException ("Unable to deploy application due to an unexpected exception: " + warFile);
                e.printStackTrace();
                throw ade;
            }
            finally
            {
                // Close input/output streams
                try{bis.close();}catch(Exception e){}
            }                
            
            try
            {
                // Uses the same lazy connect as the first pass, with the same config path.
                if (!Registry.isConnected())
                    Registry.loadRegistry(new File ("./WEB-INF/dermi-config.xml").getAbsolutePath());
                
                // Bind SNAP root
                Application.bindSnapRoot();
                
                // Shut down the running databases of a previous deployment of this URL
                shutdownDatabases (p2pUrl);
                
                // Bind the public key
                Registry.bindSer ("p2p://public_key.admin.snap.urv.net", pubKey);
                
                // Obtain and deploy metadata
                Hashtable appMap = new Hashtable();
                
                // Copies every descriptor property, including the appP2PUrl and warFile values set
                // in the first pass, into the Hashtable bound as this application's metadata.
                for (Iterator it = appProperties.keySet().iterator(); it.hasNext(); )
                {
                    Object key= it.next();
                    Object value = appProperties.get(key);
                    
                    appMap.put (key, value);
                }
                
                // The signature is wrapped and stored under appSignature, so the metadata bound at
                // p2pUrl + '_METADATA' carries the signature over the bytes bound at p2pUrl +
                // '_WARFILE'.
                appMap.put ("appSignature", new ByteWrapper (appSignature));
                Registry.bind (p2pUrl + "_METADATA", appMap);
                
                // Finally deploy the WAR file in the dermi-p2p net
                
                InputStream is = new BufferedInputStream(new FileInputStream(warFile));

                // This is the same full read as in insertAndSignWar, now applied to the temporary
                // WAR that was signed.
                int length = (int) new File (warFile).length();
                byte[] bytes = new byte[length];


                if (length > Integer.MAX_VALUE)
                    throw new ApplicationDeploymentException("Application file to deploy (" + warFile + ") is too large!");

                //  Read in the bytes
                int offset = 0, numRead = 0;

                while (offset < bytes.length && (numRead = is.read(bytes, offset, bytes.length - offset)) >= 0)
                    offset += numRead;

                //  Ensure all the bytes have been read in
                if (offset < bytes.length)
                    throw new ApplicationDeploymentException("Could not completely read file " + warFile);

                is.close();
                
                File f = new File (warFile);
                // The temporary WAR is removed once its bytes are held in memory, before they are
                // bound.
                f.delete();
                                
                System.out.println("LLARGADA WARFILE = "+bytes.length);                
                ByteWrapper bw = new ByteWrapper(bytes);
                Registry.bindSer (p2pUrl + "_WARFILE", bw);
                
                // Close input/output streams
                bis.close();
            }
            catch (Exception ex)
            {
                ApplicationDeploymentException ade = new ApplicationDeploymentException ("Unable to deploy application: failed to insert metadata into the decentralized registry.");
                ex.printStackTrace();
                throw ade;
            }
        }
    }
            
    /**
     * Uses group, the application's p2p URL, as the replication group. It creates the membership
     * and replicator components for that group, asks the replicator for its remote interface,
     * shuts it down, and then closes both replicator handles. Any exception, including there being
     * nothing to shut down, is caught and printed as a message, so a failure here does not stop
     * deployment.
     */
    public void shutdownDatabases(String group)
    {
        ComponentFactory sqlFactory = null;
        ComponentFactory memberFactory = null;
        
        try
        {        
            // Instantiate factories
            sqlFactory = new SQLReplicatorFactory (ComponentUtil.getComponentProperties(SQLReplicatorFactory.class,SQLReplicator.class,SQLReplicatorImpl.class), configFile);
            memberFactory = new MembershipFactory(ComponentUtil.getComponentProperties(MembershipFactory.class,Membership.class,MembershipImpl.class), configFile);        

            // First shutdown this hsql database component
            Membership membership = (Membership) memberFactory.createInstance("org.hsqldb.replication.Membership", group);
            SQLReplicator sqlRepLocal = (SQLReplicator) sqlFactory.createInstance("org.hsqldb.replication.SQLReplicator", group); 
            // The shutdown call goes through the interface returned by queryInterface, while the
            // local instance is closed separately afterwards.
            SQLReplicator sqlRep = (SQLReplicator) sqlRepLocal.queryInterface("org.hsqldb.replication.SQLReplicatorRemote");
                                    
            sqlRep.shutdown();
            
            sqlRep.close();
            sqlRepLocal.close();
        }
        catch (Exception e)
        {
            System.out.println ("No databases to shut down.");
        }
    }
    
    /**
     * Reads the PKCS12 store keystore.rsa from the working directory. It takes the private key
     * under alias admin_privKey and the public key from that alias's certificate. generateKeyPair
     * writes the same file and alias, so its output loads here, and the file stream is closed even
     * if loading fails.
     */
    public void loadKeyPair() throws IOException, FileNotFoundException, KeyStoreException, NoSuchAlgorithmException, CertificateException, UnrecoverableKeyException
    {
            FileInputStream fis = new FileInputStream("keystore.rsa");
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try { ks.load(fis, "KEYSTORE_PASSWORD".toCharArray()); } finally { fis.close(); }
            
            privKey = (PrivateKey) ks.getKey ("admin_privKey", "KEYSTORE_PASSWORD".toCharArray());
            X509Certificate cert = (X509Certificate) ks.getCertificate("admin_privKey");
            pubKey = cert.getPublicKey();            
    }
    
    /**
     * Turns a plain web directory into a SNAP application. The original index is renamed, a new
     * index.jsp wraps it, a descriptor is written to meta-inf/snap-war.xml, and the directory is
     * zipped into ./storage/<appContext>.war. Finally dermi-config.xml is copied into the
     * directory's WEB-INF. webappDir must be an existing directory, because dir.list returns null
     * otherwise.
     */
    public void transformIntoSnapApp (String webappDir, String appContext) throws FileNotFoundException, IOException
    {
        // First rename index.html/jsp to orig_index.html/jsp & create an index.jsp with the following contents
        File dir = new File (webappDir);
        
        String[] files = dir.list();
        boolean isJsp = false;
        
        // dir.list gives no defined order, so when both index.jsp and index.html exist, whichever
        // is listed first is the one renamed. index.htm is also renamed, to orig_index.html.
        for (String f : files)
        {
            if (f.equals ("index.jsp"))
            {
                isJsp = true;
                // Rename index.jsp to orig_index.jsp
                File fil = new File (webappDir + File.separator + f);
                File fil2 = new File (webappDir + File.separator + "orig_index.jsp");
                
                fil.renameTo (fil2);
                break;
            }
            else if (f.equals ("index.html") || f.equals ("index.htm"))
            {
                // Rename index.html to orig_index.html
                File fil = new File (webappDir + File.separator + f);
                File fil2 = new File (webappDir + File.separator + "orig_index.html");
                
                fil.renameTo (fil2);
                break;
            }
        }
        
        
        // The generated page creates an Application for this host and port and stores it in the
        // servlet context under snap_webapp. It then shows the original index in a full-width
        // frame next to a zero-width blank one.
        StringBuffer sb = new StringBuffer (
                "<%@page import=\"dermi.*, org.seltarel.snap.*, java.util.*, java.io.*, java.net.*\" %>\n"
                + "<%\n\n"
                + "// Create and register application\n"
                + "Application app = new Application (InetAddress.getLocalHost().getHostName(), request.getServerPort(), Application.getSnapAppConfig (application.getRealPath (File.separator)));\n\n"
                + "application.setAttribute (\"snap_webapp\", app);\n\n%>\n\n"
                + "<FRAMESET cols=\"0%, 100%\" FRAMEBORDER=\"NO\" BORDER=\"0\" FRAMESPACING=\"0\">\n"
                + "    <FRAME src=\"about:blank\" SCROLLING=\"NO\" noresize>\n"
                + "    <FRAME src=\"");
        
        // If no index file was found, isJsp stays false, so the frame points at orig_index.html
        // whether or not that file exists.
        if (isJsp)
        {
            sb.append ("orig_index.jsp\"");
        }
        else
        {            
            sb.append ("orig_index.html\"");
        }
        
        sb.append (" noresize>\n</FRAMESET>\n\n");

        // This is written after the rename, so when the original was index.jsp, the old file has
        // already moved to orig_index.jsp.
        FileOutputStream fos = new FileOutputStream (webappDir + File.separator + "index.jsp");
        fos.write (sb.toString().getBytes());
        fos.close();
        
        // Write new meta-inf/snap-war.xml
        StringBuffer snapWar_xml = new StringBuffer (
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<!DOCTYPE properties SYSTEM \"http://java.sun.com/dtd/properties.dtd\">\n"
                + "<properties>\n"
                + "<comment>\n"
                + "SNAP Web-Application descriptor\n"
                + "</comment>\n"
                + "<entry key=\"appName\">Static HTML web-application template. Converted by SNAPDeployer.</entry>\n"
                + "<entry key=\"appContext\">" + appContext + "</entry>\n"
                + "<entry key=\"appP2PUrl\">p2p://this_entry_is_not_used_now</entry>\n"
                + "</properties>\n");
        
        // The descriptor's appP2PUrl is only a placeholder; insertAndSignWar overwrites it with
        // the derived URL during deployment. mkdir creates just one level, so it relies on
        // webappDir already existing.
        File fi = new File (webappDir + File.separator + "meta-inf"+File.separator);
        fi.mkdir();
        
        // WEB-INF is created here so that the config copy at the end has a directory to land in.
        fi = new File (webappDir + File.separator + "WEB-INF"+File.separator);
        fi.mkdir();
        
        fos = new FileOutputStream (webappDir + File.separator + "meta-inf"+File.separator+"snap-war.xml");
        fos.write (snapWar_xml.toString().getBytes());
        fos.close();
        
        // The directory is listed again so the archive includes the new index.jsp, the orig_ file
        // and the meta-inf directory.
        files = dir.list();
        
        // Now zip the web-application contents and generate a war
        byte[] buf = new byte[1024];
        
        try 
        {
                // ./storage is not created here, so opening this stream fails if it is missing.
                String outFilename = "." + File.separator + "storage" + File.separator + appContext + ".war";
                ZipOutputStream out = new ZipOutputStream (new FileOutputStream(outFilename));

                for (int i=0; i<files.length; i++) 
                {
                    File file = new File (webappDir + File.separator + files[i]);
                    
                    if (file.isDirectory())
                    {
                        // Top-level files keep their bare name as the entry name, while
                        // directories recurse with their name as a prefix, giving entries such as
                        // meta-inf/snap-war.xml.
                        addDirFiles (out, file, files[i]);
                    }
                    else
                    {
                        FileInputStream in = new FileInputStream (file);

                        out.putNextEntry(new ZipEntry (files[i]));

                        int len=0;
                        while ((len = in.read(buf)) != -1) 
                        {
                            out.write(buf, 0, len);
                        }
                        out.closeEntry();
                        in.close();
                    }
                }

                out.close();
        } 
        catch (IOException e) 
        {
            e.printStackTrace();
            throw e;
        }
        
        // Now copy the WEB-INF/dermi-config.xml file into the web-application directory
        FileChannel in = null;
        FileChannel out = null;
        // The config copy runs after the archive is closed, so the WAR holds
        // WEB-INF/dermi-config.xml only if that file was already in webappDir.
        try 
        {
            in = new FileInputStream ("." + File.separator + "WEB-INF" + File.separator + "dermi-config.xml").getChannel();
            out = new FileOutputStream (webappDir + File.separator + "WEB-INF" + File.separator + "dermi-config.xml").getChannel();
            long size = in.size();
            // The source is memory-mapped read-only and written out in one call, and both channels
            // are closed in finally even if opening the target fails.
            MappedByteBuffer bf = in.map(FileChannel.MapMode.READ_ONLY, 0, size);
            out.write(bf);
        } 
        finally 
        {
            if (in != null) 
            {
                in.close();
            }
            if (out != null) 
            {
                out.close();
            }
        }
    }
    
    /**
     * Recursively adds files under directory, naming entries with dirName joined by '/'. Empty
     * directories produce no entry.
     */
    private void addDirFiles (ZipOutputStream out, File directory, String dirName) throws FileNotFoundException, IOException 
    {
            String[] files = directory.list();
            byte[] buf = new byte[1024];

            for (int i=0; i<files.length; i++) 
            {
                File file = new File (directory.getAbsolutePath()+ File.separator + files[i]);
                
                if (file.isDirectory())
                {
                    addDirFiles (out, file, dirName + "/" + files[i]);
                }
                else
                {
                    FileInputStream in = new FileInputStream (file);

                    out.putNextEntry(new ZipEntry (dirName + "/" + files[i]));

                    int len=0;
                    while ((len = in.read(buf)) != -1) 
                    {
                        out.write(buf, 0, len);
                    }
                    out.closeEntry();
                    in.close();
                }
            }
    }
    
    /**
     * Creates a 2048-bit RSA pair and a self-signed v1 certificate valid from 30 days ago to 30
     * days ahead. For example, 1000L*60*60*24*30 is 2,592,000,000 ms. The pair overwrites
     * keystore.rsa.
     */
    public void generateKeyPair() throws NoSuchAlgorithmException, NoSuchProviderException, IOException, KeyStoreException, CertificateException, SignatureException, InvalidKeyException
    {
        KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
        // Asking the SUN provider for SHA1PRNG throws NoSuchProviderException on runtimes that
        // lack that provider.
        SecureRandom random = SecureRandom.getInstance("SHA1PRNG", "SUN");
        
        keyGen.initialize(2048, random);
        
        KeyPair pair = keyGen.generateKeyPair();
        pubKey = pair.getPublic();
        privKey = pair.getPrivate();
        
        // Self-signed certificate for the generated key pair
        X509V1CertificateGenerator v1CertGen = new X509V1CertificateGenerator();
        
        String issuer = "C=AU, O=Example Organization, OU=SNAP Web Application Certificate";
        String subject = "C=AU, O=Example Organization, OU=SNAP Web Application Certificate";

        // The serial number is fixed at 10, so every certificate generated here carries the same
        // serial.
        v1CertGen.setSerialNumber(BigInteger.valueOf(10));
        v1CertGen.setIssuerDN(new X509Principal(issuer));
        v1CertGen.setNotBefore(new Date(System.currentTimeMillis() - 1000L * 60 * 60 * 24 * 30));
        v1CertGen.setNotAfter(new Date(System.currentTimeMillis() + 1000L * 60 * 60 * 24 * 30));
        v1CertGen.setSubjectDN(new X509Principal(subject));
        v1CertGen.setPublicKey(pubKey);
        v1CertGen.setSignatureAlgorithm("SHA1WithRSAEncryption");
        
        X509Certificate cert = v1CertGen.generateX509Certificate (privKey);
                
        KeyStore ks = KeyStore.getInstance ("PKCS12");
        ks.load(null, "KEYSTORE_PASSWORD".toCharArray()); // Empty keystore
        // The key is stored under admin_privKey with the certificate as a one-element chain, which
        // is the alias and layout loadKeyPair reads back.
        ks.setKeyEntry ("admin_privKey", privKey, "KEYSTORE_PASSWORD".toCharArray(), new X509Certificate[] {cert});
            
        // Save keystore.rsa
        FileOutputStream fos = new FileOutputStream("keystore.rsa");
        ks.store(fos, "KEYSTORE_PASSWORD".toCharArray());
        fos.close();
    }
    
    /**
     * Connects lazily and returns Application.getApplications(). A NotBoundException is passed on
     * to the caller, while any other RemoteException is printed and an empty list is returned
     * instead.
     */
    public Collection<String> getSnapAppsFromRegistry() throws NotBoundException
    {
        try 
        {
            if (!Registry.isConnected())
                Registry.loadRegistry ("." + File.separator + "WEB-INF" + File.separator + "dermi-config.xml");
            
            return Application.getApplications();
        } 
        catch (RemoteException re) 
        {
            if (re instanceof NotBoundException)
            {
                throw (NotBoundException) re;
            }
            else
                re.printStackTrace();
        } 
        
        return new ArrayList<String>();
    }
    
    /**
     * Expects the p2p URL as the first argument and the WAR path as the second. close always ends
     * the JVM through System.exit once construction returns.
     */
    public static void main (String[] args)
    {
        SnapBatchDeployer sd = new SnapBatchDeployer (args);
        sd.close();
    }
}
