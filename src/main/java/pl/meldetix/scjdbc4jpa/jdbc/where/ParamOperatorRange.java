/*
 * Supplies range operator pairs: BETWEEN with NOT BETWEEN, and SIMPLE, whose positive form is an
 * empty string and whose negated form is just NOT.
 */
package pl.meldetix.scjdbc4jpa.jdbc.where;

public enum ParamOperatorRange implements _IParamOperator {
	BETWEEN("BETWEEN", "NOT BETWEEN"),
	SIMPLE("", "NOT");
	
	private final String operator;
	private final String notOperator;
	
	private ParamOperatorRange(String operator, String notOperator) {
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
