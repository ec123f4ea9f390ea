/*
 * Supplies the SQL null-test operator pair used by the where package: IS for the positive form, IS
 * NOT for the negated one.
 */
package pl.meldetix.scjdbc4jpa.jdbc.where;

public enum ParamOperatorNull implements _IParamOperator {
	IS("IS", "IS NOT");
	
	private final String operator;
	private final String notOperator;
	
	private ParamOperatorNull(String operator, String notOperator) {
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
