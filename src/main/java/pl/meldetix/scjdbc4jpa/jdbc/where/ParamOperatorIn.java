/*
 * Operator pair for IN conditions; getOperators returns IN normally and NOT IN when the condition
 * operator is ANDNOT or ORNOT.
 */
package pl.meldetix.scjdbc4jpa.jdbc.where;

public enum ParamOperatorIn implements _IParamOperator {
	IN("IN", "NOT IN");

	private final String operator;
	private final String notOperator;
	
	ParamOperatorIn(final String operator, final String notOperator) {
		this.operator = operator;
		this.notOperator = notOperator;
	}
	
	@Override
	public String getOperator() {return operator;}
	@Override
	public String getNotOperator() {return notOperator;}
}
