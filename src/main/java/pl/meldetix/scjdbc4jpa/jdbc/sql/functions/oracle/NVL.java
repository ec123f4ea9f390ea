/*
 * Hands the return type, the SQL name NVL, the alias and the arguments to NVLSupport, adding
 * nothing else.
 */
package pl.meldetix.scjdbc4jpa.jdbc.sql.functions.oracle;

import pl.meldetix.scjdbc4jpa.jdbc.sql.functions.NVLSupport;

public class NVL extends NVLSupport {
	private static final long serialVersionUID = 8594151083288593621L;

	public NVL(Class<?> returnType,String alias, String[] arguments) {
		super(returnType,"NVL",alias, arguments);
	}

}
