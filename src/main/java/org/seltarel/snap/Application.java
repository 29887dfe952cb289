/*
 * Runs one SNAP web application instance on this server as a DERMI remote object. A constructor
 * binds the node handle in JNDI, opens DHT and BitTorrent storage, joins the application's
 * membership group and deploys the Axis web services in the background. redirectToSnapApp and
 * deploySnapApp decide whether a client uses a locally installed WAR, is sent to another running
 * instance, or gets a WAR copied from the registry after its RSA signature checks out. For the
 * database, the first getConnection or dataSourceCreateDB call starts an embedded HSQLDB server if
 * the cluster has room, and ClusteringTimer later either shuts down an idle database or deploys
 * replicas to reach the cluster size. These paths share the lazily created membership instance,
 * the databaseBound flag, lastDatabaseCall and the static set of used ports.
 */
package org.seltarel.snap;

import dermi.BittorrentHandler;
import dermi.DHTHandler;
import dermi.DermiRemoteObject;
import dermi.ERemote;
import dermi.Registry;
import dermi.core.NodeHandle;
import dermi.exception.ComponentMetadataIncompleteException;
import dermi.exception.NotBoundException;
import dermi.exception.RemoteException;
import dermi.exception.TimeoutException;
import dermi.registry.FileRegistry;
import dermi.registry.RegistryRecord;
import dermi.util.ByteWrapper;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.logging.Logger;

import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

import org.apache.axis.client.AdminClient;
import org.hsqldb.Server;
import org.hsqldb.replication.Membership;
import org.hsqldb.replication.MembershipData;
import org.hsqldb.replication.MembershipFactory;
import org.hsqldb.replication.MembershipImpl;
import org.seltarel.p2pcm.ComponentFactory;
import org.seltarel.p2pcm.ComponentUtil;
import org.seltarel.p2pcm.InterfaceNotFoundException;
import org.seltarel.snap.interception.DBInterceptor;

import rice.pastry.dist.DistNodeHandle;

/**
 * Extends DermiRemoteObject so that its IApplication methods can be reached through stubs built by
 * FileRegistry.loadERef, as ClusteringTimer does with appStub and mainSnapStub.
 */
public class Application extends DermiRemoteObject implements IApplication {
    private static Logger logger = Logger.getLogger(Application.class.getName());
    private String serverName = null;
    /**
     * Stays 0 unless a constructor supplies it, the two-argument constructor restores it from
     * ./.keepme, or setServerPort sets it.
     */
    private int serverPort = 0;
    /**
     * Configuration whose keys (appP2PUrl, appContext, codebase, persistence, clustering,
     * dbDataPath and others) drive nearly every method; only the constructors taking a server name
     * set it.
     */
    private Properties appProperties = null;
    private DHTHandler storageContext = null; 
    private BittorrentHandler btHandler = null;
    /**
     * Start of the port search in instantiateDBServer; it stays 0 when dbInitialPort is absent.
     */
    private int firstUsableDBPort;
    //The following data is static to be shared among all the application instances.
    //and thus know the set of used ports for the local database instances.
    private static ArrayList usedDBPorts = new ArrayList();
    /**
     * Per-attempt failure flag for the retry loop in instantiateDBServer; each attempt resets it
     * to false before starting a server.
     */
    private boolean dbException = false;
    /**
     * True while this instance runs its own HSQLDB server. instantiateDBServer sets it,
     * passivation in ClusteringTimer clears it, addWebAppMember reports it to the group and
     * isDatabaseAlive returns it.
     */
    private boolean databaseBound = false;
    /**
     * Millisecond timestamp of the last database activity; instantiateDBServer and
     * setLastDatabaseCall write it and ClusteringTimer compares it with the passivation threshold.
     */
    private long lastDatabaseCall;
    /**
     * dbServer and dbTimer are created together by instantiateDBServer and stopped together on
     * passivation.
     */
    private Server dbServer = null;
    private Timer dbTimer = null;
    /**
     * JNDI context that holds this instance's node handle under the underscore form of appP2PUrl,
     * later read by deploySnapAppReplica.
     */
    private InitialContext context = null;
    /**
     * memberFactory and membership start null; whichever of getAppMembers, getDBMembers,
     * addWebAppMember or getInstancesAux runs first creates both for the appP2PUrl group.
     */
    private ComponentFactory memberFactory = null;
    /**
     * Idle minutes before passivation; 30 unless dbPassivationThreshold is read alongside
     * dbInitialPort. 30 minutes is 1,800,000 ms in the timer check.
     */
    private int dbPassivationThreshold = 30;
    private Membership membership = null;

    
    /**
     * Leaves every field at its default; the property-based methods need appProperties, which only
     * the constructors taking a server name set.
     */
    public Application() {
        super();
    }

    /**
     * Passes env only to DERMI; appProperties, storage and membership stay unset.
     */
    public Application(Properties env) throws RemoteException {
        super(env);
	System.out.println("[SnapApplication::snap] initialized.");
    }

    /**
     * The order of steps matters: the port is restored from the backup file before the storage URL
     * and the web service URL are built from it, and membership is joined before the clustering
     * timer first runs 20 s later.
     */
    public Application(String serverName, Properties appConfig) throws RemoteException {
        super(appConfig);
        this.serverName = serverName;
        this.appProperties = appConfig;
        try {
            context = new InitialContext();
            // Replicas are looked up under this name once deployed (see deploySnapAppReplica).
            context.rebind(appProperties.getProperty("appP2PUrl").replace('/','_'), getAppLocalNodeHandle());
        } catch (NamingException e) {
            e.printStackTrace();
            throw new RemoteException("Unable to get JNDI tree reference.");
        }
        if (appProperties.getProperty("dbInitialPort")!=null && !databaseBound) {
            try {
                // dbPassivationThreshold is parsed only when dbInitialPort is present, and then it
                // must be present too: Integer.parseInt(null) throws NumberFormatException, which
                // becomes the RemoteException below.
                firstUsableDBPort = Integer.parseInt(appProperties.getProperty("dbInitialPort"));
                dbPassivationThreshold = Integer.parseInt(appProperties.getProperty("dbPassivationThreshold"));
            } catch (NumberFormatException nb) {
                throw new RemoteException("Exception parsing 'dbInitialPort' property in snap-war.xml descriptor file.");
            }
        }
        // read backup information if any to determine correct port, otherwise the port stays 0
        try {
            // Reads the 4-byte int that setServerPort writes. When the file is missing or short,
            // the stack trace is printed and serverPort stays 0, so the URLs below then contain
            // port 0.
            DataInputStream d = new DataInputStream(new FileInputStream("./.keepme"));
            this.serverPort = d.readInt();
            d.close();
        }
        catch (Exception e) {
           e.printStackTrace();
        }

        // Storage using DHT

        storageContext = new DHTHandler(appProperties.getProperty("bunshin_props"), appProperties.getProperty("appContext"), appProperties.getProperty("codebase") + File.separator + "storage", "http://"+serverName+":"+serverPort+"/"+appProperties.getProperty("appContext")+"/storage",null);
        btHandler = new BittorrentHandler(appProperties.getProperty("codebase") + File.separator + "storage");

	System.out.println("[SnapApplication::" + appProperties.getProperty("appContext")+"] initialized.");
        String groupName = appProperties.getProperty("appP2PUrl");
        // The URL compared here is the one ClusteringTimer loads as the main SNAP stub; only other
        // applications join a membership group and may get a clustering timer.
        if (!groupName.equals("p2p://snap.urv.net")) {
            try {
                addWebAppMember();
            } catch (Exception e) {
                e.printStackTrace();
                throw new RemoteException("Unable to add web application instance to group.");
            }
            // clustering is the maximum cluster size; absent means 0 and no timer. A non-numeric
            // value throws NumberFormatException out of the constructor.
            int maxClusterSize = (appProperties.getProperty("clustering") != null) ?
                Integer.parseInt(appProperties.getProperty("clustering")) : 0;
            if (maxClusterSize > 0) {
                Timer t = new Timer();
                // This timer has useDatabase false, so it never passivates and never starts
                // databases on replicas. It only rebalances once this instance has a bound
                // database. It runs first after 20 s and then every 60 s.
                t.scheduleAtFixedRate(new ClusteringTimer(groupName, maxClusterSize,
                            maxClusterSize, false), 20000, 60000);
            }
        }

	deploySnapWebServices("http://" + serverName +":"+serverPort+"/"+appProperties.getProperty("appContext"), appProperties);
    }

    /**
     * Same sequence as the other constructor, but the port comes from the caller and ./.keepme is
     * not read.
     */
    public Application(String serverName, int serverPort, Properties appConfig) throws RemoteException {
        super(appConfig);
        this.serverName = serverName;
        this.serverPort = serverPort;
        this.appProperties = appConfig;
        try {
            context = new InitialContext();
            // Replicas are looked up under this name once deployed (see deploySnapAppReplica).
            context.rebind(appProperties.getProperty("appP2PUrl").replace('/','_'), getAppLocalNodeHandle());
        } catch (NamingException e) {
            e.printStackTrace();
            throw new RemoteException("Unable to get JNDI tree reference.");
        }
        if (appProperties.getProperty("dbInitialPort")!=null && !databaseBound) {
            try {
                firstUsableDBPort = Integer.parseInt(appProperties.getProperty("dbInitialPort"));
                dbPassivationThreshold = Integer.parseInt(appProperties.getProperty("dbPassivationThreshold"));
            } catch (NumberFormatException nb) {
                throw new RemoteException("Exception parsing 'dbInitialPort' property in snap-war.xml descriptor file.");
            }
        }

        // Storage using DHT

        storageContext = new DHTHandler(appProperties.getProperty("bunshin_props"), appProperties.getProperty("appContext"), appProperties.getProperty("codebase") + File.separator + "storage", "http://"+serverName+":"+serverPort+"/"+appProperties.getProperty("appContext")+"/storage",null);
        btHandler = new BittorrentHandler(appProperties.getProperty("codebase") + File.separator + "storage");

	System.out.println("[SnapApplication::" + appProperties.getProperty("appContext")+"] initialized.");
        String groupName = appProperties.getProperty("appP2PUrl");
        if (!groupName.equals("p2p://snap.urv.net")) {
            try {
                addWebAppMember();
            } catch (Exception e) {
                e.printStackTrace();
                throw new RemoteException("Unable to add web application instance to group.");
            }
            int maxClusterSize = (appProperties.getProperty("clustering") != null) ?
                Integer.parseInt(appProperties.getProperty("clustering")) : 0;
            if (maxClusterSize > 0) {
                Timer t = new Timer();
                t.scheduleAtFixedRate(new ClusteringTimer(groupName, maxClusterSize,
                            maxClusterSize, false), 20000, 60000);
            }
        }

	deploySnapWebServices("http://" + serverName +":"+serverPort+"/"+appProperties.getProperty("appContext"), appProperties);
    }

    public DHTHandler getStorageContext() {
        return storageContext;
    }
    
    /**
     * Connects lazily on first use, so every later caller gets the same handler, already
     * connected.
     */
    public BittorrentHandler getConnectedBTHandler() {
            if (!btHandler.isConnected())
                    btHandler.connect();
            return btHandler;
    }
  
    /**
     * Collects p2pweb_service_wsdd_1, _2 and so on until the first missing index, so a gap ends
     * the scan: with _1, _2 and _4 set only two files are deployed. Each name is resolved to
     * codebase/WEB-INF/name and all are handed to one background thread.
     */
    public void deploySnapWebServices(String appURL, Properties appProperties) {
    	Collection params = new Vector();
    	// The -l option gives AdminClient the URL of the AdminService endpoint of this instance.
    	String urlAdminService = "-l" + appURL+"/services/AdminService";
        System.out.println("Reading wsdd files....");
        for(int i=1; appProperties.getProperty("p2pweb_service_wsdd_"+i)!= null; ++i) {

	  	// Ask for wsdd file to descriptor file
    		String wsdd_file = appProperties.getProperty("p2pweb_service_wsdd_"+i);
    		System.out.println(wsdd_file);

    		String workDirBase = appProperties.getProperty("codebase");

    		// Construct final wsdd file path adding wsdd file name
    		String wsdd_path = workDirBase+ File.separator +"WEB-INF" +File.separator +wsdd_file;
    		System.out.println(wsdd_path);
    	  
    		// Add wsdd filename to array
    		params.add(wsdd_path);
        }

        // Launch a thread to deploy WSDD files
    	if(!params.isEmpty())
	        new Thread(new WSDDThread(params, urlAdminService)).start();
    }
    
    /**
     * Runs one AdminClient over the WSDD paths in their collection order; a failed file is logged
     * and the remaining ones are still processed.
     */
    class WSDDThread extends Thread {
    	private Collection params;
    	private String urlAdminService;
    	
    	public WSDDThread(Collection params, String urlAdminService) {
    	    this.params = params;
    	    this.urlAdminService = urlAdminService;
    	}
    	
    	public void run() {
    	    AdminClient admin = new AdminClient();
    	    Iterator it = params.iterator();
    	    // Counts from 1 so the log messages match the property suffixes.
    	    int i=1;
    	    
    	    while(it.hasNext()){
    		try{
    			System.out.println("Deploying wsdd num "+i+"...");
    		    	String wsdd_path = (String)it.next();
    		    	admin.process(new String[]{urlAdminService, wsdd_path});
    		}
    		catch(Exception e){
    			System.out.println("Error in deploy process of wsdd num "+i+"...");
    		}
    		i++;
    	    }
    	}
    }

    public String getServerName() {
        return serverName;
    }

    public int getServerPort() {
        return serverPort;
    }

    /**
     * Persists the port to ./.keepme in the process working directory so that the two-argument
     * constructor can restore it after a restart.
     */
    public void setServerPort(int port) {
        this.serverPort = port;

        // keep backup of the port

        try {
           DataOutputStream d = new DataOutputStream(new FileOutputStream("./.keepme"));
           d.writeInt(port);
           d.close();
        }
        catch (Exception e) {
           e.printStackTrace();
        }
    }

    public String getP2PUrl() {
        return appProperties.getProperty("appP2PUrl");
    }

    public String getName() {
        return appProperties.getProperty("appName");
    }

    public String getContext() {
        return appProperties.getProperty("appContext");
    }

    public String getWarName() {
        return appProperties.getProperty("warFile");
    }

    /**
     * Updates the timestamp that ClusteringTimer checks; getConnection passes this object to
     * DBInterceptor.newInstance together with each connection.
     */
    public synchronized void setLastDatabaseCall(long lastCall) {
        lastDatabaseCall = lastCall;
    }

    /**
     * Ignores its argument and returns this instance's base URL; redirectToSnapApp calls it on a
     * skeleton to find where an already running instance lives.
     */
    public String getAppInstance(String appP2PUrl) throws RemoteException {
        return "http://" + this.serverName + ":" + this.serverPort + "/" + appProperties.getProperty("appContext");
    }

    public boolean getAppInstanceCondition(String appP2PUrl) throws RemoteException {
        //for now only return true for all nodes.
        return true;
    }

    /**
     * conn comes from the superclass; this handle is what the constructors bind in JNDI and what
     * membership joins record.
     */
    public NodeHandle getAppLocalNodeHandle() {
        return conn.getLocalNodeHandle();
    }

    /**
     * Loads the application's configuration from meta-inf/snap-war.xml and
     * WEB-INF/dermi-config.xml under <appRoot>.
     */
    public static Properties getSnapAppConfig(String appRoot)
        throws ApplicationMetadataIncompleteException {
	// The two sources are merged with snap-war.xml last, so its values win on key clashes, and the
	// four fixed keys set below override both.
	Properties snap_war = new Properties();
	Properties config = null;

	try {
	    snap_war.loadFromXML(new FileInputStream(appRoot + File.separator +"meta-inf"+ File.separator +"snap-war.xml"));
            config = Registry.getEnvironment(appRoot + File.separator +"WEB-INF" +File.separator +"dermi-config.xml");
	} catch (Exception e) {
	    e.printStackTrace();
	    throw new ApplicationMetadataIncompleteException("Unable to get SNAP application ("+appRoot+") configuration.");
	}

        config.putAll(snap_war);
        //config is the app's metadata and an environment, const. to bootstrap DERMI.
        config.setProperty("dermi.className",Application.class.getName());
        // The DERMI class ID is the application's own P2P URL, so a stub loaded from this
        // configuration reaches the remote object of that application.
        config.setProperty("dermi.classID",config.getProperty("appP2PUrl"));
        config.setProperty("bunshin_props", appRoot + File.separator +"WEB-INF" +File.separator +"bunshin.properties");
        config.setProperty("codebase", appRoot);
	return config;
    }

    /**
     * Creates the root registry entry, holding its unique URI and an empty children list, only
     * when the lookup reports it unbound; getApplications lists entries under the same URI.
     */
    public static void bindSnapRoot() throws RemoteException {
        try {
            Registry.lookupSer("p2p://snap.deim.urv.net");
        } catch (NotBoundException ne) {
            System.out.println("Base Snap root not bound... Binding 'p2p://snap.deim.urv.net'");
            Hashtable p = new Hashtable();
            p.put("DERMI_DOLR_UNIQUE_URI","p2p://snap.deim.urv.net");
            p.put("DERMI_DOLR_CHILDREN",new ArrayList());
            Registry.bind("p2p://snap.deim.urv.net",p);
        }
    }

    /**
     * Returns the whole file content, or null on any failure: missing file, read error or a file
     * shorter than its reported length.
     */
    private byte[] loadFile(String fileName) {
        InputStream is = null;
        try {
            File f = new File(fileName);
            is = new BufferedInputStream(new FileInputStream(f));
            int length = (int) f.length();
            byte[] existentFileBytes = new byte[length];
            if(length > Integer.MAX_VALUE) {
                throw new ApplicationDeploymentException("Application file to read ("+f.getAbsolutePath()+") is too large!");
            }
            int offset = 0;
            int numRead = 0;
            // read returns -1 at end of file, which ends the loop early; the check below then
            // turns a short read into the null result.
            while (offset < existentFileBytes.length
                    && (numRead=is.read(existentFileBytes, offset, existentFileBytes.length-offset)) >= 0) {
                offset += numRead;
            }
            if (offset < existentFileBytes.length) {
                throw new ApplicationDeploymentException("Could not completely read file "+f.getAbsolutePath());
            }
            is.close();
            return existentFileBytes;
        } catch (Exception e) {
            return null;
        } finally {
            // When opening the file fails, is is still null, so this close is wrapped to swallow
            // that case as well.
            try { is.close(); } catch (Exception e) {}
        }
    }

    /**
     * Redirect client to a new application or instance of.
     */
    public Properties redirectToSnapApp(String p2pUrl, String webAppDir,IApplication snapSkel)
        throws ApplicationDeploymentException, RemoteException {

        //First, we check application existence.
        try {
            // Any exception in this block falls through to deploySnapApp: an unbound metadata
            // entry, a missing signature, a VerificationException or a failing getAppInstance on
            // the skeleton.
            Hashtable paux = (Hashtable)Registry.lookupSer(p2pUrl + "_METADATA");
            Properties appMetadata = new Properties();
            appMetadata.putAll(paux);
            //Then, we have to get client's WAR file, if it exists, and check its signature.
            byte[] sig = ((ByteWrapper)appMetadata.get("appSignature")).getBytes();
            // A null result means no local WAR under that name, which skips the signature check
            // and goes to the running-instance lookup.
            byte[] existentFileBytes = loadFile(webAppDir+File.separator+appMetadata.get("warFile"));
            if (existentFileBytes != null) {
                // The result keys are always LOCAL, URL and TIMEOUT; here LOCAL is true and URL is
                // only the application context, because the verified WAR is already in the local
                // web application directory.
                if(verifySignature(sig,existentFileBytes)) {
                    logger.info("File to deploy: "+appMetadata.getProperty("warFile")+" is already deployed, and signature matches. Do not overwrite.");
                    Properties p = new Properties();
                    p.setProperty("LOCAL","true");
                    p.setProperty("URL",appMetadata.getProperty("appContext"));
                    p.setProperty("TIMEOUT","false");
                    System.out.println("WAR file signature verifies.");
                    return p;
                } else {
                    System.out.println("Signature does not verify!");
                }
            }
            //Check if another instance for the same application is already running.
            String ip = snapSkel.getAppInstance(p2pUrl);
            Properties p = new Properties();
            p.setProperty("LOCAL","false");
            p.setProperty("URL",ip);
            p.setProperty("TIMEOUT","false");
            System.out.println("Already running webapp instance found... Redirecting to it.");
            return p;
        } catch (Exception remex) {
            System.out.println("No other running webapp instance found... Deploying locally.");
            return deploySnapApp(p2pUrl,webAppDir);
        }
    }
    /**
     * Checks SHA1withRSA over the whole file with the public key stored in the registry. A
     * mismatch returns false, while an unknown algorithm, a bad key or a malformed signature throw
     * VerificationException.
     */
    private boolean verifySignature(byte[] signature, byte[] fileBytes)
        throws RemoteException, VerificationException {
        try {
            Signature rsa = Signature.getInstance("SHA1withRSA");
            PublicKey pubKey = (PublicKey)Registry.lookupSer("p2p://public_key.admin.snap.urv.net");
            rsa.initVerify(pubKey);
            rsa.update(fileBytes);
            return rsa.verify(signature);
        } catch (NoSuchAlgorithmException ne) {
            throw new VerificationException("No such algorithm: SHA1withRSA!");
        } catch (InvalidKeyException ik) {
            throw new VerificationException("Invalid administrator's public key!");
        } catch (SignatureException se) {
            throw new VerificationException("Signature exception!");
        }
    }

    /**
     * Deploys the SNAP Application to current webapp folder.
     * First checks if there is an existing version at the folder, and only overwrites
     * it if its signature does not verify.
     */
    private Properties deploySnapApp(String p2pUrl, String webAppDir)
        throws ApplicationDeploymentException, RemoteException {
        //First, get all application metadata.
        Hashtable paux = (Hashtable)Registry.lookupSer(p2pUrl + "_METADATA");
        // The metadata lookup and resolveWarFile run before the try, so their exceptions leave the
        // method unwrapped.
        Properties appMetadata = new Properties();
        appMetadata.putAll(paux);
        byte[] sig = ((ByteWrapper)appMetadata.get("appSignature")).getBytes();
        File warFile = resolveWarFile(webAppDir, appMetadata.getProperty("warFile"));
        byte[] existentFileBytes = loadFile(warFile.getPath());
        try {
            if (existentFileBytes != null) {
                try {
                    // A verification exception on the local copy is treated like a mismatch: the
                    // registry copy is fetched below.
                    if(verifySignature(sig,existentFileBytes)) {
                        logger.info("File to deploy: "+appMetadata.getProperty("warFile")+" is already deployed, and signature matches. Do not overwrite.");
                        Properties p = new Properties();
                        p.setProperty("LOCAL","true");
                        p.setProperty("URL",appMetadata.getProperty("appContext"));
                        p.setProperty("TIMEOUT","false");
                        return p;
                    } else {
                        System.out.println("Signature for existent WAR file does not match. Trying to obtain the Registry's version.");
                    }
                } catch (Exception e) {
                  e.printStackTrace();
                  System.out.println("Unable to verify signature for already deployed WAR file. Proceeding to reload from registry.");
                }
            }
            //The webapp does not exist or could not be verified. Recreate.
            ByteWrapper bw = (ByteWrapper)Registry.lookupSer(p2pUrl+"_WARFILE");
            byte[] registryFileBytes = bw.getBytes();
            try {
                // A false result throws ApplicationDeploymentException, but the catch below turns
                // it, like any other verification error, into a RemoteException, so nothing
                // unsigned is written.
                if(!verifySignature(sig,registryFileBytes)) {
                    throw new ApplicationDeploymentException("Web application incorrectly signed. ("+registryFileBytes.length+" bytes)");
                }
            } catch (Exception e) {
                 e.printStackTrace();
                 throw new RemoteException("Web application '"+p2pUrl+" has not been signed by the administrator. Cause "+e.getCause());
            }
            try {
                // Replaces any existing file at the resolved path with the registry bytes.
                warFile.delete();
                FileOutputStream fos = new FileOutputStream(warFile);
                fos.write(registryFileBytes);
                fos.close();
                Properties p = new Properties();
                p.setProperty("LOCAL","true");
                p.setProperty("URL",appMetadata.getProperty("appContext"));
                // Only this branch, where a new WAR has just been written, reports TIMEOUT as
                // true.
                p.setProperty("TIMEOUT","true");
                return p;
            } catch (Exception e) {
                e.printStackTrace();
                throw new RemoteException("Unable to create WAR file on webserver's web application directory...!");
            }
        } catch (Exception e) {
            e.printStackTrace();
            // RemoteException and ApplicationDeploymentException pass through unchanged; any other
            // exception is wrapped in a RemoteException.
            if(e instanceof RemoteException) {
                throw (RemoteException)e;
            } else if (e instanceof ApplicationDeploymentException) {
                throw (ApplicationDeploymentException)e;
            }
            throw new RemoteException(e);
        }
    }

    /**
     * Both paths are made canonical, which resolves ".." parts and symbolic links, and the
     * target's parents are walked up until one equals the base. With base /srv/webapps, "app.war"
     * resolves to /srv/webapps/app.war and is accepted, while "../x.war" resolves to /srv/x.war,
     * whose parents /srv and / never match, so it is rejected. A name resolving to the base itself
     * is rejected too.
     */
    private File resolveWarFile(String webAppDir, String warName)
        throws ApplicationDeploymentException {
        try {
            File base = new File(webAppDir).getCanonicalFile();
            File f = new File(webAppDir+File.separator+warName).getCanonicalFile();
            File parent = f.getParentFile();
            while (parent != null && !parent.equals(base)) {
                parent = parent.getParentFile();
            }
            if (parent == null) {
                throw new ApplicationDeploymentException("WAR file name '"+warName+"' is outside the web application directory.");
            }
            return f;
        } catch (IOException e) {
            throw new ApplicationDeploymentException("Unable to resolve WAR file name '"+warName+"'.");
        }
    }

    /**
     * Retrieves and instantiates the SNAP Application (Main application instance)
     * from SNAP configuration.
     * @return the application's stub.
     */
    public static IApplication loadMainSNAPApp(String appRoot, String p2pUrl)
        throws RemoteException {
        try {
            // The class ID is replaced by the caller's p2pUrl, so the stub targets that object
            // rather than the appP2PUrl of the configuration under appRoot.
            Properties p = Application.getSnapAppConfig(appRoot);
            p.setProperty("dermi.className",Application.class.getName());
            p.setProperty("dermi.classID",p2pUrl);
            return (IApplication)FileRegistry.loadERef(p);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RemoteException(e);
        }
    }

    /**
     * Ports are searched upward in steps of 2 from firstUsableDBPort, skipping the ports in the
     * static list shared by all instances in this JVM. For example, with 9001 and 9003 already
     * used the first attempt is 9005, and each failed bind moves on by another 2.
     */
    private void instantiateDBServer(String appContext,String groupName,int membersNum,int maxClusterSize)
        throws RemoteException {
        int dbPort = firstUsableDBPort;
        while (usedDBPorts.contains(Integer.valueOf(dbPort))) {
            dbPort += 2;
        }
        do {
            //set exception flag to avoid store incorrect ports
            dbException = false;
            // Set the unique group name for the DB cluster
            System.setProperty("group", groupName);
            
            dbServer = new Server();
            dbServer.setPort(dbPort);
            // The pieces are joined with no separator, so dbDataPath and appContext must bring
            // their own slashes, e.g. codebase "/srv/app", dbDataPath "/data" and appContext
            // "/otherDBs/p2p___grp" give file:/srv/app/data/otherDBs/p2p___grp.
            String serverProps = "database.0=file:"
                                    + appProperties.getProperty("codebase") +
                                    appProperties.getProperty("dbDataPath")+appContext+";dbname.0=";
            dbServer.putPropertiesFromString(serverProps);
            dbServer.start();

            int timeout = 0;
            // Polls every 50 ms for up to 5000 ms while the server still reports SHUTDOWN. A
            // server error marks the attempt as failed; if the time runs out with no error, the
            // attempt counts as a success.
            while (timeout < 5000 && dbServer.getStateDescriptor().equals("SHUTDOWN")) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException ie) {
                }
                timeout += 50;
                if (dbServer.getServerError() != null) {
                    dbException = true;
                    System.out.println("Unable to bind HSQLDB server on port "+dbPort+". Trying "+(dbPort+2));
                    break;
                }
            }
            // On success the port is reserved, the idle clock starts, and the membership entry is
            // rejoined with databaseBound already true, so the group sees this node as a database
            // member.
            if (!dbException) {
                usedDBPorts.add(Integer.valueOf(dbPort));
                lastDatabaseCall = System.currentTimeMillis();
                databaseBound = true;
                addWebAppMember();
                System.out.println("HSQLDB successfully bound on port "+dbPort);
            } else {
                dbPort += 2;
            }
        } while(dbException);
        if (maxClusterSize > 0) {
            dbTimer = new Timer();
            // The member count passed on includes this node, hence the increment; the task's run
            // replaces it with the real count before using it.
            dbTimer.scheduleAtFixedRate(new ClusteringTimer(groupName, ++membersNum,
                        maxClusterSize, true), 20000, 60000);

        }
    }

    public java.sql.Connection getConnection() throws java.sql.SQLException {
        // Delegates with HSQLDB's default administrator account name sa.
        return getConnection("sa","");
    }

    public java.sql.Connection getConnection(String username, String passwd)
        throws java.sql.SQLException {
        if (appProperties.getProperty("persistence") != null &&
            appProperties.getProperty("persistence").equals("database")) {
            try {
                // Load the HSQL Database Engine JDBC driver
                Class.forName("org.hsqldb.jdbcDriver");
                if (!databaseBound) {
                    String groupName = appProperties.getProperty("appP2PUrl");
                    // Compares the group's database nodes, which do not yet count this one, with
                    // the cluster limit. A clustering value of 0 means no limit.
                    int membersNum = getDBMembers().size();
                    int maxClusterSize = (appProperties.getProperty("clustering") != null) ?
                        Integer.parseInt(appProperties.getProperty("clustering")) : 0;
                    // For example, with clustering 3 and two database members a server is started
                    // here; with three members none is started and the check below throws.
                    if (maxClusterSize == 0 || membersNum < maxClusterSize) {
                        instantiateDBServer(appProperties.getProperty("appContext"),groupName,membersNum,maxClusterSize);
                    }
                }
            } catch (ClassNotFoundException e) {
                throw new SQLException("Driver class not found exception.");
            } catch (RemoteException re) {
                throw new SQLException("Remote exception connecting to the membership service.");
            }
            if (!databaseBound)
                throw new SQLException("The database cluster is full: no database of this application runs on this server.");
            //Connect to this application's local HSQLDB server
            return (java.sql.Connection)DBInterceptor.newInstance(
                    DriverManager.getConnection("jdbc:hsqldb:hsql://localhost:"+
                    dbServer.getPort(), username, passwd),this);
        } else {
            throw new SQLException("Application's persistence mode is not database.");
        }
    }

    /**
     * Runs the same start logic as getConnection but returns the port of the local HSQLDB server
     * and opens no connection.
     */
    public int dataSourceCreateDB() throws java.sql.SQLException {
        if (appProperties.getProperty("persistence") != null &&
            appProperties.getProperty("persistence").equals("database")) {
            try {
                if (!databaseBound) {
                    String groupName = appProperties.getProperty("appP2PUrl");
                    int membersNum = getDBMembers().size();
                    int maxClusterSize = (appProperties.getProperty("clustering") != null) ?
                        Integer.parseInt(appProperties.getProperty("clustering")) : 0;
                    if (maxClusterSize == 0 || membersNum < maxClusterSize) {
                        instantiateDBServer(appProperties.getProperty("appContext"),groupName,membersNum,maxClusterSize);
                    }
                }
                // Returns the port of this application's local database; there is none when the
                // cluster was full.
                if (!databaseBound)
                    throw new SQLException("The database cluster is full: no database of this application runs on this server.");
                return dbServer.getPort();
            } catch (RemoteException re) {
                throw new SQLException("Remote exception connecting to the membership service.");
            }
        } else {
            throw new SQLException("Application's persistence mode is not database.");
        }
    }

    //To obtain all group members.
    private Collection<NodeHandle> getAppMembers() throws RemoteException {
        // Returns the node handles of every group member, whether or not it runs a database. A
        // TimeoutException from getMembers creates a new membership instance and retries once;
        // other RemoteExceptions, or a second failure, propagate.
        String group = appProperties.getProperty("appP2PUrl");
        if (membership == null) {
            try {
                memberFactory =
                    new MembershipFactory(ComponentUtil.getComponentProperties(MembershipFactory.class,
                                Membership.class,MembershipImpl.class), null);
                membership= (Membership)memberFactory.createInstance("org.hsqldb.replication.Membership", group);
                System.out.println("CREAT AIXO = "+membership.getERef());
            } catch (ComponentMetadataIncompleteException cmi) {
                cmi.printStackTrace();
            } catch (InterfaceNotFoundException inf) {
                inf.printStackTrace();
            }
        }
        Collection<MembershipData> mbrs = null;
        try {
            System.out.println("BUSCO AIXO = "+membership.getERef());
            mbrs = membership.getMembers();
            System.out.println("getAppMembers(): members of group " + group + " = " +
                    mbrs.size());
        } catch (RemoteException re) {
            if (re instanceof TimeoutException) {
                System.out.println("TimeoutException: re-creating membership instance");
                try {
                    membership =
                        (Membership)memberFactory.createInstance("org.hsqldb.replication.Membership", group);
                   System.out.println("TORNAT A CREAR COMP AMB PROPS = "+membership.getERef()); 
                } catch (InterfaceNotFoundException inf) {
                    inf.printStackTrace();
                }
                mbrs = membership.getMembers();
                System.out.println("getAppMembers(): members of group " + group + " = " +
                    mbrs.size());
            } else {
                throw re;
            }
        }
        ArrayList<NodeHandle> a = new ArrayList<NodeHandle>();
        Iterator<MembershipData> itt = mbrs.iterator();
        while(itt.hasNext()) {
            a.add(itt.next().getNodeHandle());
        }
        return a;
    }

    /**
     * To obtain database nodes for this group.
     */
    public Collection<NodeHandle> getDBMembers() throws RemoteException {
        // Follows the same lazy creation and single retry on timeout as getAppMembers, but keeps
        // only members whose entry marks the database as active.
        String group = appProperties.getProperty("appP2PUrl");
        if (membership == null) {
            try {
                memberFactory =
                    new MembershipFactory(ComponentUtil.getComponentProperties(MembershipFactory.class,
                                Membership.class,MembershipImpl.class), null);
                membership= (Membership)memberFactory.createInstance("org.hsqldb.replication.Membership", group);
            } catch (ComponentMetadataIncompleteException cmi) {
                cmi.printStackTrace();
            } catch (InterfaceNotFoundException inf) {
                inf.printStackTrace();
            }
        }
        Collection<MembershipData> mbrs = null;
        try {
            mbrs = membership.getMembers();
        } catch (RemoteException re) {
            if (re instanceof TimeoutException) {
                System.out.println("TimeoutException: re-creating membership instance");
                try {
                    membership =
                        (Membership)memberFactory.createInstance("org.hsqldb.replication.Membership", group);
                } catch (InterfaceNotFoundException inf) {
                    inf.printStackTrace();
                }
                mbrs = membership.getMembers();
            } else {
                throw re;
            }
        }
        ArrayList<NodeHandle> a = new ArrayList<NodeHandle>();
        Iterator<MembershipData> itt = mbrs.iterator();
        while(itt.hasNext()) {
            MembershipData mem = itt.next();
            if(mem.isDatabaseActive())
                a.add(mem.getNodeHandle());
        }
        return a;
    }

    /**
     * Joins the group with the current databaseBound flag; it is called again whenever the flag
     * changes so the entry reflects it. On a TimeoutException the join is repeated once on the
     * same instance.
     */
    private void addWebAppMember() throws RemoteException {
        System.out.println("addWebAppMember(): connecting...");
        String group = appProperties.getProperty("appP2PUrl");
        if (membership == null) {
            try {
                memberFactory =
                    new MembershipFactory(ComponentUtil.getComponentProperties(MembershipFactory.class,
                                Membership.class,MembershipImpl.class), null);
                membership= (Membership)memberFactory.createInstance("org.hsqldb.replication.Membership", group);
            } catch (ComponentMetadataIncompleteException cmi) {
                cmi.printStackTrace();
            } catch (InterfaceNotFoundException inf) {
                inf.printStackTrace();
            }
        }
        try {
            membership.join(getAppLocalNodeHandle(),databaseBound);
            System.out.println("addWebAppMember(): added new member to "+group+": done.");
        } catch (RemoteException re) {
            if (re instanceof TimeoutException) {
                System.out.println("TimeoutException: re-creating membership instance");
                membership.join(getAppLocalNodeHandle(),databaseBound);
                System.out.println("addWebAppMember(): added new member to "+group+": done.");
            } else {
                throw re;
            }
        }
    }

    //Used by other servers to replicate this application.
    //Bind the application on remote machine, and return its corresponding stub.
    public Object deploySnapAppReplica(NodeHandle nh, String p2pUrl, String webAppDir)
        throws ApplicationDeploymentException, RemoteException {
        deploySnapApp(p2pUrl,webAppDir);
        try {
            return context.lookup(p2pUrl.replace('/','_'));
        } catch (NameNotFoundException nnf) {
            // Polls every 500 ms for as long as the name stays unbound; any other lookup error
            // prints and returns null.
            while(true) {
                //Since deployment is asynchronous, will need some time to append the object.
                try {
                    Thread.sleep(500);
                    return context.lookup(p2pUrl.replace('/','_'));
                } catch (NameNotFoundException nef) {
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }
        } catch (NamingException e) {
            e.printStackTrace();
            throw new RemoteException("Unable to access JNDI tree.");
        }
    }

    //Causes this server to become a database instance.
    public void startNewDatabaseInstance(NodeHandle nh, String dbGroup, int clusterSize)
        throws RemoteException {
        try {
            String dbName = dbGroup.replace('/','_');
            dbName = dbName.replace(':','_');
            // clusterSize serves both as the current member count and as the maximum, so the timer
            // scheduled by instantiateDBServer aims for clusterSize database members.
            instantiateDBServer("/otherDBs/"+dbName,dbGroup,clusterSize,clusterSize);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RemoteException(e.getMessage());
        }
    }

    /**
     * Ignores the handle and reports whether this instance currently runs its database.
     */
    public boolean isDatabaseAlive(NodeHandle nh) throws RemoteException {
        return databaseBound;
    }

    /**
     * Periodic task that either passivates an idle local database or tops the group's database
     * cluster up to desiredMembersNum by deploying replicas on neighbouring nodes.
     */
    private class ClusteringTimer extends TimerTask {
        private int currentMembersNum, desiredMembersNum;
        private String groupName;
        private boolean useDatabase;
        private IApplication mainSnapStub;
        private IApplication appStub;

        /**
         * Builds two stubs from a copy of the configuration, one for this group and one for the
         * main SNAP application; the copy keeps appProperties itself unchanged.
         */
        public ClusteringTimer(String group, int curMembers, int desMembers, boolean uDb) {
            this.currentMembersNum = curMembers;
            this.desiredMembersNum = desMembers;
            this.groupName = group;
            this.useDatabase = uDb;
            try {
                Properties p = (Properties)appProperties.clone();
                p.setProperty("dermi.className","org.seltarel.snap.Application");
                p.setProperty("dermi.classID",group);
                this.appStub = (IApplication)FileRegistry.loadERef(p);
                p.setProperty("dermi.classID","p2p://snap.urv.net");
                this.mainSnapStub = (IApplication)FileRegistry.loadERef(p);
            } catch(RemoteException re) {
                re.printStackTrace();
                System.out.println("Unable to get application stubs.");
            }
        }
        
        public void run() {
            try {
                // Passivation runs only for a database timer with no call for the threshold. With
                // 30 minutes the limit is 1,800,000 ms, so a last call at t passivates at any run
                // after t + 1,800,000. The product is computed in int arithmetic, so it stays
                // exact only up to 35791 minutes.
                if(lastDatabaseCall + (dbPassivationThreshold*60*1000) < System.currentTimeMillis() && useDatabase) {
                    //Passivation. Shutting down as database. Collaborate with getConnection() and dataSourceCreateDB()
                    logger.info("Database passivation time. Not received requests for "+dbPassivationThreshold+" minutes.");
                    logger.info("lastCall = "+lastDatabaseCall+" threshold = "+(dbPassivationThreshold*60*1000)+" currentTime = "+System.currentTimeMillis());
                    // databaseBound is cleared before rejoining so the membership entry shows the
                    // database as inactive. Then the database's port is dropped, this task and its
                    // timer are cancelled and the server is shut down.
                    databaseBound = false;
                    addWebAppMember();
                    // The port is removed from the shared list so a later instantiateDBServer in
                    // this JVM can reuse it.
                    usedDBPorts.remove(Integer.valueOf(dbServer.getPort()));
                    this.cancel();
                    dbTimer.cancel();
                    dbServer.shutdown();
                } else if (databaseBound) {
                    Collection<NodeHandle> mbrs = getDBMembers();
                    currentMembersNum = mbrs.size();
                    // diff is how many database members are missing, e.g. desired 3 with 1 active
                    // gives 2 replicas to deploy; zero or less only logs a balanced cluster.
                    int diff = desiredMembersNum - currentMembersNum;
                    //We need <diff> available destination nodes. Let's get them.
                    if(diff > 0) {
                        System.out.println("Rebalancing cluster... - (currentMembers = "+
                                currentMembersNum+" desiredMembers = "+desiredMembersNum+")");
                        // Asks for ten times the desired size as candidates, e.g. 30 handles for a
                        // desired size of 3, since members and dead nodes are filtered out
                        // afterwards.
                        Collection neighbours = conn.getReplicaSet(conn.getLocalNodeId(),desiredMembersNum*10);
                        ArrayList<rice.p2p.commonapi.NodeHandle> usableNeighbours = new ArrayList<rice.p2p.commonapi.NodeHandle>();
                        Iterator i = neighbours.iterator();
                        while(i.hasNext()) {
                            boolean found = false;
                            rice.p2p.commonapi.NodeHandle nh = (rice.p2p.commonapi.NodeHandle)i.next();
                            Iterator it = mbrs.iterator();
                            while(it.hasNext()) {
                                NodeHandle nodeHandle = (NodeHandle)it.next();
                                String address1 = ((DistNodeHandle)nodeHandle).getAddress().getAddress().getHostAddress();
                                String address2 = ((DistNodeHandle)nh).getAddress().getAddress().getHostAddress();
                                // A candidate counts as already a member when a member has the
                                // candidate's host address. This compares hosts only, not ports.
                                if (address1.equals(address2)) {
                                    found = true;
                                }
                            }
                            if(!found) {
                                usableNeighbours.add(nh);
                            }
                        }
                        if (usableNeighbours.size() > 0) {
                            Iterator ite = usableNeighbours.iterator();
                            int repz = 0;
                            // Deploys on at most diff candidates, skipping this node and nodes
                            // that are not alive. Only successful deployments advance repz, so
                            // skipped candidates do not use up the quota.
                            while(ite.hasNext() && repz < diff) {
                                NodeHandle nh = (NodeHandle)ite.next();
                                if (!nh.equals(conn.getLocalNodeHandle()) && ((rice.p2p.commonapi.NodeHandle)nh).isAlive()) {
                                    System.out.println("Deploying new replica on: "+nh);
                                    // Deployment goes through the main SNAP stub into ./webapps.
                                    // The handle it returns is passed to startNewDatabaseInstance
                                    // on the group stub, and only for a database timer.
                                    NodeHandle nnh = (NodeHandle)mainSnapStub.deploySnapAppReplica(nh,appProperties.getProperty("appP2PUrl"),"./webapps");
                                    if(useDatabase)
                                        appStub.startNewDatabaseInstance(nnh,groupName,desiredMembersNum);
                                    ++repz;
                                }
                            }
                        } else {
                            System.out.println("Not enough neighbours. Maintaining actual cluster size.");
                        }

                    } else {
                        System.out.println("Database cluster is alive and balanced - (currentMembers = "+
                                            currentMembersNum+" desiredMembers = "+desiredMembersNum+")");
                    }
                } //else not database enabled.
            } catch (Exception e) {
                System.out.println("Exception occured while trying to balance the DB cluster.");
                e.printStackTrace();
            }
        }
    }

    public static Collection<String> getApplications() throws RemoteException {
        Collection c = Registry.list("p2p://snap.deim.urv.net");
        Iterator i = c.iterator();
        ArrayList<String> as = new ArrayList<String>();
        while (i.hasNext()) {
        	String s = ((RegistryRecord) i.next()).getObjectURI();
        	StringTokenizer tokens = new StringTokenizer(s,"_");
		as.add(tokens.nextToken());
        }
        return as;
    }

    /**
     * Uses the stored metadata as the DERMI environment, with class name and class ID forced, and
     * returns a stub for that application.
     */
    public static ERemote getApplication(String p2pUrl) throws RemoteException {
        Hashtable env = (Hashtable) Registry.lookupSer(p2pUrl + "_METADATA");
        Properties p = new Properties();
        p.putAll(env);
        p.setProperty("dermi.className",Application.class.getName());
        p.setProperty("dermi.classID",p2pUrl);
        return FileRegistry.loadERef(p);
    }

    /**
     * Returns the raw membership entries, creating the membership instance on first use. A
     * TimeoutException repeats getMembers once on the same instance; other RemoteExceptions
     * propagate.
     */
    private Collection<MembershipData> getInstancesAux() throws RemoteException {
        String group = appProperties.getProperty("appP2PUrl");
        Collection<MembershipData> nhs = null;
        if (membership == null) {
            /* INITIALIZATION PHASE */
            try {
                memberFactory = new MembershipFactory(ComponentUtil.getComponentProperties(MembershipFactory.class, Membership.class, MembershipImpl.class),null);
                membership = (Membership) memberFactory.createInstance("org.hsqldb.replication.Membership", group);
            } catch (ComponentMetadataIncompleteException ce) {
                ce.printStackTrace();
            } catch (InterfaceNotFoundException inf) {
                inf.printStackTrace();
            }
        }
        try {
            nhs = membership.getMembers();
        } catch (RemoteException re) {
            if (re instanceof TimeoutException) {
                System.out.println("TimeoutException: re-creating membership instance");
                nhs = membership.getMembers();
            } else {
                throw re;
            }
        }
        return nhs;
    }

    /**
     * Formats every group member, database or not, as "host:port"; the cast assumes each handle is
     * a DistNodeHandle.
     */
    public Collection<String> getInstances() throws RemoteException {
        Collection<MembershipData> nhs = getInstancesAux();
        ArrayList<String> instances = new ArrayList<String>();
        Iterator<MembershipData> i = nhs.iterator(); 
        while(i.hasNext()) {
            DistNodeHandle nh = (DistNodeHandle)i.next().getNodeHandle();
            instances.add(nh.getAddress().getHostName()+":"+nh.getAddress().getPort());
        }
        return instances;
    }

    /**
     * Prints one "host:port" line per handle in iteration order.
     */
    private void printCollection(Collection<NodeHandle> c) {
        Iterator<NodeHandle> i = c.iterator();
        while(i.hasNext()) {
            DistNodeHandle nh = (DistNodeHandle)i.next();
            System.out.println(nh.getAddress().getHostName()+":"+nh.getAddress().getPort());
        }
    }

    /**
     * Same format as getInstances, but only for members whose database is active.
     */
    public Collection<String> getDatabaseInstances() throws RemoteException {
        Collection nhs = getDBMembers();
        ArrayList<String> instances = new ArrayList<String>();
        Iterator<NodeHandle> i = nhs.iterator();
        while(i.hasNext()) {
            DistNodeHandle nh = (DistNodeHandle)i.next();
            instances.add(nh.getAddress().getHostName()+":"+nh.getAddress().getPort());
        }
        return instances;
    }
}
