/*
 * Unchecked exception; the no-argument constructor supplies a fixed default message, while the
 * others pass a message, a cause or both straight to RuntimeException.
 */
package pl.meldetix.scjdbc4jpa.jdbc.exceptions;

public class CachedObjectException extends RuntimeException {

	private static final long serialVersionUID = 4402962767804201131L;

	public CachedObjectException() {
		super("Blad keszowanego obiektu");
	}

	public CachedObjectException(String message, Throwable cause) {
		super(message, cause);
	}

	public CachedObjectException(String message) {
		super(message);
	}

	public CachedObjectException(Throwable cause) {
		super(cause);
	}
	
}
