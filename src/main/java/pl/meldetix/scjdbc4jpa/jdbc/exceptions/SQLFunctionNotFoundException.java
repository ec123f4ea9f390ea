/*
 * Checked exception, so callers must catch or declare it; constructors forward message and cause
 * to Exception, and the empty one leaves both null.
 */
package pl.meldetix.scjdbc4jpa.jdbc.exceptions;

public class SQLFunctionNotFoundException extends Exception {

	private static final long serialVersionUID = -6818199532152800874L;
	
	public SQLFunctionNotFoundException() {
	}
	
	public SQLFunctionNotFoundException(String message, Throwable cause) {
		super(message, cause);
	}
	
	public SQLFunctionNotFoundException(String message) {
		super(message);
	}
	
	public SQLFunctionNotFoundException(Throwable cause) {
		super(cause);
	}

	
}
