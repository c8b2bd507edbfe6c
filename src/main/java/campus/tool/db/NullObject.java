/*
 * Serializable placeholder for a NULL value, printed by toString as NULL.
 */
package campus.tool.db;

import java.io.Serializable;

/**
 * Represents a NULL value.
 *
 */
class NullObject implements Serializable {
	private static final long serialVersionUID = 1L;

	public NullObject() {
	}

	public String toString() {
		return "NULL";
	}
}
