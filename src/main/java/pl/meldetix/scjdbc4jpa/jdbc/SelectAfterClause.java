/*
 * Enumeration with a single constant, DISTINCT.
 */
package pl.meldetix.scjdbc4jpa.jdbc;

public enum SelectAfterClause {
	
	DISTINCT
	
}
