/*
 * Checked exception raised by IDUtils when an entity's identifier cannot be found, read or
 * written, optionally carrying the cause.
 */
package pl.meldetix.entities;

/**
 * Blad odczytu lub zapisu identyfikatora encji.
 */
public class IDUtilsErrorException extends Exception {

	private static final long serialVersionUID = 1L;

	public IDUtilsErrorException(String message) {
		super(message);
	}

	public IDUtilsErrorException(String message, Throwable cause) {
		super(message, cause);
	}
}
