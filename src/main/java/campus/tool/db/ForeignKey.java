package campus.tool.db;

/**
 * base foreign key class
 */
public class ForeignKey {
	/**
	 * Describes a link in which the foreign key table and column refer to the primary key table
	 * and column. Each field is null until it is set.
	 */
	private String primaryKeyTableName = null;
	private String primaryKeyColumnName = null;
	private String foreignKeyTableName = null;
	private String foreignKeyColumnName = null;

	/**
	 * Constructor that takes all params
	 * @param pkTableName
	 * @param pkColumnName
	 * @param fkTableName
	 * @param fkColumnName
	 */
	public ForeignKey(String pkTableName, String pkColumnName, String fkTableName, String fkColumnName) {
		// The arguments are stored as given, in the order primary key table, primary key column,
		// foreign key table, foreign key column.
		primaryKeyTableName = pkTableName;
		primaryKeyColumnName = pkColumnName;
		foreignKeyTableName = fkTableName;
		foreignKeyColumnName = fkColumnName;
	}
	/**
	 * @return String Returns the foreignKeyColumnName.
	 */
	public String getForeignKeyColumnName() {
		return foreignKeyColumnName;
	}
	/**
	 * @return String Returns the foreignKeyTableName.
	 */
	public String getForeignKeyTableName() {
		return foreignKeyTableName;
	}
	/**
	 * @return String Returns the primaryKeyColumnName.
	 */
	public String getPrimaryKeyColumnName() {
		return primaryKeyColumnName;
	}
	/**
	 * @return String Returns the primaryKeyTableName.
	 */
	public String getPrimaryKeyTableName() {
		return primaryKeyTableName;
	}
	/**
	 * @param foreignKeyColumnName Sets the foreignKeyColumnName.
	 */
	public void setForeignKeyColumnName(String foreignKeyColumnName) {
		// All four fields can be changed after construction.
		this.foreignKeyColumnName = foreignKeyColumnName;
	}
	/**
	 * @param foreignKeyTableName Sets the foreignKeyTableName.
	 */
	public void setForeignKeyTableName(String foreignKeyTableName) {
		this.foreignKeyTableName = foreignKeyTableName;
	}
	/**
	 * @param primaryKeyColumnName Sets the primaryKeyColumnName.
	 */
	public void setPrimaryKeyColumnName(String primaryKeyColumnName) {
		this.primaryKeyColumnName = primaryKeyColumnName;
	}
	/**
	 * @param primaryKeyTableName Sets the primaryKeyTableName.
	 */
	public void setPrimaryKeyTableName(String primaryKeyTableName) {
		this.primaryKeyTableName = primaryKeyTableName;
	}

}
