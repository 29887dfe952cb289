/*
 * Stand-in for DERMI's decentralized registry. Each binding is a file in a folder on this machine,
 * named by the 'dermi.registry.dir' setting of dermi-config.xml, so that every process started with
 * the same setting sees the same bindings. A Java system property named like one of the node's
 * settings (dermi.registry.dir, dermi.node.host, dermi.node.port) takes the place of the file's, so
 * that each server of one machine is its own node whatever the dermi-config.xml in its WARs says.
 */
package dermi;

import dermi.exception.NotBoundException;
import dermi.exception.RemoteException;
import dermi.registry.RegistryRecord;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

public class Registry {
    private static final String CHILDREN = "DERMI_DOLR_CHILDREN";
    private static File folder = null;

    public static void loadRegistry(String configFile) throws RemoteException {
        join(getEnvironment(configFile));
    }

    /** Opens the registry folder that the settings in env name. */
    public static synchronized void join(Properties env) {
        folder = new File(env.getProperty("dermi.registry.dir", "registry"));
        folder.mkdirs();
    }

    public static synchronized boolean isConnected() {
        return folder != null;
    }

    public static synchronized void leave() {
        folder = null;
    }

    public static Properties getEnvironment(String file) throws RemoteException {
        Properties env = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            env.loadFromXML(in);
        } catch (IOException e) {
            throw new RemoteException(e);
        }
        for (String setting : new String[] {"dermi.registry.dir", "dermi.node.host", "dermi.node.port"}) {
            if (System.getProperty(setting) != null) {
                env.setProperty(setting, System.getProperty(setting));
            }
        }
        return env;
    }

    /** Binds a directory entry: the new name also joins the child list of its parent directory. */
    public static synchronized void bind(String name, Hashtable value) throws RemoteException {
        bindSer(name, value);
        setChild(name, true);
    }

    public static synchronized void bindSer(String name, Serializable value) throws RemoteException {
        File f = fileOf(name);
        try {
            File temp = File.createTempFile("bind", ".tmp", folder);
            try (OutputStream out = Files.newOutputStream(temp.toPath());
                 ObjectOutputStream oos = new ObjectOutputStream(out)) {
                oos.writeObject(value);
            }
            Files.move(temp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new RemoteException(e);
        }
    }

    public static synchronized Object lookupSer(String name) throws RemoteException {
        File f = fileOf(name);
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(f))) {
            return in.readObject();
        } catch (java.io.FileNotFoundException e) {
            throw new NotBoundException("'" + name + "' is not bound.");
        } catch (IOException | ClassNotFoundException e) {
            throw new RemoteException(e);
        }
    }

    public static synchronized void unbind(String name) throws RemoteException {
        if (!fileOf(name).delete()) {
            throw new NotBoundException("'" + name + "' is not bound.");
        }
        setChild(name, false);
    }

    /** The records of the entries bound under the directory 'name'. */
    public static synchronized Collection list(String name) throws RemoteException {
        return (Collection) ((Hashtable) lookupSer(name)).get(CHILDREN);
    }

    /** Adds name to, or takes it out of, the child list of its parent directory, when there is one. */
    private static void setChild(String name, boolean add) throws RemoteException {
        String parentName = name.substring(0, Math.max(name.lastIndexOf('/'), 0));
        Object parent;
        try {
            parent = lookupSer(parentName);
        } catch (NotBoundException e) {
            return;
        }
        if (!(parent instanceof Hashtable) || !((Hashtable) parent).containsKey(CHILDREN)) {
            return;
        }
        List children = (List) ((Hashtable) parent).get(CHILDREN);
        children.removeIf(r -> ((RegistryRecord) r).getObjectURI().equals(name));
        if (add) {
            children.add(new RegistryRecord(name));
        }
        bindSer(parentName, (Hashtable) parent);
    }

    private static File fileOf(String name) throws RemoteException {
        if (folder == null) {
            throw new RemoteException("Not connected to the registry.");
        }
        return new File(folder, URLEncoder.encode(name, StandardCharsets.UTF_8));
    }
}
