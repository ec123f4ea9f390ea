/*
 * Hands the SQL name LOWER, the alias and the arguments to ToLowerCaseSupport and adds nothing
 * else.
 */
package pl.meldetix.scjdbc4jpa.jdbc.sql.functions.oracle;

import pl.meldetix.scjdbc4jpa.jdbc.sql.functions.ToLowerCaseSupport;

public class ToLowerCase extends ToLowerCaseSupport {
	private static final long serialVersionUID = 8594151083288593622L;

	public ToLowerCase(String alias, String[] arguments) {
		super("LOWER", alias, arguments);
	}

}
