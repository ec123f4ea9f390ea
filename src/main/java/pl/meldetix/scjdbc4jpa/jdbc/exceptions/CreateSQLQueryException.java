/*
 * Checked exception, so callers must catch or declare it; constructors forward message and cause
 * to Exception, and the empty one leaves both null.
 */
package pl.meldetix.scjdbc4jpa.jdbc.exceptions;

public class CreateSQLQueryException extends Exception {

	private static final long serialVersionUID = -6818199532152800874L;
	
	public CreateSQLQueryException() {
	}
	
	public CreateSQLQueryException(String message, Throwable cause) {
		super(message, cause);
	}
	
	public CreateSQLQueryException(String message) {
		super(message);
	}
	
	public CreateSQLQueryException(Throwable cause) {
		super(cause);
	}

	
}
