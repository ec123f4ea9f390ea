package pl.meldetix.scjdbc4jpa;

import java.sql.Connection;

import javax.sql.DataSource;

import org.hsqldb.jdbc.JDBCDataSource;

import pl.meldetix.scjdbc4jpa.jdbc.JDBCEntityManagerFactory;
import pl.meldetix.scjdbc4jpa.jdbc.ddl.TableCreator;
import pl.meldetix.scjdbc4jpa.jdbc.utils.JDBCEntityParserLevel;
import pl.meldetix.scjdbc4jpa.jdbc.utils.JDBCPersistenceEntityParser;

/**
 * In-process HSQLDB databases for the tests; each database is created with user SA and
 * password "secret", the password that the test settings file holds encoded, in Oracle syntax
 * mode, because the tables that TableCreator writes use NUMBER columns, and with row versions,
 * so that a test that fails inside a transaction does not block the next one.
 */
public final class Db {

	private Db() {
	}

	public static DataSource dataSource(String name) {
		JDBCDataSource ds = new JDBCDataSource();
		// A mem: database lives only in this JVM, and the name keeps each test class on its own
		// tables. Oracle syntax and MVCC are switched on in the URL.
		ds.setUrl("jdbc:hsqldb:mem:" + name + ";sql.syntax_ora=true;hsqldb.tx=mvcc");
		ds.setUser("SA");
		ds.setPassword("secret");
		return ds;
	}

	/** A factory started from the test settings file on a new database with the given tables. */
	public static JDBCEntityManagerFactory factory(String name, Class<?>... tables) throws Exception {
		// Each call starts a new factory on the named database, and then the tables are created in
		// the given order.
		DataSource ds = dataSource(name);
		JDBCEntityManagerFactory emf = new JDBCEntityManagerFactory();
		emf.setDataSource(ds);
		emf.afterPropertiesSet();
		Connection conn = ds.getConnection();
		for (Class<?> table : tables) {
			new TableCreator(emf.getDbDialect()).createDataStore(conn,
					JDBCPersistenceEntityParser.getTable(table, JDBCEntityParserLevel.FIRST));
		}
		conn.close();
		return emf;
	}

	/**
	 * Statements run in the given order on one connection, with a single commit after the last
	 * one.
	 */
	public static void sql(DataSource ds, String... statements) throws Exception {
		Connection conn = ds.getConnection();
		for (String statement : statements) {
			conn.createStatement().execute(statement);
		}
		conn.commit();
		conn.close();
	}
}
