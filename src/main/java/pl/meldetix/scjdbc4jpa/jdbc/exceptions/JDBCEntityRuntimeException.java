/*
 * Unchecked exception with no empty constructor: both constructors take a message, one also a
 * cause.
 */
package pl.meldetix.scjdbc4jpa.jdbc.exceptions;

public class JDBCEntityRuntimeException extends RuntimeException {

	private static final long serialVersionUID = 6964249761100175531L;

	public JDBCEntityRuntimeException(String message, Throwable cause) {
		super(message, cause);
	}

	public JDBCEntityRuntimeException(String message) {
		super(message);
	}
	
	
}
