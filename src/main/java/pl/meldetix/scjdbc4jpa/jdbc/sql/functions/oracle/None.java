/*
 * Hands the return type, the name "None", the alias and the arguments to NoneSupport, adding
 * nothing else.
 */
package pl.meldetix.scjdbc4jpa.jdbc.sql.functions.oracle;

import pl.meldetix.scjdbc4jpa.jdbc.sql.functions.NoneSupport;

public class None extends NoneSupport {
	private static final long serialVersionUID = 8594151083288593621L;

	public None(Class<?> returnType,String alias, String[] arguments) {
		super(returnType,"None",alias, arguments);
	}

}
