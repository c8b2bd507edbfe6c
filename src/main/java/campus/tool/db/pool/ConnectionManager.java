package campus.tool.db.pool;

import campus.tool.util.MD5;
import campus.tool.util.Text;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Implements the Connection Manager class
 *
 */
class ConnectionManager {

    /** logger **/
    private static Logger logger = Logger.getLogger(ConnectionManager.class);

    /** maximum timeout in seconds waiting for connection */
    protected int connectionWaitTimeout = 10;

    /** maximum time in minutes a connection can stay in use */
    protected int connectionExpireTime = 60;

    /** maximum time in minutes inactive connection can live in the pool */
    protected int connectionIdleTime = 10;

    /** current connection pool maximum size */
    protected int maximumConnectionCount = 5;

    /** initial size of the connection pool */
    protected int initialConnectionCount = 1;

    /** number of connections (including not pooled) never to be exceeded */
    protected int allConnectionsLimit = 15;

    /** test query (defaults to the validation query of the driver) */
    protected String connectionTestQuery = null;

    /** loop sleep time within getConnection method in milliseconds */
    private int loopRate = 100;

    protected String driverName    = null;
    protected String url= null;
    protected String userName = null;
    protected String password= null;

    protected Vector<PoolableConnection> connectionPool = null;

    protected static Hashtable<Integer, ConnectionManager>
    managers = new Hashtable<Integer, ConnectionManager>();

    private int hashCode = 0;

    /**
     * Gets a Connection from the the pool.
     *
     * @return Connection
     * @throws SQLException
     */
    protected static Connection getConnection(Properties props)
        throws SQLException {
        // Managers are shared by property values, not by caller. Any data sources with equal
        // settings draw from one pool.
        ConnectionManager cm = getManager(props);
        return cm.getConnection(new Date().getTime());
    }

    /**
     * Gets a Connection from the the pool. If the pool has no free connections,
     * recursively calls itself after the short sleep.
     *
     * @return Connection
     * @throws SQLException
     */
    protected Connection getConnection(long startTime)
        throws SQLException {

        // connectionWaitTimeout is in seconds and startTime stays fixed across retries, so with
        // the default 10 the whole wait, including all retries, ends once 10000 ms have passed
        // since the first attempt.
        if (new Date().getTime() - startTime > connectionWaitTimeout * 1000) {
            logger.error("Timeout waiting for connection!");
            throw new SQLException("Timeout waiting for connection!");
        }

        int i;
        for (i=0; connectionPool != null && i < connectionPool.size(); i++) {
            PoolableConnection c = connectionPool.elementAt(i);
            // Locking on the connection means two callers scanning at once cannot both see it
            // unused and both claim it.
            synchronized(c) {
                if (!c.isUsed() && c.isPooled()) {
                    if (isReallyOpen(c)) {
                        c.setUsed(true);
                        logger.debug("Connection " + c.toString()
                                     + " returned from the pool");
                        return c;
                    } else {
                        // A connection that fails the test query is discarded. Failures of
                        // rollback and close are ignored, because the connection is being thrown
                        // away anyway.
                        try {c.rollback();} catch (Exception e) {}
                        try {c.closeConnection();} catch (Exception e) {}
                        connectionPool.remove(c);
                        logger.warn("Connection "
                                + ((c == null) ?
                                    "null" :
                                    c.toString())
                                + " has been removed from the pool because it "
                                + "is closed");
                        logger.info("All connections count: "
                                     + connectionPool.size());
                        // remove() shifts the later elements down one place, so the same index
                        // must be visited again or the next connection would be skipped.
                        i--;
                    }
                }
            }
        }

        // Creating and adding happen under the pool lock, so the size checks and the addElement
        // cannot interleave between callers.
        synchronized (connectionPool) {
            // size() counts pooled and not pooled connections alike. With the defaults 5 and 15,
            // the first 5 connections are pooled, the 6th to 15th are created not pooled, and the
            // 16th caller has to wait.
            if (connectionPool.size() < maximumConnectionCount) {
                PoolableConnection c = getNewConnection();
                c.setUsed(true);
                connectionPool.addElement(c);
                logger.info("Newly created connection " + c.toString()
                                 + " put into the pool");
                logger.info("All connections count: " + connectionPool.size());
                logger.debug("Connection " + c.toString()
                                 + " returned from the pool");
                return c;
            } else if (connectionPool.size() < allConnectionsLimit) {
                PoolableConnection c = getNewConnection();
                c.setUsed(true);
                // A not pooled connection stays in the vector so it counts against
                // allConnectionsLimit. The scan above never hands it out again, and the monitor
                // closes it as soon as it is no longer used.
                c.setPooled(false);
                connectionPool.addElement(c);
                logger.warn("Newly created, not pooled connection " +
                        c.toString() + " put into the pool");
                logger.info("All connections count: " + connectionPool.size());
                logger.debug("Connection " + c.toString()
                                 + " returned from the pool");
                return c;
            }
        }

        // No connection was free and both limits are reached. Wait loopRate ms and try again. Each
        // retry is a nested call, so a 10 s timeout at 100 ms per sleep can reach about 100 nested
        // frames before the timeout fires.
        try {
            Thread.sleep(loopRate);
        } catch (InterruptedException e) {
            throw new SQLException("Error while 'getConnection' loop sleep: "
                                   + e.getMessage());
        }
        return getConnection(startTime);
    }

    /**
     * Gets the connection manager instance for given connection properties.
     *
     * If manager with given properties doesn't already exist, it creates the
     * new one.
     *
     * @param props Database properties
     * @return ConnectionManager instance
     * @throws SQLException
     */
    private static synchronized ConnectionManager getManager(Properties props)
        throws SQLException {
        try {
            // getKey throws IllegalArgumentException, not SQLException, when the driver or URL is
            // blank. The catch below does not log that case.
            Integer key = getKey(props);
            ConnectionManager cm = managers.get(key);
            if (cm == null) {
                cm = new ConnectionManager(props);
                logger.info("New connection manager created for following "
                    + "properties: "
                    + buildPropertiesInfo(props, cm.hashCode));
                // The manager is registered only after its constructor has opened the initial
                // connections. If the constructor fails, nothing is stored and the next call tries
                // again.
                managers.put(key, cm);
            }
            return cm;
        } catch (SQLException e) {
            logger.error("Cannot initialize connection manager with following"
                + " properties:" + buildPropertiesInfo(props, -1), e);
            throw e;
        }
    }

    private static String formatStringProperty(Properties props,
                                               String key,
                                               String defaultValue) {
        return formatProperty(key,
                              PoolingDataSource.getSafeString(props,
                                  key,
                                  defaultValue),
                              defaultValue);
    }

    private static String formatIntProperty(Properties props,
                                            String key,
                                            int defaultValue) {
        // getSafeInt is used here too, so an unparseable value is logged as the default, which is
        // the value actually in effect.
        return formatProperty(key,
                new Integer(PoolingDataSource.getSafeInt(props,
                    key, defaultValue)),
                new Integer(defaultValue));
    }

    private static String formatProperty(String key, Object value,
                                         Object defaultValue) {
        StringBuffer result = new StringBuffer();
        result.append("\n\t");
        result.append(key);
        result.append(" = ");
        result.append(value);
        result.append(" (default: ");
        result.append(defaultValue);
        result.append(")");
        return result.toString();
    }

    private static String buildPropertiesInfo(Properties props, int hashCode) {
        StringBuffer sb = new StringBuffer();
        sb.append(
            formatStringProperty(
                    props,
                    PoolingDataSource.PROPERTY_CONNECTION_TEST_QUERY,
                    null
            ));
        sb.append(
            formatIntProperty(
                    props,
                    PoolingDataSource.PROPERTY_MAX_CONNECTION_COUNT,
                    PoolingDataSource.DEFAULT_MAXIMUM_CONNECTION_COUNT
            ));
        sb.append(
            formatIntProperty(
                    props,
                    PoolingDataSource.PROPERTY_ALL_CONNECTIONS_LIMIT,
                    PoolingDataSource.DEFAULT_ALL_CONNECTIONS_LIMIT
            ));
        sb.append(
            formatIntProperty(
                    props,
                    PoolingDataSource.PROPERTY_INITIAL_CONNECTION_COUNT,
                    PoolingDataSource.DEFAULT_INITIAL_CONNECTION_COUNT
            ));
        sb.append(
            formatIntProperty(
                    props,
                    PoolingDataSource.PROPERTY_CONNECTION_EXPIRE_TIME,
                    PoolingDataSource.DEFAULT_CONNECTION_EXPIRE_TIME
            ));
        sb.append(
            formatIntProperty(
                    props,
                    PoolingDataSource.PROPERTY_CONNECTION_IDLE_TIME,
                    PoolingDataSource.DEFAULT_CONNECTION_IDLE_TIME
            ));
        sb.append(
            formatIntProperty(
                    props,
                    PoolingDataSource.PROPERTY_CONNECTION_WAIT_TIMEOUT,
                    PoolingDataSource.DEFAULT_CONNECTION_TIMEOUT
            ));
        sb.append(
            formatStringProperty(
                    props,
                    PoolingDataSource.PROPERTY_DRIVER_NAME,
                    null
            ));
        sb.append(
            formatStringProperty(
                    props,
                    PoolingDataSource.PROPERTY_DB_URL,
                    null
            ));
        sb.append(
            formatStringProperty(
                    props,
                    PoolingDataSource.PROPERTY_DB_USER,
                    null
            ));
        // The password is written to the log only as MD5.getHashString of its value; a missing
        // one, which loadProperties allows, is hashed as "".
        sb.append(
            formatProperty(
                    PoolingDataSource.PROPERTY_DB_PASSWORD,
                    MD5.getHashString(Text.null2string(
                        getAndTestProp(
                                props,
                                PoolingDataSource.PROPERTY_DB_PASSWORD,
                                true))),
                    null
                    ));
        sb.append("\n\n\tdata source hash code: " + hashCode);
        return sb.toString();
    }

    /**
     * Releases connection from Clients
     *
     * @param c Connection
     */
    protected static void releaseConnection(Connection c) {
         // null is ignored. Close errors are logged and not passed to the caller.
         if (c != null) try {
             c.close();
         } catch (Exception e) {
             logger.error("Exception while relesing connection: " + e.getMessage(), e);
         }
    }


    /**
     * Closes all connections from all managers even those which are in use.
     */
    protected static void closeAllConnections() {
        for (ConnectionManager manager : managers.values()) {
            manager.closeConnections();
        }
    }

    /**
     * Closes all connections from the pool even those which are in use.
     */
    protected void closeConnections() {
        // Connections still held by clients are closed too. A failure on one connection does not
        // stop the others from being closed.
        for (int i=0; connectionPool != null && i < connectionPool.size();
                i++) {
            try {connectionPool.elementAt(i).closeConnection();} catch
            (Exception ignore) {}
        }
        // The vector is emptied only after every close has been attempted.
        connectionPool.clear();
    }

    /**
     * Closes all connections from the pool even those which are in use.
     */
    protected static void closeAllConnections(Properties properties)
        throws SQLException {
        // getManager creates a manager if none exists, so this call may open the initial
        // connections first and then close them.
        getManager(properties).closeConnections();
    }

    /**
     * Constructor is invoked from getManager with the
     * properties given to PoolingDataSource
     *
     * @param properties Properties
     * @throws SQLException
     */
    protected ConnectionManager(final Properties properties)
            throws SQLException {

        // Properties must be loaded before any connection is opened. hashCode equals this
        // manager's key in managers and is given to every connection it creates.
        loadProperties(properties);
        hashCode = getKey(properties);

        // When the vector is garbage collected, finalize closes whatever connections are still in
        // it.
        connectionPool = new Vector<PoolableConnection>(initialConnectionCount)
        {
		   private static final long serialVersionUID = 3579220174896726033L;

        public void finalize() throws Throwable {
                for (int i=0; connectionPool != null &&
                        i < connectionPool.size(); i++) {
                    try {connectionPool.elementAt(i).closeConnection();} catch
                    (Exception ignore) {}
                }
                try {super.finalize();} catch (Throwable ignore) {}
            }
        };

        // Initial connections are added unused, so the first scan in getConnection can hand them
        // out. If one fails to open, those already open are closed, the constructor throws and
        // the manager is never registered.
        try {
            for (int i=0; i< initialConnectionCount; i++) {
                PoolableConnection c = getNewConnection();
                connectionPool.addElement(c);
                logger.info("Newly created connection " + c.toString()
                                 + " put into the pool");
                logger.info("All connections count: " + connectionPool.size());
            }
        } catch (SQLException e) {
            closeConnections();
            throw e;
        }

        // Monitor thread, one per manager. It periodically removes connections that are not
        // pooled, expired or idle. It stops only when interrupted, and as a daemon it does not
        // keep the JVM alive.
        Thread monitor = new Thread() {
            public void run() {

                while (!isInterrupted()) {

                    // An exception during a pass skips the rest of that pass and the loop starts
                    // the next one.
                    try {
                        // The pass interval is a third of the wait timeout. With the default of 10
                        // s, that is 3333 ms.
                        sleep(connectionWaitTimeout * 1000 / 3);

                        for (int i=0;
                             connectionPool != null &&
                                     i < connectionPool.size(); i++) {

                            PoolableConnection c = connectionPool.elementAt(i);

                            // Checked under the connection's lock, like the claim in getConnection, so a
                            // connection just handed out is not closed as idle.
                            synchronized (c) {
                                // Each flag includes the one before it: expired is true when notPooled
                                // is true, and idle is true when expired is true. The message below
                                // reports the first of them that applies.
                                boolean notPooled = !c.isUsed() && !c.isPooled();
                                boolean expired = notPooled || isExpired(c);
                                boolean idle = expired || isIdle(c);

                                // Because of that chaining, this test is the same as testing idle
                                // alone.
                                if (notPooled || expired || idle) {
                                    try {
                                        // Roll back before closing, so work left uncommitted by a
                                        // client is discarded rather than committed by the driver on
                                        // close.
                                        c.rollback();
                                    } catch (Exception e) {
                                        // cannot rollback
                                    }

                                    try {
                                        c.closeConnection();
                                    } catch (Exception e) {
                                        // cannot close
                                    }
                                    connectionPool.remove(c);
                                    String message = "Connection "
                                            + ((c == null) ?
                                                "null" :
                                                c.toString())
                                            + " has been closed by connection"
                                            + " monitor because it is "
                                            + (notPooled ?
                                                "not pooled" :
                                                (expired ? "expired" : "idle"));
                                    // Not pooled connections also have expired set, so they are logged
                                    // at warn level as well.
                                    if (expired) {
                                        logger.warn(message);
                                    } else {
                                        logger.info(message);
                                    }
                                    logger.info("All connections count: "
                                                 + connectionPool.size());
                                    // The element was removed, so the same index must be checked
                                    // again.
                                    i--;
                                }
                            }
                        }
                    } catch (InterruptedException e) {
                        break;
                    } catch (Exception e) {continue;}
                }
            }
         };
        monitor.setDaemon(true);
        monitor.start();
    }

    /**
     * Returns a new invalid property message
     *
     * @param key Property name
     * @param value Property value
     * @return String new invalid property message : "The property '" + key
     * + "' is invalid: '" + ((value != null)?value:"null") + "'"
     */
    private static String getInvalidPropMessage(String key,
                                                String value) {
        return   "The property '" + key + "' is invalid: '"
        + ((value != null)?value:"null") + "'";
    }


    /**
     * Test given property and returns it
     *
     * @param prop Properties
     * @param key Property name
     * @param allowEmpty boolean
     * @return String Property value
     */
    private static String getAndTestProp(Properties prop, String key,
                                         boolean allowEmpty) {
        String value = prop.getProperty(key);

        // null or whitespace-only values are rejected unless allowEmpty is set. The value that is
        // returned is not trimmed.
        if ((value == null || value.trim().length() == 0) && !allowEmpty) {
            throw new IllegalArgumentException(getInvalidPropMessage(key, value));
        }
        return value;
    }

    /**
     * Creates new connection to be used with the ConnectionManager
     *
     * @return a new Connection
     * @throws SQLException
     */
    protected PoolableConnection getNewConnection()
        throws SQLException {

        try {
            // The driver class is loaded before each new connection so that DriverManager can find
            // it by URL.
            Class.forName(driverName);
            return new PoolableConnection(
                    DriverManager.getConnection(url, userName, password),
                    hashCode);
        } catch (ClassNotFoundException e) {
            // A missing driver class is reported as SQLException, so callers only have to handle
            // one exception type.
            throw new SQLException("The driver class: '"
                    + driverName + "' not found: "
                    + e.getMessage());
        }
    }

    /**
     *
     * Loads and tests connections pool parameters.
     *
     * @param props Properties
     * @throws SQLException
     */
    protected void loadProperties(Properties props) throws SQLException {

        // The driver and URL are required. The user and password may be absent and then stay null.
        driverName = getAndTestProp(props,
                PoolingDataSource.PROPERTY_DRIVER_NAME, false);
        url = getAndTestProp(props,
                PoolingDataSource.PROPERTY_DB_URL, false);
        userName = getAndTestProp(props,
                PoolingDataSource.PROPERTY_DB_USER, true);
        password = getAndTestProp(props,
                PoolingDataSource.PROPERTY_DB_PASSWORD, true);
        // A non-blank cm.connection.test.query wins. Otherwise the query comes from the driver's
        // entry in VALIDATION_QUERIES. If neither exists, connectionTestQuery is null.
        connectionTestQuery = PoolingDataSource.getSafeString(
                props,
                PoolingDataSource.PROPERTY_CONNECTION_TEST_QUERY,
                PoolingDataSource.VALIDATION_QUERIES.get(driverName));
        // Integer settings have no range checks. Missing or unparseable values fall back to the
        // defaults, while zero and negative values are kept as given.
        maximumConnectionCount = PoolingDataSource.getSafeInt(
                props,
                PoolingDataSource.PROPERTY_MAX_CONNECTION_COUNT,
                PoolingDataSource.DEFAULT_MAXIMUM_CONNECTION_COUNT);
        allConnectionsLimit =  PoolingDataSource.getSafeInt(
                props,
                PoolingDataSource.PROPERTY_ALL_CONNECTIONS_LIMIT,
                PoolingDataSource.DEFAULT_ALL_CONNECTIONS_LIMIT);
        initialConnectionCount =  PoolingDataSource.getSafeInt(
                props,
                PoolingDataSource.PROPERTY_INITIAL_CONNECTION_COUNT,
                PoolingDataSource.DEFAULT_INITIAL_CONNECTION_COUNT);
        connectionExpireTime = PoolingDataSource.getSafeInt(
                props,
                PoolingDataSource.PROPERTY_CONNECTION_EXPIRE_TIME,
                PoolingDataSource.DEFAULT_CONNECTION_EXPIRE_TIME);
        connectionIdleTime = PoolingDataSource.getSafeInt(
                props,
                PoolingDataSource.PROPERTY_CONNECTION_IDLE_TIME,
                PoolingDataSource.DEFAULT_CONNECTION_IDLE_TIME);
        connectionWaitTimeout = PoolingDataSource.getSafeInt(
                props,
                PoolingDataSource.PROPERTY_CONNECTION_WAIT_TIMEOUT,
                PoolingDataSource.DEFAULT_CONNECTION_TIMEOUT);
    }

    /**
     * Returns the current number of connections managed
     * by connection manager instance.
     *
     * @return number of intialized connections
     * @throws SQLException
     */
    protected static int getActiveConnectionCount(Properties props)
        throws SQLException {
        // The count includes not pooled connections and connections in use. getManager creates the
        // manager if none exists yet.
        return getManager(props).connectionPool.size();
    }

    /**
     * Returns initialization status of instance for given properties.
     *
     * @return true if pool manager for properties exists
     */
    protected static boolean isInitialized(Properties props) {
        // Does not create a manager. It still throws IllegalArgumentException through getKey when
        // the driver or URL is blank.
        return managers.get(getKey(props)) != null;
    }

    /**
     * Tests if given connection is really open.
     * The sql query is taken from connectionTestQuery variable, which must
     * be initialized correctly.
     *
     *
     * @param c Connection which state is being tested
     * @return boolean is really open or closed
     */
    protected boolean isReallyOpen(Connection c) {
        Statement stmt = null;
        ResultSet rs = null;

        // Any exception from creating or running the statement counts as closed. The result rows
        // are never read.
        try {
            stmt = c.createStatement();
            rs = stmt.executeQuery(connectionTestQuery);
            return true;
        }catch (Exception e) {
            return false;
        } finally {
            try {if (rs != null) rs.close();} catch (Exception ignored) {}
            try {if (stmt != null) stmt.close();} catch (Exception ignored) {}
            try {if (stmt != null) stmt.close();} catch (Exception ignored) {}
        }
    }

    /**
     * Tests if given connection is expired.
     *
     * @param c Connection which state is being tested
     * @return boolean true if expired, false otherwise
     */
    boolean isExpired(PoolableConnection c) {
        // Applies only to connections in use. The default of 60 minutes gives 3600000 ms. The
        // product is int arithmetic, so values above 35791 minutes overflow.
        return c.isUsed() &&
                System.currentTimeMillis() - c.getUseTime()
                > connectionExpireTime * 60 * 1000;
    }

    /**
     * Tests if given connection is idle, that is, it's not in use for too
     * long now.
     *
     * @param c Connection which state is being tested
     * @return boolean true if idle, false otherwise
     */
    boolean isIdle(PoolableConnection c) {
        // Applies only to unused connections and is measured from the release time. The default of
        // 10 minutes gives 600000 ms.
        return !c.isUsed() &&
                System.currentTimeMillis() - c.getReleaseTime()
                > connectionIdleTime * 60 * 1000;
    }

    /**
     * Builds key for managers hashtable from the database connection
     * properties.
     *
     * @param props Database connection properties
     * @return Object hashKey
     */
    private static Integer getKey(Properties props){
        // The key joins every setting with ';' in a fixed order: test query, max, all limit,
        // initial, expire, idle, wait, driver, URL, user, password. With only the driver and URL
        // set, the middle reads "5;15;1;60;10;10;", and an unset user and password each append
        // "null;".
        StringBuffer sb = new StringBuffer();

        sb.append(
        PoolingDataSource.getSafeString(
                props,
                PoolingDataSource.PROPERTY_CONNECTION_TEST_QUERY,
                PoolingDataSource.VALIDATION_QUERIES.get(
                        PoolingDataSource.getSafeString(
                                props,
                                PoolingDataSource.PROPERTY_DRIVER_NAME,
                                ""))) + ";");
        sb.append(
        PoolingDataSource.getSafeInt(
                props,
                PoolingDataSource.PROPERTY_MAX_CONNECTION_COUNT,
                PoolingDataSource.DEFAULT_MAXIMUM_CONNECTION_COUNT) + ";");
        sb.append(
        PoolingDataSource.getSafeInt(
                props,
                PoolingDataSource.PROPERTY_ALL_CONNECTIONS_LIMIT,
                PoolingDataSource.DEFAULT_ALL_CONNECTIONS_LIMIT) + ";");
        sb.append(
        PoolingDataSource.getSafeInt(
                props,
                PoolingDataSource.PROPERTY_INITIAL_CONNECTION_COUNT,
                PoolingDataSource.DEFAULT_INITIAL_CONNECTION_COUNT) + ";");
        sb.append(
        PoolingDataSource.getSafeInt(
                props,
                PoolingDataSource.PROPERTY_CONNECTION_EXPIRE_TIME,
                PoolingDataSource.DEFAULT_CONNECTION_EXPIRE_TIME) + ";");
        sb.append(
        PoolingDataSource.getSafeInt(
                props,
                PoolingDataSource.PROPERTY_CONNECTION_IDLE_TIME,
                PoolingDataSource.DEFAULT_CONNECTION_IDLE_TIME) + ";");
        sb.append(
        PoolingDataSource.getSafeInt(
                props,
                PoolingDataSource.PROPERTY_CONNECTION_WAIT_TIMEOUT,
                PoolingDataSource.DEFAULT_CONNECTION_TIMEOUT) + ";");
        sb.append(
                getAndTestProp(
                        props,
                        PoolingDataSource.PROPERTY_DRIVER_NAME,
                        false) + ";");
        sb.append(
                getAndTestProp(
                        props,
                        PoolingDataSource.PROPERTY_DB_URL,
                        false) + ";");
        sb.append(
                getAndTestProp(props,
                        PoolingDataSource.PROPERTY_DB_USER, true) + ";");
        sb.append(
                getAndTestProp(props,
                        PoolingDataSource.PROPERTY_DB_PASSWORD, true) + ";");

        // Only the String hash is kept, so equal property values always map to the same manager.
        return new Integer(sb.toString().hashCode());
    }
}
