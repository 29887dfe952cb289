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
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.bouncycastle.jce.X509Principal;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.x509.X509V1CertificateGenerator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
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

public class SnapDeployer 
{
	private Shell shell;
	private String adminPassword;
	private final String configFile = "." + File.separator + "WEB-INF" + File.separator + "dermi-config.xml";
	
	/**
	 * Both stay null until loadKeyPair or generateKeyPair runs. insertAndSignWar needs privKey and
	 * deploySNAPApp binds pubKey.
	 */
	PublicKey pubKey = null;
	PrivateKey privKey = null;
	
	public SnapDeployer()
	{
		// The following  is only to show a splash-screen while connecting and
		//  joining the registry.
		try{ showSplashScreen(); }
		catch(RemoteException e)
		{
			e.printStackTrace();
			System.err.println("Unable to connect to the overlay network. Aborting.");
			System.exit(-1);
		}

		// The provider is registered before any wizard dialog can reach generateKeyPair and its
		// certificate generator.
		Security.addProvider(new BouncyCastleProvider());

		createShell();
		openMainWizardDialog();
		close();
	}

	/**
	 * This method never returns normally: it always ends the JVM with status 0, even when leaving
	 * the registry fails.
	 */
	public void close()
	{
		if (shell != null && !shell.isDisposed())
		{
			shell.dispose();
		}

		try{
			if (Registry.isConnected())
			{
				Registry.leave();
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}

		System.exit(0);
	}

	/**
	 * This function shows a splash Screen while connecting and 
	 *   joining the overlay network. Note that this is only an apparent hack:
	 *   the joining operation is still performed when constructing the
	 *   splash screen.
	 * @throws RemoteException 
	 */
	private void showSplashScreen() throws RemoteException
	{
		final Display display = new Display();
		final Shell sh = new Shell(display, SWT.ON_TOP | SWT.NO_TRIM);
		Image image = new Image(display, "./images/snap-deployer-logo.jpg");

		sh.setText("Snap Deployer Splash Screen");
		sh.setImage(image);

		final ImageData imdata = image.getImageData();

		sh.setSize(imdata.width, imdata.height);

		Rectangle r = display.getBounds();
		// This centres the splash: on a 1920-pixel-wide screen with a 400-pixel image, x = 760.
		int shellX = (r.width-imdata.width) / 2;
		int shellY = (r.height-imdata.height) / 2;

		sh.setLocation(shellX,shellY);
		sh.open();

		GC gc = new GC(sh);
		gc.drawImage(image, 0, 0);
		gc.dispose();

		// Load registry. This is just for "decorative purposes" in order to 
		//  show the SNAPDeployer-splash screen while exchanging p2p messages
		//  with the other nodes in the decentralized registry. 
		try
		{
			// A failure to join is swallowed here. Later operations check Registry.isConnected()
			// and load the registry again.
			Registry.loadRegistry(configFile);
		}
		catch(RemoteException re)
		{
		}

		image.dispose();
		// The splash Display is disposed before createShell builds the main shell, so only one
		// Display exists at a time.
		sh.dispose();
		display.dispose();
	}
	
	/**
	 * This function creates a basic shell. Each wizard-window created
	 *   after this must have this as its parent shell.
	 */
	private void createShell ()
	{
		shell = new Shell (SWT.ON_TOP);
		final GridLayout layout = new GridLayout ();
		layout.numColumns = 1;
		
		shell.setSize (500, 500);
		Rectangle screen = shell.getDisplay().getBounds();		
		// 250 is half the 500x500 shell; on a 1280x1024 screen the shell lands at (390, 262).
		shell.setLocation ((screen.width / 2) - 250,(screen.height / 2) - 250);
		shell.setLayout (layout);
		shell.layout (true);
	}
	
	/**
	 * This function inserts the authentication-signature and the warFile into
	 *  the registry, and deploys the components installed in the application.
	 * @param warFile The web application file (WAR).
	 * @param p2pUrl Peer-to-peer URL to access the web application.
	 * @param pb The progress bar with the progress when deploying the app.
	 * @throws ApplicationDeploymentException
	 * @throws ApplicationMetadataIncompleteException
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidKeyException
	 * @throws FileNotFoundException
	 * @throws IOException
	 * @throws SignatureException
	 */
	public void insertAndSignWar(String warFile, String p2pUrl, ProgressBar pb) 
	throws ApplicationDeploymentException, ApplicationMetadataIncompleteException, 
	NoSuchAlgorithmException, InvalidKeyException, FileNotFoundException, IOException, SignatureException
	{
		// The signature covers the bytes of the temporary WAR, which already carries the rewritten
		// appP2PUrl, not the user's original file. deploySNAPApp binds that same temporary file as
		// _WARFILE, so the signed bytes and the bound bytes match.
		Signature rsa;
		
		//--- ProgressBar change ---//
		rsa = Signature.getInstance ("SHA1withRSA");
		pb.setSelection(10);

		rsa.initSign (privKey);
		pb.setSelection(20);		
		String tempWarFile = null;
		
		p2pUrl = "p2p://snap.deim.urv.net" + p2pUrl.substring(5, p2pUrl.length());

		/*
		 * Handle war file contents.
		 */
		try
		{
			// Get data of the war file, the web-application:
			Properties p = extractWarInfo (warFile);

			// Modify the application's properties:
			p.setProperty("appP2PUrl", p2pUrl);
			
			// Write the updated descriptor into a temporary copy of the war file:
			tempWarFile = updateWarFile (warFile, p);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			throw new ApplicationDeploymentException("Unable to update war file.");
		}
		InputStream is = new BufferedInputStream (new FileInputStream (tempWarFile));
		
		//--- ProgressBar change ---//
		int length = (int) (new File (tempWarFile)).length();
		// The whole file is held in memory; the long length is cast to int.
		byte bytes[] = new byte[length];

		/*
		 * Normally, JVM imposes a maximum array index of Integer.MAX_VALUE.
		 * JVMs are also permitted to impose a lesser maximum; the array index must
		 * at least be of type short. JVMs are required to throw an
		 * OutOfMemoryError if an attempt is made to create an array larger than
		 * the maximum array index.
		 */
		if(length > Integer.MAX_VALUE)
		{
			throw new ApplicationDeploymentException("Application file to sign (" + tempWarFile + ") is too large!");
		}

		// read may return fewer bytes than asked, so the loop keeps filling from offset until the
		// array is full or the stream ends (-1).
		int offset = 0, numRead = 0;
		while (offset < bytes.length 
				&& (numRead=is.read(bytes, offset, bytes.length-offset)) >= 0)
		{
			offset += numRead;
		}

		// Ensure all the bytes have been read in
		if (offset < bytes.length)
		{
			throw new ApplicationDeploymentException("Could not completely read file " + warFile);
		}

		is.close();  


		rsa.update (bytes);
		deploySNAPApp (warFile, tempWarFile, p2pUrl, rsa.sign(), pb);
	}
	
	/**
	 * This function extracts the metadata ('snap-war.xml') inside the war file.
	 * 
	 * @param warFile Path of the WAR file to get information from.
	 * @return metadata The application's metadata ('snap-war.xml' inside WAR).
	 * @throws ApplicationMetadataIncompleteException
	 * @throws ApplicationDeploymentException
	 */
	public Properties extractWarInfo(String warFile) 
	throws ApplicationMetadataIncompleteException, ApplicationDeploymentException
	{
		ZipInputStream bis = null;
		ZipEntry z;
		String name;
		Properties appProperties = new Properties();

		try {
			bis = new ZipInputStream (new BufferedInputStream (new FileInputStream (warFile)));
			z = bis.getNextEntry();

			// Skim the entries for a Meta-inf file:
			while (z != null) 
			{
				name = z.getName();
				name = name.replaceAll ("/", ".");
				
				// The first entry whose name ends in snap-war.xml wins. Slashes are turned into
				// dots first, so both "meta-inf/snap-war.xml" and a bare "snap-war.xml" match.
				if(name.toLowerCase().endsWith("snap-war.xml"))
				{
					// Properties.loadFromXML closes the stream it reads from, so the zip stream is
					// finished after this call and the method has to return at once.
					appProperties.loadFromXML (bis);
					return appProperties;
				}
				
				z = bis.getNextEntry();
			}
			
			throw new ApplicationMetadataIncompleteException("Application metadata is incomplete: WAR lacks 'snap-war.xml' file.");
		}
		catch(FileNotFoundException fnf)
		{
			throw new ApplicationDeploymentException("File not found while trying to extract WAR file.");
		}
		catch(IOException ioe)
		{
			throw new ApplicationDeploymentException("I/O Exception while trying to extract WAR file.");
		}
		finally
		{
			// bis is null if the file could not be opened; the resulting NullPointerException is
			// caught and ignored.
			try { bis.close(); } catch (Exception e) {}
		}
	}
	
	/**
	 * This function writes a temporary copy of the war file in which the
	 *  'snap-war.xml' descriptor is replaced by the given properties.
	 * 
	 * @param warFile
	 * @param snapWar_xml
	 * @return The absolute path of the updated temporary war file.
	 * @throws ApplicationDeploymentException
	 */
	private String updateWarFile(String warFile, Properties snapWar_xml) 
	throws ApplicationDeploymentException
	{

		ZipOutputStream bos = null;
		ZipInputStream bis = null;
		try{

			ZipEntry z;
			int bytesRead;
			byte[] buffer;
			String tmpdir = "." + File.separator + "storage";

			// create temp folder to put the war files
			new File(tmpdir).mkdirs();

			// open war to read
			bis = new ZipInputStream (new BufferedInputStream (new FileInputStream (warFile)));

			// create temp file
			File tempFile = File.createTempFile("snap", "war", new File(tmpdir));

			// open temp war to write new content
			bos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(tempFile)));

			// serialize properties to be written to the war file
			ByteArrayOutputStream byos = new ByteArrayOutputStream();
			snapWar_xml.storeToXML(byos, "SNAP Web-Application descriptor");

			// capture war contents and transfer to temp file except for previous snap-war.xml
			z = bis.getNextEntry();
			buffer = new byte[1024];
			while(z != null)
			{
				// Every entry whose name ends in snap-war.xml, in any folder and any letter case,
				// is left out, so the archive ends up with exactly one descriptor: the one written
				// after this loop.
				if(!z.getName().toLowerCase().endsWith("snap-war.xml")){
					bos.putNextEntry(z);
					while ((bytesRead = bis.read(buffer)) != -1)
					{
						bos.write(buffer, 0, bytesRead);
					}
				}

				z = bis.getNextEntry();
			}

			bis.close();

			// put new snap-war metadata
			bos.putNextEntry(new ZipEntry("/meta-inf/snap-war.xml"));
			// The descriptor was serialized before copying and is written last, under
			// "/meta-inf/snap-war.xml".
			ByteArrayInputStream byis = new ByteArrayInputStream(byos.toByteArray());

			while ((bytesRead = byis.read(buffer)) != -1)
			{
				bos.write(buffer, 0, bytesRead);
			}

			bos.close();

			// return the new path to the modified war file
			return tempFile.getAbsolutePath();
		}
		catch(FileNotFoundException fnf)
		{
			throw new ApplicationDeploymentException("File not found while trying to extract WAR file.");
		}
		catch(IOException ioe)
		{
			throw new ApplicationDeploymentException("I/O Exception while trying to extract WAR file.");
		}
		finally
		{
			try { bis.close(); } catch (Exception e) {}
			try { bos.close(); } catch (Exception e) {}
		}
	}
	
	/**
	 * This function deploys a SNAP-Application. It is responsible for binding its metadata and warFile
	 * into the registry.
	 * @param origFile The original warFile entered by the user.
	 * @param warFile The SNAP-Application's Web application's file (WAR).
	 * @param p2pUrl The p2p url used to access the web application.
	 * @param appSignature The signature of the WAR file, previously generated with the Snap-Admin's RSA key-pair.
	 * @param pb The progress bar to show the progress of the deployment of SNAP's application.
	 * @throws ApplicationDeploymentException
	 * @throws ApplicationMetadataIncompleteException
	 */
	private void deploySNAPApp(String origFile, String warFile, String p2pUrl, byte[] appSignature, ProgressBar pb) throws ApplicationDeploymentException, ApplicationMetadataIncompleteException
	{
		Properties appProperties = new Properties();
		ZipInputStream bis = null;
		ZipEntry z;
		String name;
		boolean snapApp = false;
		ArrayList<String> components = new ArrayList<String>();

		try
		{
			bis = new ZipInputStream (new BufferedInputStream (new FileInputStream (warFile)));
			z = bis.getNextEntry();

			// Load registry so that we can bind the app's metadata.
			if(!Registry.isConnected()){
				pb.setSelection(40);
				Registry.loadRegistry((new File (configFile).getAbsolutePath()));
				pb.setSelection(45);
			}

			// skim the entries for a Meta-inf file:
			while(z != null)
			{
				name = z.getName();
				name = name.replaceAll("/", ".");

				if(name.toLowerCase().endsWith("snap-war.xml"))
				{
					// loadFromXML closes bis here, so the loop must stop; the break below is what
					// keeps the loop from calling getNextEntry on a closed stream.
					appProperties.loadFromXML(bis);
					appProperties.setProperty("appP2PUrl", p2pUrl);    

					System.out.println("\nDeploying SNAP application...");
					System.out.println("   appName:   " + appProperties.getProperty("appName"));
					System.out.println("   appCtx:    " + appProperties.getProperty("appContext"));
					System.out.println("   appP2PUrl: " + p2pUrl);
					System.out.println("   warFile:   " + warFile + "\n");

					// retrieve the list of components of this application
					int count = 1;
					String tmpProp = null;
					// Component classes are read as p2pcm_comp_class_1, _2, ... and reading stops
					// at the first missing index. With keys 1, 2 and 4, only 1 and 2 are deployed.
					while((tmpProp = appProperties.getProperty("p2pcm_comp_class_" + count)) != null)
					{
						components.add(tmpProp);
						count++;
					}
					
					// This keeps the last path segment of the user's file, e.g.
					// "/home/u/apps/shop.war" gives "shop.war". If origFile has no token, war
					// stays null and setProperty throws NullPointerException, which the catch
					// below turns into ApplicationDeploymentException.
					StringTokenizer tokens = new StringTokenizer(origFile, File.separator);
					String war = null;
					while (tokens.hasMoreTokens() == true) { war = tokens.nextToken(); }
					appProperties.setProperty("warFile", war);
					
					snapApp = true;
					break;
				}

				z = bis.getNextEntry();
			}

		}
		catch(Exception e)
		{
			ApplicationDeploymentException ade = new ApplicationDeploymentException
			("Unable to deploy application due to an unexpected exception: " + warFile);
			e.printStackTrace();

			throw ade;
		}
		finally
		{
			try { bis.close(); } catch (Exception e) {}
		}

		pb.setSelection(50);
		// Without a snap-war.xml the method returns without binding anything. insertAndSignWar
		// always passes a file that updateWarFile gave a descriptor.
		if(snapApp)
		{
			if(appProperties.getProperty("appContext") == null
					|| appProperties.getProperty("appName") == null
					|| p2pUrl == null
					|| appSignature == null)
			{
				// The order of these checks decides which single missing field is reported when
				// several are absent.
				if(appProperties.getProperty("appContext") == null)
				{
					throw new ApplicationMetadataIncompleteException
					("Application's metadata field missing: \"appContext\"");
				}
				else if(appProperties.getProperty("appName") == null)
				{
					throw new ApplicationMetadataIncompleteException
					("Application's metadata field missing: \"appName\"");
				}
				else if(p2pUrl == null)
				{
					throw new ApplicationMetadataIncompleteException
					("Parameter 'p2pUrl' is null!");
				}
				else if(appSignature == null)
				{
					throw new ApplicationMetadataIncompleteException
					("Unable to deploy web application: authentication signature is null!");
				}
			}

			pb.setSelection(55);
			// Install components:
			try {
				bis = new ZipInputStream ( new BufferedInputStream (new FileInputStream(warFile)));
				z = bis.getNextEntry();

				while(z != null){
					name = z.getName();
					name = name.replaceAll("/", ".");

					for(String c : components){
						if(name.toLowerCase().endsWith(c.toLowerCase())){
							System.out.print("Deploying component " + name + "...");
							ComponentUtil.deployComponent(bis);
							System.out.println("OK.");
						}
					}

					z = bis.getNextEntry();
				}

			}
			catch(Exception e)
			{
				ApplicationDeploymentException ade = new ApplicationDeploymentException
				("Unable to deploy application due to an unexpected exception: " + warFile);
				e.printStackTrace();

				throw ade;
			}
			finally
			{
				try { bis.close(); } catch (Exception e) {}
			}


			// Bind data to the registry:
			try
			{
				// Load registry if not connected:
				if(!Registry.isConnected())
				{
					pb.setSelection(60);
					Registry.loadRegistry((new File (configFile).getAbsolutePath()));
					pb.setSelection(70);
				}
					
				Application.bindSnapRoot();   

				// Replicated databases of this URL are shut down and the old persistence binding
				// removed before rebinding. Failures are only printed, so a first deployment with
				// nothing bound still goes on.
				try{ // first shutdown other instances
					shutdownDatabases(p2pUrl);
					Registry.unbind(SQLReplicatorFactory.class.getName() + "$" + p2pUrl + "$Persistence");
				}catch(Exception e){
					e.printStackTrace();
				}

				// Bind the public key:
				Registry.bindSer("p2p://public_key.admin.snap.urv.net", pubKey);

				// Add the application's signature to its metadata:
				appProperties.put ("appSignature", new ByteWrapper(appSignature));

				// Bind application's metadata:
				Registry.bind (p2pUrl + "_METADATA", appProperties);

				// Finally, bind the war-file:
				InputStream is = new BufferedInputStream (new FileInputStream (warFile));

				//--- ProgressBar change ---//
				int length = (int) (new File (warFile)).length();
				byte bytes[] = new byte[length];

				/*
				 * Normally, JVM imposes a maximum array index of Integer.MAX_VALUE.
				 * JVMs are also permitted to impose a lesser maximum; the array index must
				 * at least be of type short. JVMs are required to throw an
				 * OutOfMemoryError if an attempt is made to create an array larger than
				 * the maximum array index.
				 */
				if(length > Integer.MAX_VALUE)
				{
					throw new ApplicationDeploymentException("Application file to deploy (" + warFile + ") is too large!");
				}

				//--- ProgressBar change ---//
				pb.setSelection(75);
				int offset = 0, numRead = 0;
				while (offset < bytes.length 
						&& (numRead=is.read(bytes, offset, bytes.length-offset)) >= 0)
				{
					offset += numRead;
				}
				pb.setSelection(80);

				// Ensure all the bytes have been read in
				if (offset < bytes.length)
				{
					throw new ApplicationDeploymentException("Could not completely read file " + warFile);
				}

				is.close();  

				// Once read, erase our temp-file inside the storage folder.
				File f = new File (warFile);
				// The temp file is deleted before the bind, so it is gone whether or not the bind
				// below succeeds; the delete result is not checked.
				f.delete();

				// Bind it:
				pb.setSelection(90);
				ByteWrapper bw = new ByteWrapper (bytes);
				Registry.bindSer (p2pUrl + "_WARFILE", bw);
				// And close the bis
				bis.close();
				pb.setSelection(100);
			}
			catch(Exception ex)
			{
				ApplicationDeploymentException ade = new ApplicationDeploymentException
				("Unable to deploy application: failed to insert metadata into the decentralized registry.");
				ex.printStackTrace();

				throw ade;
			}
		}
	}
	
	/**
	 * This function issues a shutdown of the replicated databases
	 *   of the given group.
	 * 
	 * @param group The membership-groups ('db name') that we are shutting down.
	 */
	public void shutdownDatabases(String group){
		ComponentFactory sqlFactory = null, memberFactory = null;

		try { // make the connection
			sqlFactory = new SQLReplicatorFactory (ComponentUtil.getComponentProperties (
					SQLReplicatorFactory.class, SQLReplicator.class, SQLReplicatorImpl.class),
					configFile);
			memberFactory = new MembershipFactory (ComponentUtil.getComponentProperties (
					MembershipFactory.class, Membership.class, MembershipImpl.class),
					configFile);

			// now instantiate the components which will present the views
			Membership membership = (Membership) memberFactory.createInstance (
					"org.hsqldb.replication.Membership", group);
			SQLReplicator sqlRepLocal = (SQLReplicator) sqlFactory.createInstance (
					"org.hsqldb.replication.SQLReplicator", group);

			// now obtain a remote for this connection, and shutdown that peer's db
			SQLReplicator sqlRep = (SQLReplicator) sqlRepLocal.queryInterface (
					"org.hsqldb.replication.SQLReplicatorRemote");
			sqlRep.shutdown();           
			sqlRep.close();
			sqlRepLocal.close();
		}
		catch (Exception e) { // do nothing, nobody to shutdown.
			System.out.println("No databases to shut down.");
		}
		
	}
	
	/**
	 * This function loads the keyStore with the key-pair
	 *   into memory. Do note that it does not load the registry
	 *   as well.
	 *   
	 * @throws IOException If there are any errors with pukKey-privKey.
	 * @throws FileNotFoundException If there are any errors with pukKey-privKey.
	 * @throws KeyStoreException If there are any errors with pukKey-privKey.
	 * @throws NoSuchAlgorithmException If there are any errors with pukKey-privKey.
	 * @throws CertificateException If there are any errors with pukKey-privKey.
	 * @throws UnrecoverableKeyException If there are any errors with pukKey-privKey.
	 */
	public void loadKeyPair() 
	throws IOException, FileNotFoundException, KeyStoreException, NoSuchAlgorithmException, CertificateException, UnrecoverableKeyException
	{
		// Load keypair from file and use it to sign the application:
		FileInputStream fis = new FileInputStream ("keystore.rsa");
		// Store file, alias "admin_privKey" and password must match what generateKeyPair writes.
		// The certificate under the same alias supplies the public key.
		KeyStore ks = KeyStore.getInstance ("PKCS12");
		try { ks.load (fis, "snap".toCharArray()); } finally { fis.close(); }

		privKey = (PrivateKey) (ks.getKey ("admin_privKey", "snap".toCharArray()));
		X509Certificate cert = (X509Certificate) ks.getCertificate ("admin_privKey");
		pubKey = cert.getPublicKey();
	}
	
	/**
	 * This function transforms the HTML or JSP pages specified by
	 *  "webappDir" and "appContext" into a static web-application that we can
	 *  later deploy onto our SNAP-compliant infrastructure.
	 *  
	 * @param webappDir Local directory with a non-snap WebApplication (e.g., JSP, HTML files, etc).
	 * @param appContext The application's context.
	 */
	public void transformIntoSnapApp(String webappDir, String appContext) throws FileNotFoundException, IOException
	{
		File fil, fil2, dir = new File(webappDir);
		String[] files = dir.list();
		FileOutputStream fos = null;
		
		boolean isJsp = false;
		// Get the index and change its name
		for(String f : files)
		{
			if(f.equals("index.jsp"))
			{	
				isJsp = true;
				fil = new File(webappDir + File.separator + f);
				fil2 = new File(webappDir + File.separator + "orig_index.jsp");
				fil.renameTo(fil2);
				break;
			}
			else if(f.equals("index.html") || f.equals("index.htm"))
			{
				fil = new File(webappDir + File.separator + f);
				fil2 = new File(webappDir + File.separator + "orig_index.html");
				fil.renameTo (fil2);
				break;
			}
		}
		
		// Make new index
		StringBuffer sb = new StringBuffer(
			"<%@page import=\"dermi.*, org.seltarel.snap.*, java.util.*, java.io.*, java.net.*\" %>\n" +
			"<%\n\n" +

			"// Create and register application\n" +
			"Application app = new Application (InetAddress.getLocalHost().getHostName(), request.getServerPort(), Application.getSnapAppConfig (application.getRealPath (File.separator)));\n\n" +
			"application.setAttribute (\"snap_webapp\", app);\n\n" +
			"%>\n\n" +

			"<FRAMESET cols=\"0%, 100%\" FRAMEBORDER=\"NO\" BORDER=\"0\" FRAMESPACING=\"0\">\n" +
			"    <FRAME src=\"about:blank\" SCROLLING=\"NO\" noresize>\n" +
			"    <FRAME src=\"");
		
		if(isJsp){
			sb.append("orig_index.jsp\"");
		}
		else{
			sb.append("orig_index.html\"");
		}
		
		sb.append(" noresize>\n" +
			"</FRAMESET>\n\n");
		fos = new FileOutputStream (webappDir + File.separator + "index.jsp");
		fos.write(sb.toString().getBytes());
		fos.close();
		
		// make snap-war.xml
		StringBuffer snapWar_xml = new StringBuffer(
				"<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
				"<!DOCTYPE properties SYSTEM \"http://java.sun.com/dtd/properties.dtd\">\n" +
				"<properties>\n" +
				"<comment>\n" +
				"SNAP Web-Application descriptor\n" +
				"</comment>\n" +
				"<entry key=\"appName\">Static HTML web-application template. Converted by SNAPDeployer.</entry>\n" +
				"<entry key=\"appContext\">" + appContext + "</entry>\n" +
				"<entry key=\"appP2PUrl\">p2p://this_entry_is_not_used_now</entry>\n" +
				"</properties>\n");
	
		// also need to create the WEB-INF and meta-inf directories to save the metadata and the registry configuration.
		fil = new File(webappDir + File.separator + "meta-inf" + File.separator);
		fil.mkdir();
		fil = new File(webappDir + File.separator + "WEB-INF" + File.separator);
		fil.mkdir();
		
		fos = new FileOutputStream (webappDir + File.separator + "meta-inf" + File.separator + "snap-war.xml");
		fos.write(snapWar_xml.toString().getBytes());
		fos.close();
		
		// copy dermi-config.xml, this assumes there is the entry "WEB-INF"
		FileChannel inChannel = null, outChannel = null;
		try
		{
			inChannel = (new FileInputStream("." + File.separator + "WEB-INF" + File.separator + "dermi-config.xml")).getChannel();
			outChannel = (new FileOutputStream(webappDir + File.separator + "WEB-INF" + File.separator + "dermi-config.xml")).getChannel();

			// Memory mapped I/O
			long size = inChannel.size();
			MappedByteBuffer bf = inChannel.map(FileChannel.MapMode.READ_ONLY, 0, size);
			outChannel.write(bf);
		}
		finally
		{
			if (inChannel != null)
				inChannel.close();
			if (outChannel != null)
				outChannel.close();
		}
		
		// list the directory again to include the new files
		files = dir.list();
		
		// create the new war file in ./storage
		byte[] buf = new byte[1024];
		try {
			// The WAR goes to ./storage/<appContext>.war; the folder is made when missing.
			new File("." + File.separator + "storage").mkdirs();
			String outFilename =  "." + File.separator + "storage" + File.separator + appContext + ".war";
			ZipOutputStream out = new ZipOutputStream(new FileOutputStream(outFilename));

			for (int i=0; i < files.length; i++) 
			{
				File file = new File(webappDir + File.separator + files[i]);														
				
				if(file.isDirectory())
				{
					addDirFiles(out, file, files[i]);
				}
				else
				{
					FileInputStream in = new FileInputStream(file);
					
	                out.putNextEntry(new ZipEntry(files[i]));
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
		
	}
	
	private void addDirFiles(ZipOutputStream out, File directory, String dirName) 
		throws FileNotFoundException, IOException
	{
		String[] files = directory.list();
		byte[] buf = new byte[1024];
		
		for(int i = 0; i < files.length; i++)
		{
			File file = new File(directory.getAbsolutePath() + File.separator + files[i]);	
			
			if(file.isDirectory())
			{
				addDirFiles(out, file, dirName + "/" + files[i]);
			}
			else
			{
				FileInputStream in = new FileInputStream(file);
				
	            // Entry names join folder names with '/', as zip requires, e.g. "WEB-INF/lib/a.jar".
	            // Empty folders produce no entry.
	            out.putNextEntry(new ZipEntry(dirName + "/" + files[i]));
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
	 * This function is responsible for generating the administrator's key-pair.
	 *  It sets up the progress bar as well.
	 *  
	 * @param pb ProgressBar to show the progress of the key-pair generation.
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchProviderException
	 * @throws IOException
	 * @throws KeyStoreException
	 * @throws CertificateException
	 * @throws SignatureException
	 * @throws InvalidKeyException
	 */
	public void generateKeyPair(ProgressBar pb) throws NoSuchAlgorithmException, NoSuchProviderException, 
	IOException, KeyStoreException, CertificateException, SignatureException, InvalidKeyException 
	{
		KeyPairGenerator keyGen;

		// Generate administrator's key-pair:
		keyGen = KeyPairGenerator.getInstance("RSA");

		//--- ProgressBar change ---//
		pb.setSelection(10);

		// Left to seed itself from the system's entropy source
		SecureRandom random = SecureRandom.getInstance ("SHA1PRNG", "SUN");
		pb.setSelection(20);

		pb.setSelection(30);

		// The RSA key is 2048 bits; insertAndSignWar signs with it using SHA1withRSA.
		keyGen.initialize (2048, random);
		pb.setSelection(40);

		KeyPair pair = keyGen.generateKeyPair();
		pb.setSelection(50);

		pubKey = pair.getPublic();
		privKey = pair.getPrivate();

		//--- ProgressBar change ---//
		pb.setSelection(60);

		X509V1CertificateGenerator v1CertGen = new X509V1CertificateGenerator();
		String issuer = "C=AU, O=Example Institute, OU=SNAP Web Application Certificate";
		String subject = "C=AU, O=Example Institute, OU=SNAP Web Application Certificate";
		// The serial number is fixed, so every generated certificate carries serial 10.
		v1CertGen.setSerialNumber (BigInteger.valueOf (10));
		v1CertGen.setIssuerDN (new X509Principal (issuer));
		// 24L*60*60*1000*30 is 2,592,000,000 ms, or 30 days. The L suffix is required because that
		// product exceeds Integer.MAX_VALUE (2,147,483,647) and would wrap in int arithmetic. The
		// certificate is therefore valid from 30 days before to 30 days after generation.
		v1CertGen.setNotBefore (new Date (System.currentTimeMillis() - (24L*60*60*1000*30)));
		v1CertGen.setNotAfter (new Date (System.currentTimeMillis() + (24L*60*60*1000*30)));
		v1CertGen.setSubjectDN (new X509Principal (subject));
		v1CertGen.setPublicKey (pubKey);
		v1CertGen.setSignatureAlgorithm ("SHA1WithRSAEncryption");

		//--- ProgressBar change ---//
		pb.setSelection(70);

		X509Certificate cert = v1CertGen.generateX509Certificate (privKey);

		//--- ProgressBar change ---//
		pb.setSelection(80);

		KeyStore ks = KeyStore.getInstance ("PKCS12");
		// Loading from null creates an empty PKCS12 store.
		ks.load (null, "snap".toCharArray());
		// The key is saved with its self-signed certificate as chain; loadKeyPair reads the public
		// key back from that certificate.
		ks.setKeyEntry ("admin_privKey", privKey, "snap".toCharArray(), new X509Certificate[] { cert });

		//--- ProgressBar change ---//
		pb.setSelection(90);

		FileOutputStream fos = new FileOutputStream("keystore.rsa");
		ks.store (fos, "snap".toCharArray());
		fos.close();

		//--- ProgressBar change ---//
		pb.setSelection(100);        
	}
	
	/**
	 * This function gets a Collection of Strings with the names 
	 *  of all the SNAP applications bound into the registry.
	 * @return A Collection of Strings with the names of all the
	 * 		SNAP applications.
	 * @throws NotBoundException
	 */
	public Collection<String> getSnapAppsFromRegistry() throws NotBoundException 
	{
		try
		{
			// Load registry if not connected:
			if(!Registry.isConnected())
			{
				Registry.loadRegistry("." + File.separator + "WEB-INF" + File.separator + "dermi-config.xml");
			}
			
			// Return list of applications from the registry.
			return Application.getApplications();
		}
		catch(RemoteException re)
		{
			// Any other RemoteException is printed and an empty list is returned.
			if(re instanceof NotBoundException)
				throw (NotBoundException) re;
			
			re.printStackTrace();
		}
		
		return new ArrayList<String>();
	}
		
	// ----------------------------------------------------------------------//
	//------------------------BEGIN-wizard-methods----------------------------//
	// ----------------------------------------------------------------------//
	public void openMainWizardDialog()
	{
    	MainWizardDialog mainWiz = new MainWizardDialog(shell, this);	
		mainWiz.create();
		mainWiz.open();
	}
	
	public void openMainOptionsDialog (Point newLocation)
	{
		shell.setLocation (newLocation);
		MainOptionsWizardDialog d = new MainOptionsWizardDialog (shell, this);
		d.create();
		d.open();		
	}
	
	public void openKeyGenDialog(Point newLocation, boolean isWar)
	{
		shell.setLocation(newLocation);
		
		boolean keyStoreFound = true;
		// Any exception, including a wrong password or a damaged file, is taken to mean no
		// keystore exists.
		try { loadKeyPair(); /*If an exception is thrown, keyStore was not found at all*/ }
		catch(Exception e)
		{
			keyStoreFound = false;
		}

		KeyGenWizardDialog kg = new KeyGenWizardDialog(shell, this, keyStoreFound, isWar);
		kg.create();
		kg.open();
	}
	
	public void openWarDeploymentDialog(Point newLocation) 
	{
		shell.setLocation (newLocation);
		WarFileChooserDialog wdd = new WarFileChooserDialog (shell, this);
		wdd.create();
		wdd.open();
	}

	public void openTransformWebappDialog(Point newLocation)
	{
		shell.setLocation (newLocation);
		TransformChooserDialog tfcd = new TransformChooserDialog (shell, this);
		tfcd.create();
		tfcd.open();
	}

	public void openListAndRemoveDialog(Point newLocation, boolean canRemove)
	{
		shell.setLocation (newLocation);
		ListAndRemoveDialog lrd = new ListAndRemoveDialog(shell, this, canRemove);
		lrd.create();
		lrd.open();
	}
	
	public void openSignAndDeployWarFileDialog (Point newLocation, String warFile, String p2pUrl, String passwd)
	{
		shell.setLocation (newLocation);
		adminPassword = passwd;
		SignAndDeployWarFileDialog sdeploy = new SignAndDeployWarFileDialog (shell, this, warFile, p2pUrl);
		sdeploy.create();
		sdeploy.open();
	}
	
	public void openFinishDialog(Point newLocation){
		shell.setLocation(newLocation);      
		FinishDialog fdialog = new FinishDialog(shell, this);
		fdialog.create();
		fdialog.open();
	}

	public void openErrorDialog()
	{
		System.out.println("ERROR OCCURRED: Application is shutdown.");
	}
	// ----------------------------------------------------------------------//
	//------------------------END-wizard-methods------------------------------//
	// ----------------------------------------------------------------------//
	
	public static void main(String[] args)
	{
		new SnapDeployer();
	}
}
