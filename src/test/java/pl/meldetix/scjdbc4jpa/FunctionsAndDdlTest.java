/*
 * Checks that conditions wrapped in SQL functions select the right DEPT rows under the HSQL and
 * ORACLE dialects, and that a sequence made for the Oracle dialect advances by one. factory builds
 * the DEPT table and seeds three rows (1 'sales', 2 'it', 3 'HR'). ids runs a single condition
 * through em.find and returns the matching ids. assertFunctionsSelect runs two function conditions
 * against those rows and is shared by both tests.
 */
package pl.meldetix.scjdbc4jpa;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import pl.meldetix.paging.PagedResultSupport;
import pl.meldetix.scjdbc4jpa.core.ScDefaults;
import pl.meldetix.scjdbc4jpa.dialect.Dialect;
import pl.meldetix.scjdbc4jpa.jdbc.JDBCEntityManager;
import pl.meldetix.scjdbc4jpa.jdbc.JDBCEntityManagerFactory;
import pl.meldetix.scjdbc4jpa.jdbc.ResultRow;
import pl.meldetix.scjdbc4jpa.jdbc.beans.JDBCColumnDesc;
import pl.meldetix.scjdbc4jpa.jdbc.ddl.SequenceCreator;
import pl.meldetix.scjdbc4jpa.jdbc.ddl.TableCreator;
import pl.meldetix.scjdbc4jpa.jdbc.sql.functions.Function;
import pl.meldetix.scjdbc4jpa.jdbc.utils.JDBCEntityParserLevel;
import pl.meldetix.scjdbc4jpa.jdbc.utils.JDBCPersistenceEntityParser;
import pl.meldetix.scjdbc4jpa.jdbc.where.ConditionClauseRangeFx;
import pl.meldetix.scjdbc4jpa.jdbc.where.ConditionClauseSimpleFx;
import pl.meldetix.scjdbc4jpa.jdbc.where.ConditionClauseSupport;
import pl.meldetix.scjdbc4jpa.jdbc.where.ConditionOperator;
import pl.meldetix.scjdbc4jpa.model.Dept;

/**
 * SQL functions in conditions for the HSQL dialect, and for the ORACLE dialect on HSQLDB in
 * Oracle syntax mode; the table comes from TableCreator (HSQL, as HSQLDB cannot parse Oracle's
 * DROP ... PURGE) and the sequence from SequenceCreator.
 */
public class FunctionsAndDdlTest {

	/**
	 * A null dialectName leaves the dialect to the factory itself. The table is created on a
	 * connection of its own, which is closed before Db.sql inserts the seed rows.
	 */
	private static JDBCEntityManagerFactory factory(String name, String dialectName) throws Exception {
		JDBCEntityManagerFactory emf = new JDBCEntityManagerFactory();
		if (dialectName != null) {
			emf.setDialectName(dialectName);
		}
		emf.setDataSource(Db.dataSource(name));
		emf.afterPropertiesSet();
		Connection conn = emf.getDataSource().getConnection();
		// Dept is parsed at FIRST level, so the DDL is built from DEPT's own columns only.
		new TableCreator(Dialect.HSQL).createDataStore(conn, JDBCPersistenceEntityParser.getTable(Dept.class, JDBCEntityParserLevel.FIRST));
		conn.close();
		Db.sql(emf.getDataSource(), "INSERT INTO DEPT (id, name) VALUES (1, 'sales')", "INSERT INTO DEPT (id, name) VALUES (2, 'it')",
				"INSERT INTO DEPT (id, name) VALUES (3, 'HR')");
		return emf;
	}

	/**
	 * No page and no sort clause are given. The ids are sorted so the assertions do not depend on
	 * the order the database returns rows in.
	 */
	private static List<Long> ids(JDBCEntityManager em, ConditionClauseSupport condition) throws Exception {
		PagedResultSupport<ResultRow> result = em.find(Dept.class, null, new ConditionClauseSupport[] { condition }, null);
		List<Long> out = new ArrayList<Long>();
		for (ResultRow row : result.getResult()) {
			out.add(((Dept) row.getEntity()).getId());
		}
		Collections.sort(out);
		return out;
	}

	private static void assertFunctionsSelect(JDBCEntityManagerFactory emf, Dialect dialect) throws Exception {
		JDBCEntityManager em = (JDBCEntityManager) emf.createEntityManager();
		JDBCColumnDesc name = em.getTableDefinition(Dept.class).getColumn("name");
		// Only row 1 holds 'sales', so matching 'SALES' through ToLowerCase must find exactly that
		// row.
		assertEquals("[1]", ids(em, new ConditionClauseSimpleFx(ConditionOperator.AND, name, Function.ToLowerCase,
				new String[] { "?" }, "SALES", dialect)).toString());
		assertEquals("[3]", ids(em, new ConditionClauseRangeFx(ConditionOperator.AND, name,
				Function.ToUpperCase, new String[] { "?" }, "a", true, Function.ToUpperCase, new String[] { "?" }, "m", true, true, dialect)).toString());
		em.close();
	}

	@Test
	public void hsqlFunctionsSelectRows() throws Exception {
		// Passing null as the dialect name exercises the factory's default while the conditions
		// are still built for Dialect.HSQL.
		assertFunctionsSelect(factory("fxhsql", null), Dialect.HSQL);
	}

	@Test
	public void oracleFunctionsTablesAndSequences() throws Exception {
		JDBCEntityManagerFactory emf = factory("fxora", ScDefaults.OracleDialect);
		// The dialect name given to the factory must resolve to Dialect.ORACLE before any
		// condition is built with it.
		assertEquals(Dialect.ORACLE, emf.getDbDialect());
		assertFunctionsSelect(emf, Dialect.ORACLE);
		Connection conn = emf.getDataSource().getConnection();
		// The sequence is made on the same HSQLDB database running in Oracle syntax mode, so
		// NEXTVAL and DUAL are accepted.
		new SequenceCreator(Dialect.ORACLE).createSequence(conn, "DEPT_SEQ");
		ResultSet rs = conn.createStatement().executeQuery("SELECT DEPT_SEQ.NEXTVAL FROM DUAL");
		rs.next();
		int first = rs.getInt(1);
		rs = conn.createStatement().executeQuery("SELECT DEPT_SEQ.NEXTVAL FROM DUAL");
		rs.next();
		// Two reads of NEXTVAL must differ by exactly one; for example, a first value of 1 must be
		// followed by 2.
		assertEquals(first + 1, rs.getInt(1));
		conn.close();
	}
}
