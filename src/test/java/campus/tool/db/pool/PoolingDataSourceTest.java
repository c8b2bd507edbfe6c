/*
 * Exercises PoolingDataSource through its three ways of being configured: the four-argument
 * constructor, a Properties object and setters. It then checks reuse of returned connections, the
 * pooled and overall limits with a wait timeout, the discarding of broken connections, and the
 * monitor closing idle or expired ones. It also checks that the monitor thread does not hold the
 * JVM open, that settings freeze once connections are handed out, and that bad drivers or URLs are
 * refused. The monitor works in the background, so closing is polled for rather than checked at
 * once.
 */
package campus.tool.db.pool;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import org.junit.Test;

/**
 * The pool's rules, met through PoolingDataSource over H2's own driver. Each test has its own
 * database URL, and so its own pool and monitor.
 */
public class PoolingDataSourceTest {

	/**
	 * Every pool from this helper runs "select 1" as its validation query.
	 */
	static PoolingDataSource source(String database) {
		PoolingDataSource source = new PoolingDataSource("org.h2.Driver", "jdbc:h2:mem:" + database, "sa", "sa");
		source.setValidationQuery("select 1");
		return source;
	}

	@Test
	public void closedConnectionsAreHandedOutAgain() throws Exception {
		PoolingDataSource source = source("reuse");
		Connection first = source.getConnection();
		first.close();
		Connection second = source.getConnection();
		// Close hands the same connection object back to the pool rather than closing it, so the
		// next caller gets that object, still open and usable.
		assertSame(first, second);
		assertFalse(second.isClosed());
		assertTrue(second.createStatement().executeQuery("select 1").next());
	}

	@Test
	public void pastTheMaximumConnectionsAreNotPooledThenCallersTimeOut() throws Exception {
		Properties props = new Properties();
		props.setProperty(PoolingDataSource.PROPERTY_DRIVER_NAME, "org.h2.Driver");
		props.setProperty(PoolingDataSource.PROPERTY_DB_URL, "jdbc:h2:mem:limits");
		props.setProperty(PoolingDataSource.PROPERTY_DB_USER, "sa");
		props.setProperty(PoolingDataSource.PROPERTY_DB_PASSWORD, "sa");
		props.setProperty(PoolingDataSource.PROPERTY_CONNECTION_TEST_QUERY, "select 1");
		// One connection is pooled and at most two exist in all. The third request waits for the
		// timeout and fails; the assertion below needs at least 1000 ms, so the value 1 counts
		// seconds.
		props.setProperty(PoolingDataSource.PROPERTY_MAX_CONNECTION_COUNT, "1");
		props.setProperty(PoolingDataSource.PROPERTY_ALL_CONNECTIONS_LIMIT, "2");
		props.setProperty(PoolingDataSource.PROPERTY_CONNECTION_WAIT_TIMEOUT, "1");
		PoolingDataSource source = new PoolingDataSource(props);
		Connection pooled = source.getConnection();
		// The second connection lies past the pooled maximum but within the overall limit of two,
		// so it is a distinct object.
		Connection notPooled = source.getConnection();
		assertNotSame(pooled, notPooled);

		long start = System.currentTimeMillis();
		try {
			source.getConnection();
			fail();
		} catch (SQLException e) {
			assertEquals("Timeout waiting for connection!", e.getMessage());
		}
		assertTrue(System.currentTimeMillis() - start >= 1000);

		// the monitor closes the not pooled connection once it is given back, and keeps the other
		pooled.close();
		notPooled.close();
		awaitClosed(notPooled);
		assertFalse(pooled.isClosed());
		// The pooled connection survives its return and is handed out again.
		assertSame(pooled, source.getConnection());
	}

	@Test
	public void brokenConnectionsAreDiscarded() throws Exception {
		PoolingDataSource source = source("broken");
		Connection broken = source.getConnection();
		// Closing the unwrapped connection leaves the pool's wrapper holding a dead connection;
		// after it is returned, the pool must not hand it out again.
		broken.unwrap(Connection.class).close();
		broken.close();
		Connection next = source.getConnection();
		assertNotSame(broken, next);
		assertTrue(next.createStatement().executeQuery("select 1").next());
	}

	/**
	 * Polls up to 50 times at 100 ms, about five seconds, because the monitor closes connections
	 * in the background.
	 */
	static void awaitClosed(Connection c) throws Exception {
		for (int i = 0; i < 50 && !c.isClosed(); i++) {
			Thread.sleep(100);
		}
		assertTrue(c.isClosed());
	}

	@Test
	public void theMonitorClosesIdleAndExpiredConnections() throws Exception {
		PoolingDataSource idle = source("idle");
		// With an idle time of 0, a connection is closed by the monitor as soon as it is back in
		// the pool.
		idle.setConnectionIdleTime(0);
		idle.setLoginTimeout(1);
		Connection given = idle.getConnection();
		given.close();
		awaitClosed(given);

		PoolingDataSource expiring = source("expiring");
		expiring.setConnectionExpireTime(0);
		expiring.setLoginTimeout(1);
		// With an expire time of 0, even a connection still on loan, never given back, is closed
		// by the monitor.
		awaitClosed(expiring.getConnection());
	}

	/**
	 * Counts the live threads that are not daemons, since those alone keep the JVM running.
	 */
	static int nonDaemonThreads() {
		int count = 0;
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			count += t.isDaemon() ? 0 : 1;
		}
		return count;
	}

	@Test
	public void aPoolWithoutPasswordStartsAMonitorThatLetsTheJvmEnd() throws Exception {
		int running = nonDaemonThreads();
		PoolingDataSource source = new PoolingDataSource();
		source.setDriverClassName("org.h2.Driver");
		source.setUrl("jdbc:h2:mem:nopassword");
		source.setUserName("sa");
		source.setValidationQuery("select 1");
		source.getConnection().close();
		// The count may not grow, so any thread the pool started must be a daemon.
		assertTrue(nonDaemonThreads() <= running);
	}

	@Test(expected = UnsupportedOperationException.class)
	public void settingsAreFixedOnceInUse() throws Exception {
		PoolingDataSource source = source("fixed");
		source.getConnection().close();
		// After the first connection, changing a setting throws UnsupportedOperationException.
		source.setMaximumConnectionCount(10);
	}

	@Test
	public void badDriverOrUrlIsRefused() throws Exception {
		// A blank driver name and an empty URL are refused only when a connection is asked for,
		// not at construction.
		for (PoolingDataSource source : new PoolingDataSource[] {
				new PoolingDataSource(" ", "jdbc:h2:mem:bad", "sa", "sa"),
				new PoolingDataSource("org.h2.Driver", "", "sa", "sa")}) {
			try {
				source.getConnection();
				fail();
			} catch (IllegalArgumentException expected) {
			}
		}
		try {
			new PoolingDataSource("no.such.Driver", "jdbc:h2:mem:bad", "sa", "sa").getConnection();
			fail();
		} catch (SQLException e) {
			// An unknown driver class comes back as an SQLException whose message names the class.
			assertTrue(e.getMessage(), e.getMessage().contains("no.such.Driver"));
		}
	}
}
