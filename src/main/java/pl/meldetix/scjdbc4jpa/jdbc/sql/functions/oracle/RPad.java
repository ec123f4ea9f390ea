/*
 * Hands the SQL name RPAD, the alias and the arguments to RPadSupport and adds nothing else.
 */
package pl.meldetix.scjdbc4jpa.jdbc.sql.functions.oracle;

import pl.meldetix.scjdbc4jpa.jdbc.sql.functions.RPadSupport;

public class RPad extends RPadSupport {
	private static final long serialVersionUID = 8594151083288593623L;

	public RPad(String alias, String[] arguments) {
		super("RPAD", alias, arguments);
	}

}
