/*
 * Checked exception, so callers must catch or declare it; constructors forward message and cause
 * to Exception, and the empty one leaves both null.
 */
package pl.meldetix.scjdbc4jpa.jdbc.exceptions;

public class ObjectIsNotEntityException extends Exception {

	private static final long serialVersionUID = -6818199532152800874L;
	
	public ObjectIsNotEntityException() {
	}
	
	public ObjectIsNotEntityException(String message, Throwable cause) {
		super(message, cause);
	}
	
	public ObjectIsNotEntityException(String message) {
		super(message);
	}
	
	public ObjectIsNotEntityException(Throwable cause) {
		super(cause);
	}

	
}
