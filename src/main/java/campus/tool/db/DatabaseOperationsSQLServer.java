/*
 * Reads rows into entities, writes entities back as SQL insert or update statements, and binds
 * parameters for prepared and callable statements. A static table turns each generic column type
 * into a java.sql.Types code, used for setNull and registerOutParameter. Reads pick a JDBC getter
 * per generic type and keep SQL NULL as null. Saves build the SQL text first and then bind values
 * in the same column order and with the same filter. For new rows the key comes from a stored
 * procedure call and is written into the SQL text.
 */
package campus.tool.db;

import campus.tool.util.Converter;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class DatabaseOperationsSQLServer extends DatabaseOperations {
	private Logger logger = Logger.getLogger(DatabaseOperationsSQLServer.class);
	/**
	 * Filled once by the static block and shared by every instance. A generic type absent from
	 * this table makes mapToSpecificTypeNumber unbox null and throw NullPointerException.
	 */
	private static HashMap<Column.GenericTypes, Integer> genericTypeMappings = new HashMap<Column.GenericTypes, Integer>();
	static {
		genericTypeMappings.put( Column.GenericTypes.BINARY , new Integer(java.sql.Types.BINARY));
		genericTypeMappings.put( Column.GenericTypes.VARBINARY , new Integer(java.sql.Types.VARBINARY));
		genericTypeMappings.put( Column.GenericTypes.LONGVARBINARY , new Integer(java.sql.Types.LONGVARBINARY));
		// TEXT and NTEXT share LONGVARCHAR, as NCHAR and NVARCHAR below share the non-national
		// codes. These codes are only used when binding nulls or registering outputs; non-null
		// values go through setObject or setBytes.
		genericTypeMappings.put( Column.GenericTypes.TEXT , new Integer(java.sql.Types.LONGVARCHAR));
		genericTypeMappings.put( Column.GenericTypes.NTEXT , new Integer(java.sql.Types.LONGVARCHAR));
		genericTypeMappings.put( Column.GenericTypes.CHAR , new Integer(java.sql.Types.CHAR));
		genericTypeMappings.put( Column.GenericTypes.NCHAR , new Integer(java.sql.Types.CHAR));
		genericTypeMappings.put( Column.GenericTypes.VARCHAR , new Integer(java.sql.Types.VARCHAR));
		genericTypeMappings.put( Column.GenericTypes.NVARCHAR , new Integer(java.sql.Types.VARCHAR));
		// DATE maps to TIMESTAMP, matching mapResultSet, which reads both DATE and TIMESTAMP
		// columns with getTimestamp.
		genericTypeMappings.put( Column.GenericTypes.DATE , new Integer(java.sql.Types.TIMESTAMP));
		genericTypeMappings.put( Column.GenericTypes.TIMESTAMP , new Integer(java.sql.Types.TIMESTAMP));
		genericTypeMappings.put( Column.GenericTypes.INTEGER , new Integer(java.sql.Types.INTEGER));
		genericTypeMappings.put( Column.GenericTypes.DECIMAL , new Integer(java.sql.Types.DECIMAL));
		// BOOLEAN is stored as a number; reads turn any value above zero into true.
		genericTypeMappings.put( Column.GenericTypes.BOOLEAN , new Integer(java.sql.Types.NUMERIC));
		genericTypeMappings.put( Column.GenericTypes.DOUBLE , new Integer(java.sql.Types.NUMERIC));
		genericTypeMappings.put( Column.GenericTypes.LONG , new Integer(java.sql.Types.BIGINT));
		genericTypeMappings.put( Column.GenericTypes.NUMBER , new Integer(java.sql.Types.NUMERIC));
		// RAW binds nulls as VARBINARY, although reads of RAW go through a hex string conversion.
		genericTypeMappings.put( Column.GenericTypes.RAW , new Integer(java.sql.Types.VARBINARY));
	}

	public DatabaseOperationsSQLServer() {
		super();
	}

	/**
	 * The result set must already be positioned on a row, as no next call is made here. Only
	 * collection columns whose names occur among the result set's columns are set; the rest keep
	 * what createEntity gave them. A failure on one column is logged and the loop moves on, so the
	 * entity can come back partly filled.
	 */
	public BaseEntity mapResultSet(ResultSet rs, BaseCollection collection)
			throws SQLException {
		logger.debug("Mapping result set..");
		BaseEntity entity = collection.createEntity();
		ResultSetMetaData rsmd = rs.getMetaData();

		// Matching uses String equality through contains, so a name differing only in case is not
		// mapped.
		ArrayList<String> names = new ArrayList<String>();
		for ( int i = 1; i <= rsmd.getColumnCount(); i++) {
			names.add(rsmd.getColumnName(i));
		}
		for ( int i = 0; i < collection.getColumns().length; i++) {
			if (names.contains(collection.getColumns()[i].getName()) ) {
				try {

						Object o = null;
						// The driver value is cast to String, passed through
						// Converter.unformatSQLServerGUID, parsed from hex into bytes, then
						// reordered by Converter.invertSQLServerByteArray. A value that is not a
						// String fails the cast, and the catch below logs it.
						if (collection.getColumns()[i].getType() == Column.GenericTypes.RAW ) {
							o  = rs.getObject(collection.getColumns()[i].getName());
							// wasNull reports on the last value read, so each branch calls it
							// right after its getter for the same column.
							if ( rs.wasNull() ) {
								entity.set(collection.getColumns()[i].getName(), null);
							} else if  ( o != null ) {
								String hex = (String) o;
								hex = Converter.unformatSQLServerGUID(hex);
								byte[] arr = Converter.hexStringToByteArray(hex);
								arr = Converter.invertSQLServerByteArray(arr);
								o = arr;
								entity.set(collection.getColumns()[i].getName(),o);
							}
						} else if (collection.getColumns()[i].getType() == Column.GenericTypes.LONGVARBINARY
								||collection.getColumns()[i].getType() == Column.GenericTypes.VARBINARY
								||collection.getColumns()[i].getType() == Column.GenericTypes.BINARY	) {
							byte[] arr = rs.getBytes(collection.getColumns()[i].getName());
							if ( rs.wasNull() ) {
								entity.set(collection.getColumns()[i].getName(), null);
							}
							else {
								entity.set(collection.getColumns()[i].getName(), arr);
							}
						}
						// MSSQL has no boolean data type... 1 and 0 are used instead
						else if (collection.getColumns()[i].getType() == Column.GenericTypes.BOOLEAN) {
							Boolean b = new Boolean(false);
							int value = rs.getInt(collection.getColumns()[i].getName());
							if (rs.wasNull()){
								entity.set(collection.getColumns()[i].getName(), null );
							}
							else {
								// A stored 1 or 2 gives true; 0 or -1 gives false.
								if ( value > 0 ) {
									b = new Boolean(true);
								}
								entity.set(collection.getColumns()[i].getName(),b);
							}
						} else if (collection.getColumns()[i].getType() == Column.GenericTypes.INTEGER ) {
							// getInt returns 0 for SQL NULL, so only the wasNull check tells a
							// stored 0 from a missing value.
							Integer val = new Integer(rs.getInt(collection.getColumns()[i].getName()));
							if ( rs.wasNull() ) {
								entity.set(collection.getColumns()[i].getName(), null);
							}
							else {
								entity.set(collection.getColumns()[i].getName(), val);
							}
						} else if (collection.getColumns()[i].getType() == Column.GenericTypes.LONG ) {
							Long val = new Long(rs.getLong(collection.getColumns()[i].getName()));
							if ( rs.wasNull() ) {
								entity.set(collection.getColumns()[i].getName(), null);
							}
							else {
								entity.set(collection.getColumns()[i].getName(), val);
							}
						} else if (collection.getColumns()[i].getType() == Column.GenericTypes.DECIMAL ) {
							BigDecimal val = rs.getBigDecimal(collection.getColumns()[i].getName());
							if ( rs.wasNull() ) {
								entity.set(collection.getColumns()[i].getName(), null);
							}
							else {
								entity.set(collection.getColumns()[i].getName(), val);
							}
						}
						else if (collection.getColumns()[i].getType() == Column.GenericTypes.DOUBLE ) {
							Double val = new Double(rs.getDouble(collection.getColumns()[i].getName()));
							if ( rs.wasNull() ) {
								entity.set(collection.getColumns()[i].getName(), null);
							}
							else {
								entity.set(collection.getColumns()[i].getName(), val);
							}
						}
						else if (collection.getColumns()[i].getType() == Column.GenericTypes.NUMBER ) {
							// NUMBER is read exactly like DECIMAL, as a BigDecimal.
							BigDecimal val = rs.getBigDecimal(collection.getColumns()[i].getName());
							if ( rs.wasNull() ) {
								entity.set(collection.getColumns()[i].getName(), null);
							}
							else {
								entity.set(collection.getColumns()[i].getName(), val);
							}
						}
						else if (collection.getColumns()[i].getType() == Column.GenericTypes.DATE ) {
							Timestamp val = rs.getTimestamp(collection.getColumns()[i].getName());
							if ( rs.wasNull() ) {
								entity.set(collection.getColumns()[i].getName(), null);
							}
							else {
								entity.set(collection.getColumns()[i].getName(), val);
							}
						}
						else if (collection.getColumns()[i].getType() == Column.GenericTypes.TIMESTAMP ) {
							Timestamp val = rs.getTimestamp(collection.getColumns()[i].getName());
							if ( rs.wasNull() ) {
								entity.set(collection.getColumns()[i].getName(), null);
							}
							else {
								entity.set(collection.getColumns()[i].getName(), val);
							}
						}
						else if (
								(collection.getColumns()[i].getType() == Column.GenericTypes.CHAR)
								||(collection.getColumns()[i].getType() == Column.GenericTypes.NCHAR)
								||(collection.getColumns()[i].getType() == Column.GenericTypes.VARCHAR)
								||(collection.getColumns()[i].getType() == Column.GenericTypes.NVARCHAR)
								||(collection.getColumns()[i].getType() == Column.GenericTypes.TEXT)
								||(collection.getColumns()[i].getType() == Column.GenericTypes.NTEXT)
						) {
							String str = rs.getString(collection.getColumns()[i].getName());
							if ( rs.wasNull() ) {
								entity.set(collection.getColumns()[i].getName(), null);
							}
							else {
								entity.set(collection.getColumns()[i].getName(), str);
							}
						}
						else {
							// Generic types not named above keep whatever object the driver
							// returns.
							Object ob = rs.getObject(collection.getColumns()[i].getName());
							if ( rs.wasNull() ) {
								entity.set(collection.getColumns()[i].getName(), null);
							}
							else {
								entity.set(collection.getColumns()[i].getName(), ob);
							}
						}

				} catch (Exception ignore) {
					// Logged but not rethrown, so the remaining columns are still mapped.
					logger.error(ignore.getMessage(),ignore);

				}
			}
		}
		// Marking the entity as not new makes a later save take the update path.
		entity.setNew(false);
		return entity;
	}

	/**
	 * Saves a bo.
	 *
	 * @param peer
	 *            the peer of the collection that produced the entity
	 * @param bo
	 *            the entity to save
	 * @param dbConn
	 *            the database connection
	 * @return the primary key of the saved value
	 * @throws SQLException
	 * @throws IOException
	 */
	public Object save(BaseCollection peer, BaseEntity bo, Connection dbConn)
			throws SQLException, IOException {
		// Set from the sequence value on insert, or from the entity's key value on update, and
		// returned as a Long.
		Object pk = null; // primary key
		if (bo.isNew()) {
			/*******************************************************************
			 * Handles new objects
			 ******************************************************************/
			StringBuffer stQuery = new StringBuffer();
			stQuery.append("insert into ");
			stQuery.append(peer.getTableName());
			stQuery.append("(");
			boolean first = true;
			// Lists each column that has a non-null value plus every primary-key column, even a
			// null one. The values loop below uses the same test so that names and values line up.
			for ( int i = 0; i < peer.getColumns().length; i++ ) {
				if (bo.get(peer.getColumns()[i].getName()) != null
						|| peer.getColumns()[i].isPrimaryKey()) {
					stQuery.append((first) ? "" : ", ");
					stQuery.append(peer.getColumns()[i].getName());
					first = false;
				}
			}

			stQuery.append(") values(");
			first = true;

			// get the pk
			Long nextSequenceId = getNextSequenceId(peer.getSequenceName(), dbConn);

			// Example: columns ID (key), NAME = "x", NOTE = null, sequence value 42 gives "insert
			// into T(ID, NAME) values(42, ?)".
			for ( int i = 0; i < peer.getColumns().length; i++ ) {
				if (bo.get(peer.getColumns()[i].getName()) != null
						|| peer.getColumns()[i].isPrimaryKey()) {
					stQuery.append((first) ? "" : ", ");
					// Key columns get the sequence number written into the text, so only non-key
					// columns get placeholders.
					stQuery.append((peer.getColumns()[i].isPrimaryKey()) ? ""
							+ nextSequenceId : "?");
					first = false;
				}
			}
			stQuery.append(")");
			PreparedStatement ps = dbConn.prepareStatement(stQuery.toString());
			// c numbers the placeholders. The binding loop must use exactly the filter that
			// produced the "?" entries, non-null and not a key, or values shift to the wrong
			// slots.
			int c = 0;

			try {
				for ( int i = 0; i < peer.getColumns().length; i++ ) {
					if (bo.get(peer.getColumns()[i].getName()) != null
							&& peer.getColumns()[i].isPrimaryKey() == false) {

						c++;
						int typeNumber = mapToSpecificTypeNumber(peer.getColumns()[i].getType());
						bindInputParameter(ps, typeNumber, c, bo.get(peer.getColumns()[i].getName()));
					}
				}

				ps.execute();
			} finally {
				// Closed in finally. If execute throws, the key is not set on the entity and it
				// stays new.
				ps.close();
			}

			// set the generated pk on the entity
			for (int i = 0; i < peer.getColumns().length; i++) {
				// Every primary-key column receives the same sequence value, and pk keeps it for
				// the return.
				if (peer.getColumns()[i].isPrimaryKey()) {
					pk = nextSequenceId;
					bo.set(peer.getColumns()[i].getName(),pk);
				}
			}

			bo.setNew(false);
		} else {
			/*******************************************************************
			 * Handles updates
			 ******************************************************************/
			StringBuffer q = new StringBuffer();
			q.append("update ");
			q.append(peer.getTableName());
			boolean first = true;

			// SET covers only non-key columns with non-null values, so a column set to null on the
			// entity is left out of the statement. Example: "update T set NAME = ? where ID =  ?".
			for (int i = 0; i < peer.getColumns().length; i++) {
				if (bo.get(peer.getColumns()[i].getName()) != null
						&& peer.getColumns()[i].isPrimaryKey() == false) {
					q.append((first) ? " set " : ", ");
					q.append(peer.getColumns()[i].getName());
					q.append(" = ?");
					first = false;
				}
			}

			// Reset so the first key column opens the WHERE clause and later ones join with AND.
			first = true;

			for (int i = 0; i < peer.getColumns().length; i++) {
				if (peer.getColumns()[i].isPrimaryKey()) {
					q.append((first) ? " where " : " and ");
					q.append(peer.getColumns()[i].getName());
					q.append(" =  ?");
					first = false;
				}
			}

			PreparedStatement ps = dbConn.prepareStatement(q.toString());
			// c runs on from the SET placeholders into the WHERE placeholders, in the order the
			// text was built.
			int c = 0;
			try {

				for (int i = 0; i < peer.getColumns().length; i++) {
					if (bo.get(peer.getColumns()[i].getName()) != null
							&& peer.getColumns()[i].isPrimaryKey() == false) {
						c++;
						int typeNumber = mapToSpecificTypeNumber(peer.getColumns()[i].getType());
						bindInputParameter(ps, typeNumber,
								c, bo.get(peer.getColumns()[i].getName()));
					}
				}

				for (int i = 0; i < peer.getColumns().length; i++) {
					if (peer.getColumns()[i].isPrimaryKey()) {
						c++;
						// With several key columns, pk ends as the value of the last one in column
						// order.
						Object val = bo.get(peer.getColumns()[i].getName());
						pk = val;
						if (val != null) {
							ps.setObject(c, val);
						}
						else {
							// null in where clause
							int typeNumber = mapToSpecificTypeNumber(peer.getColumns()[i].getType());
							// A null key is bound as SQL NULL with the type code mapped from the
							// column's generic type.
							ps.setNull(c,typeNumber);
						}
					}
				}

				ps.executeUpdate();
			} finally {
				ps.close();
			}
		}
		// pk must hold a Long here, as the cast requires.
		return (pk == null) ? null : new Long(((Long)pk).longValue());
	}

	/**
	 * Null values are bound with setNull and the given type code, byte arrays with setBytes, and
	 * anything else with setObject, leaving conversion to the driver.
	 */
	protected void bindInputParameter(PreparedStatement ps, int type, int index, Object value) throws SQLException {
		if (value == null) {
			ps.setNull(index, type);
		}
		//for byte[] we use this special method...
		else if (value instanceof byte[]) {
			ps.setBytes(index,(byte[])value);
		}
		else {
			ps.setObject(index, value);
		}
	}

	/**
	 * The index is incremented before each bind, so the first value lands at initialIndex + 1. For
	 * example, initialIndex 2 with names [A, B] binds A at 3 and B at 4. Each name must resolve to
	 * a column through getColumnForName, since its type is read directly.
	 */
	protected void bindParameters(BaseCollection peer, BaseEntity entity,ArrayList<String> names, PreparedStatement ps,int initialIndex) throws SQLException {
		for (int i = 0; i < names.size(); i++) {
			int type = mapToSpecificTypeNumber(getColumnForName(peer.getColumns(), names.get(i)).getType());
			initialIndex++;
			Object value = entity.get(names.get(i));
			bindInputParameter(ps,type,initialIndex,value);
		}
	}

	/**
	 * Calls get_next_sequence_value with the name quoted inside the call text and reads its
	 * NUMERIC result from slot 1 as a long. The statement is closed whether the call succeeds or
	 * throws.
	 */
	private Long getNextSequenceId(final String seqName, final Connection conn) throws SQLException {
		CallableStatement cs = conn.prepareCall("{? = call get_next_sequence_value '"+seqName+"'}");
		try {
			cs.registerOutParameter(1, java.sql.Types.NUMERIC);
			cs.execute();
			return new  Long(cs.getLong(1));
		} finally {
			cs.close();
		}

	}

	/**
	 * Each value is bound at its parameter's own index rather than its position in the list. The
	 * mapped type code only matters when the value is null.
	 */
	public void bindResourceParams(PreparedStatement ps, ArrayList<Parameter> params, Connection conn) throws SQLException {
		for ( int i=0; i<params.size(); i++ ) {
			Parameter p = params.get(i);
			int typeNumber = mapToSpecificTypeNumber(p.getType());
			bindSingleResourceParam(ps, p.getIndex(), typeNumber, p.getValue());
		}
	}

	/**
	 * Non-null values are also written to the debug log.
	 */
	private void bindSingleResourceParam(PreparedStatement ps, int index, int type, Object value) throws SQLException {

		if ( value != null ) {
			logger.debug("Binding param "+value+" at index "+index);
			ps.setObject(index, value);
		} else {
			ps.setNull(index, type);
		}
	}

	/**
	 * Throws NullPointerException for a null type or a type the table lacks.
	 */
	protected int mapToSpecificTypeNumber(Column.GenericTypes genericType) {
		return genericTypeMappings.get(genericType).intValue();
	}

	/**
	 * Must run before the call executes. OUT parameters are registered with the mapped type
	 * whatever their value. Other parameters are set from their value, or to SQL NULL with that
	 * type when the value is null.
	 */
	public void bindResourceCallParams(CallableStatement cs, ArrayList<Parameter> params, Connection conn) throws SQLException, IOException {
		for ( int i=0; i<params.size(); i++ ) {
			Parameter p = params.get(i);
			int typeNumber = mapToSpecificTypeNumber(p.getType());

			if ( p.getValue() != null ) {
				if ( p.mode == Parameter.Mode.OUT ) {
					cs.registerOutParameter(p.getIndex(), typeNumber);
				} else {
					cs.setObject(p.getIndex(), p.getValue());
				}
			} else {
				if ( p.mode == Parameter.Mode.OUT ) {
					cs.registerOutParameter(p.getIndex(), typeNumber);
				} else {
					cs.setNull(p.getIndex(), typeNumber);
				}
			}
		}
	}

	/**
	 * Used after the call has executed. It reads slot p.getIndex() with the getter matching p's
	 * generic type and stores the result back in p, following the same type branches as
	 * mapResultSet.
	 */
	public void mapAndSetCallOutParam(CallableStatement cs, Parameter p) throws SQLException {
		// Uses the same hex conversion as mapResultSet. When the slot is null, setValue is not
		// called and p keeps its previous value.
		if ( p.getType() == Column.GenericTypes.RAW) {
			Object o  = cs.getObject(p.getIndex());
			byte[] arr = null;
			if  ( o != null ) {
				String hex = (String) o;
				hex = Converter.unformatSQLServerGUID(hex);
				arr = Converter.hexStringToByteArray(hex);
				arr = Converter.invertSQLServerByteArray(arr);
				p.setValue(arr);
			}
		} else if (p.getType() == Column.GenericTypes.LONGVARBINARY
				||p.getType() == Column.GenericTypes.VARBINARY
				||p.getType() == Column.GenericTypes.BINARY	) {
			byte[] arr = cs.getBytes(p.getIndex());
			p.setValue(arr);
		}
		// MSSQL has no boolean data type... 1 and 0 are used instead
		else if (p.getType() == Column.GenericTypes.BOOLEAN) {
			Boolean b = new Boolean(false);
			int i = cs.getInt(p.getIndex());
			// Any value above zero becomes true, as in mapResultSet.
			b = new Boolean(i > 0 );
			p.setValue(b);
		} else if (p.getType() == Column.GenericTypes.INTEGER ) {
			Integer val = new Integer(cs.getInt(p.getIndex()));
			p.setValue(val);
		} else if (p.getType() == Column.GenericTypes.LONG ) {
			Long val = new Long(cs.getLong(p.getIndex()));
			p.setValue(val);
		} else if (p.getType() == Column.GenericTypes.DECIMAL ) {
			BigDecimal val = cs.getBigDecimal(p.getIndex());
			p.setValue(val);
		}
		else if (p.getType() == Column.GenericTypes.DOUBLE ) {
			Double val = new Double(cs.getDouble(p.getIndex()));
			p.setValue(val);
		}
		else if (p.getType() == Column.GenericTypes.NUMBER ) {
			BigDecimal val = cs.getBigDecimal(p.getIndex());
			p.setValue(val);
		}
		else if (p.getType() == Column.GenericTypes.DATE ) {
			Timestamp val = cs.getTimestamp(p.getIndex());
			p.setValue(val);

		}
		else if (p.getType() == Column.GenericTypes.TIMESTAMP ) {
			Timestamp val = cs.getTimestamp(p.getIndex());
			p.setValue(val);
		}
		else if (p.getType() == Column.GenericTypes.CHAR
				||p.getType() == Column.GenericTypes.NCHAR
				||p.getType() == Column.GenericTypes.VARCHAR
				||p.getType() == Column.GenericTypes.NVARCHAR
				||p.getType() == Column.GenericTypes.TEXT
				||p.getType() == Column.GenericTypes.NTEXT) {
			String val = cs.getString(p.getIndex());
			p.setValue(val);
		} else {
			// Types not named above keep the driver's own object.
			Object val = cs.getObject(p.getIndex());
			p.setValue(val);
		}

	}

}
