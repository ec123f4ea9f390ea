/*
 * Checked exception, so callers must catch or declare it; each constructor forwards its message,
 * cause or both to Exception, and the empty one leaves both null.
 */
package pl.meldetix.scjdbc4jpa.jdbc.exceptions;

public class SQLFunctionImplementationException extends Exception {

	private static final long serialVersionUID = -6818199532152800874L;
	
	public SQLFunctionImplementationException() {
	}
	
	public SQLFunctionImplementationException(String message, Throwable cause) {
		super(message, cause);
	}
	
	public SQLFunctionImplementationException(String message) {
		super(message);
	}
	
	public SQLFunctionImplementationException(Throwable cause) {
		super(cause);
	}

	
}
