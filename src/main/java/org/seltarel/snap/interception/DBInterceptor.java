package org.seltarel.snap.interception;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Logger;

import org.seltarel.snap.Application;

/**
 * This class implements dynamic proxy to intercept and observe application's
 * database requests. The main purpose of this object is to time when last
 * database request was executed.
 * 
 * 
 */
public class DBInterceptor implements InvocationHandler {

	private Object obj; // Proxied object
	private Application app; // Associated Snap app
	protected transient Logger logger = Logger.getLogger(getClass().getName());

	/**
	 * Creates a proxy instance for the provided object (a connection or a
	 * statement), exposing the interfaces of its class and its superclass.
	 */
	public static Object newInstance(Object obj, Application app) {
		// Only interfaces declared on the object's class and its direct superclass are collected;
		// interfaces further up the hierarchy are not exposed by the proxy.
		ArrayList<Class> interfaces = new ArrayList<Class>();
		for (Class c : obj.getClass().getInterfaces()) {
			interfaces.add(c);
		}
		for (Class c : obj.getClass().getSuperclass().getInterfaces()) {
			interfaces.add(c);
		}
		Class[] interfs = new Class[interfaces.size()];
		Iterator<Class> it = interfaces.iterator();
		int idx = 0;
		while (it.hasNext()) {
			interfs[idx] = it.next();
			idx++;
		}
		return Proxy
				.newProxyInstance(obj.getClass().getClassLoader(), interfs,
						new DBInterceptor(obj, app));
	}

	public DBInterceptor(Object obj, Application app) {
		this.obj = obj;
		this.app = app;
	}

	@Override
	public Object invoke(Object proxy, Method m, Object[] args)
			throws Throwable {
		String name = m.getName();

		// Statements returned by the connection are proxied too, so their execute calls can be
		// timed. prepareCall is wrapped only when the proxied object is a Connection.
		if (name.equals("createStatement") || name.equals("prepareStatement")
				|| (name.equals("prepareCall") && obj instanceof Connection)) {
			// Create statement and wrap into proxy
			logger
					.info("Intercepted java.sql.Connection creation.");
			// The new statement gets the same application, so its executions are credited to that
			// application.
			return DBInterceptor.newInstance(delegate(m, args), app);
		} else if (name.equals("execute") || name.equals("executeQuery")
				|| name.equals("executeUpdate")) {
			// Handle statement execution
			if (obj instanceof Statement) {
				logger
						.info("Intercepted java.sql.Statement execution.");
				// The time is recorded before the call runs, so a failing query still counts as
				// the last database call.
				app.setLastDatabaseCall(System.currentTimeMillis());
			}
		}
		// Every other method, and the execution itself, is delegated unchanged to the wrapped
		// object.
		return delegate(m, args);
	}

	/** Calls the wrapped object; an exception that it throws comes out as it is. */
	private Object delegate(Method m, Object[] args) throws Throwable {
		try {
			return m.invoke(obj, args);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}
}
