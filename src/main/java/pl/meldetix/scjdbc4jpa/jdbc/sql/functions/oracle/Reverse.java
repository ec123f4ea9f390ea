/*
 * Hands the return type, the SQL name REVERSE, the alias and the arguments to ReverseSupport,
 * adding nothing else.
 */
package pl.meldetix.scjdbc4jpa.jdbc.sql.functions.oracle;

import pl.meldetix.scjdbc4jpa.jdbc.sql.functions.ReverseSupport;

public class Reverse extends ReverseSupport {
	private static final long serialVersionUID = 8594151083288593621L;

	public Reverse(Class<?> returnType,String alias, String[] arguments) {
		super(returnType,"REVERSE",alias, arguments);
	}

}
