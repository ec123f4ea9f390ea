/*
 * Common contract giving each operator's SQL text in plain and negated form.
 */
package pl.meldetix.scjdbc4jpa.jdbc.where;

public interface _IParamOperator {
	String getOperator();
	String getNotOperator();
}
