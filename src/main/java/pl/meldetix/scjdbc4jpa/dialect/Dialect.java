/*
 * Names the supported database engines. getEmClass maps each constant to its DialectSupport
 * subclass, and getDialect maps a class back by reading its DialectAnnotation.
 */
package pl.meldetix.scjdbc4jpa.dialect;

/**
 * Typy rozpoznawanych dialektow JDBC
 *
 */
public enum Dialect {
    ORACLE, MYSQL, POSTGRESQL, HSQL, DEFAULT;

    /**
     * DEFAULT maps to DefaultDialect, the class that carries its annotation.
     */
    public Class<?> getEmClass() {
	switch (this) {
	case ORACLE:
	    return OracleDialect.class;
	case MYSQL:
	    return MySQLDialect.class;
	case POSTGRESQL:
	    return PostgreSQLDialect.class;
	case HSQL:
	    return HyperSQLDialect.class;
	case DEFAULT:
	default:
	    return DefaultDialect.class;
	}
    }

    public static Dialect getDialect(Class<?> emClass) {
	if (emClass.getAnnotation(DialectAnnotation.class) != null) {
	    return (emClass.getAnnotation(DialectAnnotation.class)).value();
	}
	// Classes without the annotation, such as DialectSupport itself, yield null.
	return null;
    }
}
