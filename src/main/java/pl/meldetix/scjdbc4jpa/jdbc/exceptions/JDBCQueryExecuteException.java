/*
 * Unchecked exception taking a message and optionally any Throwable, not only an Exception, as its
 * cause.
 */
package pl.meldetix.scjdbc4jpa.jdbc.exceptions;

public class JDBCQueryExecuteException extends RuntimeException
{

	private static final long serialVersionUID = -1801535526017691273L;
	public JDBCQueryExecuteException(String msg)
	{
		super(msg);
	}

	public JDBCQueryExecuteException(String msg, Throwable cause)
	{
		super(msg, cause);
	}
}
