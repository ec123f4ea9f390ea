/*
 * Unchecked exception whose no-argument constructor fills in a fixed default message; the other
 * constructors pass a caller's message, a cause or both to RuntimeException unchanged.
 */
package pl.meldetix.scjdbc4jpa.jdbc.exceptions;

public class EntityNotJetSavedIdDbException extends RuntimeException {

	private static final long serialVersionUID = 4402962767804201131L;

	public EntityNotJetSavedIdDbException() {
		super("Encja jeszcze nie została zapisana w bazie danych");
	}

	public EntityNotJetSavedIdDbException(String message, Throwable cause) {
		super(message, cause);
	}

	public EntityNotJetSavedIdDbException(String message) {
		super(message);
	}

	public EntityNotJetSavedIdDbException(Throwable cause) {
		super(cause);
	}
	
}
