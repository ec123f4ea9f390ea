package pl.meldetix.scjdbc4jpa.jpa;

import java.sql.Connection;
import java.sql.SQLException;

import javax.persistence.EntityTransaction;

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
			// Turning off auto-commit starts the transaction; active stays false if this fails.
			this.conn.setAutoCommit(false);
			this.active = true;
		} catch (SQLException e) {
			// Errors are not thrown; the vendor code is negated and stored, e.g. code 942 is
			// stored as -942, so callers must check getSqlErrorCode after each call.
			this.sqlErrorCode = 0 - e.getErrorCode();
			this.sqlErrorMessage = "[ORA" + this.sqlErrorCode + "] " + e.getMessage();
		}
	}

	@Override
	public void commit() {
		cleanErrorStatus();
		try {
			this.conn.commit();
			this.active = false;
		} catch (SQLException e) {
			this.sqlErrorCode = 0 - e.getErrorCode();
			this.sqlErrorMessage = "[ORA" + this.sqlErrorCode + "] " + e.getMessage();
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
