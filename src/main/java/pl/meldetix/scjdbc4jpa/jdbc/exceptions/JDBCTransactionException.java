/*
 * Unchecked exception; the no-argument constructor supplies a fixed default message, while the
 * others pass a message, a cause or both straight to RuntimeException.
 */
package pl.meldetix.scjdbc4jpa.jdbc.exceptions;

public class JDBCTransactionException extends RuntimeException {

	private static final long serialVersionUID = 4402962767804201131L;

	public JDBCTransactionException() {
		super("Blad transakcji");
	}

	public JDBCTransactionException(String message, Throwable cause) {
		super(message, cause);
	}

	public JDBCTransactionException(String message) {
		super(message);
	}

	public JDBCTransactionException(Throwable cause) {
		super(cause);
	}
	
}
