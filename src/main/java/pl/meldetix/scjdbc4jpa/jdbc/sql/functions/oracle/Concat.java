/*
 * Oracle CONCAT function whose SQL text is built with the || operator rather than a function call.
 */
package pl.meldetix.scjdbc4jpa.jdbc.sql.functions.oracle;

import pl.meldetix.scjdbc4jpa.jdbc.sql.functions.ConcatSupport;

public class Concat extends ConcatSupport {
	private static final long serialVersionUID = 8594151083288593623L;

	public Concat(String alias, String[] arguments) {
		super("CONCAT", alias, arguments);
	}
	
	/**
	 * Joins the arguments with the Oracle concatenation operator '||'.
	 */
	@Override
	public String getClause(){
		StringBuffer clause = new StringBuffer();
		clause.append("(");
		int i=0;
		for (String argument : arguments) {
			
			// The separator goes before every argument but the first, so {"a","b"} gives "(a ||
			// b)" and an empty array gives "()".
			clause.append(((i!=0)?" || ":"")+argument);
			i++;
		}
		clause.append(")");
		return clause.toString();
	}

}
