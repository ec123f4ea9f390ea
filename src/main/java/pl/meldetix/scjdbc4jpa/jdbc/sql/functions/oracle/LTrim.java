/*
 * Hands the SQL name LTRIM, the alias and the arguments to LTrimSupport and adds nothing else.
 */
package pl.meldetix.scjdbc4jpa.jdbc.sql.functions.oracle;

import pl.meldetix.scjdbc4jpa.jdbc.sql.functions.LTrimSupport;

public class LTrim extends LTrimSupport {
	private static final long serialVersionUID = 8594151083288593623L;

	public LTrim(String alias, String[] arguments) {
		super("LTRIM",alias, arguments);
	}

}
