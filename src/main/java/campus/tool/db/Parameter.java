package campus.tool.db;

/**
 * A named bind variable (:name) of an SQL resource. OUT parameters of a call get the value the
 * call returned.
 */
public class Parameter {

	public enum Mode { IN, OUT }

	public Mode mode = Mode.IN;

	private String name;
	private Column.GenericTypes type;
	private Object value;

	/**
	 * 1-based position in the statement, set by BaseCollection.setParamIndexes.
	 */
	private Integer index;

	/**
	 * @param name  variable name without the leading ':'
	 * @param type  generic type
	 * @param value value to bind
	 */
	public Parameter(String name, Column.GenericTypes type, Object value) {
		this.name = name;
		this.type = type;
		this.value = value;
	}

	public Parameter(String name, Column.GenericTypes type, Object value, Mode mode) {
		this(name, type, value);
		this.mode = mode;
	}

	public String getName() {
		return name;
	}

	public Column.GenericTypes getType() {
		return type;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public Integer getIndex() {
		return index;
	}

	public void setIndex(Integer index) {
		this.index = index;
	}
}
