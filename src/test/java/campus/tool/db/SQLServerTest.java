/*
 * Checks the entity layer in BaseCollection against a SQL Server style schema reached through
 * StandInDriver: keys from a sequence procedure, round trips of typed columns, partial updates,
 * update and delete by example, byte reads of a GUID column and SQL run from class resources. The
 * class sets up the schema once and shares one static connection. Each test starts from an empty
 * table. Statement leaks are checked by comparing StandInDriver.openStatements before and after
 * the calls.
 */
package campus.tool.db;

import static campus.tool.db.BaseCollection.*;
import static org.junit.Assert.*;
import static shop.Shop.order;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import campus.tool.db.Column.GenericTypes;
import shop.Shop.Orders;
import shop.Shop.OrdersCollection;
import standin.StandInDriver;

/**
 * The DB layer on SQL Server, through the stand-in driver in stubs/.
 */
public class SQLServerTest {

	static final OrdersCollection ORDERS = OrdersCollection.instance;
	static Connection conn;

	@BeforeClass
	public static void schema() throws Exception {
		Class.forName("standin.StandInDriver");
		conn = DriverManager.getConnection("jdbc:standin:sqlserver:mem:mssql;DB_CLOSE_DELAY=-1", "sa", "sa");
		// The sequence is never reset between tests, so keys keep rising; the save test only
		// relies on the second key being the first plus one.
		execute("create sequence SEQ_ORDERS", conn);
		// the application database's procedure for new keys
		execute("create alias get_next_sequence_value as $$ long next(java.sql.Connection c, String sequence)"
				+ " throws java.sql.SQLException { java.sql.ResultSet rs = c.createStatement()"
				+ ".executeQuery(\"select next value for \" + sequence); rs.next(); return rs.getLong(1); } $$", conn);
		// The columns cover Unicode, long text, binary, small integer, date and GUID types, so
		// each type mapping is read back at least once.
		execute("create table ORDERS (ID BIGINT primary key, CUSTOMER NVARCHAR(100), NOTE TEXT, REMARK NTEXT,"
				+ " PICTURE VARBINARY(1000), PAID TINYINT, CREATED DATETIME, GUID VARCHAR(38))", conn);
	}

	/**
	 * Only rows are removed, not the schema or the sequence.
	 */
	@Before
	public void empty() throws Exception {
		execute("delete from ORDERS", conn);
	}

	@Test
	public void saveTakesKeysFromTheProcedureThenUpdatesNonNullValues() throws Exception {
		int open = StandInDriver.openStatements;
		byte[] picture = {0, 1, (byte) 0xff, 13, 10};
		Orders order = order("CUSTOMER", "Ann", "NOTE", "first", "PICTURE", picture, "PAID", true);
		// A new entity gets its key from the procedure, and save both returns that key and sets it
		// in ID, after which isNew is false.
		Long id = (Long) save(ORDERS, order, conn);
		assertEquals(id, order.get("ID"));
		assertFalse(order.isNew());
		assertEquals(Long.valueOf(id + 1), save(ORDERS, order("CUSTOMER", "Bob", "PAID", false), conn));
		// Two inserts through the procedure must leave the openStatements counter where it was.
		assertEquals(open, StandInDriver.openStatements);

		BaseEntity back = selectByPrimaryKey(ORDERS, id, conn);
		assertEquals("first", back.get("NOTE"));
		assertArrayEquals(picture, (byte[]) back.get("PICTURE"));
		assertEquals(Boolean.TRUE, back.get("PAID"));
		assertEquals(Boolean.FALSE, selectByPrimaryKey(ORDERS, id + 1, conn).get("PAID"));
		// A raw query shows how the boolean is stored: true is read back as Boolean.TRUE but sits
		// in the TINYINT column as 1.
		ResultSet rs = conn.createStatement().executeQuery("select PAID from ORDERS where ID = " + id);
		rs.next();
		assertEquals(1, rs.getInt(1));

		back.set("CUSTOMER", "Anna");
		// NOTE is set to null, yet after the save it still reads "first", so a save of an existing
		// row leaves null values out of the update.
		back.set("NOTE", null);
		assertEquals(id, save(ORDERS, back, conn));
		back = selectByPrimaryKey(ORDERS, id, conn);
		assertEquals("Anna", back.get("CUSTOMER"));
		assertEquals("first", back.get("NOTE"));

		// The second entity gives the values to set and the third the rows to match; here REMARK
		// becomes "seen" on Bob's row only.
		update(ORDERS, order("REMARK", "seen"), order("CUSTOMER", "Bob"), conn);
		assertEquals("seen", select(ORDERS, order("CUSTOMER", "Bob"), conn).get(0).get("REMARK"));
		assertEquals(2, selectAll(ORDERS, conn).size());
		delete(ORDERS, order("CUSTOMER", "Bob"), conn);
		assertEquals(1, selectAll(ORDERS, conn).size());
	}

	@Test
	public void uniqueidentifierIsReadAsItsStoredBytes() throws Exception {
		execute("insert into ORDERS (ID, GUID) values (100, '{6F9619FF-8B86-D011-B42D-00C04FC964FF}')", conn);
		byte[] stored = {(byte) 0xFF, 0x19, (byte) 0x96, 0x6F, (byte) 0x86, (byte) 0x8B, 0x11, (byte) 0xD0,
				(byte) 0xB4, 0x2D, 0x00, (byte) 0xC0, 0x4F, (byte) 0xC9, 0x64, (byte) 0xFF};
		// The row holds the braced text form, yet the entity returns this 16-byte array rather
		// than the text that was inserted.
		assertArrayEquals(stored, (byte[]) selectByPrimaryKey(ORDERS, 100L, conn).get("GUID"));
	}

	@Test
	public void runsSqlFromResources() throws Exception {
		HashMap<String, String> placeholders = new HashMap<String, String>();
		// Placeholders and parameters are empty, and pick.sql is looked up next to this test
		// class.
		ResultSet rs = executeQueryFromResource(getClass(), "pick.sql", placeholders, new ArrayList<Parameter>(), conn);
		rs.next();
		assertEquals("mssql", rs.getString("SOURCE"));

		// The caller owns the statement behind the returned ResultSet and must close it; the count
		// is sampled only afterwards.
		rs.getStatement().close();
		int open = StandInDriver.openStatements;
		ArrayList<Parameter> params = new ArrayList<Parameter>();
		// An OUT parameter starts with a null value, and after the call its getValue holds what
		// the procedure returned: "hello" comes back as "HELLO".
		Parameter loud = new Parameter("loud", GenericTypes.VARCHAR, null, Parameter.Mode.OUT);
		params.add(loud);
		params.add(new Parameter("text", GenericTypes.VARCHAR, "hello"));
		executeCallFromResource(getClass(), "shout.sql", placeholders, params, conn);
		assertEquals("HELLO", loud.getValue());
		assertEquals(open, StandInDriver.openStatements);
	}
}
