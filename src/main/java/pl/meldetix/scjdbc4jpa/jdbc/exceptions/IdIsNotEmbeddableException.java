/*
 * Checked exception, so callers must catch or declare it; each constructor forwards its message,
 * cause or both, and the empty one leaves both null.
 */
package pl.meldetix.scjdbc4jpa.jdbc.exceptions;

public class IdIsNotEmbeddableException extends Exception {

	private static final long serialVersionUID = -6818199532152800874L;
	
	public IdIsNotEmbeddableException() {
	}
	
	public IdIsNotEmbeddableException(String message, Throwable cause) {
		super(message, cause);
	}
	
	public IdIsNotEmbeddableException(String message) {
		super(message);
	}
	
	public IdIsNotEmbeddableException(Throwable cause) {
		super(cause);
	}

	
}
