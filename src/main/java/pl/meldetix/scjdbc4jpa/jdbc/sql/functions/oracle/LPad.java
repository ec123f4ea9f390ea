/*
 * Hands the SQL name LPAD, the alias and the arguments to LPadSupport and adds nothing else.
 */
package pl.meldetix.scjdbc4jpa.jdbc.sql.functions.oracle;

import pl.meldetix.scjdbc4jpa.jdbc.sql.functions.LPadSupport;

public class LPad extends LPadSupport {
	private static final long serialVersionUID = 8594151083288593623L;

	public LPad(String alias, String[] arguments) {
		super("LPAD", alias, arguments);
	}

}
