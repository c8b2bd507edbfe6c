/*
 * Reads JDBC metadata for the tables and views in the login user's schema and writes Java source
 * for a data-access layer: for each table, a base entity, a base collection of static query
 * helpers, and an empty subclass of each. Settings come from a Properties object, which main fills
 * from name=value arguments, and the constructor copies them into fields that every writer shares.
 * generate opens one connection, writeFiles walks the matched tables, and the two base writers
 * each re-query primary keys, columns and foreign keys before printing text through a PrintWriter.
 * Names in the output come from helpers that split table and column names on underscores, and
 * column types pass through two static maps: vendor type name to generic type, then generic type
 * to Java type. Base files are rewritten on every run, while subclasses are left alone once they
 * exist unless regenerate.all is true.
 */
package campus.tool.db;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Each instance reads most settings once in the constructor, and every writer then reads those
 * fields, so later changes to the properties only matter for the db.* keys, which are read from
 * properties when used.
 */
public class DBTool 
{
	/**
	 * db.driver, db.url and db.password are read only in getConnection; db.user is also re-read as
	 * the schema name for every metadata query.
	 */
	public static final String PROPERTY_DB_DRIVER = "db.driver";
	public static final String PROPERTY_DB_URL = "db.url";
	public static final String PROPERTY_DB_USER = "db.user";
	public static final String PROPERTY_DB_PASSWORD = "db.password";
	
	/**
	 * table.name.pattern goes to DatabaseMetaData.getTables as a JDBC search pattern, so % matches
	 * any name; table.prefix.cut is the count of leading characters dropped from a table name
	 * before names are built.
	 */
	public static final String PROPERTY_TABLE_NAME_PATTERN = "table.name.pattern";
	public static final String PROPERTY_TABLE_PREFIX_CUT = "table.prefix.cut";
	
	/**
	 * Suffixes, target folders and packages for the two kinds of generated class; regenerate.all
	 * set to true lets the subclass writers overwrite files that already exist.
	 */
	public static final String PROPERTY_ENTITY_SUFFIX = "entity.suffix";
	public static final String PROPERTY_ENTITY_SOURCE_FOLDER = "entity.source.folder";
	public static final String PROPERTY_ENTITY_PACKAGE_NAME = "entity.package.name";
	public static final String PROPERTY_COLLECTION_SUFFIX = "collection.suffix";
	public static final String PROPERTY_COLLECTION_SOURCE_FOLDER = "collection.source.folder";
	public static final String PROPERTY_COLLECTION_PACKAGE_NAME = "collection.package.name";
	public static final String PROPERTY_BASE_SUFFIX = "base.suffix";
	public static final String PROPERTY_REGENERATE_ALL = "regenerate.all";
	
	/**
	 * Kept after construction because getConnection and every metadata lookup read db.* keys from
	 * it directly.
	 */
	private Properties properties = null;
	
	/**
	 * True unless regenerate.all is the text true in any case; while true, writeEntity and
	 * writeCollection leave an existing subclass file untouched.
	 */
	private boolean saveExisting = true;
	private String entitySuffix = null;
	private String entitySourceFolder = null;
	private String entityPackageName = null;

	private String collectionSuffix = null;
	private String collectionSourceFolder = null;
	private String collectionPackageName = null;
	
	private String tableNamePattern = null;
	private String baseSuffix = null;
	
	/**
	 * For example, 4 turns TBL_ORDER_ITEM into ORDER_ITEM; it must not exceed the length of any
	 * matched table name, or substring throws StringIndexOutOfBoundsException.
	 */
	private int cutTablePrefix = 0;
	
	

    /**
     * Gives every setting except the prefix cut a non-null default, so later methods never see
     * null for suffixes, folders, packages or the pattern.
     */
    public DBTool(Properties props) 
    {
    	properties = props;
    	try
    	{
    		// new Boolean(null) is false, so a missing key keeps saveExisting true; only the text
    		// true, ignoring case, turns it false.
    		saveExisting = !new Boolean(properties.getProperty(PROPERTY_REGENERATE_ALL)).booleanValue();
    	}
    	catch(Exception ignore){ }
    	
    	entitySuffix = properties.getProperty(PROPERTY_ENTITY_SUFFIX, "");
    	entitySourceFolder = properties.getProperty(PROPERTY_ENTITY_SOURCE_FOLDER, ".");
    	entityPackageName = properties.getProperty(PROPERTY_ENTITY_PACKAGE_NAME, "entity");
    	
    	collectionSuffix = properties.getProperty(PROPERTY_COLLECTION_SUFFIX, "Collection");
    	collectionSourceFolder = properties.getProperty(PROPERTY_COLLECTION_SOURCE_FOLDER, ".");
    	collectionPackageName = properties.getProperty(PROPERTY_COLLECTION_PACKAGE_NAME, "collection");
    	
    	baseSuffix = properties.getProperty(PROPERTY_BASE_SUFFIX, "Base");
    	
    	tableNamePattern = properties.getProperty(PROPERTY_TABLE_NAME_PATTERN, "%");
    	
    	try
    	{
    		// A missing key and non-numeric text such as abc both make the Integer constructor
    		// throw NumberFormatException, which the catch below swallows.
    		cutTablePrefix = new Integer(properties.getProperty(PROPERTY_TABLE_PREFIX_CUT)).intValue();
    	}
    	catch(Exception ignore){/* nothing to do - 0 used by default*/}
    }
    
    /**
     * Each argument has the form name=value, for example db.user=scott; the value is all that
     * follows the first '='. An argument without '=' is ignored, and "name=" stores an empty string.
     */
    public static void main(String[] args) 
    {
    	try
    	{
    		Properties props = new Properties();
    		for (int i = 0; args != null && i < args.length; i++) 
    		{
				// StringTokenizer skips empty tokens, so =abc yields name abc with no second token
				// and an '=' that is not last, and is dropped; a== likewise yields name a with no
				// value and is dropped.
				StringTokenizer st = new StringTokenizer(args[i], "=");
				if (st.hasMoreTokens())
				{
					String name = st.nextToken();
					String value = null;
					if (st.hasMoreTokens())
					{
						// the value runs to the end, so a URL may hold '=' too
						value = args[i].substring(args[i].indexOf('=') + 1);
					}
					else if (args[i].indexOf("=") == args[i].length()-1)
					{
						// nastaveni hodnoty jako prazdny retezec
						// jinak zustane value == null
						value = "";
					}
					// Later arguments with the same name replace earlier ones, since put
					// overwrites the stored value.
					if (value != null)
					{
						props.put(name, value);
					}
				}
			}
    		// Keys absent from the arguments fall back to the defaults set in the constructor and
    		// in getConnection.
    		new DBTool(props).generate();
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    }
    
    /**
     * Writes the base entity and base collection source files, and their subclasses, for every
     * table and view matched by table.name.pattern. SQL, driver-loading and I/O failures are
     * printed, not rethrown.
     */
    public void generate() throws Exception
    {
    	// conn stays null when getConnection throws; the close in finally then raises
    	// NullPointerException, which the empty catch absorbs.
    	Connection conn = null;
        try
        {
            // getConnection throws a plain Exception when db.user or db.password is missing; none
            // of the three catches matches it, so it leaves generate after finally runs and
            // reaches the handler in main.
            conn = getConnection();
            writeFiles(conn);
        }
        catch(SQLException e)
        {
        	e.printStackTrace();
        }
        catch (ClassNotFoundException e)
        {
			e.printStackTrace();
		}
        catch (IOException e) 
        {
			e.printStackTrace();
		}
        finally
        {
            try
            {
                conn.close();
            }
            catch(Exception ignore)
            {
            	/* intentionally empty body*/
            }
        }
    }
    
    /**
     * Only an absent key is refused, so an empty user or password set with "name=" passes these
     * checks; the URL is echoed to standard output before connecting.
     */
    private Connection getConnection() throws Exception
	{
		// The driver class and URL fall back to built-in defaults when their keys are absent.
		String driver = properties.getProperty(PROPERTY_DB_DRIVER, "com.microsoft.jdbc.sqlserver.SQLServerDriver");
		String url = properties.getProperty(PROPERTY_DB_URL, "jdbc:microsoft:sqlserver://192.168.2.3:1433;DatabaseName=OBR_V3");
		if (url == null)
		{
			throw new Exception("Property '" + PROPERTY_DB_URL + "' must be defined");
		}
		String user = properties.getProperty(PROPERTY_DB_USER);
		if (user == null)
		{
			throw new Exception("Property '" + PROPERTY_DB_USER + "' must be defined");
		}
		String password = properties.getProperty(PROPERTY_DB_PASSWORD);
		if (password == null)
		{
			throw new Exception("Property '" + PROPERTY_DB_PASSWORD + "' must be defined");
		}

		// Class.forName runs the driver's static initializer, which lets a self-registering driver
		// be found by DriverManager.getConnection for this URL.
		Class.forName(driver);
		System.out.println(url);
		return DriverManager.getConnection(url , user, password);
	}
    
	/**
	 * Turns the package name's dots into slashes under entitySourceFolder, e.g. folder src and
	 * package app.entity give src/app/entity, and creates missing directories on every call.
	 */
	private String getEntityPackageFolderPath() throws IOException
	{
		File f = new File(entitySourceFolder, entityPackageName.replace('.', '/'));
		f.mkdirs();
		if (!f.exists())
		{
			f.createNewFile();
		}
		return f.getPath();
	}
	
	/**
	 * Same steps as getEntityPackageFolderPath, using the collection folder and package instead.
	 */
	private String getCollectionPackageFolderPath() throws IOException
	{
		File f = new File(collectionSourceFolder, collectionPackageName.replace('.', '/'));
		f.mkdirs();
		if (!f.exists())
		{
			f.createNewFile();
		}
		return f.getPath();
	}
    
    /**
     * The schema passed to every metadata lookup is the login name upper-cased, so only objects in
     * that schema are found. Base entity and base collection are written in that order for each
     * table, then the entity and collection subclasses that the base classes name.
     */
    void writeFiles(Connection conn) throws SQLException, IOException 
    {
    	DatabaseMetaData dbMetaData = null;
    	ResultSet tableRs = null;
    	System.out.println("Before the try block");
    	try 
    	{
    		// One metadata object serves every lookup in the run, all over the same connection.
    		dbMetaData = conn.getMetaData();
    		String user = properties.getProperty(PROPERTY_DB_USER);
    		// The null check on user in getConnection, which must run first, is what keeps
    		// toUpperCase from throwing here; only TABLE and VIEW objects are requested.
    		tableRs = dbMetaData.getTables(null, user.toUpperCase(), tableNamePattern, new String[]{"TABLE", "VIEW"});
    		
    		while (tableRs.next()) 
    		{
    			String tableName = tableRs.getString("TABLE_NAME");
    			// Names containing $ are skipped before any file is written for them.
    			if (tableName.indexOf("$") != -1)
    			{
    				continue;
    			}
    			// The type is passed on so that writeBaseCollection can emit selectByPrimaryKey
    			// only for tables, not views.
    			String tableType = tableRs.getString("TABLE_TYPE");

    			writeBaseEntity(conn,tableName, dbMetaData, tableType);
    			writeBaseCollection(conn,tableName, dbMetaData, tableType);
    			writeEntity(conn,tableName, dbMetaData, tableType);
    			writeCollection(conn,tableName, dbMetaData, tableType);
    		}
    	
    	} 
    	catch (SQLException e) 
		{
    		throw e;
		} 
    	finally 
    	{
    		try {
    			tableRs.close();
    		} catch (Exception ignore) {ignore.printStackTrace();};
    	}
    }
    
    /**
     * For each exported key, emits into the parent's collection a static method that loads child
     * rows onto the parent; with no prefix cut, a key from ORDERS.ID to ORDER_ITEM.ORDER_ID gives
     * fillOrderItemList(Orders orders, Connection conn), which builds an OrderItem, calls
     * setOrderId(orders.getId()), runs OrderItemCollection.select(where, conn) and passes the
     * array to orders.setOrderItemList.
     */
    private void collectionWriteKeysListFill(PrintWriter pw, ForeignKey[] fks)
	{
		for (int i = 0; i < fks.length; i++) 
		{
			pw.println("	public static " + getClassName(fks[i].getForeignKeyTableName()) + "[] fill" + upCaseFirst(getFieldName(fks[i].getForeignKeyTableName().substring(cutTablePrefix))) + "List(" + getClassName(fks[i].getPrimaryKeyTableName()) + " " + getFieldName(fks[i].getPrimaryKeyTableName().substring(cutTablePrefix)) + ", Connection conn) throws SQLException");
			pw.println("	{");
			pw.println("		" + getClassName(fks[i].getForeignKeyTableName()) + " where = new " + getClassName(fks[i].getForeignKeyTableName()) + "();");
			pw.println("		where.set" + upCaseFirst(getFieldName(fks[i].getForeignKeyColumnName())) + "(" + getFieldName(fks[i].getPrimaryKeyTableName().substring(cutTablePrefix)) + ".get" + upCaseFirst(getFieldName(fks[i].getPrimaryKeyColumnName())) + "());");
			pw.println("		" + getClassName(fks[i].getForeignKeyTableName()) + "[] result = " + getClassName(fks[i].getForeignKeyTableName()) + collectionSuffix + ".select(where, conn);");
			pw.println("		" + getFieldName(fks[i].getPrimaryKeyTableName().substring(cutTablePrefix)) + ".set" + upCaseFirst(getFieldName(fks[i].getForeignKeyTableName().substring(cutTablePrefix))) + "List" + "(result);");
			pw.println("		return result;");
			pw.println("	}");
		}
	}
	
	/**
	 * For each imported key, emits into the child's collection a method that loads the one parent
	 * row; ORDER_ITEM.ORDER_ID referencing ORDERS.ID gives fillOrders(OrderItem orderItem,
	 * Connection conn), calling OrdersCollection.selectByPrimaryKey(orderItem.getOrderId(), conn)
	 * and then orderItem.setOrders(result).
	 */
	private void collectionWriteKeysFill(PrintWriter pw, ForeignKey[] fks)
	{
		for (int i = 0; i < fks.length; i++) 
		{
			pw.println("	public static " + getClassName(fks[i].getPrimaryKeyTableName()) + " fill" + upCaseFirst(getFieldName(fks[i].getPrimaryKeyTableName().substring(cutTablePrefix))) + "(" + getClassName(fks[i].getForeignKeyTableName()) + " " + getFieldName(fks[i].getForeignKeyTableName().substring(cutTablePrefix)) + ", Connection conn) throws SQLException");
			pw.println("	{");
			pw.println("		" + getClassName(fks[i].getPrimaryKeyTableName()) + " result = " + getClassName(fks[i].getPrimaryKeyTableName()) + collectionSuffix + ".selectByPrimaryKey(" + getFieldName(fks[i].getForeignKeyTableName().substring(cutTablePrefix)) + ".get" + upCaseFirst(getFieldName(fks[i].getForeignKeyColumnName())) + "(), conn);");
			pw.println("		" + getFieldName(fks[i].getForeignKeyTableName().substring(cutTablePrefix)) + ".set" + upCaseFirst(getFieldName(fks[i].getPrimaryKeyTableName().substring(cutTablePrefix))) + "(result);");
			pw.println("		return result;");
			pw.println("	}");
		}
	}
    
    /**
     * Writes getClassName plus entitySuffix plus baseSuffix, e.g. OrdersBase with the defaults, as
     * a BaseEntity subclass whose generated getters and setters go through get and set keyed by
     * the upper-cased column name.
     */
    void writeBaseEntity(Connection conn, String tableName, DatabaseMetaData dbMetaData, String tableType) throws IOException, SQLException
    {
    	String className = getClassName(tableName) + entitySuffix + baseSuffix;
    	System.out.println("\n	" + className + " java source generation...");
    	File f = new File(getEntityPackageFolderPath(), className + ".java");
    	if (!f.exists())
    	{
    		f.createNewFile();
    	}
    	// FileOutputStream truncates the file, so the base class is rebuilt from scratch on each
    	// run; saveExisting is not consulted for base files.
    	PrintWriter pw = new PrintWriter(new FileOutputStream(f));
    	
    	if (entityPackageName != null && entityPackageName.trim().length() > 0)
    	{
    		pw.println("package " + entityPackageName+";");
    	}
    	pw.println("import java.util.HashMap;");
    	pw.println("import campus.tool.db.BaseEntity;");
    	
    	pw.println("public class " + className + " extends BaseEntity");
    	pw.println("{");
    	pw.println("	private static final long serialVersionUID = 1L;");
    	pw.println("	protected HashMap<String, Object> values = new HashMap<String, Object>();");
    	// Primary keys are fetched before columns because getColumns flags each primary-key column
    	// by looking its name up in this array.
    	String[] primaryKeys = getPrimaryKeys(tableName, dbMetaData);
    	OracleColumn[] cols = getColumns(conn, tableName, dbMetaData, primaryKeys);
    	// Imported keys give one field per referenced parent table, and exported keys give one
    	// array field per child table.
    	ForeignKey[] impKeys = getImportedKeys(dbMetaData, tableName);
    	ForeignKey[] expKeys = getExportedKeys(dbMetaData, tableName);
    	
    	entityWriteKeysList(pw, expKeys);
		entityWriteKeysFields(pw, impKeys);
		entityWriteDefaultConstructor(pw, className);
		
    	entityWriteGetValues(pw);
    	entityWriteGetters(pw, cols, tableName);
    	entityWriteSetters(pw, cols, tableName);

		entityWriteKeysFieldsGetter(pw, impKeys);
		entityWriteKeysFieldsSetter(pw, impKeys);
		entityWriteKeysListGetter(pw, expKeys);
    	entityWriteKeysListSetter(pw, expKeys);
    	
		entityWriteToString(pw, tableName, cols);
    	pw.println("}");
    	
    	pw.close();
    }
    
    /**
     * Writes getClassName plus collectionSuffix plus baseSuffix, e.g. OrdersCollectionBase, always
     * overwriting it, as a BaseCollection subclass with table metadata in static fields and static
     * wrappers around the inherited helpers.
     */
    void writeBaseCollection(Connection conn, String tableName, DatabaseMetaData dbMetaData, String tableType) throws IOException, SQLException
    {
    	String className = getClassName(tableName) + collectionSuffix + baseSuffix;
    	System.out.println("\n	" + className + " java source generation...");
    	File f = new File(getCollectionPackageFolderPath(), className + ".java");
    	if (!f.exists())
    	{
    		f.createNewFile();
    	}
    	PrintWriter pw = new PrintWriter(new FileOutputStream(f));
    	if (collectionPackageName != null && collectionPackageName.trim().length() > 0)
    	{
    		pw.println("package " + collectionPackageName+";");
    	}
    	pw.println("import java.util.ArrayList;");
		pw.println("import java.util.HashMap;");
    	pw.println("import java.sql.SQLException;");
    	pw.println("import java.sql.Connection;");
    	pw.println("import campus.tool.db.BaseEntity;");
    	pw.println("import campus.tool.db.BaseCollection;");
    	pw.println("import campus.tool.db.Column;");
    	pw.println("import campus.tool.db.ForeignKey;");
    	pw.println("import campus.tool.db.Parameter;");
    	// The entity package is imported with a wildcard so the generated methods can name the
    	// entity class of any table.
    	pw.println("import " + entityPackageName + ".*;");
    	
    	pw.println("public class " + className + " extends BaseCollection");
    	pw.println("{");
    	// TABLE_NAME keeps the full upper-cased name, prefix included, while SEQUENCE_NAME drops
    	// the first cutTablePrefix characters: with a cut of 4, TBL_ORDERS gives TABLE_NAME
    	// TBL_ORDERS and SEQUENCE_NAME SEQ_ORDERS.
    	pw.println("	public static String TABLE_NAME = \"" + tableName.toUpperCase() + "\";");
    	pw.println("	public static String SEQUENCE_NAME = \"SEQ_" + tableName.toUpperCase().substring(cutTablePrefix) + "\";");
    	String[] primaryKeys = getPrimaryKeys(tableName, dbMetaData);
    	OracleColumn[] cols = getColumns(conn, tableName, dbMetaData, primaryKeys);
    	ForeignKey[] impKeys = getImportedKeys(dbMetaData, tableName);
    	ForeignKey[] expKeys = getExportedKeys(dbMetaData, tableName);

    	// Filled in a static block with one Column per column in metadata order, e.g. new
    	// Column("ID", Column.GenericTypes.LONG, false, true) for a non-null NUMBER(10) primary
    	// key.
    	pw.println("	public static Column[] COLUMNS = new Column[" + cols.length + "];");
    	pw.println("	static");
    	pw.println("	{");
    	for (int i = 0; i < cols.length; i++) 
    	{
    		pw.println("		COLUMNS[" + i + "] = new Column(\"" + cols[i].getName() + "\", Column.GenericTypes." + cols[i].getType() + ", " + cols[i].isNullable() + ", " + cols[i].isPrimaryKey() + ");");
		}
    	pw.println("	}");
    	// The key arrays are always declared, even with length zero, but a static block to fill
    	// them is emitted only when there is at least one key.
    	pw.println("	public static ForeignKey[] EXPORTED_KEYS = new ForeignKey[" + expKeys.length + "];");
    	if (expKeys.length > 0)
    	{
    		pw.println("	static");
        	pw.println("	{");
    		for (int i = 0; i < expKeys.length; i++)
    		{
    			pw.println("		EXPORTED_KEYS["+i+"] = new ForeignKey(\"" + expKeys[i].getPrimaryKeyTableName() +"\", \"" + expKeys[i].getPrimaryKeyColumnName() + "\", \"" + expKeys[i].getForeignKeyTableName() + "\", \"" + expKeys[i].getForeignKeyColumnName() + "\");");
    		}
        	pw.println("	}");
    	}
    	pw.println("	public static ForeignKey[] IMPORTED_KEYS = new ForeignKey[" + impKeys.length + "];");
    	if (impKeys.length > 0)
    	{
    		pw.println("	static");
        	pw.println("	{");
    		for (int i = 0; i < impKeys.length; i++)
    		{
    			pw.println("		IMPORTED_KEYS["+i+"] = new ForeignKey(\"" + impKeys[i].getPrimaryKeyTableName() +"\", \"" + impKeys[i].getPrimaryKeyColumnName() + "\", \"" + impKeys[i].getForeignKeyTableName() + "\", \"" + impKeys[i].getForeignKeyColumnName() + "\");");
    		}
    		pw.println("	}");
    	}
    	// One String constant per column, whose name and value are both the upper-cased column
    	// name.
    	collectionWriteFields(pw, cols);
    	
    	// One shared instance per generated class; each static wrapper below passes it to the
    	// inherited method, and it is the object that carries the createEntity, getColumns,
    	// getTableName and getSequenceName overrides.
    	pw.println("	protected static " + className + " instance = new " + className + "();");
    	collectionWriteCreateEntity(pw, tableName);
    	collectionWriteSelectAll(pw, tableName);
    	collectionWriteSelectAllWithOrderBy(pw, tableName);
    	// Views get no selectByPrimaryKey, and collectionWriteSelectByPk also writes nothing for a
    	// table with no primary-key column.
    	if (tableType.equalsIgnoreCase("TABLE"))
    	{
    		collectionWriteSelectByPk(pw, tableName, cols);
    	}
    	collectionWriteSelect(pw, tableName);
    	collectionWriteGetColumns(pw);
    	collectionWriteGetTable(pw);
    	collectionWriteGetSequence(pw);
    	collectionWriteSave(pw, tableName, cols);
    	collectionWriteUpdate(pw, tableName);
		collectionWriteDelete(pw, tableName);
		collectionWriteDeleteByPrimaryKey(pw, tableName, cols);
		collectionWriteSelectWhere(pw, tableName);
		collectionWriteSelectWhereWithOrderBy(pw, tableName);
		collectionWriteSelectFromResource(pw, tableName);
		
		// Relationship helpers come last: a fill...List method for each exported key and a fill...
		// method for each imported key.
		collectionWriteKeysListFill(pw, expKeys);
    	collectionWriteKeysFill(pw, impKeys);
    	pw.println("}");
    	
    	pw.close();
    }
    
    /**
     * Writes the empty subclass, e.g. Orders extends OrdersBase; while regenerate.all is not true,
     * an existing file is kept, so code added to it survives later runs.
     */
    void writeEntity(Connection conn, String tableName, DatabaseMetaData dbMetaData, String tableType) throws IOException, SQLException
    {
    	String className = getClassName(tableName) + entitySuffix;
    	System.out.println("\n	" + className + " java source generation...");
    	File f = new File(getEntityPackageFolderPath(), className + ".java");
    	if (f.exists() && saveExisting)
    	{
    		System.out.println("\n	File already exists - exiting");
    		return;
    	}
    	PrintWriter pw = new PrintWriter(new FileOutputStream(f));
    	if (entityPackageName != null && entityPackageName.trim().length() > 0)
    	{
    		pw.println("package " + entityPackageName+";");
    	}
    	// The parent name is className plus baseSuffix, which equals the name writeBaseEntity
    	// produced, since both start from getClassName(tableName) plus entitySuffix.
    	pw.println("public class " + className + " extends " + className + baseSuffix);
    	pw.println("{");
    	pw.println("	private static final long serialVersionUID = 1L;");
    	entityWriteEmptyDefaultConstructor(pw, className);
    	pw.println("}");
    	
    	pw.close();
    }
    
    /**
     * Writes an empty class such as OrdersCollection extends OrdersCollectionBase, under the same
     * keep-if-present rule as writeEntity.
     */
    void writeCollection(Connection conn, String tableName, DatabaseMetaData dbMetaData, String tableType) throws IOException, SQLException
    {
    	String className = getClassName(tableName) + collectionSuffix;
    	System.out.println("\n	" + className + " java source generation...");
    	File f = new File(getCollectionPackageFolderPath(), className + ".java");
    	if (f.exists() && saveExisting)
    	{
    		System.out.println("\n	File already exists - exiting");
    		return;
    	}
    	PrintWriter pw = new PrintWriter(new FileOutputStream(f));
    	if (collectionPackageName != null && collectionPackageName.trim().length() > 0)
    	{
    		pw.println("package " + collectionPackageName+";");
    	}
    	pw.println("public class " + className + " extends " + className + baseSuffix);
    	pw.println("{");
    	pw.println("}");
    	
    	pw.close();
    }
    
    /**
     * Drops cutTablePrefix characters, splits on underscores and joins the parts after upCase, so
     * with a cut of 4 TBL_ORDER_ITEM becomes OrderItem; doubled or trailing underscores add
     * nothing, because StringTokenizer skips empty parts.
     */
    private String getClassName(String tableName)
    {
    	String result = "";
    	StringTokenizer st = new StringTokenizer(tableName.substring(cutTablePrefix), "_");
    	while (st.hasMoreTokens()) 
    	{
			result += upCase(st.nextToken());
		}
    	return result;
    }
    
    /**
     * Capitalises the first character and lower-cases the rest, so iTEM becomes Item and x becomes
     * X; null and empty strings come back unchanged.
     */
    private String upCase(String s)
    {
    	if (s != null && s.length() > 0)
    	{
    		return s.length() > 1 ? 
    					(s.substring(0, 1).toUpperCase() + s.substring(1, s.length()).toLowerCase()) :
    						s.toUpperCase();
    	}
    	return s;
    }
    /**
     * Like upCase, but it leaves everything after the first character as it is, so orderItem
     * becomes OrderItem; it is used on camel-case names from getFieldName, whose inner capitals
     * upCase would lower.
     */
    private String upCaseFirst(String s)
    {
    	if (s != null && s.length() > 0)
    	{
    		return s.length() > 1 ? 
    					(s.substring(0, 1).toUpperCase() + s.substring(1, s.length())) :
    						s.toUpperCase();
    	}
    	return s;
    }
    
    /**
     * Builds one OracleColumn per column row of the table in the user's schema, in the order the
     * driver returns them, and derives each generic type from the type name, size and decimal
     * digits.
     */
    private OracleColumn[] getColumns(Connection conn, String tableName, DatabaseMetaData dbMetaData, String[] pKeys) throws SQLException
	{
		OracleColumn[] result = null;
		ResultSet rs = null;
		try
		{
			Vector<OracleColumn> v = new Vector<OracleColumn>();
			String user = properties.getProperty(PROPERTY_DB_USER);
			rs = dbMetaData.getColumns(null, user.toUpperCase(), tableName, "%");
			while (rs.next())
			{
				String name = rs.getString("COLUMN_NAME");
				int type = rs.getInt("DATA_TYPE");
				String typeName = rs.getString("TYPE_NAME");
				int size = rs.getInt("COLUMN_SIZE");
				int decimalDigits = rs.getInt("DECIMAL_DIGITS");
				// getInt gives 0 for SQL NULL, and this reset holds a missing scale at 0 before
				// getGenericType tests it.
				if (rs.wasNull()) decimalDigits = 0;

				// JDBC reports 0 for no nulls, 1 for nullable and 2 for unknown, so the > 0 test
				// counts unknown as nullable.
				int nullable = rs.getInt("NULLABLE");
				// The primary-key flag comes from an exact, case-sensitive name match against
				// pKeys.
				OracleColumn c = new OracleColumn(name, type, typeName, getGenericType(typeName, size, decimalDigits), size, decimalDigits, nullable > 0, containsString(pKeys, name));
				v.addElement(c);
			}
			result = new OracleColumn[v.size()];
			for (int i = 0; i < v.size(); i++)
			{
				result[i] = v.elementAt(i);
			}
		}
		catch (SQLException e)
		{
			throw e;
		}
		finally
		{
			if (rs != null) rs.close();
		}
		return result;
	}
    private void collectionWriteFields(PrintWriter pw, Column[] cols)
	{
		for (int i = 0; i < cols.length; i++)
		{
			collectionWriteField(pw, cols[i]);
		}
	}
	
	private void collectionWriteField(PrintWriter pw, Column col)
	{
		// A column named order_id gives public static String ORDER_ID = "ORDER_ID".
		pw.println("	public static String " + col.getName().toUpperCase() + " = \"" + col.getName().toUpperCase() +"\";");
	}
	
	/**
	 * Keyed by upper-cased vendor type name; names from several dialects, such as VARCHAR2 and
	 * VARCHAR, share one generic value, and getGenericType replaces the NUMERIC and NUMBER entries
	 * based on size and scale.
	 */
	static HashMap<String, Column.GenericTypes> genericTypeMappings = new HashMap<String, Column.GenericTypes>();
	
	/**
	 * Gives the Java type name written into getters, setters and key parameters; UNDEFINED has no
	 * entry, so getFieldType returns null for it.
	 */
	static HashMap<Column.GenericTypes, String> genericToJavaTypeMappings; 
	
	static
	{
		genericTypeMappings.put("BLOB", Column.GenericTypes.LONGVARBINARY);
		genericTypeMappings.put("IMAGE", Column.GenericTypes.LONGVARBINARY);
		genericTypeMappings.put("BINARY", Column.GenericTypes.BINARY);
		genericTypeMappings.put("VARBINARY", Column.GenericTypes.VARBINARY);
		genericTypeMappings.put("CLOB", Column.GenericTypes.TEXT);
		genericTypeMappings.put("NCLOB", Column.GenericTypes.NTEXT);
		genericTypeMappings.put("TEXT", Column.GenericTypes.TEXT);
		genericTypeMappings.put("NTEXT", Column.GenericTypes.NTEXT);
		genericTypeMappings.put("NVARCHAR2", Column.GenericTypes.NVARCHAR);
		genericTypeMappings.put("NVARCHAR", Column.GenericTypes.NVARCHAR);
		genericTypeMappings.put("VARCHAR2", Column.GenericTypes.VARCHAR);
		genericTypeMappings.put("VARCHAR", Column.GenericTypes.VARCHAR);
		genericTypeMappings.put("CHAR", Column.GenericTypes.CHAR);
		genericTypeMappings.put("NCHAR", Column.GenericTypes.NCHAR);
		genericTypeMappings.put("NUMERIC", Column.GenericTypes.NUMBER);
		genericTypeMappings.put("NUMBER", Column.GenericTypes.NUMBER);
		genericTypeMappings.put("INT", Column.GenericTypes.INTEGER);
		genericTypeMappings.put("INTEGER", Column.GenericTypes.INTEGER);
		genericTypeMappings.put("SHORTINT", Column.GenericTypes.INTEGER);
		genericTypeMappings.put("TINYINT", Column.GenericTypes.INTEGER);
		genericTypeMappings.put("SMALLINT", Column.GenericTypes.INTEGER);
		genericTypeMappings.put("BIGINT", Column.GenericTypes.LONG);
		// FLOAT maps to DECIMAL and therefore to java.math.BigDecimal, not Double.
		genericTypeMappings.put("FLOAT", Column.GenericTypes.DECIMAL);
		genericTypeMappings.put("DOUBLE", Column.GenericTypes.DOUBLE);
		genericTypeMappings.put("BOOLEAN", Column.GenericTypes.BOOLEAN);
		genericTypeMappings.put("BIT", Column.GenericTypes.BOOLEAN);
		// DATE and DATETIME both become DATE, which the second map turns into java.sql.Timestamp.
		genericTypeMappings.put("DATE", Column.GenericTypes.DATE);
		genericTypeMappings.put("DATETIME", Column.GenericTypes.DATE);
		genericTypeMappings.put("TIMESTAMP", Column.GenericTypes.TIMESTAMP);
		genericTypeMappings.put("RAW", Column.GenericTypes.RAW);
		genericTypeMappings.put("UNIQUEIDENTIFIER", Column.GenericTypes.RAW);
		
		genericToJavaTypeMappings = new HashMap<Column.GenericTypes, String>();

		genericToJavaTypeMappings.put(Column.GenericTypes.LONGVARBINARY, "byte[]");
		genericToJavaTypeMappings.put(Column.GenericTypes.VARBINARY, "byte[]");
		genericToJavaTypeMappings.put(Column.GenericTypes.BINARY, "byte[]");
		genericToJavaTypeMappings.put(Column.GenericTypes.TEXT, "String");
		genericToJavaTypeMappings.put(Column.GenericTypes.NTEXT, "String");
		genericToJavaTypeMappings.put(Column.GenericTypes.VARCHAR, "String");
		genericToJavaTypeMappings.put(Column.GenericTypes.NVARCHAR, "String");
		genericToJavaTypeMappings.put(Column.GenericTypes.CHAR, "String");
		genericToJavaTypeMappings.put(Column.GenericTypes.NCHAR, "String");
		genericToJavaTypeMappings.put(Column.GenericTypes.NUMBER, "java.math.BigDecimal");
		genericToJavaTypeMappings.put(Column.GenericTypes.INTEGER, "Integer");
		genericToJavaTypeMappings.put(Column.GenericTypes.BOOLEAN, "Boolean");
		genericToJavaTypeMappings.put(Column.GenericTypes.DOUBLE, "Double");
		genericToJavaTypeMappings.put(Column.GenericTypes.LONG, "Long");
		genericToJavaTypeMappings.put(Column.GenericTypes.DECIMAL, "java.math.BigDecimal");
		genericToJavaTypeMappings.put(Column.GenericTypes.DATE, "java.sql.Timestamp");
		genericToJavaTypeMappings.put(Column.GenericTypes.TIMESTAMP, "java.sql.Timestamp");
		genericToJavaTypeMappings.put(Column.GenericTypes.RAW, "byte[]");
	}
	
	/**
	 * For a generic type missing from the map, it prints the column name and type and returns
	 * null.
	 */
	private String getFieldType(OracleColumn col)
	{
		String javaType = genericToJavaTypeMappings.get(col.getType());
		if (javaType == null)
		{
			System.out.println("ERROR at " + col.getName() + ", gentype: " + col.getType());
		}
		return javaType;
	}

	/**
	 * Lower-cases the first underscore part and passes the rest through upCase, so ORDER_ITEM_ID
	 * becomes orderItemId; a name made only of underscores leaves no first token, and nextToken
	 * throws NoSuchElementException.
	 */
	private String getFieldName(String columnName)
	{
		String result = "";
		StringTokenizer st = new StringTokenizer(columnName, "_");
		result += st.nextToken().toLowerCase();
		while (st.hasMoreTokens()) 
		{
			result += upCase(st.nextToken());
		}
		return result;
	}
	
	/**
	 * For column ORDER_ID of generic type LONG, this emits public Long getOrderId() returning
	 * (Long) get("ORDER_ID").
	 */
	private void entityWriteGetters(PrintWriter pw, OracleColumn[] cols, String tableName)
	{
		for (int i = 0; i < cols.length; i++)
		{
			pw.println("	public " + getFieldType(cols[i]) + " " + getGetterName(cols[i]) + "()");
			pw.println("	{");
			pw.println("		return (" + getFieldType(cols[i]) + ") get(\"" + cols[i].getName().toUpperCase() + "\");");
			pw.println("	}");
		}
	}
	
	/**
	 * Every part after the prefix, the first included, goes through upCase, so ORDER_ID gives
	 * getOrderId, matching the get plus upCaseFirst(getFieldName(...)) names used by the fill
	 * helpers; is is chosen only for generic type NUMBER with size 1.
	 */
	private String getGetterName(OracleColumn col)
	{
		String result = (col.getType() == Column.GenericTypes.NUMBER && col.getSize() == 1) ? "is" : "get";
		StringTokenizer st = new StringTokenizer(col.getName(), "_");
		while (st.hasMoreTokens()) 
		{
			result += upCase(st.nextToken());
		}
		return result;
	}
	
	/**
	 * ORDER_ID gives setOrderId(Long orderId), whose body calls set("ORDER_ID", orderId).
	 */
	private void entityWriteSetters(PrintWriter pw, OracleColumn[] cols, String tableName)
	{
		for (int i = 0; i < cols.length; i++)
		{
			String fieldName = getFieldName(cols[i].getName());
			pw.println("	public void " + getSetterName(cols[i].getName()) + "(" + getFieldType(cols[i]) + " " + fieldName + ")");
			pw.println("	{");
			pw.println("		set(\"" + cols[i].getName().toUpperCase() + "\", " + fieldName + ");");
			pw.println("	}");
		}
	}
	
	/**
	 * The emitted update takes one entity holding the new values and one holding the values to
	 * match, and forwards both with the shared instance.
	 */
	private void collectionWriteUpdate(PrintWriter pw, String tableName)
	{
		pw.println("	public static void update(" + getClassName(tableName) + " updateValues, " + getClassName(tableName) + " whereValues, Connection conn) throws SQLException");
		pw.println("	{");
		pw.println("		update(instance, updateValues, whereValues, conn);");
		pw.println("	}");
	}
	
	/**
	 * The generated toString prints every column as NAME=value followed by a comma and a space, so
	 * a two-column row reads Orders {ID=5, NAME=x, } with the separator after the last entry too.
	 */
	private void entityWriteToString(PrintWriter pw, String tableName, OracleColumn[] cols)
	{
		pw.println("	public String toString()");
		pw.println("	{");
		pw.println("		StringBuffer buffer = new StringBuffer();");
		pw.println();
		pw.println("		buffer.append(\"" + getClassName(tableName) + " {\");");
		for (int i = 0; i < cols.length; i++)
		{
			pw.println("		buffer.append(\"" + cols[i].getName() + "=\"+" + getGetterName(cols[i]) + "()+\", \");");
		}
		pw.print("		buffer.append(\"}\")");
		pw.println(";");
		pw.println("		return buffer.toString();");
		pw.println("	}");
	}
	
	/**
	 * The inherited select returns ArrayList<BaseEntity>; toArray into a sized array of the entity
	 * class yields a typed array, which the cast then restates.
	 */
	private void collectionWriteSelectWhere(PrintWriter pw, String tableName)
	{
		pw.println("	public static " + getClassName(tableName) + "[] select(" + getClassName(tableName) + " whereValues, Connection conn) throws SQLException");
		pw.println("	{");
		pw.println("		ArrayList<BaseEntity> result = select(instance, whereValues, conn);");
		pw.println("		return ("+ getClassName(tableName) +"[]) result.toArray(new " + getClassName(tableName) + "[result.size()]);");
		pw.println("	}");
	}
	
	/**
	 * Same as collectionWriteSelectWhere, with the orderBy string passed through unchanged.
	 */
	private void collectionWriteSelectWhereWithOrderBy(PrintWriter pw, String tableName)
	{
		pw.println("	public static " + getClassName(tableName) + "[] select(" + getClassName(tableName) + " whereValues, String orderBy, Connection conn) throws SQLException");
		pw.println("	{");
		pw.println("		ArrayList<BaseEntity> result = select(instance, whereValues, orderBy, conn);");
		pw.println("		return ("+ getClassName(tableName) +"[]) result.toArray(new " + getClassName(tableName) + "[result.size()]);");
		pw.println("	}");
	}
	
	private void collectionWriteDelete(PrintWriter pw, String tableName)
	{
		pw.println("	public static void delete(" + getClassName(tableName) + " whereValues, Connection conn) throws SQLException");
		pw.println("	{");
		pw.println("		delete(instance, whereValues, conn);");
		pw.println("	}");
	}
	
	/**
	 * One private array field per exported key, named from the child table, e.g. orderItemList of
	 * type OrderItem[], which stays null until a fill method or the setter assigns it.
	 */
	private void entityWriteKeysList(PrintWriter pw, ForeignKey[] fks)
	{
		for (int i = 0; i < fks.length; i++) 
		{
			pw.println("	private " + getClassName(fks[i].getForeignKeyTableName()) + "[] " + getFieldName(fks[i].getForeignKeyTableName().substring(cutTablePrefix)) + "List = null;");
		}
	}
	
	private void entityWriteKeysListGetter(PrintWriter pw, ForeignKey[] fks)
	{
		for (int i = 0; i < fks.length; i++) 
		{
			pw.println("	public " + getClassName(fks[i].getForeignKeyTableName()) + "[] get" + upCaseFirst(getFieldName(fks[i].getForeignKeyTableName().substring(cutTablePrefix))) + "List()");
			pw.println("	{");
			pw.println("		return " + getFieldName(fks[i].getForeignKeyTableName().substring(cutTablePrefix)) + "List" + ";");
			pw.println("	}");
		}
	}
	
	private void entityWriteKeysListSetter(PrintWriter pw, ForeignKey[] fks)
	{
		for (int i = 0; i < fks.length; i++) 
		{
			pw.println("	public void set" + upCaseFirst(getFieldName(fks[i].getForeignKeyTableName().substring(cutTablePrefix))) + "List(" + getClassName(fks[i].getForeignKeyTableName()) + "[] " + getFieldName(fks[i].getForeignKeyTableName().substring(cutTablePrefix)) + "List" + ")");
			pw.println("	{");
			pw.println("		this." + getFieldName(fks[i].getForeignKeyTableName().substring(cutTablePrefix)) + "List" + " = " + getFieldName(fks[i].getForeignKeyTableName().substring(cutTablePrefix)) + "List" + ";");
			pw.println("	}");
		}
	}
	
	/**
	 * One private field per imported key, named from the parent table, e.g. orders of type Orders
	 * for a key into ORDERS.
	 */
	private void entityWriteKeysFields(PrintWriter pw, ForeignKey[] fks)
	{
		for (int i = 0; i < fks.length; i++) 
		{
			pw.println("	private " + getClassName(fks[i].getPrimaryKeyTableName()) + " " + getFieldName(fks[i].getPrimaryKeyTableName().substring(cutTablePrefix)) +  " = null;");
		}
	}
	
	private void entityWriteKeysFieldsGetter(PrintWriter pw, ForeignKey[] fks)
	{
		for (int i = 0; i < fks.length; i++) 
		{
			pw.println("	public " + getClassName(fks[i].getPrimaryKeyTableName()) + " get" + upCaseFirst(getFieldName(fks[i].getPrimaryKeyTableName().substring(cutTablePrefix))) + "()");
			pw.println("	{");
			pw.println("		return " + getFieldName(fks[i].getPrimaryKeyTableName().substring(cutTablePrefix)) + ";");
			pw.println("	}");
		}
	}
	
	private void entityWriteKeysFieldsSetter(PrintWriter pw, ForeignKey[] fks)
	{
		for (int i = 0; i < fks.length; i++) 
		{
			pw.println("	public void set" + upCaseFirst(getFieldName(fks[i].getPrimaryKeyTableName().substring(cutTablePrefix))) + "(" + getClassName(fks[i].getPrimaryKeyTableName()) + " " + getFieldName(fks[i].getPrimaryKeyTableName().substring(cutTablePrefix)) + ")");
			pw.println("	{");
			pw.println("		this." + getFieldName(fks[i].getPrimaryKeyTableName().substring(cutTablePrefix)) + " = " + getFieldName(fks[i].getPrimaryKeyTableName().substring(cutTablePrefix)) + ";");
			pw.println("	}");
		}
	}
	
	/**
	 * Builds set plus each underscore part through upCase, so ORDER_ID gives setOrderId, the same
	 * name the fill helpers build through set plus upCaseFirst(getFieldName(...)).
	 */
	private String getSetterName(String columnName)
	{
		String result = "set";
		StringTokenizer st = new StringTokenizer(columnName, "_");
		while (st.hasMoreTokens()) 
		{
			result += upCase(st.nextToken());
		}
		return result;
	}
	
	private void entityWriteDefaultConstructor(PrintWriter pw, String className)
	{
		pw.println("	public " + className + "()");
		pw.println("	{");
		pw.println("		super();");
		pw.println("	}");
	}
	
	private void collectionWriteGetColumns(PrintWriter pw)
	{
		pw.println("	protected Column[] getColumns()");
		pw.println("	{");
		pw.println("		return COLUMNS;");
		pw.println("	}");
	}
	
	private void entityWriteGetValues(PrintWriter pw)
	{
		pw.println("	public HashMap<String, Object> getValues()");
		pw.println("	{");
		pw.println("		return values;");
		pw.println("	}");
	}
	
    private void collectionWriteGetTable(PrintWriter pw)
    {
    	pw.println("	protected String getTableName()");
    	pw.println("	{");
    	pw.println("		return TABLE_NAME;");
    	pw.println("	}");
    }
    
    private void collectionWriteGetSequence(PrintWriter pw)
    {
    	pw.println("	protected String getSequenceName()");
    	pw.println("	{");
    	pw.println("		return SEQUENCE_NAME;");
    	pw.println("	}");
    }
    
    private void collectionWriteCreateEntity(PrintWriter pw, String tableName)
    {
    	pw.println("	protected BaseEntity createEntity()");
    	pw.println("	{");
    	pw.println("		return new " + getClassName(tableName) + "();");
    	pw.println("	}");
    }
    
	private void entityWriteEmptyDefaultConstructor(PrintWriter pw, String className)
	{
		pw.println("	public " + className + "()");
		pw.println("	{");
		pw.println("		super();");
		pw.println("	}");
	}
	
	/**
	 * The signature goes out through print, so the opening brace follows it on the same line.
	 */
	private void collectionWriteSelectAll(PrintWriter pw, String tableName)
	{
		pw.print("	public static " + getClassName(tableName) + "[] selectAll(Connection conn) throws SQLException");
		pw.println("	{");
		pw.println("		ArrayList<BaseEntity> result = selectAll(instance, conn);");
		pw.println("		return ("+ getClassName(tableName) +"[]) result.toArray(new " + getClassName(tableName) + "[result.size()]);");
		pw.println("	}");
	}
	
	private void collectionWriteSelectAllWithOrderBy(PrintWriter pw, String tableName)
	{
		pw.print("	public static " + getClassName(tableName) + "[] selectAll(String orderBy, Connection conn) throws SQLException");
		pw.println("	{");
		pw.println("		ArrayList<BaseEntity> result = selectAll(instance, orderBy, conn);");
		pw.println("		return ("+ getClassName(tableName) +"[]) result.toArray(new " + getClassName(tableName) + "[result.size()]);");
		pw.println("	}");
	}
	
	private void collectionWriteSelect(PrintWriter pw, String tableName)
	{
		pw.print("	public static " + getClassName(tableName) + "[] select(String query, Connection conn) throws SQLException");
		pw.println("	{");
		pw.println("		ArrayList<BaseEntity> result = select(query, instance, conn);");
		pw.println("		return ("+ getClassName(tableName) +"[]) result.toArray(new " + getClassName(tableName) + "[result.size()]);");
		pw.println("	}");
	}
	
	/**
	 * Wraps executeQueryFromResource, passing the class, resource name, placeholder map and
	 * parameter list through untouched.
	 */
	private void collectionWriteSelectFromResource(PrintWriter pw, String tableName)
	{
		pw.print("	public static " + getClassName(tableName) + "[] selectFromResource(Class cl, String resourceName, HashMap<String, String> placeholders, ArrayList<Parameter> params, Connection conn) throws SQLException");
		pw.println("	{");
		pw.println("		ArrayList<BaseEntity> result = executeQueryFromResource(instance, cl, resourceName, placeholders, params, conn);");
		pw.println("		return ("+ getClassName(tableName) +"[]) result.toArray(new " + getClassName(tableName) + "[result.size()]);");
		pw.println("	}");
	}
	
	/**
	 * With a Long key, this emits public static Long save(Orders entity, ...) returning (Long)
	 * save(instance, entity, conn); the cast is left out when the type is Object.
	 */
	private void collectionWriteSave(PrintWriter pw, String tableName, OracleColumn[] cols)
	{
		pw.print("	public static " + getPrimaryKeyType(cols) + " save(" + getClassName(tableName) + " entity, Connection conn) throws java.sql.SQLException, java.io.IOException");
		pw.println("	{");
		pw.println("		return " + (getPrimaryKeyType(cols).equals("Object") ? "" : ("(" + getPrimaryKeyType(cols) + ") ")) + "save(instance, entity, conn);");
		pw.println("	}");
	}
	
	/**
	 * The parameter type follows getPrimaryKeyType, so a table without a primary key gets
	 * deleteByPrimaryKey(Object primaryKey, ...).
	 */
	private void collectionWriteDeleteByPrimaryKey(PrintWriter pw, String tableName, OracleColumn[] cols)
	{
		pw.print("	public static void deleteByPrimaryKey(" + getPrimaryKeyType(cols) + " primaryKey, Connection conn) throws java.sql.SQLException");
		pw.println("	{");
		pw.println("		deleteByPrimaryKey(instance, primaryKey, conn);");
		pw.println("	}");
	}
	
	/**
	 * Uses the first column flagged as primary key, in column order, for both the parameter type
	 * and its name.
	 */
	private void collectionWriteSelectByPk(PrintWriter pw, String tableName, OracleColumn[] cols)
	{
		OracleColumn pk = null;
		for (int i = 0; i < cols.length; i++) 
		{
			if (cols[i].isPrimaryKey())
			{
				pk = cols[i];
				break;
			}
		}
		if (pk == null) return;
		pw.print("	public static " + getClassName(tableName) + " selectByPrimaryKey(");
		pw.println(getFieldType(pk) + " " + getFieldName(pk.getName()) + ", Connection conn)" + " throws SQLException");
		pw.println("	{");
		pw.println("		return ("+getClassName(tableName) + ") selectByPrimaryKey(instance, " + getFieldName(pk.getName()) + ", conn);");
		pw.println("	}");
	}

	/**
	 * Collects the primary-key column names of the table in the user's schema; an empty array
	 * means no primary key, which leaves every column's pk flag false.
	 */
	private String[] getPrimaryKeys(String tableName, DatabaseMetaData dbMetaData) throws SQLException
	{
		String[] result = null;
		ResultSet rs = null;
		try
		{
			String user = properties.getProperty(PROPERTY_DB_USER);
			rs = dbMetaData.getPrimaryKeys(null,  user.toUpperCase(), tableName);
			Vector<String> v = new Vector<String>();
			while (rs.next())
			{
				String columnName = rs.getString("COLUMN_NAME");
				v.addElement(columnName);
			}
			result = new String[v.size()];
			for (int i = 0; i < v.size(); i++)
			{
				result[i] = v.elementAt(i);
			}
		}
		catch (SQLException e)
		{
			throw e;
		}
		finally
		{
			try
			{
			rs.close();
			}catch (Exception e) {} 
		}
		return result;
	}
	
	/**
	 * Gives the Java type of the first primary-key column, or Object when there is none; save and
	 * deleteByPrimaryKey both call it, so their types agree.
	 */
	private String getPrimaryKeyType(OracleColumn[] cols)
	{
		for (int i = 0; i < cols.length; i++) 
		{
			if (cols[i].isPrimaryKey())
			{
				return getFieldType(cols[i]);
			}
		}
		return "Object";
	}
	
	/**
	 * Exact, case-sensitive comparison; an empty array gives false.
	 */
	private boolean containsString(String[] arr, String s)
	{
		for (int i = 0; i < arr.length; i++)
		{
			if (arr[i].equals(s))
				return true;
		}
		return false;
	}
	
	/**
	 * Reads the keys by which this table refers to others; each result row becomes one ForeignKey
	 * of parent table and column and child table and column, so a two-column key gives two
	 * entries.
	 */
	private ForeignKey[] getImportedKeys(DatabaseMetaData dbMetaData, String tableName) throws SQLException
	{
		String user = properties.getProperty(PROPERTY_DB_USER);
		ResultSet rs = dbMetaData.getImportedKeys(null, user.toUpperCase(), tableName);
		Vector<ForeignKey> v = new Vector<ForeignKey>();
        while (rs.next())
        {
        	String pktn = rs.getString("PKTABLE_NAME");
        	String pkcn = rs.getString("PKCOLUMN_NAME");
        	String fktn = rs.getString("FKTABLE_NAME");
        	String fkcn = rs.getString("FKCOLUMN_NAME");
        	v.add(new ForeignKey(pktn, pkcn, fktn, fkcn));
        }
        rs.close();
        ForeignKey[] impKeys = new ForeignKey[v.size()];
        for (int i = 0; i < impKeys.length; i++) 
        {
			impKeys[i] = v.elementAt(i);
		}
        return impKeys;
	}
	
	/**
	 * Reads the keys by which other tables refer to this one, in the same four-field form as
	 * getImportedKeys.
	 */
	private ForeignKey[] getExportedKeys(DatabaseMetaData dbMetaData, String tableName) throws SQLException
    {
    	String user = properties.getProperty(PROPERTY_DB_USER);
    	ResultSet rs = dbMetaData.getExportedKeys(null, user.toUpperCase(), tableName);
		Vector<ForeignKey> v = new Vector<ForeignKey>();
        while (rs.next())
        {
        	String pktn = rs.getString("PKTABLE_NAME");
        	String pkcn = rs.getString("PKCOLUMN_NAME");
        	String fktn = rs.getString("FKTABLE_NAME");
        	String fkcn = rs.getString("FKCOLUMN_NAME");
        	v.add(new ForeignKey(pktn, pkcn, fktn, fkcn));
        }
        rs.close();
        ForeignKey[] exportedKeys = new ForeignKey[v.size()];
        for (int i = 0; i < exportedKeys.length; i++) 
        {
			exportedKeys[i] = v.elementAt(i);
		}
        return exportedKeys;
    }
	
	/**
	 * For NUMERIC and NUMBER, the map result is replaced based on size and scale: a scale of 2
	 * gives DECIMAL, NUMBER(1) BOOLEAN, NUMBER(4) INTEGER and NUMBER(10) LONG, and a size of 0
	 * also gives INTEGER, since 0 < 5. Names missing from the map become UNDEFINED.
	 */
	private Column.GenericTypes getGenericType(String typeName, int typeSize, int decimalDigits)
    {
    	Column.GenericTypes genericType = genericTypeMappings.get(typeName.toUpperCase());
    	if ("NUMERIC".equalsIgnoreCase(typeName.toUpperCase()) || "NUMBER".equalsIgnoreCase(typeName.toUpperCase()))
    	{
    		if (decimalDigits != 0)
    		{
    			genericType = Column.GenericTypes.DECIMAL;
    		}
    		else if (typeSize == 1)
    		{
    			genericType = Column.GenericTypes.BOOLEAN;
    		}
    		else if (typeSize < 5)
    		{
    			genericType = Column.GenericTypes.INTEGER;
    		}
    		else
    		{
    			genericType = Column.GenericTypes.LONG;
    		}
    	}
    	if (genericType == null)
    	{
    		genericType = Column.GenericTypes.UNDEFINED;
    	}
    	return genericType;
    }
	
	/**
	 * Adds the vendor type name, size and scale to Column's name, generic type, nullability and
	 * primary-key flag; getGetterName reads the size.
	 */
	private class OracleColumn extends Column
	{
		String typeName = null;
		int size = 0;
		int decimalDigitsCount = 0;

		OracleColumn(String name, int type, String typeName, GenericTypes genericType, int size, int decimalDigits, boolean nullable, boolean pk)
		{
			super(name, genericType, nullable, pk);
			this.typeName = typeName;
			this.size = size;
			this.decimalDigitsCount = decimalDigits;
		}

		int getDecimalDigitsCount()
		{
			return decimalDigitsCount;
		}

		void setDecimalDigitsCount(int decimalDigitsCount)
		{
			this.decimalDigitsCount = decimalDigitsCount;
		}

		int getSize()
		{
			return size;
		}

		void setSize(int size)
		{
			this.size = size;
		}

		String getTypeName()
		{
			return typeName;
		}

		void setTypeName(String typeName)
		{
			this.typeName = typeName;
		}
	}
}
