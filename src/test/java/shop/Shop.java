/*
 * Defines the entity and collection classes for the ORDERS and ORDER_ITEM tables. Each collection
 * supplies its table name, sequence name and column list, and createEntity returns a new entity of
 * its own kind. The order helper builds a filled Orders from alternating column names and values.
 */
package shop;

import java.util.HashMap;

import campus.tool.db.BaseCollection;
import campus.tool.db.BaseEntity;
import campus.tool.db.Column;
import campus.tool.db.Column.GenericTypes;

/**
 * Entities and collections of the tests' ORDERS and ORDER_ITEM tables, written as DBTool writes
 * them (in a package of their own, over the library's public surface).
 */
public class Shop {

	public static class Orders extends BaseEntity {
		private static final long serialVersionUID = 1L;
		/**
		 * Returned as is by getValues. OrderItem inherits it as well.
		 */
		protected HashMap<String, Object> values = new HashMap<String, Object>();

		public HashMap<String, Object> getValues() {
			return values;
		}
	}

	public static class OrdersCollection extends BaseCollection {
		public static String TABLE_NAME = "ORDERS";
		public static String SEQUENCE_NAME = "SEQ_ORDERS";
		public static Column[] COLUMNS = {
			new Column("ID", GenericTypes.LONG, false, true),
			new Column("CUSTOMER", GenericTypes.VARCHAR, true, false),
			new Column("NOTE", GenericTypes.TEXT, true, false),
			new Column("REMARK", GenericTypes.NTEXT, true, false),
			new Column("PICTURE", GenericTypes.LONGVARBINARY, true, false),
			new Column("PAID", GenericTypes.BOOLEAN, true, false),
			new Column("CREATED", GenericTypes.TIMESTAMP, true, false),
			new Column("GUID", GenericTypes.RAW, true, false),
		};
		public static OrdersCollection instance = new OrdersCollection();

		protected BaseEntity createEntity() {
			return new Orders();
		}

		protected Column[] getColumns() {
			return COLUMNS;
		}

		protected String getTableName() {
			return TABLE_NAME;
		}

		protected String getSequenceName() {
			return SEQUENCE_NAME;
		}
	}

	/**
	 * Adds no fields, so it reuses the values map from Orders. OrderItemCollection.createEntity
	 * returns instances of this class.
	 */
	public static class OrderItem extends Orders {
		private static final long serialVersionUID = 1L;
	}

	public static class OrderItemCollection extends BaseCollection {
		public static Column[] COLUMNS = {
			new Column("ID", GenericTypes.LONG, false, true),
			new Column("ORDER_ID", GenericTypes.LONG, false, false),
			new Column("QUANTITY", GenericTypes.INTEGER, true, false),
		};
		public static OrderItemCollection instance = new OrderItemCollection();

		protected BaseEntity createEntity() {
			return new OrderItem();
		}

		protected Column[] getColumns() {
			return COLUMNS;
		}

		protected String getTableName() {
			return "ORDER_ITEM";
		}

		protected String getSequenceName() {
			return "SEQ_ORDER_ITEM";
		}
	}

	/**
	 * Reads the arguments two at a time as a name and a value. For example, order("ID", 1L,
	 * "PAID", true) makes two set calls. An odd count throws ArrayIndexOutOfBoundsException at the
	 * last name, and a name that is not a String throws ClassCastException.
	 */
	public static Orders order(Object... columnsAndValues) {
		Orders order = new Orders();
		for (int i = 0; i < columnsAndValues.length; i += 2) {
			order.set((String) columnsAndValues[i], columnsAndValues[i + 1]);
		}
		return order;
	}
}
