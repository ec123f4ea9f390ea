package pl.meldetix.scjdbc4jpa.jpa;

import java.sql.Connection;
import java.sql.SQLException;

import javax.persistence.EntityTransaction;
import javax.persistence.PersistenceException;
import javax.persistence.RollbackException;

/**
 * <p>
 * Transaction realization for JPA {@link Connection}
 * </p>
 * 
 */
public class JpaTransaction implements EntityTransaction {

	private Connection conn;

	private String sqlErrorMessage;

	private int sqlErrorCode;

	private boolean active = false;

	private boolean rollbackOnly = false;

	/**
	 * Every operation resets the status first, so the error fields describe only the most recent
	 * call.
	 */
	private void cleanErrorStatus() {
		this.sqlErrorCode = 0;
		this.sqlErrorMessage = "OK";
	}

	/**
	 * 
	 * @param conn
	 */
	public JpaTransaction(Connection conn) {
		this.conn = conn;
	}

	/**
	 * 
	 * @see javax.persistence.EntityTransaction#begin()
	 */
	@Override
	public void begin() {
		cleanErrorStatus();
		try {
			// Turning off auto-commit starts the transaction, unmarked; active stays false if this
			// fails.
			this.conn.setAutoCommit(false);
			this.active = true;
			this.rollbackOnly = false;
		} catch (SQLException e) {
			// The vendor code is negated and stored, e.g. code 942 is stored as -942, and the
			// error is thrown.
			this.sqlErrorCode = 0 - e.getErrorCode();
			this.sqlErrorMessage = "[ORA" + this.sqlErrorCode + "] " + e.getMessage();
			throw new PersistenceException(this.sqlErrorMessage, e);
		}
	}

	@Override
	public void commit() {
		// A transaction marked rollback-only is rolled back instead, as EntityTransaction requires.
		if (this.rollbackOnly) {
			rollback();
			throw new RollbackException("Transaction marked as rollback-only");
		}
		cleanErrorStatus();
		try {
			this.conn.commit();
			this.active = false;
		} catch (SQLException e) {
			this.sqlErrorCode = 0 - e.getErrorCode();
			this.sqlErrorMessage = "[ORA" + this.sqlErrorCode + "] " + e.getMessage();
			throw new RollbackException(this.sqlErrorMessage, e);
		}
	}

	@Override
	public boolean getRollbackOnly() {
		return this.rollbackOnly;
	}

	@Override
	public boolean isActive() {
		return this.active;
	}

	@Override
	public void rollback() {
		cleanErrorStatus();
		try {
			this.conn.rollback();
			this.active = false;
		} catch (SQLException e) {
			this.sqlErrorCode = 0 - e.getErrorCode();
			this.sqlErrorMessage = "[ORA" + this.sqlErrorCode + "] " + e.getMessage();
		}
	}

	@Override
	public void setRollbackOnly() {
		this.rollbackOnly = true;
	}

	public Connection getConnection() {
		return this.conn;
	}

	/**
	 * @return the sqlErrorMessage
	 */
	public String getSqlErrorMessage() {
		return this.sqlErrorMessage;
	}

	/**
	 * @return the sqlErrorCode
	 */
	public int getSqlErrorCode() {
		return this.sqlErrorCode;
	}
}
