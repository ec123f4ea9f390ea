/*
 * Marks a column as from the entity's own table or a joined one.
 */
package pl.meldetix.scjdbc4jpa.jdbc.beans;

public enum JDBCColumnSourceType {
	MAIN,
	FOREIGN
}
