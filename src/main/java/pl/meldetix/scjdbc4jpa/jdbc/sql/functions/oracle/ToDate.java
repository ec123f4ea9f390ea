package pl.meldetix.scjdbc4jpa.jdbc.sql.functions.oracle;

import pl.meldetix.scjdbc4jpa.jdbc.sql.functions.ToDateSupport;

/**
 * Represents TO_DATE function from Oracle (and may be other) SQL implementation 
 * 
 *
 */
public class ToDate extends ToDateSupport{
	private static final long serialVersionUID = 8594151083288593620L;

	/**
	 * constructor
	 * @param alias
	 * @param arguments
	 */
	public ToDate(String alias, String[] arguments) {
		// The string "TO_DATE" is the function name the superclass renders, so it must match
		// Oracle spelling.
		super("TO_DATE",alias, arguments);
	}
}
