/*
 * Unchecked exception taking a message and optionally any Throwable, not only an Exception, as its
 * cause.
 */
package pl.meldetix.scjdbc4jpa.jdbc.exceptions;

public class JDBCDaoTemplateException extends RuntimeException
{

	private static final long serialVersionUID = -1801535526017691273L;
	public JDBCDaoTemplateException(String msg)
	{
		super(msg);
	}

	public JDBCDaoTemplateException(String msg, Throwable cause)
	{
		super(msg, cause);
	}
}
