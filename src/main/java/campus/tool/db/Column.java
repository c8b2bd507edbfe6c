package campus.tool.db;

/**
 * Describes one column of a table: its name, generic type, and whether it takes nulls and is
 * (part of) the primary key.
 */
public class Column {

	/**
	 * Database-independent column types; each DatabaseOperations subclass maps them to its own
	 * java.sql.Types codes.
	 */
	public enum GenericTypes {
		LONGVARBINARY, BINARY, VARBINARY, TEXT, NTEXT, VARCHAR, NVARCHAR, CHAR, NCHAR, NUMBER,
		INTEGER, LONG, DECIMAL, DOUBLE, BOOLEAN, DATE, TIMESTAMP, RAW, UNDEFINED
	}

	private String name;
	private GenericTypes type;
	private boolean nullable;
	private boolean primaryKey;

	public Column(String name, GenericTypes type, boolean nullable, boolean primaryKey) {
		this.name = name;
		this.type = type;
		this.nullable = nullable;
		this.primaryKey = primaryKey;
	}

	public String getName() {
		return name;
	}

	public GenericTypes getType() {
		return type;
	}

	public boolean isNullable() {
		return nullable;
	}

	public boolean isPrimaryKey() {
		return primaryKey;
	}
}
