package campus.tool.db;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.apache.log4j.Logger;

/**
 * This is the base class used to perform DB connection, transaction,
 * roll back and commit operations using a DataSource.
 * <p/>
 * If transaction is required commitTransaction() method can be used.
 * setAutoCommit method calls from outside of the BasePeer sub classes for
 * the underlying connection is not allowed.
 * <p/>
 * When designing custom SQL statements handling for auto-commit is one
 * of the problems, BasePeer gives timing control for the use of auto-commit.
 * It is also worth mentioning that BasePeer manages releasing DB connections.
 *
 * @see BaseEntity
 */
public abstract class BasePeer {

	protected Logger logger = Logger.getLogger(BasePeer.class);


	/**
	 * Connecting to a DB is going to be treated as a datasource and this parameter holds the datasource
	 * that implemetation will be using
	 */
	protected DataSource dataSource = null;

	/**
	 * Constructor of the base peer. Datasource should be provided
	 * to do persistence operations
	 *
	 * @param dataSource
	 */
	public BasePeer(DataSource dataSource) {
		this.dataSource = dataSource;
	}


	/**
	 * Use of this flag indicates for BasePeer sub classes that transaction is used
	 * within the code block.
	 */
	private boolean transaction = false;

	/**
	 * Provides a base interface to any BasePeer sub class
	 */
	private Connection connection = null;

	/**
	 * Sets the auto commit property of underlying connection to false.
	 * This way problems with custom SQL handling transactions are
	 * prevented.
	 * Rollsback pending operations in the case of call is issued when
	 * a transaction is on progress
	 *
	 * @throws SQLException
	 */
	public void setTransaction() throws SQLException {

		// Without a held connection only the flag is set. getConnection turns auto-commit off when
		// it later opens one.
		if (connection != null) {
			// Calling setTransaction while a transaction is in progress discards that
			// transaction's uncommitted work.
			if (transaction) {
				connection.rollback();
			}
			connection.setAutoCommit(false);
		}
		transaction = true;
	}

	/**
	 * Rollbacks any transaction in progress and ends the transaction.
	 *
	 * @throws SQLException
	 */
	public void rollbackTransaction() throws SQLException {
		try {
			if (connection != null) {
				connection.rollback();
			}
		} finally {
			// The flag is cleared before releaseConnection, which closes only outside a
			// transaction. This runs even if rollback throws.
			transaction = false;
			releaseConnection();
		}
	}


	/**
	 * Commits all pending transaction actions and ends a transaction.
	 *
	 * @throws SQLException
	 */
	public void commitTransaction() throws SQLException {
		try {
			if (connection != null) {
				connection.commit();
			}
		} finally {
			// As in rollbackTransaction, the connection is released even when commit throws.
			transaction = false;
			releaseConnection();
		}
	}

	/**
	 * Returns the current connection, opening a new one if none is held.
	 * Auto-commit is disabled while a transaction is in progress.
	 *
	 * @return a DB connection as <code>Connection</code>
	 * @throws SQLException
	 */
	protected Connection getConnection() throws SQLException {

		if (connection == null) {
			connection = getNewConnection();

			// A connection from the data source may arrive with auto-commit off and pending work.
			// That work is rolled back before use.
			if (!connection.getAutoCommit()) {
				connection.rollback();
			}

			// Auto-commit is on outside a transaction and off inside one.
			connection.setAutoCommit(!transaction);
		}

		return connection;
	}

	/**
	 * Obtains a new connection from the datasource.
	 *
	 * @return a DB connection as <code>Connection</code>
	 * @throws SQLException
	 */
	private Connection getNewConnection() throws SQLException {
		return dataSource.getConnection();
	}

	/**
	 * Provides transaction session control, this method only releases connection
	 * if there is no transaction in progress.
	 */
	protected void releaseConnection() {
		// Inside a transaction the connection is kept so later calls share it. Outside one, close
		// errors are ignored and the reference is dropped.
		if (!transaction) {
			if (connection != null) {
				try {
					connection.close();
				} catch (SQLException sqle) {
				}
			}
			connection = null;
		}
	}

}//end of BasePeer
