/*
 * Operator pair for boolean conditions: the positive form adds empty text, and the negated form,
 * picked by getOperators for ANDNOT or ORNOT, is NOT.
 */
package pl.meldetix.scjdbc4jpa.jdbc.where;

public enum ParamOperatorBool implements _IParamOperator {
	BOOL("","NOT");

	private final String operator;
	private final String notOperator;
	
	ParamOperatorBool(final String operator, final String notOperator) {
		this.operator = operator;
		this.notOperator = notOperator;
	}
	
	@Override
	public String getOperator() {return operator;}
	@Override
	public String getNotOperator() {return notOperator;}
}
