/*
 * Supplies comparison operators, each paired with its logical complement rather than a NOT prefix,
 * so negating GT yields <= and EQ yields !=.
 */
package pl.meldetix.scjdbc4jpa.jdbc.where;

public enum ParamOperatorSimple implements _IParamOperator {
	GT(">", "<="),
	LT("<", ">="),
	EQ("=", "!="),
	GEQ(">=", "<"),
	LEQ("<=", ">");
	
	private final String operator;
	private final String notOperator;
	
	private ParamOperatorSimple(String operator, String notOperator) {
		this.operator = operator;
		this.notOperator = notOperator;
	}

	@Override
	public String getOperator() {
		return operator;
	}
	
	@Override
	public String getNotOperator() {
		return notOperator;
	}
}
