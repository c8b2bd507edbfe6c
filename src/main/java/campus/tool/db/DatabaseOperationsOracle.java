/*
 * Oracle-specific persistence that turns result-set rows into entities by each column's generic
 * type, writes an entity back as an insert or an update, and binds statement and stored-procedure
 * parameters, including national-character strings and LOBs. Inserts take their primary key from
 * the collection's sequence and read it back with CURRVAL. LOB columns in save are written in two
 * steps: an empty LOB goes into the statement, then the real data is streamed through locators
 * fetched with a select for update. The parameter-binding methods pass LOB values as
 * session-scoped temporary LOBs collected in temporaryLobs, so freeTemporaryLobs has to be called
 * on the same connection once the statement that used them has run. Null binding and output
 * registration take their JDBC type code from genericTypeMappings.
 */
package campus.tool.db;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;

import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleResultSet;
import oracle.jdbc.OracleCallableStatement;
import oracle.sql.BLOB;
import oracle.sql.CLOB;

import org.apache.log4j.Logger;

public class DatabaseOperationsOracle extends DatabaseOperations {
	
	private Logger logger = Logger.getLogger(DatabaseOperationsOracle.class);

	/**
	 * The temporary LOBs this object has bound, freed by freeTemporaryLobs once their statement
	 * has run.
	 */
	private ArrayList<Object> temporaryLobs = new ArrayList<Object>();
	
	/**
	 * Generic column types mapped to java.sql.Types codes, read through mapToSpecificTypeNumber
	 * when binding nulls, registering output parameters and binding through bindInputParameter.
	 * Several generic types share one code: TEXT and NTEXT both map to CLOB, and the N variants of
	 * CHAR and VARCHAR differ only by the form of use set where they are bound.
	 */
	private static HashMap<Column.GenericTypes, Integer> genericTypeMappings = new HashMap<Column.GenericTypes, Integer>();
	
	static {
		genericTypeMappings.put(Column.GenericTypes.BINARY, new Integer(Types.BINARY));
		genericTypeMappings.put(Column.GenericTypes.VARBINARY, new Integer(Types.VARBINARY));
		// Long binary maps to BLOB, the same code the bind methods use when they bind binary
		// values as LOBs.
		genericTypeMappings.put(Column.GenericTypes.LONGVARBINARY, new Integer(Types.BLOB));
		genericTypeMappings.put(Column.GenericTypes.TEXT, new Integer(Types.CLOB));
		genericTypeMappings.put(Column.GenericTypes.NTEXT, new Integer(Types.CLOB));
		genericTypeMappings.put(Column.GenericTypes.CHAR, new Integer(Types.CHAR));
		genericTypeMappings.put(Column.GenericTypes.NCHAR, new Integer(Types.CHAR));
		genericTypeMappings.put(Column.GenericTypes.VARCHAR, new Integer(Types.VARCHAR));
		genericTypeMappings.put(Column.GenericTypes.NVARCHAR, new Integer(Types.VARCHAR));
		// Oracle DATE carries a time of day, so DATE binds as TIMESTAMP, matching mapResultSet and
		// mapAndSetCallOutParam reading it with getTimestamp.
		genericTypeMappings.put(Column.GenericTypes.DATE, new Integer(Types.TIMESTAMP));
		genericTypeMappings.put(Column.GenericTypes.TIMESTAMP, new Integer(Types.TIMESTAMP));
		genericTypeMappings.put(Column.GenericTypes.INTEGER, new Integer(Types.INTEGER));
		genericTypeMappings.put(Column.GenericTypes.DOUBLE, new Integer(Types.NUMERIC));
		genericTypeMappings.put(Column.GenericTypes.DECIMAL, new Integer(Types.NUMERIC));
		// BOOLEAN is stored as a number; mapResultSet and mapAndSetCallOutParam read any value
		// above zero as true.
		genericTypeMappings.put(Column.GenericTypes.BOOLEAN, new Integer(Types.NUMERIC));
		// This second put for DECIMAL replaces the NUMERIC entry made above, so DECIMAL nulls bind
		// as Types.DECIMAL.
		genericTypeMappings.put(Column.GenericTypes.DECIMAL, new Integer(Types.DECIMAL));
		genericTypeMappings.put(Column.GenericTypes.NUMBER, new Integer(Types.NUMERIC));
		genericTypeMappings.put(Column.GenericTypes.LONG, new Integer(Types.BIGINT));
		genericTypeMappings.put(Column.GenericTypes.RAW, new Integer(Types.VARBINARY));
	}

	
	/**
	 * Builds one entity from the row rs is currently on; the caller positions the cursor. Only the
	 * collection's columns whose names appear among the result set's columns are set, and the
	 * others keep whatever createEntity gave them. Each type picks a typed getter, and wasNull,
	 * called right after that getter, tells SQL NULL apart from a zero or empty value.
	 */
	@Override
	public BaseEntity mapResultSet(ResultSet rs, BaseCollection collection) throws SQLException {
		BaseEntity entity = collection.createEntity();

		// prepare the list of the selected columns
		ResultSetMetaData rsmd = rs.getMetaData();
		// Column names from the metadata; contains below compares with String.equals, so a
		// collection column matches only when its name has exactly the same case.
		ArrayList<String> names = new ArrayList<String>();
		for (int i = 1; i <= rsmd.getColumnCount(); i++) {
			names.add(rsmd.getColumnName(i));
		}

		// and loop over all attributes
		for (int i = 0; i < collection.getColumns().length; i++) {
			if (names.contains(collection.getColumns()[i].getName())) {
				try {
					// TEXT is read whole into a String; getSubString positions start at 1, so (1,
					// length) covers the full CLOB.
					if (collection.getColumns()[i].getType() == Column.GenericTypes.TEXT) {
						String v = null;
						Clob clob = rs.getClob(collection.getColumns()[i].getName());
						if (rs.wasNull()) {
							entity.set(collection.getColumns()[i].getName(), null);
						} else {
							if (clob != null) {
								v = clob.getSubString(1, (int)clob.length());
							}
							entity.set(collection.getColumns()[i].getName(), v);
						}
					} else if (collection.getColumns()[i].getType() == Column.GenericTypes.NTEXT) {
						String v = null;
						Clob clob = rs.getClob(collection.getColumns()[i].getName());
						if (rs.wasNull()) {
							entity.set(collection.getColumns()[i].getName(), null);
						} else {
							if (clob != null) {
								v = clob.getSubString(1, (int)clob.length());
							}
							entity.set(collection.getColumns()[i].getName(), v);
						}
					} else if (collection.getColumns()[i].getType() == Column.GenericTypes.LONGVARBINARY ||
							collection.getColumns()[i].getType() == Column.GenericTypes.VARBINARY ||
							collection.getColumns()[i].getType() == Column.GenericTypes.BINARY) {
						// All three binary types are read through getBlob and copied in full into
						// a byte array.
						byte[] arr = null;
						Blob blob = rs.getBlob(collection.getColumns()[i].getName());
						if (rs.wasNull()) {
							entity.set(collection.getColumns()[i].getName(), null);
						} else {
							if (blob != null) {
								arr = blob.getBytes(1, (int)blob.length());
							}
							entity.set(collection.getColumns()[i].getName(), arr);
						}
					} else if (collection.getColumns()[i].getType() == Column.GenericTypes.BOOLEAN) {
						// Worked example: a stored 1 gives true, 0 gives false, and a negative
						// number also gives false, because only values above zero count.
						Boolean b = new Boolean(false);
						int value = rs.getInt(collection.getColumns()[i].getName());
						if (rs.wasNull()) {
							entity.set(collection.getColumns()[i].getName(), null);
						} else {
							if (value > 0) {
								b = new Boolean(true);
							}

							entity.set(collection.getColumns()[i].getName(), b);
						}
					} else if (collection.getColumns()[i].getType() == Column.GenericTypes.INTEGER) {
						// getInt returns 0 for NULL, so the wasNull test right after it is what
						// keeps a NULL column null instead of 0.
						Integer val = new Integer(rs.getInt(collection.getColumns()[i].getName()));
						if (rs.wasNull()) {
							entity.set(collection.getColumns()[i].getName(), null);
						} else {
							entity.set(collection.getColumns()[i].getName(), val);
						}
					} else if (collection.getColumns()[i].getType() == Column.GenericTypes.LONG) {
						Long val = new Long(rs.getLong(collection.getColumns()[i].getName()));
						if (rs.wasNull()) {
							entity.set(collection.getColumns()[i].getName(), null);
						} else {
							entity.set(collection.getColumns()[i].getName(), val);
						}
					} else if (collection.getColumns()[i].getType() == Column.GenericTypes.DECIMAL) {
						// DECIMAL, like NUMBER below, comes back as BigDecimal, so the stored
						// precision is kept without rounding to double.
						BigDecimal val = rs.getBigDecimal(collection.getColumns ()[i].getName ());
						if (rs.wasNull()) {
							entity.set(collection.getColumns ()[i].getName (), null);
						} else {
							entity.set (collection.getColumns ()[i].getName(), val);
						}
					} else if (collection.getColumns()[i].getType() == Column.GenericTypes.DOUBLE) {
						// DOUBLE is read as a primitive, so it also depends on wasNull to tell
						// NULL from 0.0.
						Double val = new Double(rs.getDouble(collection.getColumns()[i].getName()));
						if (rs.wasNull()) {
							entity.set(collection.getColumns()[i].getName(), null);
						} else {
							entity.set(collection.getColumns()[i].getName(), val);
						}
					} else if (collection.getColumns()[i].getType() == Column.GenericTypes.RAW) {
						// RAW is read with getBytes as a plain byte array, not through a Blob
						// locator.
						byte[] val = rs.getBytes(collection.getColumns()[i].getName());
						if (rs.wasNull()) {
							entity.set(collection.getColumns()[i].getName(), null);
						} else {
							entity.set(collection.getColumns()[i].getName(), val);
						}
					} else if (collection.getColumns()[i].getType() == Column.GenericTypes.NUMBER) {
						BigDecimal val = rs.getBigDecimal(collection.getColumns()[i].getName());
						if (rs.wasNull()) {
							entity.set(collection.getColumns()[i].getName(), null);
						} else {
							entity.set(collection.getColumns()[i].getName(), val);
						}
					} else if (collection.getColumns()[i].getType() == Column.GenericTypes.DATE) {
						Timestamp val = rs.getTimestamp(collection.getColumns()[i].getName());
						if (rs.wasNull()) {
							entity.set(collection.getColumns()[i].getName(), null);
						} else {
							entity.set(collection.getColumns()[i].getName(), val);
						}
					} else if (collection.getColumns()[i].getType() == Column.GenericTypes.TIMESTAMP) {
						Timestamp val = rs.getTimestamp(collection.getColumns()[i].getName());
						if (rs.wasNull()) {
							entity.set(collection.getColumns()[i].getName(), null);
						} else {
							entity.set(collection.getColumns()[i].getName(), val);
						}
					} else if (collection.getColumns()[i].getType() == Column.GenericTypes.CHAR ||
							collection.getColumns()[i].getType() == Column.GenericTypes.NCHAR ||
							collection.getColumns()[i].getType() == Column.GenericTypes.VARCHAR ||
							collection.getColumns()[i].getType() == Column.GenericTypes.NVARCHAR) {
						// All four character types come back through getString; reading needs no
						// form-of-use setting, unlike binding.
						String str = rs.getString(collection.getColumns()[i].getName());
						if (rs.wasNull()) {
							entity.set(collection.getColumns()[i].getName(), null);
						} else {
							entity.set(collection.getColumns()[i].getName(), str);
						}
					} else {
						// Any other type falls back to getObject and stores whatever object the
						// driver returns.
						Object o = rs.getObject(collection.getColumns()[i].getName());
						if (rs.wasNull()) {
							entity.set(collection.getColumns()[i].getName(), null);
						} else {
							entity.set(collection.getColumns()[i].getName(), o);
						}
					}
				} catch (Exception ignore) {
					// A failure on one column is logged and skipped, so the remaining columns
					// still load and the entity simply lacks that attribute.
					logger.error(ignore.getMessage(), ignore);
				}
			}
		}

		// Marks the entity as loaded, so that save takes the update branch for it.
		entity.setNew(false);

		return entity;
	}

	/**
	 * Writes bo as a row of peer's table on conn and returns its primary key as a Long, or null
	 * when peer has no primary-key column. A new entity is inserted and gets its key from peer's
	 * sequence; an existing one is updated by key. Only non-null attributes are written. TEXT,
	 * NTEXT and LONGVARBINARY values go in two steps: an empty LOB in the statement, then the data
	 * streamed through locators from a select for update.
	 */
	@Override
	public Object save(BaseCollection peer, BaseEntity bo, Connection conn)
			throws SQLException, IOException {
		Object pk = null;

		if (bo.isNew()) {
			StringBuffer stQuery = new StringBuffer();
			stQuery.append("insert into ");
			stQuery.append(peer.getTableName());
			stQuery.append("(");
			// Column list: every non-null attribute plus every primary-key column, whatever the
			// key attribute holds.
			boolean first = true;
			for (int i=0; i<peer.getColumns().length; i++) {
				if (bo.get(peer.getColumns()[i].getName()) != null ||
						peer.getColumns()[i].isPrimaryKey()) {
					stQuery.append(first ? "" : ", ");
					stQuery.append(peer.getColumns()[i].getName());
					first = false;
				}
			}
			stQuery.append(") values(");
			first = true;
			for (int i=0; i<peer.getColumns().length; i++) {
				if (bo.get(peer.getColumns()[i].getName()) != null ||
						peer.getColumns()[i].isPrimaryKey()) {
					stQuery.append(first ? "" : ", ");
					// Example: with key id, sequence SEQ, name = "a" and body (TEXT) = "x", this
					// builds insert into T(id, name, body) values(SEQ.NEXTVAL, ?, ?).
					stQuery.append(peer.getColumns()[i].isPrimaryKey() ? peer.getSequenceName() + ".NEXTVAL": "?");
					first = false;
				}
			}
			stQuery.append(")");
			PreparedStatement ps = conn.prepareStatement(stQuery.toString());
			// c counts placeholders. It only advances for non-null non-key columns, which are
			// exactly the columns given a ? above and in the same order, so index c lines up with
			// its placeholder.
			int c = 0;
			ArrayList<Column> lobsCols = new ArrayList<Column>();
			try {

				for (int i=0; i<peer.getColumns().length; i++) {
					if (bo.get(peer.getColumns()[i].getName()) != null &&
							!peer.getColumns()[i].isPrimaryKey()) {
						c++;
						Object val = bo.get(peer.getColumns()[i].getName());
						if (peer.getColumns()[i].getType() == Column.GenericTypes.TEXT) {						
							// The CLOB bound here is an empty LOB; the column goes into lobsCols
							// and its text is written after the insert, once the row exists and
							// has a locator.
							CLOB clob = oracle.sql.CLOB.empty_lob();
							if (val != null) {
								lobsCols.add(peer.getColumns()[i]);
							}
							((OraclePreparedStatement) ps).setCLOB(c, clob);						
						} else if (peer.getColumns()[i].getType() == Column.GenericTypes.NTEXT) {
							// NTEXT works like TEXT, but the parameter is marked FORM_NCHAR so the
							// driver uses the national character set for it.
							CLOB clob = oracle.sql.CLOB.empty_lob();
							if (val != null) {
								lobsCols.add(peer.getColumns()[i]);
							}
							((OraclePreparedStatement) ps).setFormOfUse(c, OraclePreparedStatement.FORM_NCHAR);
							((OraclePreparedStatement) ps).setCLOB(c, clob);	
						} else if (peer.getColumns()[i].getType() == Column.GenericTypes.NVARCHAR) {
							// NVARCHAR strings get FORM_NCHAR on their parameter before setString,
							// so they are sent in the national character set.
							if (val != null) {
								((OraclePreparedStatement) ps).setFormOfUse(c, OraclePreparedStatement.FORM_NCHAR);
								((OraclePreparedStatement) ps).setString(c, (String)val);
							} else {
								((OraclePreparedStatement) ps).setNull(c, Types.VARCHAR);
							}					
						} else if (peer.getColumns()[i].getType() == Column.GenericTypes.LONGVARBINARY) {
							BLOB blob = oracle.sql.BLOB.empty_lob();
							if (val != null) {
								lobsCols.add(peer.getColumns()[i]); 
							}
							((OraclePreparedStatement) ps).setBLOB(c, blob);
						} else { //it's not a LOB
							if (val != null) {
								// Other types, BINARY and VARBINARY included here, are bound with
								// setObject and left to the driver's type mapping.
								ps.setObject(c, val);
							} else {
								ps.setNull(c, mapToSpecificTypeNumber(peer.getColumns()[i].getType()));
							}
						}
					}
				}		
				ps.execute();
			} finally {
				// Closed in finally so the statement is released even when execute throws; in that
				// case nothing below runs.
				ps.close();
			}
			// CURRVAL returns the value NEXTVAL last produced in this session, so this query must
			// follow the insert on the same connection; it reads back the key the insert used and
			// stores it into bo.
			for (int i=0; i<peer.getColumns().length; i++) {
				if (peer.getColumns()[i].isPrimaryKey()) {
					Statement st = conn.createStatement();
					ResultSet rs = st.executeQuery("select " + peer.getSequenceName() + ".CURRVAL from DUAL");
					rs.next();
					pk = new Long(rs.getLong(1));
					bo.set(peer.getColumns()[i].getName(), pk); /* set {primary_key} attribute */
					rs.close();
					st.close();
				}
			}
			// Marking bo as not new before the LOB step means a later save updates this row even
			// if the LOB write below throws.
			bo.setNew(false);
			// The second step runs only when at least one LOB column had a value.
			if (lobsCols.size() > 0) {
				StringBuffer query = new StringBuffer();
				query.append("select ");
				boolean firstCol = true;
				for(int i=0; i<lobsCols.size(); i++){
					query.append(firstCol ? "" : ", ");
					query.append(lobsCols.get(i).getName());
					firstCol = false;
				}
				query.append(" from ");
				query.append(peer.getTableName());
				query.append(" where ");
				// Example: for body and photo with key id this builds select body, photo from T
				// where id = ? for update, which locks the row so its LOB locators can be written.
				for (int i=0; i<peer.getColumns().length; i++) {
					if (peer.getColumns()[i].isPrimaryKey()) {
						query.append(peer.getColumns()[i].getName());
						query.append(" = ? for update");
					}
				}
				OraclePreparedStatement ops = (OraclePreparedStatement) conn.prepareStatement(query.toString());
				// The key binds at index 1, so this step expects exactly one primary-key column.
				for (int i=0; i<peer.getColumns().length; i++) {
					if (peer.getColumns()[i].isPrimaryKey()) {
						Object val = bo.get(peer.getColumns()[i].getName());
						ops.setObject(1, val);
					}
				}
				// Writing through locators from a select for update has to happen in the
				// transaction that holds the lock, so auto-commit is turned off here after saving
				// the caller's setting.
				boolean autoCommit = conn.getAutoCommit();
				conn.setAutoCommit(false);
				try {
					OracleResultSet ors = (OracleResultSet) ops.executeQuery();
					// When no row matches the key, nothing is written, but the commit and
					// auto-commit restore below still run.
					if (ors.next()) {
						// Result columns follow the order of lobsCols, so column i+1 holds the
						// locator for lobsCols entry i.
						for(int i=0; i<lobsCols.size(); i++){
							if (lobsCols.get(i).getType() == Column.GenericTypes.TEXT) {
								CLOB cl = ors.getCLOB(i+1);
								Writer writer = cl.getCharacterOutputStream();
								Reader reader = new StringReader((String)bo.get(lobsCols.get(i).getName()));
								// The copy buffer uses the LOB's preferred chunk size; reader.read
								// returns -1 once the whole String has been copied, which ends the
								// loop.
								int bufferSize = cl.getBufferSize();
								char[] buffer = new char[bufferSize];
								int length = -1;
								while ((length = reader.read(buffer)) != -1) {
									writer.write(buffer, 0, length);
								}
								reader.close();
								writer.close();
							} else if (lobsCols.get(i).getType() == Column.GenericTypes.NTEXT) {
								CLOB cl = ors.getCLOB(i+1);
								Writer writer = cl.getCharacterOutputStream();
								Reader reader = new StringReader((String)bo.get(lobsCols.get(i).getName()));
								int bufferSize = cl.getBufferSize();
								char[] buffer = new char[bufferSize];
								int length = -1;
								while ((length = reader.read(buffer)) != -1) {
									writer.write(buffer, 0, length);
								}
								reader.close();
								writer.close();
							} else {
								// LONGVARBINARY is the only other type added to lobsCols, so its
								// value here must be a byte array.
								BLOB b = ors.getBLOB(i+1);
								OutputStream out = b.getBinaryOutputStream();
								InputStream in = new ByteArrayInputStream((byte[])bo.get(lobsCols.get(i).getName()));
								int bufferSize = b.getBufferSize();
								byte[] buffer = new byte[bufferSize];
								int length = 0;
								while ((length = in.read(buffer)) != -1) {
									out.write(buffer, 0, length);
								}
								in.close();
								out.close();
							}
						}
					}
					// When the caller had auto-commit on, the LOB writes are committed here and
					// auto-commit restored; when it was off, committing is left to the caller.
					if (autoCommit){
						conn.commit();
						conn.setAutoCommit(true);
					}
					ors.close();
				} finally {
					// A failed write is rolled back, which also releases the row lock, and the
					// caller's auto-commit is restored.
					if (autoCommit && !conn.getAutoCommit()) {
						// Auto-commit can still be off at this point only when an exception
						// skipped the commit above, so only that case rolls back.
						conn.rollback();
						conn.setAutoCommit(true);
					}
					ops.close();
				}
			}

		} else { /* {bo} is not new */
			// Only non-null non-key attributes go into the set clause, so a null attribute leaves
			// its column unchanged rather than writing NULL.
			StringBuffer q = new StringBuffer();
			q.append("update ");
			q.append(peer.getTableName());
			boolean first = true;
			for (int i=0; i<peer.getColumns().length; i++) { 	/* set clause */
				if (bo.get(peer.getColumns()[i].getName()) != null &&
						!peer.getColumns()[i].isPrimaryKey()) {
					q.append(first ? " set " : ", ");
					q.append(peer.getColumns()[i].getName());
					q.append(" = ?");
					first = false;
				}
			}
			first = true;
			// Example: key id with non-null name and body gives update T set name = ?, body = ?
			// where id =  ?; the set values take indexes 1 and 2 and the key takes 3.
			for (int i=0; i<peer.getColumns().length; i++) {	/* where clause on the primary keys */
				if (peer.getColumns()[i].isPrimaryKey()) {
					q.append(first ? " where " : " and ");
					q.append(peer.getColumns()[i].getName());
					q.append(" =  ?");
					first = false;
				}
			}

			PreparedStatement ps = conn.prepareStatement(q.toString());
			int c = 0;
			ArrayList<Column> lobsCols = new ArrayList<Column>();
			try {

				for (int i=0; i<peer.getColumns().length; i++) {
					if (bo.get(peer.getColumns()[i].getName()) != null &&
							!peer.getColumns()[i].isPrimaryKey()) {
						c++;
						Object val = bo.get(peer.getColumns()[i].getName());
						if (peer.getColumns()[i].getType() == Column.GenericTypes.TEXT) {						
							// Same placeholder scheme as the insert: an empty CLOB replaces the
							// old value, and the text is written afterwards through the row's
							// locator.
							oracle.sql.CLOB clob = oracle.sql.CLOB.empty_lob();
							if (val != null) {
								lobsCols.add(peer.getColumns()[i]);
								((OraclePreparedStatement) ps).setCLOB(c, clob);
							} else {
								((OraclePreparedStatement) ps).setNull(c, Types.CLOB);
							}
						} else if (peer.getColumns()[i].getType() == Column.GenericTypes.NTEXT) {
							oracle.sql.CLOB clob = oracle.sql.CLOB.empty_lob();
							if (val != null) {
								lobsCols.add(peer.getColumns()[i]);
								((OraclePreparedStatement) ps).setFormOfUse(c, OraclePreparedStatement.FORM_NCHAR);
								((OraclePreparedStatement) ps).setCLOB(c, clob);
							} else {
								((OraclePreparedStatement) ps).setFormOfUse(c, OraclePreparedStatement.FORM_NCHAR);
								((OraclePreparedStatement) ps).setNull(c, Types.CLOB);
							}
						} else if (peer.getColumns()[i].getType() == Column.GenericTypes.NVARCHAR) {
							if (val != null) {
								((OraclePreparedStatement) ps).setFormOfUse(c, OraclePreparedStatement.FORM_NCHAR);
								((OraclePreparedStatement) ps).setString(c, (String)val);
							} else {
								ps.setNull(c, Types.VARCHAR);
							}					
						} else if (peer.getColumns()[i].getType() == Column.GenericTypes.LONGVARBINARY) {
							oracle.sql.BLOB blob = oracle.sql.BLOB.empty_lob();
							if (val != null) {
								lobsCols.add(peer.getColumns()[i]);
								((OraclePreparedStatement) ps).setBLOB(c, blob);
							} else {
								((OraclePreparedStatement) ps).setNull(c, Types.BLOB);
							}
						} else { //it's not a LOB
							if (val != null) {
								ps.setObject(c, val);
							} else {
								int typeNumber = mapToSpecificTypeNumber(peer.getColumns()[i].getType());
								ps.setNull(c, typeNumber);
							}
						}
					}
				}


				// Key values bind after all set values, continuing the same counter c, so they
				// line up with the where clause.
				for (int i=0; i<peer.getColumns().length; i++) {
					if (peer.getColumns()[i].isPrimaryKey()) {
						c++;
						Object val = bo.get(peer.getColumns()[i].getName());
						logger.debug("[update] Object val type: " + val.getClass().getCanonicalName());
						// For an update, the returned key is the entity's own key attribute, and
						// the final return casts it to Long.
						pk = val;
						if (val != null) {
							ps.setObject(c, val);
						} else {
							ps.setNull(c, mapToSpecificTypeNumber(peer.getColumns()[i].getType()));
						}
					}
				}
				ps.executeUpdate();
			} finally {
				ps.close();
			}
			// The LOB step matches the insert's: select the listed LOB columns by key for update,
			// then stream each value into its locator.
			if (lobsCols.size() > 0) {
				StringBuffer query = new StringBuffer();
				query.append("select ");
				boolean firstCol = true;
				for(int i=0; i<lobsCols.size(); i++){
					query.append(firstCol ? "" : ", ");
					query.append(lobsCols.get(i).getName());
					firstCol = false;
				}
				query.append(" from ");
				query.append(peer.getTableName());
				query.append(" where ");
				for (int i=0; i<peer.getColumns().length; i++) {
					if (peer.getColumns()[i].isPrimaryKey()) {
						query.append(peer.getColumns()[i].getName());
						query.append(" = ? for update");
					}
				}
				OraclePreparedStatement ops = (OraclePreparedStatement) conn.prepareStatement(query.toString());
				for (int i=0; i<peer.getColumns().length; i++) {
					if (peer.getColumns()[i].isPrimaryKey()) {
						Object val = bo.get(peer.getColumns()[i].getName());
						logger.debug("[update] Object val type: " + val.getClass().getCanonicalName());
						ops.setObject(1, val);
					}
				}
				// As for the insert, auto-commit is saved and turned off so that the row lock and
				// the locator writes share one transaction.
				boolean autoCommit = conn.getAutoCommit();
				conn.setAutoCommit(false);
				try {
					OracleResultSet ors = (OracleResultSet) ops.executeQuery();
					if (ors.next()) {
						for(int i=0; i<lobsCols.size(); i++){
							if (lobsCols.get(i).getType() == Column.GenericTypes.TEXT) {
								CLOB cl = ors.getCLOB(i+1);
								Writer writer = cl.getCharacterOutputStream();
								Reader reader = new StringReader((String)bo.get(lobsCols.get(i).getName()));
								int bufferSize = cl.getBufferSize();
								char[] buffer = new char[bufferSize];
								int length = -1;
								while ((length = reader.read(buffer)) != -1) {
									writer.write(buffer, 0, length);
								}
								reader.close();
								writer.close();
							} else if (lobsCols.get(i).getType() == Column.GenericTypes.NTEXT) {
								CLOB cl = ors.getCLOB(i+1);
								Writer writer = cl.getCharacterOutputStream();
								Reader reader = new StringReader((String)bo.get(lobsCols.get(i).getName()));
								int bufferSize = cl.getBufferSize();
								char[] buffer = new char[bufferSize];
								int length = -1;
								while ((length = reader.read(buffer)) != -1) {
									writer.write(buffer, 0, length);
								}
								reader.close();
								writer.close();
							} else {
								BLOB b = ors.getBLOB(i+1);
								OutputStream out = b.getBinaryOutputStream();
								InputStream in = new ByteArrayInputStream((byte[])bo.get(lobsCols.get(i).getName()));
								int bufferSize = b.getBufferSize();
								byte[] buffer = new byte[bufferSize];
								int length = 0;
								while ((length = in.read(buffer)) != -1) {
									out.write(buffer, 0, length);
								}
								in.close();
								out.close();
							}
						}
					}
					if (autoCommit){
						conn.commit();
						conn.setAutoCommit(true);
					}
					ors.close();
				} finally {
					// A failed write is rolled back, which also releases the row lock, and the
					// caller's auto-commit is restored.
					if (autoCommit && !conn.getAutoCommit()) {
						conn.rollback();
						conn.setAutoCommit(true);
					}
					ops.close();
				}
			}            
		}
		// pk stays null when peer has no key column; otherwise it is cast to Long and returned as
		// a new Long.
		return pk == null ? null : new Long(((Long)pk).longValue());
	}

	/**
	 * Generic binding for types with no special Oracle handling: a null binds as SQL NULL of the
	 * given java.sql.Types code, and anything else goes through setObject, with the driver
	 * choosing the type.
	 */
	@Override
	protected void bindInputParameter(PreparedStatement ps, int type, int index, Object value) throws SQLException {
		if (value == null) {
			ps.setNull(index, type);
		} else {
			ps.setObject(index, value);			
		}
	}
	
	/**
	 * Binds the attributes named in names, in order, to consecutive placeholders after
	 * initialIndex. Example: initialIndex 2 and names [title, body] bind title at 3 and body at 4.
	 * Non-null binary values go through a temporary BLOB, and TEXT and NTEXT values through a
	 * temporary CLOB, all created on the statement's own connection, so freeTemporaryLobs has to
	 * run once the statement is done.
	 */
	@Override
	protected void bindParameters(BaseCollection peer, BaseEntity entity, ArrayList<String> names, PreparedStatement ps, int initialIndex)  throws SQLException {
		for (int i = 0; i < names.size(); i++) {			
			// The type code is looked up before branching, so every column type in names needs a
			// genericTypeMappings entry, even for the branches that never use it.
			int type = mapToSpecificTypeNumber(getColumnForName(peer.getColumns(), names.get(i)).getType());			
			// Incremented before use, so the first value binds at initialIndex + 1.
			initialIndex++;
			Object value = entity.get(names.get(i).toString());
			if (getColumnForName(peer.getColumns(), names.get(i)).getType() == Column.GenericTypes.BINARY || 
					getColumnForName(peer.getColumns(), names.get(i)).getType() == Column.GenericTypes.VARBINARY || 
					getColumnForName(peer.getColumns(), names.get(i)).getType() == Column.GenericTypes.LONGVARBINARY) {
				if (value != null) {
					oracle.sql.BLOB blob;
					try {
						blob = getBLOB(ps.getConnection(), (byte[])value);
					} catch (IOException e) {
						// The IOException from writing the temporary LOB is rethrown as an
						// SQLException carrying only its message, which keeps the method's
						// SQLException-only signature.
						throw new SQLException(e.getMessage());
					}
					((OraclePreparedStatement) ps).setBLOB(initialIndex, blob);
				} else {
					((OraclePreparedStatement) ps).setNull(initialIndex, Types.BLOB);
				} 
			} else if (getColumnForName(peer.getColumns(), names.get(i)).getType() == Column.GenericTypes.TEXT) {
				if (value != null) {
					oracle.sql.CLOB clob;
					try {
						clob = getCLOB(ps.getConnection(), (String)value);
					} catch (IOException e) {
						throw new SQLException(e.getMessage());
					}
					((OraclePreparedStatement) ps).setCLOB(initialIndex, clob);
				} else {
					((OraclePreparedStatement) ps).setNull(initialIndex, Types.CLOB);
				}
			} else if (getColumnForName(peer.getColumns(), names.get(i)).getType() == Column.GenericTypes.NTEXT) {
				if (value != null) {
					oracle.sql.CLOB clob;
					try {
						// NTEXT uses getNCLOB, so the temporary LOB is made in the national
						// character form, and the parameter also gets FORM_NCHAR.
						clob = getNCLOB(ps.getConnection(), (String)value);
					} catch (IOException e) {
						throw new SQLException(e.getMessage());
					}
					((OraclePreparedStatement) ps).setFormOfUse(initialIndex, OraclePreparedStatement.FORM_NCHAR);
					((OraclePreparedStatement) ps).setCLOB(initialIndex, clob);
				} else {
					((OraclePreparedStatement) ps).setFormOfUse(initialIndex, OraclePreparedStatement.FORM_NCHAR);
					((OraclePreparedStatement) ps).setNull(initialIndex, Types.CLOB);
				}
			} else if (getColumnForName(peer.getColumns(), names.get(i)).getType() == Column.GenericTypes.NVARCHAR ||
					getColumnForName(peer.getColumns(), names.get(i)).getType() == Column.GenericTypes.NCHAR) {
				if (value != null) {
					((OraclePreparedStatement) ps).setFormOfUse(initialIndex, OraclePreparedStatement.FORM_NCHAR);
					((OraclePreparedStatement) ps).setString(initialIndex, (String)value);
				} else {
					// A null N string binds as a plain VARCHAR or CHAR null, without setting the
					// form of use.
					if(getColumnForName(peer.getColumns(), names.get(i)).getType() == Column.GenericTypes.NVARCHAR){
						ps.setNull(initialIndex, Types.VARCHAR);
					} else if (getColumnForName(peer.getColumns(), names.get(i)).getType() == Column.GenericTypes.NCHAR){
						ps.setNull(initialIndex, Types.CHAR);
					}

				}
			} else {				
				// All remaining types, such as BOOLEAN, RAW, numbers and dates, bind through the
				// generic path with their mapped code.
				bindInputParameter(ps, type, initialIndex, value);							
			}			
		}
	}

	/**
	 * Binds a list of Parameter objects, each with its own index, so the list's order need not
	 * follow placeholder order. Temporary LOBs are created on conn rather than on ps's connection,
	 * so conn has to be the connection ps was prepared on; they stay listed in temporaryLobs until
	 * freeTemporaryLobs runs.
	 */
	@Override
	public void bindResourceParams(PreparedStatement ps, ArrayList<Parameter> params, Connection conn) throws SQLException, IOException {
		for (int i = 0; i < params.size(); i++) {
			Parameter p = params.get(i);
			if (p.getType() == Column.GenericTypes.BINARY || 
					p.getType() == Column.GenericTypes.VARBINARY || 
					p.getType() == Column.GenericTypes.LONGVARBINARY) {
				if (p.getValue () != null) {				
					oracle.sql.BLOB blob = getBLOB(conn, (byte[])p.getValue());
					((OraclePreparedStatement) ps).setBLOB(p.getIndex(), blob);
				} else {
					((OraclePreparedStatement) ps).setNull(p.getIndex(), Types.BLOB);
				}
			} else if (p.getType() == Column.GenericTypes.NTEXT) {
				if (p.getValue() != null) {
					oracle.sql.CLOB clob = getNCLOB(conn, (String)p.getValue());
					((OraclePreparedStatement) ps).setFormOfUse(p.getIndex(), OraclePreparedStatement.FORM_NCHAR);
					((OraclePreparedStatement) ps).setCLOB(p.getIndex(), clob);
				} else {
					((OraclePreparedStatement) ps).setFormOfUse(p.getIndex(), OraclePreparedStatement.FORM_NCHAR);
					((OraclePreparedStatement) ps).setNull(p.getIndex(), Types.CLOB);
				}
			} else if (p.getType() == Column.GenericTypes.TEXT) {
				if (p.getValue() != null) {
					oracle.sql.CLOB clob = getCLOB(conn, (String)p.getValue());
					((OraclePreparedStatement) ps).setCLOB(p.getIndex(), clob);
				} else {
					((OraclePreparedStatement) ps).setNull(p.getIndex(), Types.CLOB);
				}
			} else if (p.getType() == Column.GenericTypes.NVARCHAR ||
					p.getType() == Column.GenericTypes.NCHAR) {				
				if (p.getValue() != null) {
					((OraclePreparedStatement) ps).setFormOfUse(p.getIndex(), OraclePreparedStatement.FORM_NCHAR);
					((OraclePreparedStatement) ps).setString(p.getIndex(), (String)p.getValue());
				} else {
					if(p.getType() == Column.GenericTypes.NVARCHAR) {
						ps.setNull(p.getIndex().intValue(), Types.VARCHAR);
					} else if (p.getType() == Column.GenericTypes.NCHAR) {
						ps.setNull(p.getIndex().intValue(), Types.CHAR);
					}
				}
			} else {
				// The type code is looked up even for a non-null value, so any parameter type that
				// reaches this branch needs a mapping entry.
				int typeNumber = mapToSpecificTypeNumber(p.getType());
				if (p.getValue() != null) {
					ps.setObject(p.getIndex().intValue(), p.getValue());
				} else {
					ps.setNull(p.getIndex().intValue(), typeNumber);
				}
			}

		}
	}
	
	/**
	 * Creates a session-scoped temporary BLOB on cn and fills it with blobData. The LOB is valid
	 * only on that connection's session, until freeTemporaryLobs frees it.
	 */
	private oracle.sql.BLOB getBLOB(Connection cn, byte[] blobData) throws SQLException, IOException {
		oracle.sql.BLOB tempBlob = null;
		CallableStatement stmt = null;
		try  {
			// The second argument TRUE asks for a cached temporary LOB; its locator comes back
			// through the registered output parameter.
			stmt = cn.prepareCall("{ call DBMS_LOB.CREATETEMPORARY(?, TRUE)}");
			stmt.registerOutParameter(1, Types.BLOB);
			stmt.execute();
			tempBlob = (oracle.sql.BLOB) stmt.getObject(1);
			// Listed before the data is written, so the LOB is still freed by freeTemporaryLobs if
			// the write fails.
			temporaryLobs.add(tempBlob);
			// write the data into the temporary BLOB
			OutputStream os = tempBlob.getBinaryOutputStream();
			os.write(blobData);
			// Closing the stream flushes the data into the LOB before it is returned for binding.
			os.close();
		} finally {
			if (stmt != null) {
				// Close errors are swallowed so they do not replace an exception already thrown
				// from the try block.
				try { 
					stmt.close(); 
				} catch(Throwable e){}
			}
		}
		return tempBlob;
	}
	
	/**
	 * Same steps as getBLOB for character data: creates a temporary CLOB on cn, records it in
	 * temporaryLobs, then writes clobData into it.
	 */
	private oracle.sql.CLOB getCLOB(Connection cn, String clobData) throws SQLException, IOException {
		oracle.sql.CLOB tempClob = null;
		CallableStatement stmt = null;
		try {
			stmt = cn.prepareCall("{ call DBMS_LOB.CREATETEMPORARY(?, TRUE)}");
			stmt.registerOutParameter(1, Types.CLOB);
			stmt.execute();
			tempClob = (oracle.sql.CLOB) stmt.getObject(1);
			temporaryLobs.add(tempClob);
			// write the data into the temporary CLOB
			Writer w = tempClob.getCharacterOutputStream();
			w.write(clobData);
			w.close();
		} finally {
			if (stmt != null) {
				try { 
					stmt.close(); 
				} catch(Throwable e){}
			}
		}
		return tempClob;
	}
	
	/**
	 * Like getCLOB, but the output parameter is set to FORM_NCHAR before it is registered, so the
	 * temporary LOB is created in the national character set, matching NTEXT parameters bound with
	 * FORM_NCHAR.
	 */
	private oracle.sql.CLOB getNCLOB(Connection cn, String clobData) throws SQLException, IOException {
		oracle.sql.CLOB tempClob = null;
		CallableStatement stmt = null;
		try {
			stmt = (OracleCallableStatement) cn.prepareCall("{ call DBMS_LOB.CREATETEMPORARY(?, TRUE)}");
			((OracleCallableStatement)stmt).setFormOfUse(1, OraclePreparedStatement.FORM_NCHAR);
			((OracleCallableStatement)stmt).registerOutParameter(1, Types.CLOB);
			((OracleCallableStatement)stmt).execute();
			tempClob = (CLOB) stmt.getObject(1);
			temporaryLobs.add(tempClob);
			// write the data into the temporary CLOB
			Writer w = tempClob.getCharacterOutputStream();
			w.write(clobData);
			w.close();
		} finally {
			if (stmt != null) {
				try { 
					stmt.close(); 
				} catch(Throwable e){}
			}
		}
		return tempClob;
	}
	
	/**
	 * Frees the temporary LOBs made by getBLOB, getCLOB and getNCLOB, which otherwise live as long
	 * as the session.
	 */
	@Override
	public void freeTemporaryLobs() throws SQLException {
		// Any entry that is not a BLOB is treated as a CLOB, which also covers the ones made by
		// getNCLOB.
		for (int i = 0; i < temporaryLobs.size(); i++) {
			if (temporaryLobs.get(i) instanceof BLOB) {
				((BLOB) temporaryLobs.get(i)).freeTemporary();
			} else {
				((CLOB) temporaryLobs.get(i)).freeTemporary();
			}
		}
		// Cleared after freeing so a second call does not free the same LOBs again; if
		// freeTemporary throws part way, the list is left as it was.
		temporaryLobs.clear();
	}

	/**
	 * Every type passed here needs an entry in genericTypeMappings. For a type with no entry, such
	 * as UNDEFINED, the lookup returns null and unboxing it throws NullPointerException.
	 */
	@Override
	protected int mapToSpecificTypeNumber(Column.GenericTypes gt) {
		// Example: TEXT gives Types.CLOB and BOOLEAN gives Types.NUMERIC.
		return genericTypeMappings.get(gt).intValue();
	}
	
	/**
	 * Binds stored-procedure parameters on cs by each Parameter's own index. A parameter in OUT
	 * mode is only registered as an output of the matching JDBC type; any other mode is bound as
	 * an input value and is not also registered as output here. mapAndSetCallOutParam reads a
	 * registered output back into its Parameter.
	 */
	@Override
	public void bindResourceCallParams(CallableStatement cs, ArrayList<Parameter> params, Connection conn) throws SQLException, IOException {
		for (int i = 0; i < params.size(); i++) {
			Parameter p = params.get(i);
			if (p.getType() == Column.GenericTypes.BINARY || 
					p.getType() == Column.GenericTypes.VARBINARY || 
					p.getType() == Column.GenericTypes.LONGVARBINARY) {
				if (p.getValue () != null) {				
					// The temporary BLOB is created before the mode is checked, so an OUT
					// parameter that holds a value also gets one, and it is listed in
					// temporaryLobs like any other.
					oracle.sql.BLOB blob = getBLOB(conn, (byte[])p.getValue());
					if (p.mode == Parameter.Mode.OUT) {
						cs.registerOutParameter(p.getIndex(), Types.BLOB);
					} else {
						((oracle.jdbc.OracleCallableStatement) cs).setBLOB(p.getIndex(), blob);
					}
				} else {
					if (p.mode == Parameter.Mode.OUT) {
						cs.registerOutParameter(p.getIndex(), Types.BLOB);
					} else {
						((oracle.jdbc.OracleCallableStatement) cs).setNull(p.getIndex(), Types.BLOB);
					}					 
				}
			} else if (p.getType() == Column.GenericTypes.NTEXT) {
				if (p.getValue() != null) {
					// For NTEXT, FORM_NCHAR is set on the index in both modes, before the
					// parameter is registered or bound.
					oracle.sql.CLOB clob = getNCLOB(conn, (String)p.getValue());
					((oracle.jdbc.OracleCallableStatement) cs).setFormOfUse(p.getIndex(), OraclePreparedStatement.FORM_NCHAR);
					if (p.mode == Parameter.Mode.OUT) {
						((oracle.jdbc.OracleCallableStatement) cs).registerOutParameter(p.getIndex(), Types.CLOB);
					} else {
						((oracle.jdbc.OracleCallableStatement) cs).setCLOB(p.getIndex(), clob);
					}					
				} else {
					((oracle.jdbc.OracleCallableStatement) cs).setFormOfUse(p.getIndex(), OraclePreparedStatement.FORM_NCHAR);
					if (p.mode == Parameter.Mode.OUT) {
						((oracle.jdbc.OracleCallableStatement) cs).registerOutParameter(p.getIndex(), Types.CLOB);
					} else {
						((oracle.jdbc.OracleCallableStatement) cs).setNull(p.getIndex(), Types.CLOB);
					}					 
				}
			} else if (p.getType() == Column.GenericTypes.TEXT) {
				if (p.getValue() != null) {
					oracle.sql.CLOB clob = getCLOB(conn, (String)p.getValue());
					if (p.mode == Parameter.Mode.OUT) {
						((oracle.jdbc.OracleCallableStatement) cs).registerOutParameter(p.getIndex(), Types.CLOB);
					} else {
						((oracle.jdbc.OracleCallableStatement) cs).setCLOB(p.getIndex(), clob);
					}					
				} else {
					if (p.mode == Parameter.Mode.OUT) {
						((oracle.jdbc.OracleCallableStatement) cs).registerOutParameter(p.getIndex(), Types.CLOB);
					} else {
						((oracle.jdbc.OracleCallableStatement) cs).setNull(p.getIndex(), Types.CLOB);
					}					 
				}
			} else if (p.getType() == Column.GenericTypes.NVARCHAR) {				
				// Only NVARCHAR takes this branch; NCHAR falls through to the generic branch,
				// where it uses its mapped CHAR code without FORM_NCHAR.
				if (p.getValue() != null) {
					((oracle.jdbc.OracleCallableStatement) cs).setFormOfUse(p.getIndex(), OraclePreparedStatement.FORM_NCHAR);
					if (p.mode == Parameter.Mode.OUT) {
						((oracle.jdbc.OracleCallableStatement) cs).registerOutParameter(p.getIndex(), Types.VARCHAR);
					} else {
						((oracle.jdbc.OracleCallableStatement) cs).setString(p.getIndex(), (String)p.getValue());
					}
				} else {
					if (p.mode == Parameter.Mode.OUT) {
						((oracle.jdbc.OracleCallableStatement) cs).registerOutParameter(p.getIndex(), Types.VARCHAR);
					} else {
						((oracle.jdbc.OracleCallableStatement) cs).setNull(p.getIndex(), Types.VARCHAR);
					}					 
				}
			} else {
				// Generic types use their mapped code both to register outputs and to bind nulls.
				int typeNumber = mapToSpecificTypeNumber(p.getType());
				if (p.getValue() != null) {
					if (p.mode == Parameter.Mode.OUT) {
						((oracle.jdbc.OracleCallableStatement) cs).registerOutParameter(p.getIndex(), typeNumber);
					} else {
						((oracle.jdbc.OracleCallableStatement) cs).setObject(p.getIndex(), p.getValue());
					}
				} else {
					if (p.mode == Parameter.Mode.OUT) {
						((oracle.jdbc.OracleCallableStatement) cs).registerOutParameter(p.getIndex(), typeNumber);
					} else {
						((oracle.jdbc.OracleCallableStatement) cs).setNull(p.getIndex(), typeNumber);
					}
				}
			}
		} // for
	} // bindResourceCallParams 		
	
	/**
	 * Reads output parameter p from an executed cs and stores it into p as a Java value picked by
	 * p's generic type, following the conversions of mapResultSet. There is no wasNull check, so a
	 * NULL INTEGER, LONG or DOUBLE output comes back as 0, while the object getters give null.
	 */
	@Override
	public void mapAndSetCallOutParam(CallableStatement cs, Parameter p) throws SQLException {
		if (p.getType() == Column.GenericTypes.BOOLEAN) {
			int i = cs.getInt(p.getIndex().intValue());
			// Example: 1 gives true; 0, a negative number or NULL, which getInt returns as 0,
			// gives false.
			Boolean b = new Boolean(i > 0);
			p.setValue(b);
		} else if (p.getType() == Column.GenericTypes.CHAR ||
				p.getType() == Column.GenericTypes.VARCHAR ||
				p.getType() == Column.GenericTypes.NCHAR ||
				p.getType() == Column.GenericTypes.NVARCHAR) {
			p.setValue(cs.getString(p.getIndex().intValue()));
		} else if (p.getType() == Column.GenericTypes.TEXT ||
				p.getType() == Column.GenericTypes.NTEXT) {
			String val = null;
			// CLOB outputs, like BLOB outputs below, are copied whole into a String or byte array;
			// a null locator leaves the value null.
			Clob clob = ((oracle.jdbc.OracleCallableStatement) cs).getClob(p.getIndex());
			if (clob != null) {
				val = clob.getSubString(1, (int)clob.length());
			}
			p.setValue(val);
		} else if (p.getType() == Column.GenericTypes.BINARY ||
				p.getType() == Column.GenericTypes.VARBINARY ||
				p.getType() == Column.GenericTypes.LONGVARBINARY) {
			byte[] arr = null;
			Blob blob = ((oracle.jdbc.OracleCallableStatement) cs).getBlob(p.getIndex());
			if (blob != null) {
				arr = blob.getBytes(1, (int)blob.length());
			}
			p.setValue(arr);
		} else if (p.getType() == Column.GenericTypes.INTEGER) {
			p.setValue(new Integer(cs.getInt(p.getIndex().intValue())));
		} else if (p.getType() == Column.GenericTypes.LONG) {										
			p.setValue(new Long(cs.getLong(p.getIndex().intValue())));
		} else if (p.getType() == Column.GenericTypes.DECIMAL) {
			p.setValue(cs.getBigDecimal(p.getIndex().intValue()));
		} else if (p.getType() == Column.GenericTypes.DOUBLE) {
			p.setValue(new Double(cs.getDouble(p.getIndex().intValue())));
		} else if (p.getType() == Column.GenericTypes.RAW) {
			p.setValue(cs.getBytes(p.getIndex().intValue()));
		} else if (p.getType() == Column.GenericTypes.NUMBER) {
			p.setValue(cs.getBigDecimal(p.getIndex().intValue()));
		} else if (p.getType() == Column.GenericTypes.DATE) {
			Timestamp val = cs.getTimestamp(p.getIndex().intValue());									
			p.setValue(val);			
		} else if (p.getType() == Column.GenericTypes.TIMESTAMP) {
			Timestamp val = cs.getTimestamp(p.getIndex().intValue());
			p.setValue(val);
		} else {
			// Other types fall back to getObject and keep whatever object the driver returns.
			p.setValue(cs.getObject(p.getIndex().intValue()));
		}
	}
	

}
