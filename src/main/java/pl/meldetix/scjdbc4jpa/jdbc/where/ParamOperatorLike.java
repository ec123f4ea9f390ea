/*
 * Operator pair for LIKE conditions; getOperators returns LIKE normally and NOT LIKE when the
 * condition operator is ANDNOT or ORNOT.
 */
package pl.meldetix.scjdbc4jpa.jdbc.where;

public enum ParamOperatorLike implements _IParamOperator {
	LIKE("LIKE", "NOT LIKE");

	private final String operator;
	private final String notOperator;
	
	ParamOperatorLike(final String operator, final String notOperator) {
		this.operator = operator;
		this.notOperator = notOperator;
	}
	
	@Override
	public String getOperator() {return operator;}
	@Override
	public String getNotOperator() {return notOperator;}
}
