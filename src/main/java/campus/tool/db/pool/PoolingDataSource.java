package campus.tool.db.pool;

import campus.tool.util.Text;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.HashMap;
import java.util.Properties;

import javax.sql.DataSource;

import org.apache.log4j.Logger;

/**
 * Implements the DataSource interface. <p>
 *
 * It can maintain multiple pools of various connection types, if configured
 * the connection properties accordingly. The connection type identifier
 * is built from all the connection properties. <p>
 *
 * Initializing of this datasource object in properties file. Example:<p>
 *
 * <DL>
 * <DD><code>cm.connection.driver = oracle.jdbc.driver.OracleDriver</code> OR
 * <DD><code>cm.connection.driver = com.microsoft.jdbc.sqlserver.SQLServerDriver</code>
 * </DL>
 *
 *
 */
public class PoolingDataSource implements DataSource {

    /** logger **/
    private Logger logger = Logger.getLogger(getClass());

    /** validation queries for some default connection types */
    static HashMap<String,String> VALIDATION_QUERIES
        = new HashMap<String,String>();

    /* CONSTANTS */
    /** all connections limit property name */
    public static final String PROPERTY_ALL_CONNECTIONS_LIMIT
        = "cm.connection.all.limit";

    /* CONSTANTS */
    /** max connection size property name */
    public static final String PROPERTY_MAX_CONNECTION_COUNT
        = "cm.connection.count.maximum";

    /* CONSTANTS */
    /** initial connection size property name */
    public static final String PROPERTY_INITIAL_CONNECTION_COUNT
        = "cm.connection.count.initial";

    /** driver name property name */
    public static final String PROPERTY_DRIVER_NAME
        = "cm.connection.driver";

    /** driver url property name */
    public static final String PROPERTY_DB_URL
        = "cm.connection.url";

    /** connection wait timeout property name */
    public static final String PROPERTY_CONNECTION_WAIT_TIMEOUT
        = "cm.connection.wait.timeout";

    /** connection expire time property name */
    public static final String PROPERTY_CONNECTION_EXPIRE_TIME
        = "cm.connection.expire.time";

    /** connection idle time property name */
    public static final String PROPERTY_CONNECTION_IDLE_TIME
        = "cm.connection.idle.time";

    /** driver user name */
    public static final String PROPERTY_DB_USER
        = "cm.connection.user";

    /** driver user password */
    public static final String PROPERTY_DB_PASSWORD
        = "cm.connection.password";

    /** connection test query property name */
    public static final String PROPERTY_CONNECTION_TEST_QUERY
        = "cm.connection.test.query";

    /** default connection timeout in seconds */
    public static final int DEFAULT_CONNECTION_TIMEOUT = 10;

    /** default connection expire time in minutes */
    public static final int DEFAULT_CONNECTION_EXPIRE_TIME = 60;

    /** default connection idle time in minutes */
    public static final int DEFAULT_CONNECTION_IDLE_TIME = 10;

    /** default maximum pooled connection count */
    public static final int DEFAULT_MAXIMUM_CONNECTION_COUNT = 5;

    /** default initial pooled connection count */
    public static final int DEFAULT_INITIAL_CONNECTION_COUNT = 1;

    /** default limit of all the connections count: pooled and not pooled*/
    public static final int DEFAULT_ALL_CONNECTIONS_LIMIT = 15;


    /* VARIABLES */
    /** Properties object contains initializing values for datasource */
    protected Properties databaseProperties = new Properties();

    /** print writer for log */
    private PrintWriter logWriter = null;

    /** initialized flag - will be set on first getConnection call, under this data source's lock */
    private Boolean initialized = Boolean.FALSE;

    /* METHODS */

    /**
     * Initializes validation queries map
     */
    static {
        // Keys must equal the configured driver class name exactly. The query is used only when
        // cm.connection.test.query is blank.
        VALIDATION_QUERIES.put(
                "oracle.jdbc.OracleDriver",
                "SELECT * FROM dual");
        VALIDATION_QUERIES.put(
                "oracle.jdbc.driver.OracleDriver",
                "SELECT * FROM dual");
        VALIDATION_QUERIES.put(
                "org.postgresql.Driver",
                "SELECT * FROM dual");
        VALIDATION_QUERIES.put(
                "com.edb.Driver",
                "SELECT * FROM dual");
        VALIDATION_QUERIES.put(
                "com.microsoft.jdbc.sqlserver.SQLServerDriver",
                "select getdate()");
        VALIDATION_QUERIES.put(
                "com.inet.tds.TdsDriver",
                "select getdate()");
        VALIDATION_QUERIES.put(
                "net.sourceforge.jtds.jdbc.Driver",
                "select getdate()");
        VALIDATION_QUERIES.put(
                "com.sybase.jdbc2.jdbc.SybDataSource",
                "select getdate()");
        VALIDATION_QUERIES.put(
                "com.sybase.jdbc2.jdbc.SybConnectionPoolDataSource",
                "select getdate()");
        VALIDATION_QUERIES.put(
                "com.sybase.jdbc2.jdbc.SybXADataSource",
                "select getdate()");
        VALIDATION_QUERIES.put(
                "com.sybase.jdbc2.jdbc.SybDriver",
                "select getdate()");
        VALIDATION_QUERIES.put(
                "org.gjt.mm.mysql.Driver",
                "select curdate()");
    }

    /**
     * Constructs a datasource using default constructor.
     */
    public PoolingDataSource() {
    }

    /**
     * Convenient constructor, to pass parameters as strings.
     */
    public PoolingDataSource(String driverClassName,
                          String dbUrl,
                          String dbUser,
                          String dbPassword){

        // These setters run before any getConnection call, so the initialized checks in them
        // cannot fail here.
        setDriverClassName(driverClassName);
        setUrl(dbUrl);
        setUserName(dbUser);
        setPassword(dbPassword);
    }

    /**
     * Sets database properties.
     *
     * Note: the data source is not initialized here. It will be initialized in
     * the getConnection method.
     *
     * @param properties Database intialization properties
     */
    public PoolingDataSource(Properties properties){
        // The caller's Properties object is stored as given. Changing it later changes the manager
        // key, so a later getConnection may be served by a different pool.
        databaseProperties = properties;
    }


    ///////////////////////////////////////////////////////
    //  PUBLIC MEMMBERS   ////////////////////////////////
    /////////////////////////////////////////////////////

    /**
     * Gets login timeout for this datasource
     *
     * Note: the datasource timeout is about how much time a client application
     * should wait trying to log into the database, and NOT on how much time
     * connection can stay inactive in the pool or how much time connection
     * can be used. For using other timeouts see the appropriate get-set
     * methods.
     *
     * @return login timeout in seconds
     */
    public int getLoginTimeout() throws SQLException {
        // This reads the same property that the manager uses as its limit for waiting for a free
        // connection.
        return getSafeInt(databaseProperties, PROPERTY_CONNECTION_WAIT_TIMEOUT,
                DEFAULT_CONNECTION_TIMEOUT);
    }

    /**
     * Sets login timeout under which will be valid connection
     *
     * @param seconds Time in seconds
     */
    public void setLoginTimeout(int seconds) throws SQLException {
        // All setters refuse changes after the first successful getConnection, because the running
        // manager would not see them.
        if (isInitialized())
             throw new UnsupportedOperationException(
                     "Cannot change login timeout of the initialized "
                     + "data source");

        setProperty(PROPERTY_CONNECTION_WAIT_TIMEOUT,
                String.valueOf(seconds));
    }

    /**
     * Gets time in minutes a connection may stay in use,
     *     after that it will be closed
     *
     * @return int Expire time for used connection
     */
    public int getConnectionExpireTime() {
        return getSafeInt(databaseProperties, PROPERTY_CONNECTION_EXPIRE_TIME,
                DEFAULT_CONNECTION_EXPIRE_TIME);
    }

    /**
     * Sets connection expire time
     *
     * @param minutes Time in minutes
     */
    public void setConnectionExpireTime(int minutes) {
        if (isInitialized())
             throw new UnsupportedOperationException(
                     "Cannot change connection expire time of the initialized "
                     + "data source");

        setProperty(PROPERTY_CONNECTION_EXPIRE_TIME, String.valueOf(minutes));
    }

    /**
     * Gets time in minutes under which inactive connection is valid to
     *     be recycled, after that it will be closed
     *
     * @return int Wait time for pooled connection
     */
    public int getConnectionIdleTime() {
        return getSafeInt(databaseProperties, PROPERTY_CONNECTION_IDLE_TIME,
                DEFAULT_CONNECTION_IDLE_TIME);
    }

    /**
     * Sets connection idle time
     *
     * @param minutes Time in minutes
     */
    public void setConnectionIdleTime(int minutes) {
        if (isInitialized())
             throw new UnsupportedOperationException(
                     "Cannot change connection idle time of the initialized "
                     + "data source");
        setProperty(PROPERTY_CONNECTION_IDLE_TIME, String.valueOf(minutes));
    }

    /**
     * Get maximum pooled connection count.
     *
     * @return maximum pooled connection count in this data source.
     */
    public int getMaximumConnectionCount() {
        return getSafeInt(databaseProperties, PROPERTY_MAX_CONNECTION_COUNT,
                DEFAULT_MAXIMUM_CONNECTION_COUNT);
    }
    /**
     * Set maximum pooled connection count.
     *
     * @param count int maximum pooled connection count of this data source.
     */
    public void setMaximumConnectionCount(int count) {
        if (isInitialized()){
            throw new UnsupportedOperationException(
                    "Cannot change maximum connection count of the initialized "
                    + "data source");
        }
        setProperty(PROPERTY_MAX_CONNECTION_COUNT, String.valueOf(count));
    }
    /**
     * Get initial pooled connection count.
     *
     * @return initial pooled connection number
     */
    public int getInitialConnectionCount() {
        return getSafeInt(databaseProperties, PROPERTY_INITIAL_CONNECTION_COUNT,
                DEFAULT_INITIAL_CONNECTION_COUNT);
    }
    /**
     * Sets initial pooled connection number of this data source
     *
     * @param count Number of connections
     */
    public void setInitialConnectionCount(int count){
        if (isInitialized()){
            throw new UnsupportedOperationException(
                    "Cannot change initial connection count for initialized "
                    + "data source");
        }
        setProperty(PROPERTY_INITIAL_CONNECTION_COUNT, String.valueOf(count));
    }
    /**
     * Get all connections limit.
     *
     * @return all connections limit
     */
    public int getAllConnectionsLimit() {
        // Not pooled connections are created only while the total count is at least the maximum
        // connection count and below this limit. A limit at or below the maximum means none are
        // ever created.
        return getSafeInt(databaseProperties, PROPERTY_ALL_CONNECTIONS_LIMIT,
                DEFAULT_ALL_CONNECTIONS_LIMIT);
    }
    /**
     * Sets all connections limit of this data source
     *
     * @param count int Number of connections
     */
    public void setAllConnectionsLimit(int count){
        if (isInitialized()){
            throw new UnsupportedOperationException(
                    "Cannot change connections limit of the initialized "
                    + "data source");
        }
        setProperty(PROPERTY_ALL_CONNECTIONS_LIMIT, String.valueOf(count));
    }

    /**
     * Gets the validation query for this datasource
     *
     * @return the validation query for this datasource
     */
    public String getValidationQuery() {
        // This uses the same fallback as the manager: the configured query if it is not blank,
        // otherwise the entry for the driver.
        return getSafeString(databaseProperties,
                             PROPERTY_CONNECTION_TEST_QUERY,
                             VALIDATION_QUERIES.get(
                                     Text.null2string(getDriverClassName())));
    }

    /**
     * Sets the validation query for this datasource
     *
     * @param validationQuery the value to set it to
     */
    public void setValidationQuery(String validationQuery) {
        if (isInitialized())
             throw new UnsupportedOperationException("Cannot change "
                     + "validation query of the initialized data source");

        setProperty(PROPERTY_CONNECTION_TEST_QUERY, validationQuery);
    }


    /**
     * Get Jdbc driver class name for this datasource.
     *
     * @return the driver class name for this datasource
     */
    public String getDriverClassName() {
        // Raw property value with no default. It is null when the driver was never set.
        return databaseProperties.getProperty(PROPERTY_DRIVER_NAME);
    }

    /**
     * Sets the driver class name for this datasource.
     *
     * @param driverClassName Driver class name
     */
    public void setDriverClassName(String driverClassName) {
        if (isInitialized())
            throw new UnsupportedOperationException("Cannot change the driver "
                    + "class for initialized data source");

        setProperty(PROPERTY_DRIVER_NAME, driverClassName);
    }


    /**
     * Get the Jbc URL for this datasource.
     *
     * @return the URL for this datasource
     */
    public String getUrl() {
        return databaseProperties.getProperty(PROPERTY_DB_URL);
    }

    /**
     * Sets the Url for this datasource.
     *
     * @param url String URL for this datasource
     */
    public void setUrl(String url) {
        if (isInitialized())
            throw new UnsupportedOperationException("Cannot change the url "
                    + "count for initialized data source");

        setProperty(PROPERTY_DB_URL, url);
    }

    /**
     * Get user name which is used for creating connections to datasource
     *
     * @return user name which
     */
    public String getUserName() {
        return databaseProperties.getProperty(PROPERTY_DB_USER);
    }

    /**
     * Set user name for creating connections to this datasource.
     *
     * @param userName String database user name
     */
    public void setUserName(String userName) {
        if (isInitialized())
            throw new UnsupportedOperationException("Cannot change the user name "
                    + "for initialized data source");

        setProperty(PROPERTY_DB_USER, userName);
    }

    /**
     *
     * Set password for creating connections to this datasource.
     *
     * @param password String database password
     */
    public void setPassword(String password) {
        if (isInitialized())
             throw new UnsupportedOperationException(
                     "Cannot change the password for initialized data source");
        setProperty(PROPERTY_DB_PASSWORD, password);
    }


    /**
     * Gets the print writer for log
     *
     * @return PrintWriter
     */
    public PrintWriter getLogWriter() throws SQLException {
            return logWriter;
    }

    /**
     * Sets the print writer for log
     *
     * @param out PrintWriter
     */
    public void setLogWriter(PrintWriter out) throws SQLException {
            logWriter = out;
    }


    /**
     * Returns a connection from the pool.
     *
     * @return connection
     * @throws SQLException
     */
    public Connection getConnection() throws SQLException {

        try {
            // The manager key is recomputed from the current properties on every call.
            Connection c = ConnectionManager.getConnection(databaseProperties);
            synchronized (this) {
                // The flag is set only after a successful call. A failed first call leaves the
                // setters usable.
                initialized = Boolean.TRUE;
            }
            return c;
        } catch (SQLException e) {
            logger.error("Exception while getting connection", e);
            throw e;
        }
    }

    /**
     * Not supported: always throws UnsupportedOperationException. <p>
     *
     * This method is defined for interface declaration only.
     */
    public Connection getConnection(String username, String password)
    throws SQLException {
        throw new UnsupportedOperationException();
    }

    /**
     * Not supported: this data source logs through log4j, not java.util.logging.
     */
    public java.util.logging.Logger getParentLogger()
    throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }

    /**
     * Returns this data source when it is of the given type; it wraps nothing else.
     */
    public <T> T unwrap(Class<T> iface) throws SQLException {
        if (isWrapperFor(iface)) {
            return iface.cast(this);
        }
        throw new SQLException("Not a wrapper for " + iface);
    }

    public boolean isWrapperFor(Class<?> iface) {
        return iface.isInstance(this);
    }

    ///////////////////////////////////////////////////////
    //  PROTECTED MEMMBERS   ////////////////////////////////
    /////////////////////////////////////////////////////

    /**
     * Tells the datasource is initialized with database
     *
     * @return boolean
     */
    protected boolean isInitialized() {
        // True once any getConnection call on this instance has succeeded.
        synchronized (this) {
            return initialized;
        }
    }

    /**
     * A missing key, a non-numeric value or a null props all yield defaultValue. For example,
     * "abc" gives the default.
     */
    static int getSafeInt(Properties props, String key, int defaultValue) {
        try {
            return Integer.parseInt(props.getProperty(key));
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * A blank value counts as missing. A non-blank value is returned untrimmed.
     */
    static String getSafeString(Properties props, String key,
                                String defaultValue) {
        String result = props.getProperty(key);

        if (result == null
                || result.trim().length() == 0) {
            result = defaultValue;
        }

        return result;
    }

    /**
     * Properties does not accept null values, so setting any property to null throws
     * NullPointerException.
     */
    private void setProperty(String key, String value) {
        databaseProperties.setProperty(key, value);
    }

}
