package pl.meldetix.scjdbc4jpa.jdbc.sql.functions.oracle;

import pl.meldetix.scjdbc4jpa.jdbc.sql.functions.ToNumberSupport;

/**
 * Represents TO_NUMBER function from Oracle (and may be other) SQL implementation 
 * 
 *
 */
public class ToNumber extends ToNumberSupport{
	private static final long serialVersionUID = 8594151083288593623L;

	/**
	 * constructor
	 * @param alias
	 * @param arguments
	 */
	public ToNumber(String alias, String[] arguments) {
		// The string "TO_NUMBER" is the function name the superclass renders, so it must match
		// Oracle spelling.
		super("TO_NUMBER", alias, arguments);
	}

}
