package org.seltarel.snap.ds;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.apache.commons.dbcp.BasicDataSource;
import org.seltarel.snap.Application;
import org.seltarel.snap.interception.DBInterceptor;

/**
 * Datasource wrapper class for dynamically creating datasources for temporary databases.
 * 
 */
public class SnapDataSource extends BasicDataSource {

	private Application app;
	
	/**
	 * Creates native datasource
	 */
	@Override
	protected synchronized DataSource createDataSource() throws SQLException {
		// Without an application there is no port to build the HSQLDB URL from.
		if (app == null) {
			throw new SQLException("Snap application reference is null!!!");
		}
		try {
			setDriverClassName("org.hsqldb.jdbcDriver");
			// The URL is reset on every call, using the port returned by app.dataSourceCreateDB().
			setUrl("jdbc:hsqldb:hsql://localhost:" + app.dataSourceCreateDB());
		} catch (Exception ex) {
			// A failure here reaches the caller, so no pool is built without the database's URL.
			ex.printStackTrace();
			throw new SQLException(ex.getMessage(), ex);
		}
		return super.createDataSource();
	}

	/**
	 * @return a proxy instance of the HSQLDB connection.
	 */
	@Override
	public Connection getConnection() throws SQLException {
		// Every connection is wrapped so that statement executions update the application's last
		// database call time.
		return (Connection) DBInterceptor.newInstance(
				createDataSource().getConnection(), app);
	}

	/**
	 * Initializes the wrapped datasource with the Snap application instance;
	 * a null application is ignored.
	 */
	public void setApplication(Application application) {
		// A null argument keeps the previously set application.
		if (application != null) {
			this.app = application;
		}
	}
}
