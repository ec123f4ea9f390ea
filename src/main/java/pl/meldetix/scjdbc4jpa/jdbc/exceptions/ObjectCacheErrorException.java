/*
 * Checked exception, so callers must catch or declare it; each constructor hands its message,
 * cause or both to Exception, the empty one leaving both null.
 */
package pl.meldetix.scjdbc4jpa.jdbc.exceptions;

public class ObjectCacheErrorException extends Exception {

	private static final long serialVersionUID = 1602501396214379967L;

	public ObjectCacheErrorException() {
		super();
	}

	public ObjectCacheErrorException(String message, Throwable cause) {
		super(message, cause);
	}

	public ObjectCacheErrorException(String message) {
		super(message);
	}

	public ObjectCacheErrorException(Throwable cause) {
		super(cause);
	}
	
}
