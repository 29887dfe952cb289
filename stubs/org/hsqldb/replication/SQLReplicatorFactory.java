/* Stand-in for the replication layer's factory of SQLReplicator components. */
package org.hsqldb.replication;

import dermi.exception.RemoteException;

import java.util.Properties;

import org.seltarel.p2pcm.ComponentFactory;

public class SQLReplicatorFactory extends ComponentFactory {
    public SQLReplicatorFactory(Properties componentProperties, String configFile) throws RemoteException {
        super(componentProperties, configFile);
    }

    protected Object create(String group) {
        return new SQLReplicatorImpl(group);
    }
}
