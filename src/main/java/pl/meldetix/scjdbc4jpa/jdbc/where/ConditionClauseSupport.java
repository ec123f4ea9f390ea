/*
 * Shared base for WHERE-condition builders. It owns one ConditionParam per instance, through which
 * subclasses record field, type, value, binding mode and comparison operator, plus a condition
 * operator that joins the fragment to the one before it. getOperators resolves negated condition
 * operators into a plain AND or OR plus the comparison's negated text. getClause combines the
 * result with the field and either a bind placeholder or an inline literal. Subclasses set all
 * state in their constructors and override getClause where the value is not a single placeholder
 * or literal.
 */
package pl.meldetix.scjdbc4jpa.jdbc.where;

import java.io.Serializable;

import pl.meldetix.scjdbc4jpa.jdbc.SelectQuery;
import pl.meldetix.scjdbc4jpa.jdbc.beans.JDBCColumnDesc;
import pl.meldetix.scjdbc4jpa.jdbc.types.SimpleSQLType;

public abstract class ConditionClauseSupport implements Serializable {

	private static final long serialVersionUID = -4979213340825727768L;
	
	/**
	 * Created fresh for each instance, so every condition starts from the param's defaults: bound
	 * value, case-sensitive, exclusive bounds.
	 */
	private ConditionParam param = new ConditionParam();
	protected ConditionOperator conditionOperator;
	
	protected ConditionClauseSupport(){	
	}
	protected ConditionClauseSupport(final String fieldName, final Class<?> fieldType) {
		super();
		setField(fieldName);
		setFieldType(fieldType);
	}
	protected ConditionClauseSupport(final JDBCColumnDesc column) {
		super();
		setField(SelectQuery.getFieldName(column));
		setFieldType(column.getColumnType());
	}

	/**
	 * Replaces the whole param and discards anything set earlier; overrideParams instead keeps the
	 * current param and only attaches nested params to it.
	 */
	protected void overrideParam(final ConditionParam param) {
		this.param = param;
	}
	protected void overrideParams(final ConditionParam[] params) {
		getParam().setParams(params);
	}

	public ConditionParam getParam() {
		return param;
	}

	protected void setConditionType(final ConditionType type) {
		this.param.setType(type);
	}
	
	protected void setConditionOperator(final ConditionOperator conditionOperator) {
		this.conditionOperator = conditionOperator;
	}

	protected void setField(final String field) {
		this.param.setField(field);
	}

	/**
	 * Maps the Java class to a SimpleSQLType; a class with no mapping is rejected when the
	 * condition is built.
	 */
	protected void setFieldType(final Class<?> fieldType) {
		final SimpleSQLType type = SimpleSQLType.get(fieldType);
		if(type==null){
			throw new IllegalArgumentException("Niepoprawny typ pola " + fieldType.getName());
		}
		this.param.setFieldType(type);
	}

	protected void setConditionValue(final Object value) {
		this.param.setValue(value);
	}
	
	protected void setValueAsBinded(){
		param.setValueAsBinded();
	}
	
	protected void setValueAsLiteral(){
		param.setValueAsLiteral();
	}
	
	protected void setParamOperator(final _IParamOperator paramOperator){
		this.param.setOperator(paramOperator);
	}

	public String getClause() {
		final Operators operators = getOperators();
		final String operator = operators.getOperator();
		final ConditionOperator conditionOperator = operators.getConditionOperator();
		final StringBuffer out = new StringBuffer();
		final ConditionParam param = getParam();
		out.append(conditionOperator);
		out.append(" "+param.getField());
		out.append(" "+operator);
		// A bound value always renders as a single '?' placeholder, whatever the value holds.
		if(param.isBindedValue()){
			out.append(" ?");
			return out.toString();
		}
		// A literal is appended only when it is a non-null String, as is, with no quoting or
		// escaping; e.g. the Integer 5 throws, while the String "5" is appended.
		if((param.getValue()!=null) && (param.getValue() instanceof String)){
			out.append(" "+(String)param.getValue());
			return out.toString();
		}
		throw new IllegalArgumentException("Jezeli uzywamy literalow to wartosc parametru musi byc nie pustym obiektem klasy java.lang.String ");
	}

	public Operators getOperators() {
		String operator = param.getOperator().getOperator();
		ConditionOperator conditionOperator = this.conditionOperator;
		// Example: ANDNOT with an IN operator yields the pair ("NOT IN", AND); other condition
		// operators pass through unchanged with the positive operator text.
		switch (this.conditionOperator) {
			case ANDNOT:{
				operator = param.getOperator().getNotOperator();
				conditionOperator = ConditionOperator.AND;
			}break;
			case ORNOT:{
				operator = param.getOperator().getNotOperator();
				conditionOperator = ConditionOperator.OR;
			}break;
			default:{}break;
		}
		return new Operators(operator, conditionOperator);
	}
	


	/**
	 * Immutable pair of resolved comparison text and condition operator. The private constructor
	 * means only getOperators creates it, and equals and hashCode compare both fields, treating
	 * null as an ordinary value.
	 */
	public static class Operators {
		private final String operator;
		private final ConditionOperator conditionOperator;
		
		private Operators(final String operator, final ConditionOperator conditionOperator) {
			super();
			this.operator = operator;
			this.conditionOperator = conditionOperator;
		}

		public String getOperator() {
			return operator;
		}

		public ConditionOperator getConditionOperator() {
			return conditionOperator;
		}
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime
					* result
					+ ((conditionOperator == null) ? 0 : conditionOperator
							.hashCode());
			result = prime * result
					+ ((operator == null) ? 0 : operator.hashCode());
			return result;
		}
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			Operators other = (Operators) obj;
			if (conditionOperator == null) {
				if (other.conditionOperator != null)
					return false;
			} else if (!conditionOperator.equals(other.conditionOperator))
				return false;
			if (operator == null) {
				if (other.operator != null)
					return false;
			} else if (!operator.equals(other.operator))
				return false;
			return true;
		}
		
	}
}
