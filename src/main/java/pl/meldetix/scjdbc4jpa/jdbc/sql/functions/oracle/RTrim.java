/*
 * Hands the SQL name RTRIM, the alias and the arguments to RTrimSupport and adds nothing else.
 */
package pl.meldetix.scjdbc4jpa.jdbc.sql.functions.oracle;

import pl.meldetix.scjdbc4jpa.jdbc.sql.functions.RTrimSupport;

public class RTrim extends RTrimSupport {
	private static final long serialVersionUID = 8594151083288593623L;

	public RTrim(String alias, String[] arguments) {
		super("RTRIM",alias, arguments);
	}

}
