/*
 * Checked exception declared by _IDmlQuery's batch, update and isOracleStatement methods, so their
 * callers must handle it; constructors forward message and cause to Exception.
 */
package pl.meldetix.scjdbc4jpa.jdbc.exceptions;

public class ExecuteSQLQueryException extends Exception {

	private static final long serialVersionUID = -6818199532152800874L;
	
	public ExecuteSQLQueryException() {
	}
	
	public ExecuteSQLQueryException(String message, Throwable cause) {
		super(message, cause);
	}
	
	public ExecuteSQLQueryException(String message) {
		super(message);
	}
	
	public ExecuteSQLQueryException(Throwable cause) {
		super(cause);
	}

	
}
