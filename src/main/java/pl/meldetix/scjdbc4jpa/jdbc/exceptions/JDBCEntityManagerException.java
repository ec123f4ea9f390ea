/*
 * Unchecked exception; the no-argument constructor supplies a fixed default message, while the
 * others pass a message, a cause or both straight to RuntimeException.
 */
package pl.meldetix.scjdbc4jpa.jdbc.exceptions;

public class JDBCEntityManagerException extends RuntimeException {

	private static final long serialVersionUID = 4402962767804201131L;

	public JDBCEntityManagerException() {
		super("Blad entity manager-a");
	}

	public JDBCEntityManagerException(String message, Throwable cause) {
		super(message, cause);
	}

	public JDBCEntityManagerException(String message) {
		super(message);
	}

	public JDBCEntityManagerException(Throwable cause) {
		super(cause);
	}
	
}
