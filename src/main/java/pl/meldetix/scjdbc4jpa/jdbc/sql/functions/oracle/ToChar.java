package pl.meldetix.scjdbc4jpa.jdbc.sql.functions.oracle;

import pl.meldetix.scjdbc4jpa.jdbc.sql.functions.ToCharSupport;

/**
 * Represents TO_CHAR function from Oracle (and may be other) SQL implementation 
 * 
 *
 */
public class ToChar extends ToCharSupport{
	private static final long serialVersionUID = 8594151083288593622L;

	/**
	 * constructor
	 * @param alias
	 * @param arguments
	 */
	public ToChar(String alias, String[] arguments) {
		// The string "TO_CHAR" is the function name the superclass renders, so it must match
		// Oracle spelling.
		super("TO_CHAR",alias, arguments);
	}
}
