package pl.meldetix.scjdbc4jpa.jdbc.where;

/**
 * Operator logiczny laczacy warunek z poprzednimi. ANDNOT i ORNOT zamieniane sa na AND i OR
 * z zaprzeczonym operatorem parametru (ConditionClauseSupport.getOperators()).
 */
public enum ConditionOperator {
	/**
	 * The text is inserted into SQL as is, so ANDNOT yields "AND NOT" and ORNOT yields "OR NOT".
	 */
	AND("AND"),
	OR("OR"),
	ANDNOT("AND NOT"),
	ORNOT("OR NOT");

	private final String operator;

	private ConditionOperator(String operator) {
		this.operator = operator;
	}

	public String getOperator() {
		return operator;
	}

	/**
	 * toString returns the same SQL text, so a constant can be concatenated straight into a
	 * clause.
	 */
	@Override
	public String toString() {
		return operator;
	}
}
