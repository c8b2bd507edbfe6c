package campus.tool.db;

import java.io.Serializable;
import java.util.HashMap;

/**
 * This is the base class that represents the DATA in a table. All classes that
 * implements this class will have a representation of data on a table. Well
 * Known patterns like VO(Value Object) or DTO(Data Transfer Object) fits this
 * description well. Values collection is implemented as a
 * <code>HashMap</code>, simply a key, value pair that is being used for fast access
 * to values of type <code>Object</code>. Key is the name of a column in the
 * underlying table.
 */
public abstract class BaseEntity implements Serializable {

	/**
	 * Values is a <code>HashMap</code> for change tracking and storage of
	 * values for entities.
	 *
	 * @return Returns the values.
	 */
	public abstract HashMap<String, Object> getValues();


	/**
	 * New Object represents the position of the entity that is referred to
	 * within the entity space. This is a control for new entities that will
	 * be inserted into the storage device. Default value is <code>true</code>
	 * and it will be set <code>false</code> once the entity is inserted
	 * into the storage device.
	 */
	protected boolean newObject = true;


	/**
	 * Get the column value that corresponds to the column name supplied
	 *
	 * @param colName name of the column whose value is to be retrieved
	 * @return <code>Object</code> representing the value in the member whose name
	 *         corresponds to the column name at that instant.
	 *         <p/>
	 *         A stored <code>NullObject</code> is returned as <code>null</code>. Null Object
	 *         pattern is only used to perform the DB column value management.
	 * @see NullObject
	 */
	public Object get(String colName) {
		Object o = getValues().get(colName);
		// A stored NullObject and an absent key both come back as null. Only containsKey on
		// getValues() tells them apart.
		return (o instanceof NullObject ? null : o);
	}


	/**
	 * Set a value for a column name supplied. A <code>null</code> value is stored
	 * as a <code>NullObject</code>.
	 *
	 * @param colName name of the column whose value is to be set
	 * @param value   the value to store
	 */
	public void set(String colName, Object value) {
		// A null is stored as a NullObject so the key stays in the map. This keeps a column
		// explicitly set to null distinct from one never set.
		if (value == null) {
			value = new NullObject();
		}
		getValues().put(colName, value);
	}

	/**
	 * Returns the newObject.
	 *
	 * @return <code>boolean</code>
	 */
	public boolean isNew() {
		return newObject;
	}

	/**
	 * Sets the newObject.
	 *
	 * @param newObject The newObject to set.
	 */
	public void setNew(boolean newObject) {
		this.newObject = newObject;
	}

}//end of BaseEntity
