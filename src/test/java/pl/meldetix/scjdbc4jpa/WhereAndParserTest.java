/*
 * Seeds two departments, six people and three order lines, then shares one manager created with
 * level SECOND. Tests check how deep the parser joins, what each condition class selects, how a
 * JDBCQuery's conditions are edited, and which exceptions the parser throws for bad entity
 * classes. The seed data is anna 10, bob 20, dan 30, eve 40, joanna 50 and tom 60 (ages), with ids
 * 1 to 6; only tom has no department. ids runs the given conditions and returns the person ids in
 * sorted order.
 */
package pl.meldetix.scjdbc4jpa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Id;

import org.junit.BeforeClass;
import org.junit.Test;

import pl.meldetix.paging.PagedResultSupport;
import pl.meldetix.scjdbc4jpa.jdbc.JDBCEntityManager;
import pl.meldetix.scjdbc4jpa.jdbc.JDBCEntityManagerFactory;
import pl.meldetix.scjdbc4jpa.jdbc.JDBCQuery;
import pl.meldetix.scjdbc4jpa.jdbc.ResultRow;
import pl.meldetix.scjdbc4jpa.jdbc.beans.JDBCColumnDesc;
import pl.meldetix.scjdbc4jpa.jdbc.beans.JDBCTableDesc;
import pl.meldetix.scjdbc4jpa.jdbc.exceptions.IdIsNotEmbeddableException;
import pl.meldetix.scjdbc4jpa.jdbc.exceptions.JDBCEntityParserException;
import pl.meldetix.scjdbc4jpa.jdbc.exceptions.ObjectIsNotEntityException;
import pl.meldetix.scjdbc4jpa.jdbc.utils.JDBCEntityParserLevel;
import pl.meldetix.scjdbc4jpa.jdbc.utils.JDBCPersistenceEntityParser;
import pl.meldetix.scjdbc4jpa.jdbc.where.ConditionClauseBool;
import pl.meldetix.scjdbc4jpa.jdbc.where.ConditionClauseEmbededIn;
import pl.meldetix.scjdbc4jpa.jdbc.where.ConditionClauseIn;
import pl.meldetix.scjdbc4jpa.jdbc.where.ConditionClauseLike;
import pl.meldetix.scjdbc4jpa.jdbc.where.ConditionClauseNull;
import pl.meldetix.scjdbc4jpa.jdbc.where.ConditionClauseRange;
import pl.meldetix.scjdbc4jpa.jdbc.where.ConditionClauseSimple;
import pl.meldetix.scjdbc4jpa.jdbc.where.ConditionClauseSupport;
import pl.meldetix.scjdbc4jpa.jdbc.where.ConditionOperator;
import pl.meldetix.scjdbc4jpa.jdbc.where.ParamOperatorSimple;
import pl.meldetix.scjdbc4jpa.model.Dept;
import pl.meldetix.scjdbc4jpa.model.OrderLine;
import pl.meldetix.scjdbc4jpa.model.Person;

public class WhereAndParserTest {

	private static JDBCEntityManagerFactory emf;
	private static JDBCEntityManager em;

	@BeforeClass
	public static void createRows() throws Exception {
		emf = Db.factory("where", Dept.class, Person.class, OrderLine.class);
		Db.sql(emf.getDataSource(), "INSERT INTO DEPT (id, name) VALUES (1, 'sales')",
				"INSERT INTO DEPT (id, name) VALUES (2, 'it')",
				"INSERT INTO PERSON (id, name, age, DEPT_ID) VALUES (1, 'anna', 10, 1)",
				"INSERT INTO PERSON (id, name, age, DEPT_ID) VALUES (2, 'bob', 20, 2)",
				"INSERT INTO PERSON (id, name, age, DEPT_ID) VALUES (3, 'dan', 30, 1)",
				"INSERT INTO PERSON (id, name, age, DEPT_ID) VALUES (4, 'eve', 40, 2)",
				"INSERT INTO PERSON (id, name, age, DEPT_ID) VALUES (5, 'joanna', 50, 1)",
				"INSERT INTO PERSON (id, name, age) VALUES (6, 'tom', 60)",
				"INSERT INTO ORDER_LINE (ORDER_NO, LINE_NO, product, PERSON_ID) VALUES (1, 1, 'pen', 1)",
				"INSERT INTO ORDER_LINE (ORDER_NO, LINE_NO, product, PERSON_ID) VALUES (1, 2, 'ink', 2)",
				"INSERT INTO ORDER_LINE (ORDER_NO, LINE_NO, product, PERSON_ID) VALUES (2, 1, 'pad', 3)");
		Map<String, String> settings = new HashMap<String, String>();
		settings.put("level", "SECOND");
		// The manager is created with level SECOND in its settings map; the column paths used
		// below, such as dept.id, are looked up on its table definitions.
		em = (JDBCEntityManager) emf.createEntityManager(settings);
	}

	/**
	 * The argument is a Person field path, such as 'age' or 'dept.id', not an SQL column name.
	 */
	private static JDBCColumnDesc column(String field) {
		return em.getTableDefinition(Person.class).getColumn(field);
	}

	private static List<Long> ids(ConditionClauseSupport... conditions) throws Exception {
		PagedResultSupport<ResultRow> result = em.find(Person.class, null, conditions, null);
		List<Long> out = new ArrayList<Long>();
		// A query that matches no rows gives a null list, which becomes an empty list here.
		if (result.getResult() != null) {
			for (ResultRow row : result.getResult()) {
				out.add(((Person) row.getEntity()).getId());
			}
		}
		Collections.sort(out);
		return out;
	}

	/**
	 * Builds Long lists so they compare equal to the lists ids returns.
	 */
	private static List<Long> list(long... values) {
		List<Long> out = new ArrayList<Long>();
		for (long value : values) {
			out.add(value);
		}
		return out;
	}

	@Test
	public void secondLevelJoinsTheReferencedEntity() throws Exception {
		String sql = emf.getMetaData(Person.class.getName()).getFindAllQuery(JDBCEntityParserLevel.SECOND)
				.getQueryClause().getBaseClause();
		assertTrue(sql, sql.contains("FROM PERSON per"));
		// The join is a LEFT JOIN, so tom, who has no department, still appears in the results.
		assertTrue(sql, sql.contains("LEFT JOIN DEPT dept_1 ON (per.DEPT_ID = dept_1.id)"));
		Person eve = em.find(Person.class, 4L);
		assertEquals("it", eve.getDept().getName());
	}

	@Test
	public void thirdLevelReachesTwoHops() throws Exception {
		JDBCTableDesc line = JDBCPersistenceEntityParser.getTable(OrderLine.class, JDBCEntityParserLevel.THIRD);
		// At THIRD level the path from line to buyer to dept gets the alias per_1_dept_1. The
		// primary key columns follow the composite key's order, and FIRST level lists no foreign
		// keys.
		assertEquals("per_1_dept_1.name", line.getColumn("buyer.dept.name").getName());
		assertEquals("ORDER_NO", line.getPrimaryKey().getColumn(0).getName());
		assertEquals("LINE_NO", line.getPrimaryKey().getColumn(1).getName());
		assertEquals(0, JDBCPersistenceEntityParser.getTable(OrderLine.class, JDBCEntityParserLevel.FIRST).getSortedForeignKeys().size());
	}

	@Test
	public void simpleNullLikeAndInConditions() throws Exception {
		// Ages above 30 are 40, 50 and 60, so ids 4, 5 and 6 match.
		assertEquals(list(4, 5, 6), ids(new ConditionClauseSimple(ConditionOperator.AND, column("age"), 30, true, ParamOperatorSimple.GT)));
		// Only tom (id 6) has a null DEPT_ID.
		assertEquals(list(6), ids(new ConditionClauseNull(ConditionOperator.AND, column("dept.id"))));
		// With these flags 'ANN' matches both anna and joanna, so the match ignores case and is
		// not anchored at the start of the name.
		assertEquals(list(1, 5), ids(new ConditionClauseLike(ConditionOperator.AND, column("name"), "ANN", true, true, false, true)));
		assertEquals(list(1, 3), ids(new ConditionClauseIn(ConditionOperator.AND, column("id"), new Object[] { 1L, 3L }, true)));
		// 'Bob' and 'EVE' still find bob and eve, so this In condition ignores case.
		assertEquals(list(2, 4), ids(new ConditionClauseIn(ConditionOperator.AND, column("name"), new Object[] { "Bob", "EVE" }, false, true)));
		JDBCQuery query = em.createQuery(Person.class, new ConditionClauseSupport[] {
				new ConditionClauseSimple(ConditionOperator.AND, column("age"), 30, true, ParamOperatorSimple.GT) }, null);
		// Conditions build up on the query object between executes: age > 30 gives 3 rows, adding
		// age < 60 gives eve and joanna, setting name to 'eve' leaves 1 row, and clearing all
		// conditions returns all 6 people.
		assertEquals(3, query.execute().getResult().size());
		assertEquals("added condition", 2, query.addCondition(new ConditionClauseSimple(ConditionOperator.AND, column("age"), 60, true,
				ParamOperatorSimple.LT)).execute().getResult().size());
		assertEquals("set parameter", 1, query.setParameter("name", "eve").execute().getResult().size());
		assertEquals("cleared conditions", 6, query.clearConditions().execute().getResult().size());
	}

	@Test
	public void rangeConditionsTakeBothBounds() throws Exception {
		// Both bounds are inclusive, so ages 20 to 40 match ids 2, 3 and 4.
		assertEquals(list(2, 3, 4), ids(new ConditionClauseRange(ConditionOperator.AND, column("age"), 20, true, 40, true, true)));
		try {
			// The constructor rejects a missing bound with IllegalArgumentException before any
			// query is run.
			new ConditionClauseRange(ConditionOperator.AND, column("age"), 20, true, null, true, true);
			fail("a one-sided range must be refused");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void boolGroupsAndNegation() throws Exception {
		// The OR terms are grouped: age < 20 gives anna and age > 50 gives tom.
		assertEquals(list(1, 6), ids(new ConditionClauseBool(ConditionOperator.AND, new ConditionClauseSupport[] {
				new ConditionClauseSimple(ConditionOperator.OR, column("age"), 20, true, ParamOperatorSimple.LT),
				new ConditionClauseSimple(ConditionOperator.OR, column("age"), 50, true, ParamOperatorSimple.GT) })));
		// ANDNOT negates the In condition, so every id except 1 and 3 matches.
		assertEquals(list(2, 4, 5, 6), ids(new ConditionClauseIn(ConditionOperator.ANDNOT, column("id"), new Object[] { 1L, 3L }, true)));
		// ORNOT joins NOT(age < 60) to age < 40, so ids 1 to 3 plus tom match.
		assertEquals(list(1, 2, 3, 6), ids(new ConditionClauseSimple(ConditionOperator.AND, column("age"), 40, true, ParamOperatorSimple.LT),
				new ConditionClauseSimple(ConditionOperator.ORNOT, column("age"), 60, true, ParamOperatorSimple.LT)));
	}

	@Test
	public void embeddedInMatchesCompositeKeys() throws Exception {
		JDBCTableDesc line = em.getTableDefinition(OrderLine.class);
		JDBCColumnDesc[] key = { line.getColumn("id.orderNo"), line.getColumn("id.lineNo") };
		PagedResultSupport<ResultRow> result = em.find(OrderLine.class, null, new ConditionClauseSupport[] {
				new ConditionClauseEmbededIn(ConditionOperator.AND, key, new Object[] { 1, 2, 2, 1 }, true) }, null);
		List<String> products = new ArrayList<String>();
		for (ResultRow row : result.getResult()) {
			products.add(((OrderLine) row.getEntity()).getProduct());
		}
		Collections.sort(products);
		assertEquals("[ink, pad]", products.toString());
	}

	@Entity
	public static class NoId {
		private String name;
		public String getName() { return name; }
		public void setName(String name) { this.name = name; }
	}

	@Entity
	public static class IdNotEmbeddable {
		@EmbeddedId
		private NoId id;
		public NoId getId() { return id; }
		public void setId(NoId id) { this.id = id; }
	}

	/**
	 * The id has no setter, so the parser fails with NoSuchMethodException.
	 */
	@Entity
	public static class NoSetter {
		@Id
		private Long id;
		public Long getId() { return id; }
	}

	@Test
	public void parserRefusesBadEntities() throws Exception {
		assertParserFails(String.class, ObjectIsNotEntityException.class);
		assertParserFails(NoId.class, JDBCEntityParserException.class);
		assertParserFails(IdNotEmbeddable.class, IdIsNotEmbeddableException.class);
		assertParserFails(NoSetter.class, NoSuchMethodException.class);
	}

	private static void assertParserFails(Class<?> entity, Class<? extends Exception> expected) throws Exception {
		try {
			JDBCPersistenceEntityParser.getTable(entity, JDBCEntityParserLevel.FIRST);
			fail(entity + " must be refused");
		} catch (Exception e) {
			// The exact class is compared, so a subclass of the expected exception does not pass.
			assertEquals(expected, e.getClass());
		}
	}
}
