/*
 * Checks the static BaseCollection operations, BasePeer transactions and PoolingDataSource on an
 * Oracle dialect served by StandInDriver, an in-memory database reached through a
 * jdbc:standin:oracle URL. One static connection made in schema() is shared by every test except
 * the pool test. Each test starts with both tables emptied, but the sequences keep counting, so
 * keys only grow. Entities and collections come from shop.Shop, where order builds an entity from
 * column-value pairs. StandInDriver's counters of open statements and temporary LOBs let the tests
 * check that each statement and LOB is released.
 */
package campus.tool.db;

import static campus.tool.db.BaseCollection.*;
import static org.junit.Assert.*;
import static shop.Shop.order;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.sql.DataSource;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import campus.tool.db.Column.GenericTypes;
import campus.tool.db.pool.PoolingDataSource;
import shop.Shop.OrderItemCollection;
import shop.Shop.Orders;
import shop.Shop.OrdersCollection;
import standin.StandInDriver;

/**
 * The DB layer on Oracle, through the stand-in driver in stubs/.
 */
public class OracleTest {

	/**
	 * DB_CLOSE_DELAY=-1 keeps the in-memory database alive while no connection is open, so the
	 * pool's own connections find the schema and the rows.
	 */
	static final String URL = "jdbc:standin:oracle:mem:oracle;DB_CLOSE_DELAY=-1";
	static final OrdersCollection ORDERS = OrdersCollection.instance;
	static Connection conn;

	@BeforeClass
	public static void schema() throws Exception {
		Class.forName("standin.StandInDriver");
		conn = DriverManager.getConnection(URL, "sa", "sa");
		execute("create sequence SEQ_ORDERS", conn);
		execute("create sequence SEQ_ORDER_ITEM", conn);
		// The check on NOTE lets a test make the LOB write fail on purpose. The CLOB, NCLOB, BLOB
		// and RAW columns cover the types that go as LOBs or bytes.
		execute("create table ORDERS (ID NUMBER(19) primary key, CUSTOMER VARCHAR2(100),"
				+ " NOTE CLOB check (NOTE not like 'refused%'), REMARK NCLOB,"
				+ " PICTURE BLOB, PAID NUMBER(1), CREATED TIMESTAMP, GUID RAW(16))", conn);
		execute("create table ORDER_ITEM (ID NUMBER(19) primary key, ORDER_ID NUMBER(19), QUANTITY NUMBER(10))", conn);
	}

	@Before
	public void empty() throws SQLException {
		execute("delete from ORDER_ITEM", conn);
		execute("delete from ORDERS", conn);
	}

	/**
	 * Returns the key that save gives back, which for ORDERS is the Long drawn from SEQ_ORDERS.
	 */
	static Long save(Object... columnsAndValues) throws Exception {
		return (Long) BaseCollection.save(ORDERS, order(columnsAndValues), conn);
	}

	static List<Object> ids(List<BaseEntity> entities) {
		List<Object> ids = new ArrayList<Object>();
		for (BaseEntity e : entities) {
			ids.add(e.get("ID"));
		}
		return ids;
	}

	@Test
	public void saveInsertsWithTheSequenceKeyThenUpdates() throws Exception {
		// 10000 characters is beyond Oracle's 4000-byte VARCHAR2 limit, so the NOTE value only
		// round-trips if it goes as a CLOB.
		char[] note = new char[10000];
		Arrays.fill(note, 'n');
		// The zero, 0xff and CR LF bytes check that the BLOB comes back byte for byte.
		byte[] picture = {0, 1, (byte) 0xff, 13, 10};
		Orders order = order("CUSTOMER", "Ann", "NOTE", new String(note), "REMARK", "žluťoučký kůň",
				"PICTURE", picture, "PAID", true);
		Long id = (Long) BaseCollection.save(ORDERS, order, conn);

		// The sequence's current value equals the returned key, which shows the insert took its ID
		// from SEQ_ORDERS and wrote it back into the entity.
		ResultSet rs = conn.createStatement().executeQuery("select SEQ_ORDERS.CURRVAL from dual");
		rs.next();
		assertEquals(rs.getLong(1), id.longValue());
		assertEquals(id, order.get("ID"));
		assertFalse(order.isNew());
		BaseEntity back = selectByPrimaryKey(ORDERS, id, conn);
		assertEquals(new String(note), back.get("NOTE"));
		assertEquals("žluťoučký kůň", back.get("REMARK"));
		assertArrayEquals(picture, (byte[]) back.get("PICTURE"));
		assertEquals(Boolean.TRUE, back.get("PAID"));
		assertNull(back.get("CREATED"));

		// The entity is no longer new, so this save updates the same row: the returned key is
		// unchanged and the table still holds one row.
		order.set("CUSTOMER", "Bob");
		order.set("NOTE", "second");
		assertEquals(id, BaseCollection.save(ORDERS, order, conn));
		back = selectByPrimaryKey(ORDERS, id, conn);
		assertEquals("Bob", back.get("CUSTOMER"));
		assertEquals("second", back.get("NOTE"));
		assertEquals(1, selectAll(ORDERS, conn).size());

		// a LOB value the database refuses fails the save, and auto-commit is on again
		try {
			// The refused value surfaces as an IOException, not as an SQLException.
			BaseCollection.save(ORDERS, order("CUSTOMER", "Cy", "NOTE", "refused"), conn);
			fail();
		} catch (IOException expected) {
		}
		assertTrue(conn.getAutoCommit());
	}

	@Test
	public void selectUpdateAndDeleteByEntities() throws Exception {
		Long ann = save("CUSTOMER", "Ann", "PAID", true);
		Long bob = save("CUSTOMER", "Bob", "PAID", false);
		Long nobody = save("PAID", false);

		// A null in the example entity matches rows where CUSTOMER is null, so only nobody is
		// found; the null is not dropped from the condition.
		assertEquals(Arrays.asList(nobody), ids(select(ORDERS, order("CUSTOMER", null), conn)));
		// PAID false matches bob and nobody, and ID desc lists nobody first because later saves
		// get higher keys.
		assertEquals(Arrays.asList(nobody, bob), ids(select(ORDERS, order("PAID", false), "ID desc", conn)));
		assertEquals(Arrays.asList(ann, bob, nobody), ids(selectAll(ORDERS, "ID", conn)));
		assertEquals(Arrays.asList(bob), ids(mapQuery("select * from ORDERS where CUSTOMER = 'Bob'", ORDERS, conn)));

		Timestamp t = Timestamp.valueOf("2024-05-01 10:00:00");
		// LOB values are bound as temporary LOBs, freed once the update has run
		int lobs = StandInDriver.temporaryLobs;
		// The first entity holds the new values and the second holds the condition; here the
		// condition picks bob's row.
		update(ORDERS, order("CREATED", t, "NOTE", "late", "REMARK", "pozdě", "PICTURE", new byte[] {7}),
				order("CUSTOMER", "Bob"), conn);
		assertEquals(lobs, StandInDriver.temporaryLobs);
		// A Timestamp works in the condition as well, matching the row that was just stamped.
		update(ORDERS, order("CUSTOMER", "Robert"), order("CREATED", t), conn);
		BaseEntity robert = selectByPrimaryKey(ORDERS, bob, conn);
		assertEquals("Robert", robert.get("CUSTOMER"));
		assertEquals(t, robert.get("CREATED"));
		assertEquals("late", robert.get("NOTE"));
		assertEquals("pozdě", robert.get("REMARK"));
		assertArrayEquals(new byte[] {7}, (byte[]) robert.get("PICTURE"));

		// Deleting by example and then by key leaves only nobody, and looking up a key with no row
		// gives null.
		delete(ORDERS, order("CUSTOMER", "Robert"), conn);
		deleteByPrimaryKey(ORDERS, ann, conn);
		assertEquals(Arrays.asList(nobody), ids(selectAll(ORDERS, conn)));
		assertNull(selectByPrimaryKey(ORDERS, ann, conn));
	}

	@Test
	public void mapQueryFillsSeveralCollectionsFromOneRow() throws Exception {
		Long ann = save("CUSTOMER", "Ann");
		BaseEntity item = order("ORDER_ID", ann, "QUANTITY", 3);
		BaseCollection.save(OrderItemCollection.instance, item, conn);

		// With several collections, each result row becomes one entity per collection, in the
		// order given, each filled with the columns that collection knows.
		ArrayList<BaseEntity[]> rows = mapQuery("select o.CUSTOMER, i.ORDER_ID, i.QUANTITY from ORDERS o"
				+ " join ORDER_ITEM i on i.ORDER_ID = o.ID", new BaseCollection[] {ORDERS, OrderItemCollection.instance}, conn);
		assertEquals(1, rows.size());
		assertEquals("Ann", rows.get(0)[0].get("CUSTOMER"));
		assertEquals(ann, rows.get(0)[1].get("ORDER_ID"));
		// QUANTITY, a NUMBER(10), comes back as an Integer, since assertEquals boxes 3 to Integer
		// and an Integer equals nothing else. The NUMBER(19) keys come back as Long.
		assertEquals(3, rows.get(0)[1].get("QUANTITY"));
	}

	@Test
	public void runsSqlFromResources() throws Exception {
		Long ann = save("CUSTOMER", "Ann", "PAID", true);
		Long ann2 = save("CUSTOMER", "Ann", "PAID", true);
		save("CUSTOMER", "Ann", "PAID", false);
		// This customer text looks like a bind variable but is plain data; the query below leaves
		// it out, just as it leaves out the unpaid row.
		save("CUSTOMER", ":customer", "PAID", true);
		// The counters are taken now and compared at the end, so every statement and temporary LOB
		// opened in between must be closed or freed.
		int open = StandInDriver.openStatements, lobs = StandInDriver.temporaryLobs;

		// bound by the order of the variables in the text, not of the list
		ArrayList<Parameter> params = new ArrayList<Parameter>();
		params.add(new Parameter("paid", GenericTypes.BOOLEAN, true));
		params.add(new Parameter("customer", GenericTypes.VARCHAR, "Ann"));
		HashMap<String, String> placeholders = new HashMap<String, String>();
		// #ORDER# is replaced as text in the SQL before binding, and ID desc puts ann2 before ann.
		placeholders.put("#ORDER#", "ID desc");
		assertEquals(Arrays.asList(ann2, ann),
				ids(executeQueryFromResource(ORDERS, getClass(), "orders.sql", placeholders, params, conn)));
		// Index 1 for the second list entry means :customer comes first in the statement text.
		assertEquals(Integer.valueOf(1), params.get(1).getIndex());

		// Without a collection, the raw ResultSet comes back and closing its statement is left to
		// the caller, which the lines after do.
		ResultSet rs = executeQueryFromResource(getClass(), "orders.sql", placeholders, params, conn);
		rs.next();
		assertEquals(ann2, mapResultSet(rs, ORDERS).get("ID"));
		rs.getStatement().close();
		rs = executeQueryFromResource(getClass(), "pick.sql", placeholders, new ArrayList<Parameter>(), conn);
		rs.next();
		assertEquals("oracle", rs.getString("SOURCE"));
		rs.getStatement().close();

		params.clear();
		params.add(new Parameter("name", GenericTypes.VARCHAR, "Anna"));
		params.add(new Parameter("id", GenericTypes.LONG, ann));
		// Returns the count of rows updated, which is 1 for the single key.
		assertEquals(1, executeUpdateFromResource(getClass(), "rename.sql", placeholders, params, conn));
		assertEquals("Anna", selectByPrimaryKey(ORDERS, ann, conn).get("CUSTOMER"));

		params.clear();
		// An OUT parameter starts with no value; after the call it holds what the call returned,
		// here the text in upper case.
		Parameter loud = new Parameter("loud", GenericTypes.VARCHAR, null, Parameter.Mode.OUT);
		params.add(loud);
		params.add(new Parameter("text", GenericTypes.VARCHAR, "hello"));
		executeCallFromResource(getClass(), "shout.sql", placeholders, params, conn);
		assertEquals("HELLO", loud.getValue());

		params.clear();
		// A TEXT parameter goes as a temporary LOB, which the counter check below requires to be
		// freed.
		params.add(new Parameter("note", GenericTypes.TEXT, "long"));
		params.add(new Parameter("id", GenericTypes.LONG, ann));
		executeUpdateFromResource(getClass(), "note.sql", placeholders, params, conn);
		assertEquals("long", selectByPrimaryKey(ORDERS, ann, conn).get("NOTE"));
		// every statement is closed, and every temporary LOB freed
		assertEquals(open, StandInDriver.openStatements);
		assertEquals(lobs, StandInDriver.temporaryLobs);

		// and every resource file
		int files = new File("/proc/self/fd").list().length;
		for (int i = 0; i < 20; i++) {
			returnQueryFromResource(getClass(), "note.sql", conn);
		}
		assertTrue(new File("/proc/self/fd").list().length < files + 10);
	}

	/** A DAO as an application writes one. */
	static class OrdersPeer extends BasePeer {
		OrdersPeer(DataSource dataSource) {
			super(dataSource);
		}

		Long save(String customer) throws Exception {
			try {
				return (Long) BaseCollection.save(ORDERS, order("CUSTOMER", customer), getConnection());
			} finally {
				releaseConnection();
			}
		}
	}

	@Test
	public void peerCommitsAndRollsBackOverThePool() throws Exception {
		// With both limits at 1, the pool has a single connection, so every later step depends on
		// the previous one having released it.
		PoolingDataSource dataSource = new PoolingDataSource("standin.StandInDriver", URL, "sa", "sa");
		dataSource.setValidationQuery("select 1 from dual");
		dataSource.setMaximumConnectionCount(1);
		dataSource.setAllConnectionsLimit(1);
		dataSource.setLoginTimeout(1);
		OrdersPeer peer = new OrdersPeer(dataSource);

		// The rolled-back row is gone, the committed one is kept, and the save made outside any
		// transaction is committed on its own.
		peer.setTransaction();
		Long gone = peer.save("Gone");
		peer.rollbackTransaction();
		peer.setTransaction();
		Long kept = peer.save("Kept");
		peer.commitTransaction();
		Long single = peer.save("Single");

		// the one connection of the pool is free again: the peer released it each time
		Connection c = dataSource.getConnection();
		assertNull(selectByPrimaryKey(ORDERS, gone, c));
		assertEquals("Kept", selectByPrimaryKey(ORDERS, kept, c).get("CUSTOMER"));
		assertEquals("Single", selectByPrimaryKey(ORDERS, single, c).get("CUSTOMER"));
		c.close();
	}

	@Test(expected = UnsupportedOperationException.class)
	public void otherDatabasesAreRefused() throws Exception {
		// A plain H2 URL, which does not go through StandInDriver, is refused by selectAll with an
		// UnsupportedOperationException.
		selectAll(ORDERS, DriverManager.getConnection("jdbc:h2:mem:plain"));
	}
}
