/*
 * Unchecked exception that carries a message and, through the second constructor, the Exception
 * that caused it.
 */
package pl.meldetix.scjdbc4jpa.jdbc.exceptions;

public class BindParamException extends RuntimeException
{

	private static final long serialVersionUID = -1801535526017691273L;
	public BindParamException(String msg)
	{
		super(msg);
	}

	public BindParamException(String msg, Exception cause)
	{
		super(msg, cause);
	}
}
