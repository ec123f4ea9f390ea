/*
 * Enumerates three ordered levels, FIRST to THIRD, with ordinals 0 to 2.
 */
package pl.meldetix.scjdbc4jpa.jdbc.utils;

public enum JDBCEntityParserLevel {
	FIRST,
	SECOND,
	THIRD
}
