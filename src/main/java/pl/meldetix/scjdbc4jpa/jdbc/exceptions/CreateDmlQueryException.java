/*
 * Unchecked exception built from a message alone, or from a message with the Exception that caused
 * it.
 */
package pl.meldetix.scjdbc4jpa.jdbc.exceptions;

public class CreateDmlQueryException extends RuntimeException
{
	private static final long serialVersionUID = -1801535526017691273L;
	public CreateDmlQueryException(String msg)
	{
		super(msg);
	}

	public CreateDmlQueryException(String msg, Exception cause)
	{
		super(msg, cause);
	}
}
