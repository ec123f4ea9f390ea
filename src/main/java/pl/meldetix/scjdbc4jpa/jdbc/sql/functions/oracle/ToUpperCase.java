/*
 * Hands the SQL name UPPER, the alias and the arguments to ToUpperCaseSupport and adds nothing
 * else.
 */
package pl.meldetix.scjdbc4jpa.jdbc.sql.functions.oracle;

import pl.meldetix.scjdbc4jpa.jdbc.sql.functions.ToUpperCaseSupport;

public class ToUpperCase extends ToUpperCaseSupport {
	private static final long serialVersionUID = 8594151083288593622L;

	public ToUpperCase(String alias, String[] arguments) {
		super("UPPER", alias, arguments);
	}

}
