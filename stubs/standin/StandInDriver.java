/*
 * Stand-in for the Oracle and Microsoft SQL Server JDBC drivers and servers, which can't be had
 * here. A java.sql.Driver for jdbc:standin:oracle:<rest> and jdbc:standin:sqlserver:<rest> that
 * hands the SQL to H2 (jdbc:h2:<rest>) in its Oracle or MSSQLServer mode. Its connections report
 * the product's name; in Oracle mode statements and result sets also implement the oracle.jdbc
 * interfaces, with the LOB calls the library makes; in SQL Server mode a call written in T-SQL
 * form (arguments after the procedure's name) is passed with its arguments in parentheses.
 * Built with the tests only.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleResultSet;
import oracle.sql.BLOB;
import oracle.sql.CLOB;

public class StandInDriver implements Driver {

	private static final Pattern URL = Pattern.compile("jdbc:standin:(oracle|sqlserver):(.*)");

	/** a T-SQL call: the procedure's name, then its arguments without parentheses */
	private static final Pattern TSQL_CALL = Pattern.compile("(?i)(call\\s+[\\w.]+)\\s+([^(){}]+?)\\s*}");

	/** the statement DatabaseOperationsOracle locks a row with before writing its LOBs */
	private static final Pattern FOR_UPDATE =
			Pattern.compile("(?is)\\s*select\\s+.*?\\s+from\\s+(\\S+)\\s+where\\s+(.*?)\\s+for\\s+update\\s*");

	/** statements open on the stand-in's connections, and temporary LOBs not freed (for the tests) */
	public static int openStatements, temporaryLobs;

	static {
		try {
			DriverManager.registerDriver(new StandInDriver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public Connection connect(String url, Properties info) throws SQLException {
		Matcher m = URL.matcher(url);
		if (!m.matches()) {
			return null;
		}
		boolean oracle = m.group(1).equals("oracle");
		Connection h2 = new org.h2.Driver().connect(
				"jdbc:h2:" + m.group(2) + (oracle ? ";MODE=Oracle" : ";MODE=MSSQLServer"), info);
		return (Connection) new Handler(h2, Connection.class, oracle, null).proxy;
	}

	public boolean acceptsURL(String url) {
		return URL.matcher(url).matches();
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion() {
		return 1;
	}

	public int getMinorVersion() {
		return 0;
	}

	public boolean jdbcCompliant() {
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}

	/** Stores a LOB's new content where it came from. */
	interface Store {
		void save(Object content) throws SQLException;
	}

	/**
	 * Hands the calls of one connection, statement, result set or metadata object to its H2
	 * counterpart, except those named in invoke.
	 */
	static class Handler implements InvocationHandler {
		final Object target;
		final Class<?> api;
		final boolean oracle;
		/** the connection proxy of a statement, the statement proxy of a result set */
		final Object owner;
		final Object proxy;
		String sql;
		final Map<Integer, Object> params = new HashMap<Integer, Object>();
		/** type registered for a temporary LOB call, which has no target */
		int lobType;

		Handler(Object target, Class<?> api, boolean oracle, Object owner) {
			this.target = target;
			this.api = api;
			this.oracle = oracle;
			this.owner = owner;
			Class<?> type = api;
			if (oracle && api == PreparedStatement.class) {
				type = OraclePreparedStatement.class;
			} else if (oracle && api == CallableStatement.class) {
				type = OracleCallableStatement.class;
			} else if (oracle && api == ResultSet.class) {
				type = OracleResultSet.class;
			}
			proxy = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {type}, this);
		}

		Handler statement(Object h2, Class<?> api, String sql) {
			Handler h = new Handler(h2, api, oracle, proxy);
			h.sql = sql;
			openStatements += h2 == null ? 0 : 1;
			return h;
		}

		public Object invoke(Object self, Method m, Object[] args) throws Throwable {
			String name = m.getName();
			if (m.getDeclaringClass() == Object.class) {
				return name.equals("equals") ? self == args[0] : m.invoke(this, args);
			}
			if (api == DatabaseMetaData.class && name.equals("getDatabaseProductName")) {
				return oracle ? "Oracle" : "Microsoft SQL Server";
			}
			if (api == Connection.class) {
				if (name.equals("getMetaData")) {
					return new Handler(((Connection) target).getMetaData(), DatabaseMetaData.class, oracle, null).proxy;
				}
				if (name.equals("prepareCall") && oracle && ((String) args[0]).contains("DBMS_LOB.CREATETEMPORARY")) {
					return statement(null, CallableStatement.class, (String) args[0]).proxy;
				}
				if (name.equals("prepareCall") && !oracle) {
					args[0] = TSQL_CALL.matcher((String) args[0]).replaceAll("$1($2)}");
				}
			}
			if (target == null) {
				return temporaryLob(name, args);
			}
			if (name.equals("getConnection") || name.equals("getStatement")) {
				return owner;
			}
			if (name.equals("close") && target instanceof Statement && !((Statement) target).isClosed()) {
				openStatements--;
			}
			if (name.equals("setFormOfUse")) {
				return null;
			}
			// the LOB's content is bound; CLOB.empty_lob() and BLOB.empty_lob() are empty
			if (name.equals("setCLOB")) {
				String content = args[1] instanceof StandInClob ? ((StandInClob) args[1]).content : "";
				params.put((Integer) args[0], content);
				((PreparedStatement) target).setString((Integer) args[0], content);
				return null;
			}
			if (name.equals("setBLOB")) {
				byte[] content = args[1] instanceof StandInBlob ? ((StandInBlob) args[1]).content : new byte[0];
				params.put((Integer) args[0], content);
				((PreparedStatement) target).setBytes((Integer) args[0], content);
				return null;
			}
			if (name.equals("getCLOB")) {
				return new StandInClob(((ResultSet) target).getString((Integer) args[0]), lockedColumn((Integer) args[0]));
			}
			if (name.equals("getBLOB")) {
				return new StandInBlob(((ResultSet) target).getBytes((Integer) args[0]), lockedColumn((Integer) args[0]));
			}
			if (name.startsWith("set") && args != null && args.length >= 2 && args[0] instanceof Integer) {
				params.put((Integer) args[0], args[1]);
			}
			Method method;
			try {
				method = api.getMethod(name, m.getParameterTypes());
			} catch (NoSuchMethodException e) {
				throw new SQLFeatureNotSupportedException("stand-in driver: " + m);
			}
			Object result;
			try {
				result = method.invoke(target, args);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
			if (result instanceof ResultSet) {
				return new Handler(result, ResultSet.class, oracle, api == DatabaseMetaData.class ? null : proxy).proxy;
			}
			if (result instanceof Statement && api == Connection.class) {
				Class<?> type = result instanceof CallableStatement ? CallableStatement.class
						: result instanceof PreparedStatement ? PreparedStatement.class : Statement.class;
				return statement(result, type, args != null && args.length > 0 ? (String) args[0] : null).proxy;
			}
			return result;
		}

		/** DBMS_LOB.CREATETEMPORARY: gives a new empty LOB of the registered type. */
		private Object temporaryLob(String name, Object[] args) throws SQLException {
			if (name.equals("registerOutParameter")) {
				lobType = (Integer) args[1];
				return null;
			}
			if (name.equals("getObject")) {
				temporaryLobs++;
				return lobType == Types.BLOB ? new StandInBlob(null, null) : new StandInClob(null, null);
			}
			if (name.equals("execute")) {
				return Boolean.FALSE;
			}
			if (name.equals("close") || name.equals("setFormOfUse")) {
				return null;
			}
			throw new SQLFeatureNotSupportedException("stand-in driver, temporary LOB: " + name);
		}

		/**
		 * For a column of a "select ... from table where cond for update" row: stores a new value
		 * with "update table set column = ? where cond" and the select's own parameters.
		 */
		private Store lockedColumn(int column) throws SQLException {
			final Handler statement = (Handler) Proxy.getInvocationHandler(owner);
			Matcher m = FOR_UPDATE.matcher(statement.sql);
			if (!m.matches()) {
				throw new SQLFeatureNotSupportedException("stand-in driver: LOB of a row not locked for update");
			}
			final String update = "update " + m.group(1) + " set "
					+ ((ResultSet) target).getMetaData().getColumnName(column) + " = ? where " + m.group(2);
			final Connection h2 = ((Statement) statement.target).getConnection();
			return new Store() {
				public void save(Object content) throws SQLException {
					PreparedStatement ps = h2.prepareStatement(update);
					ps.setObject(1, content);
					for (Map.Entry<Integer, Object> p : statement.params.entrySet()) {
						ps.setObject(p.getKey() + 1, p.getValue());
					}
					ps.executeUpdate();
					ps.close();
				}
			};
		}
	}

	/** Stores a closed LOB's content, if it has a place to go. */
	static void save(Store store, Object content) throws IOException {
		try {
			if (store != null) {
				store.save(content);
			}
		} catch (SQLException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	/** A CLOB held in memory; its writer, once closed, replaces the content and stores it. */
	static class StandInClob extends CLOB {
		String content;
		private final Store store;

		StandInClob(String content, Store store) {
			this.content = content == null ? "" : content;
			this.store = store;
		}

		public Writer getCharacterOutputStream() {
			return new StringWriter() {
				public void close() throws IOException {
					content = toString();
					save(store, content);
				}
			};
		}

		public int getBufferSize() {
			return 4096;
		}

		public void freeTemporary() {
			temporaryLobs--;
		}

		public long length() {
			return content.length();
		}

		public String getSubString(long pos, int length) {
			return content.substring((int) pos - 1, (int) pos - 1 + length);
		}
	}

	/** A BLOB held in memory; its output stream, once closed, replaces the content and stores it. */
	static class StandInBlob extends BLOB {
		byte[] content;
		private final Store store;

		StandInBlob(byte[] content, Store store) {
			this.content = content == null ? new byte[0] : content;
			this.store = store;
		}

		public OutputStream getBinaryOutputStream() {
			return new ByteArrayOutputStream() {
				public void close() throws IOException {
					content = toByteArray();
					save(store, content);
				}
			};
		}

		public int getBufferSize() {
			return 4096;
		}

		public void freeTemporary() {
			temporaryLobs--;
		}

		public long length() {
			return content.length;
		}

		public byte[] getBytes(long pos, int length) {
			byte[] result = new byte[length];
			System.arraycopy(content, (int) pos - 1, result, 0, length);
			return result;
		}
	}
}
