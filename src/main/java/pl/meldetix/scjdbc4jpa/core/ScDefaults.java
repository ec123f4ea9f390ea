/*
 * Constants shared by the implementing classes: default locations, dialect class names, the JNDI
 * default, batch defaults, DML type codes and the SimpleSQLType names accepted as simple column
 * types.
 */
package pl.meldetix.scjdbc4jpa.core;

import pl.meldetix.scjdbc4jpa.jdbc.types.SimpleSQLType;

public interface ScDefaults {

	public final static String DEFAULT_PERSISTENCE_XML_URL_LOCATION = "classpath*:META-INF/", 
	DEFAULT_PERSISTENCE_XML_DIR_LOCATION = "/META-INF/";

	/**
	 * These are fully qualified class names that are compared with the configured dialect name,
	 * and ScEntityManagerFactorySupport treats DefaultDialect as a special case when it sizes
	 * commits.
	 */
	public final static String OracleDialect = "pl.meldetix.scjdbc4jpa.dialect.OracleDialect",
			DefaultDialect = "pl.meldetix.scjdbc4jpa.dialect.DefaultDialect";

	public final static String DetaultJndiName = "java:OraPollDS";
	
	/**
	 * ScEntityManagerFactorySupport starts its commit size at DefaultBatchCommitSize and falls
	 * back to DefaultBatchSize whenever its batch size is negative.
	 */
	public final static int DefaultBatchCommitSize = 15, DefaultBatchSize = 15;
	

	public final static String TRUE = "TRUE", FALSE = "FALSE";

	public final static String INSERT_DML_TYPE = "I", UPDATE_DML_TYPE = "U",
			DELETE_DML_TYPE = "D";

	// ILLEGAL JAVA TYPES
	public final static String[] ILLEGAL_TYPES = { "SET", "LIST", "VECTOR" };

	// RELATIONS TYPE OF COLUMN'S MAPPING
	public final static String
	// PIERWOTNE
	TYPE_SIMPLE = "TS", TYPE_FOREIGN = "TF";

	// PIERWOTNE
	public final static String[] SIMPLE_TYPES = { SimpleSQLType.STRING
			.toString(), SimpleSQLType.INTEGER.toString(),
			SimpleSQLType.INT.toString(), SimpleSQLType.LONG.toString(),
			SimpleSQLType.SHORT.toString(), SimpleSQLType.FLOAT.toString(),
			SimpleSQLType.BIGDECIMAL.toString(), SimpleSQLType.BYTE.toString(),
			SimpleSQLType.BOOLEAN.toString(), SimpleSQLType.DATE.toString(),
			SimpleSQLType.CALENDAR.toString(), SimpleSQLType.CLOB.toString(),
			SimpleSQLType.NCLOB.toString(), SimpleSQLType.BLOB.toString(),
			SimpleSQLType.TIME.toString(), SimpleSQLType.TIMESTAMP.toString() };
}
