/*
 * Seeds one DEPT row and 25 PERSON rows (ids and ages 1 to 25) once for the whole class. Tests
 * then check the page windows returned by em.find and JDBCQuery, the result for an empty query,
 * lookup by primary key, and how PagingParams accepts or refuses pages. The static factory is
 * shared, while each database test opens and closes its own manager. byId gives every paged query
 * a fixed order by id, so the content of each page is predictable.
 */
package pl.meldetix.scjdbc4jpa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import pl.meldetix.paging.Page;
import pl.meldetix.paging.PagedResultSupport;
import pl.meldetix.paging.PagingParams;
import pl.meldetix.paging.PagingParamsReadOnly;
import pl.meldetix.paging.ResultMessage;
import pl.meldetix.scjdbc4jpa.jdbc.JDBCEntityManager;
import pl.meldetix.scjdbc4jpa.jdbc.JDBCEntityManagerFactory;
import pl.meldetix.scjdbc4jpa.jdbc.JDBCQuery;
import pl.meldetix.scjdbc4jpa.jdbc.ResultRow;
import pl.meldetix.scjdbc4jpa.jdbc.SortClause;
import pl.meldetix.scjdbc4jpa.jdbc.cache.CacheUsage;
import pl.meldetix.scjdbc4jpa.jdbc.sort.SortCondition;
import pl.meldetix.scjdbc4jpa.jdbc.where.ConditionClauseSupport;
import pl.meldetix.scjdbc4jpa.jdbc.where.ConditionClauseSimple;
import pl.meldetix.scjdbc4jpa.jdbc.where.ConditionOperator;
import pl.meldetix.scjdbc4jpa.model.Dept;
import pl.meldetix.scjdbc4jpa.model.Person;

public class PagingTest {

	private static JDBCEntityManagerFactory emf;

	@BeforeClass
	public static void createRows() throws Exception {
		emf = Db.factory("paging", Dept.class, Person.class);
		List<String> inserts = new ArrayList<String>();
		inserts.add("INSERT INTO DEPT (id, name) VALUES (1, 'd1')");
		for (int i = 1; i <= 25; i++) {
			// Every person belongs to department 1, and the id doubles as the age, so row i is
			// named 'pi'.
			inserts.add("INSERT INTO PERSON (id, name, age, active, DEPT_ID) VALUES (" + i + ", 'p" + i + "', " + i + ", 'true', 1)");
		}
		Db.sql(emf.getDataSource(), inserts.toArray(new String[0]));
	}

	/**
	 * Unlike the helpers in the other tests, this one keeps the query order, because the tests
	 * check ids at given positions.
	 */
	private static List<Long> ids(PagedResultSupport<ResultRow> result) throws Exception {
		List<Long> out = new ArrayList<Long>();
		for (ResultRow row : result.getResult()) {
			out.add(((Person) row.getEntity()).getId());
		}
		return out;
	}

	private static SortClause byId(JDBCEntityManager em) {
		return new SortClause(new SortCondition[] { new SortCondition(em.getTableDefinition(Person.class).getColumn("id")) });
	}

	@Test
	public void pagesThroughTheRows() throws Exception {
		JDBCEntityManager em = (JDBCEntityManager) emf.createEntityManager();
		// With ids in order, Page(2, 10) covers rows 11 to 20, as the asserted first and last ids
		// show.
		PagedResultSupport<ResultRow> page2 = em.find(Person.class, new Page(2, 10), null, byId(em));
		assertEquals(ResultMessage.FRAGMENT, page2.getMessage());
		assertEquals(10, page2.getResult().size());
		assertEquals(Long.valueOf(11), ids(page2).get(0));
		assertEquals(Long.valueOf(20), ids(page2).get(9));
		assertEquals(new Page(2, 10), page2.getCurrentPageInfo());

		// Only 25 rows exist, so page 3 holds ids 21 to 25 and is five rows long.
		PagedResultSupport<ResultRow> page3 = em.find(Person.class, new Page(3, 10), null, byId(em));
		assertEquals(5, page3.getResult().size());
		assertEquals(Long.valueOf(21), ids(page3).get(0));
		assertEquals(Long.valueOf(25), ids(page3).get(4));
		// A page past the data returns an empty list, whereas a query that matches nothing (see
		// emptyQueryGivesNoDataFound) returns a null list.
		assertEquals("a page past the data", 0, em.find(Person.class, new Page(4, 10), null, byId(em)).getResult().size());
		em.close();
	}

	@Test
	public void queryReadsFromItsFirstResultToItsEndPosition() throws Exception {
		JDBCEntityManager em = (JDBCEntityManager) emf.createEntityManager();
		// The cast to ConditionClauseSupport[] picks the array overload of createQuery when
		// passing null.
		JDBCQuery query = em.createQuery(Person.class, (ConditionClauseSupport[]) null, byId(em));
		// A first result of 10 skips ten rows, so the first id returned is 11.
		query.setFirstResult(10);
		assertEquals(Long.valueOf(11), ids(query.execute()).get(0));
		// The first result is reset to zero before the page is set, so that page 1 starts at id 1.
		query.setFirstResult(0);
		query.setPage(new Page(1, 10));
		assertEquals("first result moved back", Long.valueOf(1), ids(query.execute()).get(0));
		List<Long> window = new ArrayList<Long>();
		// This call gives its own connection and the positions 11 to 15, both inclusive, which
		// yield five rows; CacheUsage.NONE is passed as the cache mode.
		for (ResultRow row : query.execute(em.getConnection(), 11, 15, CacheUsage.NONE).getResult()) {
			window.add(((Person) row.getEntity()).getId());
		}
		assertEquals("[11, 12, 13, 14, 15]", window.toString());
		em.close();
	}

	@Test
	public void emptyQueryGivesNoDataFound() throws Exception {
		JDBCEntityManager em = (JDBCEntityManager) emf.createEntityManager();
		PagedResultSupport<ResultRow> result = em.find(Person.class, null, new ConditionClauseSupport[] {
				new ConditionClauseSimple(ConditionOperator.AND, em.getTableDefinition(Person.class).getColumn("name"), "nobody", true) }, null);
		assertEquals(ResultMessage.NO_DATA_FOUND, result.getMessage());
		// When no data is found, the result list is null rather than an empty list.
		assertNull(result.getResult());
		em.close();
	}

	@Test
	public void findsByPrimaryKey() throws Exception {
		JDBCEntityManager em = (JDBCEntityManager) emf.createEntityManager();
		// Person 7 comes back with its department filled in; an id with no row (99) gives null
		// rather than an exception.
		Person person = em.find(Person.class, 7L);
		assertEquals("p7", person.getName());
		assertEquals(Long.valueOf(1), person.getDept().getId());
		assertNull(em.find(Person.class, 99L));
		em.close();
	}

	@Test
	public void setPageRefusesPagesOutsideTheWindow() {
		// The params start at Page(3, 10). Pages 2 and 6, a page with a different size, and null
		// are all refused and leave the page unchanged, while page 5 is accepted.
		PagingParams params = new PagingParams(10, 20, 10, 50);
		assertEquals(new Page(3, 10), params.getPage());
		assertFalse(params.setPage(new Page(2, 10)));
		assertFalse(params.setPage(new Page(6, 10)));
		assertFalse(params.setPage(new Page(4, 20)));
		assertFalse(params.setPage(null));
		assertEquals(new Page(3, 10), params.getPage());
		assertTrue(params.setPage(new Page(5, 10)));
		assertEquals(new Page(5, 10), params.getPage());
	}

	@Test
	public void readOnlyParamsRefuseChangesAndCopyMutable() {
		// The read-only wrapper ignores setPage, setOffset and setMaxCount without throwing, so
		// the wrapped values 0 and 100 and page 1 stay in place; copy returns params that can be
		// changed again.
		PagingParams readOnly = new PagingParamsReadOnly(new PagingParams(10, 0, 10, 100));
		assertFalse(readOnly.setPage(new Page(2, 10)));
		readOnly.setOffset(5);
		readOnly.setMaxCount(7);
		assertEquals(new Page(1, 10), readOnly.getPage());
		assertEquals(0, readOnly.getOffset());
		assertEquals(100, readOnly.getMaxCount());
		PagingParams copy = readOnly.copy();
		assertFalse(copy.isReadOnly());
		assertTrue(copy.setPage(new Page(2, 10)));
	}
}
