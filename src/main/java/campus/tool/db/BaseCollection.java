package campus.tool.db;

import campus.tool.util.Text;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * This is the class that implements all the operations (update, insert, delete, select)
 * on the database. User defined operations are also managed here.
 * <p>
 * Oracle SPECIFIC STUFF
 * * * * *
 * <p>
 * IMPORTANT: this class uses the oracle_ prefix to recognize oracle native queries
 * and calling procedures in oracle. A resource with this prefix is looked up first;
 * if it does not exist, the resource without prefix is used.
 * example: 1-) create sql file oracle_your_oracle_query.sql
 * 2-) in your java code create a hash map as follows;
 * 3-) resourceFile = "your_oracle_query.sql";
 * <p>
 * <p>
 * MSSQLSERVER SPECIFIC STUFF
 * * * * *
 * <p>
 * IMPORTANT: this class uses the mssql_ prefix to recognize MSSQL native queries
 * and calling procedures in mssql. A resource with this prefix is looked up first;
 * if it does not exist, the resource without prefix is used.
 * example: 1-) create sql file mssql_your_mssql_query.sql
 * 2-) in your java code create a hash map as follows;
 * 3-) resourceFile = "your_mssql_query.sql";
 */


public abstract class BaseCollection {

	private static Logger logger = Logger.getLogger(BaseCollection.class);

	/**
	 * Database type constants
	 */
	private static final String DB_TYPE_ORACLE = "oracle";
	/**
	 * This value is compared with DatabaseMetaData.getDatabaseProductName() ignoring case, so it
	 * must equal the full product name the driver reports.
	 */
	private static final String DB_TYPE_MSSQLSERVER = "microsoft sql server";

	/**
	 * If this prefix is used, the query can be native Oracle only
	 */
	private static final String ORACLE_PREFIX = "oracle_";

	/**
	 * If this prefix is used, the query can be native Microsoft SQL Server only
	 */
	private static final String MSSQL_PREFIX = "mssql_";


	/**
	 * This pattern is used to determine bind variables in query strings
	 */
	private static final String VARIABLE_PATTERN = ":[A-Za-z_][A-Za-z_0-9]*";

	/**
	 * Used to determine bind variables enclosed in literal quotes, in the query string
	 */
	private static final String SINGLEQUOTE_PATTERN = "'";

	/**
	 * Constructor is set to protected so that the class cannot be instantiated
	 */
	protected BaseCollection() {
	}

	/**
	 * Returns a list of table columns for an entity. It is populated in each
	 * class implementing <code>BaseCollection</code>
	 *
	 * @return Array of columns of the table
	 */
	protected abstract Column[] getColumns();

	/**
	 * Returns the sequence name used to generate data that will be used
	 * as any tables primary key by this library
	 *
	 * @return Name of the sequence to be used for generating primary keys
	 */
	protected abstract String getSequenceName();

	/**
	 * Returns the name of the table into which insert, update, delete and
	 * select operations will be executed on
	 *
	 * @return Name of the table that corresponds to the entity's columns
	 */
	protected abstract String getTableName();

	/**
	 * Creates an instance with entity type specified by the calling entity
	 *
	 * @return Instance of the generated entity
	 */
	protected abstract BaseEntity createEntity();

	/**
	 * @param conn
	 * @return String - database product name
	 * @throws SQLException
	 */
	private static String getDatabaseProductName(Connection conn) throws SQLException {
		DatabaseMetaData dbmd = conn.getMetaData();
		return dbmd.getDatabaseProductName();
	}


	/**
	 * Returns whether the Connection object's database is of the given type
	 * 'productName'.
	 * Can be used to determine which queries to run
	 *
	 * @param conn
	 * @param productName
	 * @return boolean
	 * @throws SQLException
	 */
	private static boolean isDatabase(Connection conn, String productName) throws SQLException {
		// Only an exact match apart from case counts. Any other product name makes both isOracle
		// and isSQLServer return false.
		return productName.equalsIgnoreCase(getDatabaseProductName(conn));
	}


	/**
	 * Returns whether the Connection object's database is ORACLE
	 *
	 * @param conn
	 * @return boolean
	 * @throws SQLException
	 */
	public static boolean isOracle(Connection conn) throws SQLException {
		return isDatabase(conn, DB_TYPE_ORACLE);
	}

	/**
	 * Returns whether the Connection object's database is Microsoft SQL Server
	 *
	 * @param conn
	 * @return boolean
	 * @throws SQLException
	 */
	public static boolean isSQLServer(Connection conn) throws SQLException {
		return isDatabase(conn, DB_TYPE_MSSQLSERVER);
	}

	/**
	 * Returns the correct subclass of DatabaseOperations for a given database to use
	 *
	 * @param conn
	 * @return DatabaseOperations
	 * @throws SQLException                  if the DB's name could not be retrieved
	 * @throws UnsupportedOperationException if the DB is not an SQL Server
	 * or Oracle one
	 */
	private static DatabaseOperations chooseDBType(Connection conn) throws UnsupportedOperationException, SQLException {
		// The product name is read here only for the exception message. isOracle and isSQLServer
		// each query the metadata again.
		DatabaseMetaData dbmd = conn.getMetaData();
		String productName = dbmd.getDatabaseProductName();

		// A new operations object is built on every call, so every public static method in this
		// class resolves the database type from the connection each time. Oracle is tested first.
		if (isOracle(conn)) {
			return new DatabaseOperationsOracle();
		} else if (isSQLServer(conn)) {
			return new DatabaseOperationsSQLServer();
		} else {
			// UnsupportedOperationException is unchecked, so callers that handle only SQLException
			// do not catch it.
			throw new UnsupportedOperationException("The database " + productName + " is not supported");
		}
	}

	/**
	 * Map query result with a peer. When the BaseCollection is passed as peer,
	 * each member variable of the class is used as key for the search i.e.
	 * if member firstname of the peer is set "Jim." The database is queried for all
	 * objects with firstname "Jim". If the user wants all objects in the database
	 * that corresponds to the peer to be returned, he just has to pass a new peer
	 * without setting any member.
	 * <p>
	 * The user doesn't need to close the result set as it is done within this method.
	 *
	 * @param q        is a <code>String</code> representing the database query
	 * @param peer     is a <code>BaseCollection</code>
	 * @param conn     <code>Connection</code> object to run query on
	 * @return <code>ArrayList</code> of all entities of same type as peer objects for each row
	 * of the result set
	 * @throws SQLException
	 * @see ResultSet
	 */
	public static ArrayList<BaseEntity> mapQuery(String q, BaseCollection peer, Connection conn) throws SQLException {
		return chooseDBType(conn).mapQuery(q, peer, conn);
	}

	/**
	 * Map resultSet with a peer. When the BaseCollection is passed as peer,
	 * each member variable of the class is used as key to map the data in
	 * the result set to the peer.
	 * <p/>
	 * Multiple result set might come to this method. It is required to maintain
	 * the result set pointer to the next row.
	 * <p/>
	 * The user doesn't need to close the result set as it is done within this method.
	 *
	 * @param rs         is a <code>ResultSet</code>
	 * @param collection is a <code>BaseCollection</code>
	 * @return <code>BaseEntity</code> of same type as collection
	 * @throws SQLException
	 * @see ResultSet
	 * @see BasePeer
	 */
	public static BaseEntity mapResultSet(ResultSet rs, BaseCollection collection) throws SQLException {
		// No connection is passed in, so the database type comes from the connection of the
		// statement that produced rs.
		return chooseDBType(rs.getStatement().getConnection()).mapResultSet(rs, collection);
	}

	/**
	 * Map query result with multiple peers. When the BaseCollection is passed as peer,
	 * each member variable of the class is used as key for the search i.e.
	 * if member firstname of the peer is set "Jim." The database is queried for all
	 * objects with firstname "Jim". If the user wants all objects in the database
	 * that corresponds to the peer to be returned, he just has to pass a new peer
	 * without setting any member.
	 *
	 * @param q        is a <code>String</code> representing the database query
	 * @param peers    is an array <code>BaseCollection</code> of peers
	 * @param conn     <code>Connection</code> object to run query on
	 * @return <code>ArrayList</code> of all entities of same type as peer objects for each row
	 * of the result set
	 * @throws SQLException
	 * @see ResultSet
	 */
	public static ArrayList<BaseEntity[]> mapQuery(String q, BaseCollection[] peers, Connection conn) throws SQLException {
		return chooseDBType(conn).mapQuery(q, peers, conn);
	}

	/**
	 * Map query result with a peer. When the BaseCollection is passed as peer,
	 * each member variable of the class is used as key for the search i.e.
	 * if member firstname of the peer is set "Jim." The database is queried for all
	 * objects with firstname "Jim". If the user wants all objects in the database
	 * that corresponds to the peer to be returned, he just has to pass a new peer
	 * without setting any member.
	 * <p>
	 * The user doesn't need to close the result set as it is done within this method.
	 *
	 * @param ps       is a <code>PreparedStatement</code>
	 * @param peer     is an <code>BaseCollection</code>
	 * @param conn
	 * @return <code>ArrayList</code> of all entities of same type as peer objects
	 * representing each row of the result set
	 * @throws SQLException
	 * @see ResultSet
	 * @see BasePeer
	 */
	public static ArrayList<BaseEntity> mapQuery(PreparedStatement ps, BaseCollection peer, Connection conn)
			throws SQLException {
		return chooseDBType(conn).mapQuery(ps, peer, conn);
	}


	/**
	 * Map query result with a peer. When the BaseCollection is passed as peer,
	 * each member variable of the class is used as key for the search i.e.
	 * if member firstname of the peer is set "Jim." The database is queried for all
	 * objects with firstname "Jim". If the user wants all objects in the database
	 * that corresponds to the peer to be returned, he just has to pass a new peer
	 * without setting any member.
	 * <p>
	 * The user doesn't need to close the result set as it is done within this method.
	 *
	 * @param q        is a <code>String</code> representing the database query
	 * @param peer     is a <code>BaseCollection</code>
	 * @param conn     <code>Connection</code> object to run query on
	 * @return <code>ArrayList</code> of all entities of same type as peer objects
	 * representing each row of the result set
	 * @throws SQLException
	 * @see ResultSet
	 * @see BaseCollection
	 */
	protected static ArrayList<BaseEntity> select(String q, BaseCollection peer, Connection conn) throws SQLException {
		return mapQuery(q, peer, conn);
	}

	/**
	 * Map query result with an array of peer. When the BaseCollection is passed as peer,
	 * each member variable of the class is used as key for the search i.e.
	 * if member firstname of the first peer is set "Jim." The database is queried for all
	 * objects with firstname "Jim". If the user wants all objects in the database
	 * that corresponds to that peer to be returned, he just has to pass a new peer
	 * without setting any member.
	 * <p>
	 * The user doesn't need to close the result set as it is done within this method.
	 *
	 * @param q        is a <code>String</code> representing the database query
	 * @param peers    are an array of <code>BaseCollection</code> objects
	 * @param conn     <code>Connection</code> object to run query on
	 * @return <code>ArrayList</code> of all entities of same type as peer objects
	 * representing each row of the result set
	 * @throws SQLException
	 * @see ResultSet
	 * @see BaseCollection
	 */
	public static ArrayList<BaseEntity[]> select(String q, BaseCollection[] peers, Connection conn)throws SQLException {
		return mapQuery(q, peers, conn);
	}

	/**
	 * Updates one or more tuple(s) in the database table that corresponds
	 * to the peer object in a comparison where peer.column = where
	 *
	 * @param peer   is a <code>BaseCollection</code>
	 * @param update is the entity that contains fields with values that are to be
	 *               updated
	 * @param where  is basically an entity type with the where clause defined on
	 *               its properties
	 * @param conn   is the connection used
	 * @throws SQLException
	 * @see BaseCollection
	 */
	public static void update(BaseCollection peer, BaseEntity update, BaseEntity where, Connection conn)
			throws SQLException {
		chooseDBType(conn).update(peer, update, where, conn);
	}


	/**
	 * Deletes a tuple(s) from database that corresponds to the peer object
	 * using clause entity where
	 *
	 * @param peer  <code>BaseCollection</code> object
	 * @param where <code>BaseEntity</code> whose properties decides the delete clause
	 * @param conn  is the <code>Connection</code> object to use
	 * @throws SQLException
	 * @see BaseCollection
	 */
	public static void delete(BaseCollection peer, BaseEntity where, Connection conn) throws SQLException {
		chooseDBType(conn).delete(peer, where, conn);
	}

	/**
	 * Selects objects from the database that corresponds to the peer object
	 * using clause 'where'
	 *
	 * @param peer   <code>BaseCollection</code> object
	 * @param where  <code>BaseEntity</code> whose properties decides the select clause
	 * @param orderBy is a columnName of table
	 * @param conn   is the <code>Connection</code> object to use
	 * @return ArrayList of entities
	 * @throws SQLException
	 * @see BaseCollection
	 */
	public static ArrayList<BaseEntity> select(BaseCollection peer, BaseEntity where, String orderBy, Connection conn)
			throws SQLException {
		return chooseDBType(conn).select(peer, where, orderBy, conn);
	}


	/**
	 * Selects objects from the database that corresponds to the peer object
	 * using clause 'where'
	 *
	 * @param peer  <code>BaseCollection</code> object
	 * @param where <code>BaseEntity</code> whose properties decides the select clause
	 * @param conn  is the <code>Connection</code> object to use
	 * @return ArrayList of entities
	 * @throws SQLException
	 * @see BaseCollection
	 */
	public static ArrayList<BaseEntity> select(BaseCollection peer, BaseEntity where, Connection conn)
			throws SQLException {
		return chooseDBType(conn).select(peer, where, conn);
	}

	/**
	 * Selects objects from the database that corresponds to the peer object
	 * without any condition
	 *
	 * @param p    <code>BaseCollection</code> object
	 * @param conn is the <code>Connection</code> object to use
	 * @return ArrayList of entities
	 * @throws SQLException
	 * @see BaseCollection
	 */
	public static ArrayList<BaseEntity> selectAll(BaseCollection p, Connection conn) throws SQLException {
		return chooseDBType(conn).selectAll(p, conn);
	}

	/**
	 * Selects objects from the database that corresponds to the peer object
	 * without any condition
	 *
	 * @param p       <code>BaseCollection</code> object
	 * @param orderBy is a columnName of table
	 * @param conn    is the <code>Connection</code> object to use
	 * @return ArrayList of entities
	 * @throws SQLException
	 * @see BaseCollection
	 */
	public static ArrayList<BaseEntity> selectAll(BaseCollection p, String orderBy, Connection conn) throws SQLException {
		return chooseDBType(conn).selectAll(p, orderBy, conn);
	}


	/**
	 * Selects objects from the database that corresponds to the peer object
	 * using primary key
	 *
	 * @param peer <code>BaseCollection</code> object
	 * @param pk   Primary key value that decides the where clause
	 * @param conn Is the <code>Connection</code> object to use
	 * @return Entity
	 * @throws SQLException
	 * @see BaseCollection
	 */
	public static BaseEntity selectByPrimaryKey(BaseCollection peer, Object pk, Connection conn)
			throws SQLException {
		return chooseDBType(conn).selectByPrimaryKey(peer, pk, conn);
	}


	/**
	 * Executes any given query 'query'
	 *
	 * @param query String representation of query particular to the DB
	 *
	 * @param conn  Is the <code>Connection</code> object to use
	 * @throws SQLException
	 */
	public static void execute(String query, Connection conn) throws SQLException {
		chooseDBType(conn).execute(query, conn);
	}


	/**
	 * Save a tuple that corresponds to the collection peer.
	 * Checks @param bo to determine whether its an update or an insert
	 *
	 * @param peer <code>BaseCollection</code>
	 * @param bo   <code>BaseEntity</code> of same type as peer
	 * @param conn <code>Connection</code> object to run query on
	 * @return <code>Object</code> objects that represents the primary key of the
	 * saved object
	 * @throws SQLException
	 * @throws IOException
	 * @see BaseCollection
	 */
	public static Object save(BaseCollection peer, BaseEntity bo, Connection conn) throws SQLException, IOException {
		return chooseDBType(conn).save(peer, bo, conn);
	}


	/**
	 * Delete an object from the database using its primary key
	 *
	 * @param collection  <code>BaseCollection</code> object
	 * @param primaryKey  <code>Object</code> object that represents the primary key of the
	 *                    tuple in the database table that corresponds to the peer
	 * @param conn        <code>Connection</code> object to run query on
	 * @throws SQLException
	 * @see BaseCollection
	 */
	public static void deleteByPrimaryKey(BaseCollection collection, Object primaryKey, Connection conn)
			throws SQLException {
		chooseDBType(conn).deleteByPrimaryKey(collection, primaryKey, conn);
	}


	/**
	 * Returns the Column in the collection specified by the columnName
	 *
	 * @param instance <code>BaseCollection</code> object
	 * @param columnName whose Column is to be retrieved
	 * @return <code>Column</code> object representing the column in
	 * collection specified by the columnName
	 */
	public static Column getColumn(BaseCollection instance, String columnName) {
		return DatabaseOperations.getColumn(instance, columnName);
	}


	/**
	 * @param ps
	 * @param params
	 * @param conn
	 * @throws SQLException
	 * @throws IOException
	 */
	public static void bindResourceParams(PreparedStatement ps, ArrayList<Parameter> params, Connection conn)
			throws SQLException, IOException {
		chooseDBType(conn).bindResourceParams(ps, params, conn);
	}


	/**
	 * @param cs
	 * @param params
	 * @param conn
	 * @throws SQLException
	 * @throws IOException
	 */
	public static void bindResourceCallParams(CallableStatement cs, ArrayList<Parameter> params,Connection conn)
			throws SQLException, IOException {
		chooseDBType(conn).bindResourceCallParams(cs, params, conn);
	}

	/**
	 * Prepares a <code>PreparedStatement</code> for execution
	 *
	 * @param cl
	 * @param resourceName
	 * @param placeholders
	 * @param params
	 * @param ops          binds the parameters, and frees what that made once the statement has run
	 * @param conn
	 * @return PreparedStatement
	 * @throws SQLException
	 * @throws IOException
	 */
	private static PreparedStatement prepareStatement(Class cl, String resourceName, HashMap<String, String> placeholders,
													  ArrayList<Parameter> params, DatabaseOperations ops, Connection conn)
			throws SQLException, IOException {
		String query = returnQueryFromResource(cl, resourceName, conn);
		// Placeholders are substituted first. Any text they insert is then stripped of comments
		// and scanned for bind variables and quotes like the rest of the resource.
		query = replacePlaceholders(query, placeholders);
		// Comments are removed before the bind variable scan. Otherwise a :name or a quote inside
		// a comment would shift the index of every later variable.
		query = replaceSQLComments(query);
		// setParamIndexes and replaceVariables apply the same quote-parity test, so the n-th '?'
		// is the variable that received index n.
		setParamIndexes(query, params);//IMPORTANT!!! sql must be parsed first for bind variables by their occurance and next algorithm will set indexes for them
		query = replaceVariables(query);
		PreparedStatement ps = conn.prepareStatement(query);
		// Binding uses the indexes just assigned. A Parameter whose name never appears in the
		// statement keeps whatever index it already had.
		ops.bindResourceParams(ps, params, conn);
		return ps;
	}


	/**
	 * Prepares a <tt>CallableStatement</tt> for execution
	 *
	 * @param cl
	 * @param resourceName
	 * @param placeholders
	 * @param params
	 * @param ops
	 * @param conn
	 * @return CallableStatement
	 * @throws SQLException
	 * @throws IOException
	 */
	private static CallableStatement prepareCall(Class cl, String resourceName, HashMap<String, String> placeholders,
												 ArrayList<Parameter> params, DatabaseOperations ops, Connection conn)
			throws SQLException, IOException {
		// This follows the same sequence as prepareStatement, and the order matters for the same
		// reasons.
		String statement = returnQueryFromResource(cl, resourceName, conn);
		statement = replacePlaceholders(statement, placeholders);
		statement = replaceSQLComments(statement);
		setParamIndexes(statement, params); //IMPORTANT!!! sql must be parsed first for bind variables by their occurance and next algorithm will set indexes for them
		statement = replaceVariables(statement);
		CallableStatement cs = conn.prepareCall(statement);
		ops.bindResourceCallParams(cs, params, conn);
		return cs;
	}


	/**
	 * Returns a collection representation of the result set. This method is specific to
	 * SQL statements
	 *
	 * @param peer         <code>BaseCollection</code> object
	 * @param cl
	 * @param resourceName Name of the resource file from which the
	 *                     query is to be read as a <code>String</code>
	 * @param placeholders <code>HashMap</code> object containing placeholder keys and
	 *                     <code>String</code> values to substitute them with
	 * @param params
	 * @param conn         <code>Connection</code> object to run the query on
	 * @return <code>ArrayList</code> corresponding to the rows in the result set
	 * @throws SQLException
	 */
	public static ArrayList<BaseEntity> executeQueryFromResource(BaseCollection peer, Class cl, String resourceName,
																 HashMap<String, String> placeholders,
																 ArrayList<Parameter> params, Connection conn)
			throws SQLException {

		DatabaseOperations ops = chooseDBType(conn);
		PreparedStatement ps;
		try {
			ps = prepareStatement(cl, resourceName, placeholders, params, ops, conn);
		} catch (IOException e) {
			logger.error("Exception while executeQueryFromResource", e);
			throw new UnsupportedOperationException(e.getMessage());
		}
		try {
			return ops.mapQuery(ps, peer, conn);
		} finally {
			ps.close();
			ops.freeTemporaryLobs();
		}
	}


	/**
	 * @param cl
	 * @param resourceName
	 * @param placeholders
	 * @param params
	 * @param conn
	 * @return ResultSet
	 * @throws SQLException
	 */
	public static ResultSet executeQueryFromResource(Class cl, String resourceName, HashMap<String, String> placeholders,
													 ArrayList<Parameter> params, Connection conn)
			throws SQLException {
		DatabaseOperations ops = chooseDBType(conn);
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = prepareStatement(cl, resourceName, placeholders, params, ops, conn);
		} catch (IOException e) {
			logger.error("Exception while executeQueryFromResource", e);
			throw new UnsupportedOperationException(e.getMessage());
		}
		// The result set is returned open. The caller owns it and its statement, reachable through
		// rs.getStatement(), and must close both.
		try {
			rs = ps.executeQuery();
		} finally {
			ops.freeTemporaryLobs();
		}
		return rs;
	}

	/**
	 * Executes any DML statements (insert, update, delete, .etc) or DDL statements read
	 * from a resource (query stored in SQL file format)
	 *
	 * @param placeholders <code>HashMap</code> object containing placeholder keys and
	 *                     <code>String</code> values to substitute them with
	 * @param params
	 * @param conn         is a <code>Connection</code> object to run the query on
	 * @throws SQLException
	 * @return int, the number of tuples effected
	 */
	public static int executeUpdateFromResource(Class cl, String resourceName,
												HashMap<String, String> placeholders,
												ArrayList<Parameter> params, Connection conn) throws SQLException,
			IOException {

		DatabaseOperations ops = chooseDBType(conn);
		PreparedStatement ps = prepareStatement(cl, resourceName, placeholders, params, ops, conn);
		try {
			// This is the driver's update count: 0 when no row matched, and 0 for DDL statements.
			return ps.executeUpdate();
		} finally {
			ps.close();
			ops.freeTemporaryLobs();
		}
	}


	/**
	 * Executes a CallableStatement
	 *
	 * @param placeholders <code>HashMap</code> object containing placeholder keys and
	 *                     <code>String</code> values to substitute them with
	 * @param params
	 * @param conn         is a <code>Connection</code> object to run the query on
	 * @return boolean true if the first result is a <code>ResultSet</code>;
	 * <code>false</code> if it is an update count or there are no results
	 * @throws SQLException
	 */
	public static boolean executeCallFromResource(Class cl, String resourceName,
												  HashMap<String, String> placeholders,
												  ArrayList<Parameter> params, Connection conn) throws SQLException,
			IOException {

		DatabaseOperations ops = chooseDBType(conn);
		CallableStatement cs = prepareCall(cl, resourceName, placeholders, params, ops, conn);
		try {
			// OUT values can only be read after execute. ret still describes the first result of the
			// call.
			boolean ret = cs.execute();
			for (int i = 0; i < params.size(); i++) {
				Parameter p = params.get(i);
				// Only parameters whose mode is OUT are handed to the database-specific reader, in
				// list order.
				if (p.mode == Parameter.Mode.OUT) {
					mapAndSetCallOutputParam(cs, p, conn);
				}
			}
			return ret;
		} finally {
			cs.close();
			ops.freeTemporaryLobs();
		}
	}


	/**
	 * Returns a <code>String</code> representation of a database query
	 * @param cl
	 * @param resourceName
	 * @param conn          is the <code>Connection</code> object to use
	 * @return <code>String</code> containing the query
	 */
	public static String returnQueryFromResource(Class cl, String resourceName, Connection conn) throws SQLException {
		InputStream is = null;
		// The database-specific file is tried first. For Oracle and resourceName "q.sql",
		// "oracle_q.sql" is opened before "q.sql". A name without a leading '/' is resolved
		// against the package of cl.
		if (isOracle(conn)) {
			is = cl.getResourceAsStream(ORACLE_PREFIX + resourceName);
		} else if (isSQLServer(conn)) {
			is = cl.getResourceAsStream(MSSQL_PREFIX + resourceName);
		} else {
			// The type check runs before any lookup, so an unsupported database fails even when
			// the unprefixed file exists.
			throw new UnsupportedOperationException("Unsupported database connection!");
		}

		if(is == null)  {
			is =  cl.getResourceAsStream(resourceName);
		}

		if (is == null) {
			// A missing file surfaces as the unchecked UnsupportedOperationException, not as
			// SQLException or IOException.
			throw new UnsupportedOperationException("Resource not found!");
		}

		// The reader decodes the file with the platform default charset.
		BufferedReader in = new BufferedReader(new InputStreamReader(is));
		String line;
		StringBuffer queryBuffer = new StringBuffer();
		try {
			while ((line = in.readLine()) != null) {
				queryBuffer.append(line);
				// Each line keeps its newline, so the line-anchored '--' removal stops at each
				// line end. "select a" and "from t" become "select a \nfrom t \n".
				queryBuffer.append(" \n");
			}
		} catch (IOException e) {
			logger.error(e.getMessage(),e);
			throw new UnsupportedOperationException(e.getMessage());
		} finally {
			// Only the final '\n' is removed and the trailing space stays, so a one-line file
			// "select 1" yields "select 1 ".
			queryBuffer.deleteCharAt(queryBuffer.length() - 1);//delete last new line character
			try {
				in.close();
			} catch (IOException e) {
				logger.error(e.getMessage(), e);
			}
		}
		logger.debug(queryBuffer.toString());
		return queryBuffer.toString();
	}

	/**
	 * Replaces each placeholder key found in the query with its value from the hashmap
	 *
	 * @param query        containing patterns
	 * @param placeholders containing values to substitute patterns with
	 * @return String representing the final query
	 */
	public static String replacePlaceholders(String query, HashMap<String, String> placeholders) {
		String key, value;
		// Entries are applied one after another in HashMap iteration order, which has no defined
		// sequence. If a key occurs inside another key or value, the result depends on that order.
		// A null map is not accepted; pass an empty map instead.
		for (Map.Entry<String, String> entry : placeholders.entrySet()) {
			key = entry.getKey();
			value = entry.getValue();
			// Values are spliced into the SQL text as they are, not bound. They therefore count in
			// the quote parity used for bind variables.
			query = Text.substitute(query, key, value);
		}
		return query;
	}

	/**
	 * Strips SQL statement of comments, both type of which are going to be stripped are the typical
	 * single line comments '--' and multiple line comments '/* ... *&#47;' (hints starting with '+' are kept)
	 *
	 * @param statement
	 * @return String - an SQL statement with all comments sripped out
	 */
	public static String replaceSQLComments(String statement) {
		final String blockCommentPattern = "/\\*[^+].*?\\*/";
		// With MULTILINE, '$' matches at each line end. Only the rest of that line is removed, and
		// the '\n' stays.
		final String singleLineCommentPattern = "--.*$";

		Pattern singleLinePattern = Pattern.compile(singleLineCommentPattern, Pattern.MULTILINE);
		// DOTALL lets '.' cross newlines, so one block comment may span several lines.
		Pattern blockPattern = Pattern.compile(blockCommentPattern, Pattern.DOTALL);
		Matcher singleLineMatcher = singleLinePattern.matcher(statement);
		while (singleLineMatcher.find()) {
			statement = Text.substitute(statement, singleLineMatcher.group(), "");
		}

		Matcher blockMatcher = blockPattern.matcher(statement);
		while (blockMatcher.find()) {
			statement = Text.substitute(statement, blockMatcher.group(), "");
		}
		return statement;
	}


	/**
	 * Set corresponding param indexes for the bind variables specified in the SQL statement. The indexing is 1-based.
	 * Named parameters + reuse is NOT supported here!!!
	 *
	 * @param query PreparedStatement query where binding variables and their corrsponding places to be indexed
	 * @param params List<Parameter> bind variables
	 */
	public static void setParamIndexes(String query, ArrayList<Parameter> params) {
		String variablePattern = VARIABLE_PATTERN;
		// A variable is ':' followed by a letter or underscore. PL/SQL ':=' and positional forms
		// like ':1' never match.
		Pattern pattern = Pattern.compile(variablePattern);
		Matcher variableMatcher = pattern.matcher(query);

		int singleQuoteOccurrences = 0;

		int bindingIndex = 0;//index starts from 1

		// For "where a = :x and b = ':y' and c = :z", one quote precedes :y, so it lies in a
		// literal and gets no index. :x gets 1 and :z gets 2.
		while (variableMatcher.find()) {

			String temp = query.substring(0, variableMatcher.start());
			int tempEndIndex = variableMatcher.end();

			// A match is a bind variable only when an even number of single quotes precede it. An
			// escaped quote '' adds two and keeps the parity.
			singleQuoteOccurrences = findPatternOccurrences(temp, SINGLEQUOTE_PATTERN);
			if (isEven(singleQuoteOccurrences)) { //variable is outside a string literal
				bindingIndex++;
			} else {
				continue; // text inside a literal, which gives no parameter an index
			}

			// The leading ':' is dropped, so Parameter names are given without it.
			String varName = variableMatcher.group().substring(variableMatcher.group().indexOf(':') + 1);

			// Every Parameter with this name gets the index. If the name occurs again later in the
			// statement, the later index overwrites the earlier one.
			for (int i = 0; i < params.size(); i++) {
				Parameter p = params.get(i);
				if (p.getName().equals(varName)) {
					System.out.println("Setting index " + bindingIndex + " for param " + p.getName());
					p.setIndex(new Integer(bindingIndex));
				}
			}

		}//while
	}


	/**
	 * Find occurrences of pattern in the given text.
	 * @param text
	 * @param pattern
	 * @return int number of occurrences matched by the pattern in the given text
	 */
	private static int findPatternOccurrences(String text, String pattern) {
		// This counts non-overlapping matches. For the single-quote pattern that is the number of
		// quote characters in text.
		int count = 0;
		Pattern pat = Pattern.compile(pattern);
		Matcher matcher = pat.matcher(text);

		while (matcher.find()) count++;
		return count;
	}


	/**
	 * Checks whether the given number is an even number
	 * @param i int
	 * @return boolean true if the number is even
	 */
	private static boolean isEven(int i) {
		// Zero counts as even, so a variable with no quotes before it is treated as a bind
		// variable.
		return i % 2 == 0;
	}


	/**
	 * Replaces bind variables with '?' characters which will be supplied later down the line and must conform to the same
	 * order
	 *
	 * @param query
	 * @return String of the query after replacing the bind variables with '?'
	 */
	public static String replaceVariables(String query) {

		Pattern variablePattern = Pattern.compile(VARIABLE_PATTERN);
		Matcher variableMatcher = variablePattern.matcher(query);

		int occurrences = 0;
		int lastIndex = 0;
		String temp = "";

		StringBuffer newQueryBuffer = new StringBuffer();
		while (variableMatcher.find()) {
			temp = query.substring(0, variableMatcher.start());
			occurrences = findPatternOccurrences(temp, SINGLEQUOTE_PATTERN);
			// Matches inside literals are not replaced. They are copied unchanged with the
			// surrounding text on the next append.
			if (isEven(occurrences)) {//binding occurrence
				newQueryBuffer.append(query.substring(lastIndex, variableMatcher.start()));
				// The spaces keep '?' apart from neighbouring tokens. "a=:x)" becomes "a= ? )".
				newQueryBuffer.append(" ? ");
				lastIndex = variableMatcher.end();
			}
		}
		// With no bind variables lastIndex stays 0 and the whole query is copied. An empty query
		// yields an empty string.
		if (lastIndex < query.length()) {//update the last unchanged part if exists
			newQueryBuffer.append(query.substring(lastIndex, query.length()));
		}

		logger.debug(newQueryBuffer.toString());
		return newQueryBuffer.toString();
	}


	/**
	 * Reads the output value of a call parameter and sets it on the parameter
	 *
	 * @param cs   <code>CallableStatement</code>
	 * @param p    <code>Parameter</code> of the <code>CallableStatement</code>
	 * @param conn
	 * @throws SQLException
	 */
	private static void mapAndSetCallOutputParam(CallableStatement cs, Parameter p, Connection conn)
			throws SQLException {
		chooseDBType(conn).mapAndSetCallOutParam(cs, p);
	}

}
