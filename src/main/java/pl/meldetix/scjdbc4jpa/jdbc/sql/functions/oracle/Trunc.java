/*
 * Hands the return type, the SQL name TRUNC, the alias and the arguments to TruncSupport, adding
 * nothing else.
 */
package pl.meldetix.scjdbc4jpa.jdbc.sql.functions.oracle;

import pl.meldetix.scjdbc4jpa.jdbc.sql.functions.TruncSupport;

public class Trunc extends TruncSupport {
	private static final long serialVersionUID = 8594151083288593621L;

	public Trunc(Class<?> returnType,String alias, String[] arguments) {
		super(returnType,"TRUNC",alias, arguments);
	}

}
