/*
 * Builds a condition that compares one field with one value using a simple operator. The field
 * comes either from a column description or from an explicit name and Java type. init then stores
 * the condition operator, the SIMPLE type and the value, and the clause text comes from the
 * inherited getClause.
 */
package pl.meldetix.scjdbc4jpa.jdbc.where;

import pl.meldetix.scjdbc4jpa.jdbc.beans.JDBCColumnDesc;

/**
 * <p>The Clause is generated with one parameter.
 */
public class ConditionClauseSimple extends ConditionClauseSupport {

	private static final long serialVersionUID = 6801361643123612029L;
	public static final ParamOperatorSimple DEFAULT_SIMPLE_OPERATOR = ParamOperatorSimple.EQ;
	
	public ConditionClauseSimple(final ConditionOperator conditionOperator, final JDBCColumnDesc column
									, final Object value, final Boolean isBinded
									) { 
		super(column);
		init(conditionOperator,value,isBinded, null);
	}
	public ConditionClauseSimple(final ConditionOperator conditionOperator, final JDBCColumnDesc column
			, final Object value, final Boolean isBinded, ParamOperatorSimple operator
			) {
		super(column);
		init(conditionOperator,value,isBinded, operator);
	}
	public ConditionClauseSimple(final ConditionOperator conditionOperator, final String fieldName, final Class<?> fieldType
			, final Object value, final Boolean isBinded, ParamOperatorSimple operator
			) {
		super(fieldName,fieldType); 
		init(conditionOperator,value,isBinded, operator);
	}
	private void init(final ConditionOperator conditionOperator, final Object value, final Boolean isBinded, ParamOperatorSimple operator) { 
		setConditionOperator(conditionOperator);
		setConditionType(ConditionType.SIMPLE);
		setConditionValue(value);
		// Only an explicit false makes the value a literal; null and true keep binding. A null
		// operator falls back to EQ.
		if(isBinded!=null && !isBinded){setValueAsLiteral();}
		if(operator==null){
			operator = DEFAULT_SIMPLE_OPERATOR;
		}
		setParamOperator(operator);
	}
}
