/*
 * Holds everything one WHERE condition needs in order to be rendered: its kind, comparison
 * operator, field name and SQL type, value or bounds, SQL functions, binding mode and nested
 * conditions. Setters are package-private, so only classes in this package fill it in, while any
 * caller can read it through the public getters. Which fields matter depends on the type. Simple
 * conditions use value, function conditions use function and value, and range-function conditions
 * use the lower and upper bound, function and inclusive fields.
 */
package pl.meldetix.scjdbc4jpa.jdbc.where;

import java.io.Serializable;
import java.util.Arrays;

import pl.meldetix.scjdbc4jpa.jdbc.sql.functions._IFunction;
import pl.meldetix.scjdbc4jpa.jdbc.types.SimpleSQLType;

public class ConditionParam implements Serializable {

	private static final long serialVersionUID = -7492912988120274823L;
	
	private ConditionType type;
	private _IParamOperator operator;
	private String field;
	private SimpleSQLType fieldType;
	/**
	 * Holds the bound or literal value; for function conditions it is either the Object[] of bind
	 * arguments or the String[] of function arguments.
	 */
	private Object value;
	private boolean isCaseSensitive = true;
	private _IFunction function;
	/**
	 * Stays true until setValueAsLiteral is called; isBindedValue and isLiteralValue always return
	 * opposite answers.
	 */
	private boolean isBindValue = true; // domyslnie wartosci powiazane sa przez bindowanie.
	/**
	 * For range conditions, the bounds hold the bind-argument arrays passed to the constructors,
	 * stored by reference.
	 */
	private Object lowerBound;
	private _IFunction lowerFunction;
	private Object upperBound;
	private _IFunction upperFunction;
	/**
	 * Both bounds default to exclusive; a range condition renders BETWEEN only when both have been
	 * set to true.
	 */
	private boolean inclusiveLower = false;
	private boolean inclusiveUpper = false;
	/**
	 * Nested conditions attached through overrideParams; null unless they are set.
	 */
	private ConditionParam[] params;
	
	public ConditionType getType() {
		return type;
	}
	void setType(final ConditionType type) {
		this.type = type;
	}
	public _IParamOperator getOperator() {
		return operator;
	}
	void setOperator(final _IParamOperator operator) {
		this.operator = operator;
	}
	public String getField() {
		return field;
	}
	void setField(final String field) {
		this.field = field;
	}
	public SimpleSQLType getFieldType() {
		return fieldType;
	}
	void setFieldType(final SimpleSQLType fieldType) {
		this.fieldType = fieldType;
	}
	public ConditionParam[] getParams() {
		return params;
	}
	void setParams(ConditionParam[] params) {
		this.params = params;
	}
	public boolean isBindedValue() {
		return isBindValue;
	}
	public boolean isLiteralValue() {
		return !isBindValue;
	}
	void setValueAsBinded(){
		isBindValue = true;
	}
	
	void setValueAsLiteral(){
		isBindValue = false;
	}
	public Object getValue() {
		return value;
	}
	void setValue(final Object value) {
		this.value = value;
	}
	
	public Object getLowerBound() {
		return lowerBound;
	}
	void setLowerBound(Object lowerBound) {
		this.lowerBound = lowerBound;
	}
	
	public Object getUpperBound() {
		return upperBound;
	}
	void setUpperBound(Object upperBound) {
		this.upperBound = upperBound;
	}
	
	public boolean isInclusiveLower() {
		return inclusiveLower;
	}
	void setInclusiveLower(boolean inclusiveLower) {
		this.inclusiveLower = inclusiveLower;
	}
	
	public boolean isInclusiveUpper() {
		return inclusiveUpper;
	}
	
	void setInclusiveUpper(boolean inclusiveUpper) {
		this.inclusiveUpper = inclusiveUpper;
	}
	public _IFunction getFunction() {
		return function;
	}
	void setFunction(_IFunction function) {
		this.function = function;
	}
	
	public boolean isCaseSensitive() {
		return this.isCaseSensitive;
	}
	
	void setCaseSensitive(final boolean isCaseSensitive) {
		this.isCaseSensitive = isCaseSensitive;
	}
	
	public _IFunction getLowerFunction() {
		return lowerFunction;
	}
	void setLowerFunction(_IFunction lowerFunction) {
		this.lowerFunction = lowerFunction;
	}
	public _IFunction getUpperFunction() {
		return upperFunction;
	}
	void setUpperFunction(_IFunction upperFunction) {
		this.upperFunction = upperFunction;
	}
	/**
	 * Arrays.toString prints nested params element by element and prints a null array as null.
	 */
	@Override
	public String toString() {
		return "ConditionParam [field=" + field + ", fieldType=" + fieldType
				+ ", function=" + function + ", inclusiveLower="
				+ inclusiveLower + ", inclusiveUpper=" + inclusiveUpper
				+ ", isBindValue=" + isBindValue + ", isCaseSensitive="
				+ isCaseSensitive + ", lowerBound=" + lowerBound
				+ ", lowerFunction=" + lowerFunction + ", operator=" + operator
				+ ", params=" + Arrays.toString(params) + ", type=" + type
				+ ", upperBound=" + upperBound + ", upperFunction="
				+ upperFunction + ", value=" + value + "]";
	}
}
