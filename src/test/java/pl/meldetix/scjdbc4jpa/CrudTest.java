/*
 * Exercises persist, merge, remove, refresh, flush, rollback, locking and batching of
 * JDBCEntityManager, plus the list methods of a JdbcDAOSupport subclass, against one HSQLDB
 * database named crud. Results are checked with plain COUNT queries on fresh connections, so they
 * show what was actually written rather than what the manager caches. Each test uses its own id
 * range (100, 200-201, 300-310, 400) or order number (1, 7, 8), so the tests do not depend on the
 * order in which they run.
 */
package pl.meldetix.scjdbc4jpa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.FlushModeType;
import javax.persistence.LockModeType;
import javax.sql.DataSource;

import org.junit.BeforeClass;
import org.junit.Test;

import pl.meldetix.scjdbc4jpa.core.ScObjectFactoryBean;
import pl.meldetix.scjdbc4jpa.jdbc.JDBCEntityManager;
import pl.meldetix.scjdbc4jpa.jdbc.JDBCEntityManagerFactory;
import pl.meldetix.scjdbc4jpa.jdbc.ResultRow;
import pl.meldetix.scjdbc4jpa.jdbc.exceptions.JDBCDaoTemplateException;
import pl.meldetix.scjdbc4jpa.jdbc.dao.JdbcDAOSupport;
import pl.meldetix.scjdbc4jpa.model.Dept;
import pl.meldetix.scjdbc4jpa.model.OrderLine;
import pl.meldetix.scjdbc4jpa.model.OrderLinePK;
import pl.meldetix.scjdbc4jpa.model.Person;

public class CrudTest {

	private static JDBCEntityManagerFactory emf;

	@BeforeClass
	public static void createTables() throws Exception {
		emf = Db.factory("crud", Dept.class, Person.class, OrderLine.class);
	}

	/**
	 * The argument is appended after FROM, so it must name the table and may carry a WHERE clause,
	 * for example "PERSON WHERE id = 100".
	 */
	private static int count(String where) throws Exception {
		Connection conn = emf.getDataSource().getConnection();
		ResultSet rs = conn.createStatement().executeQuery("SELECT COUNT(*) FROM " + where);
		rs.next();
		int out = rs.getInt(1);
		conn.close();
		return out;
	}

	@Test
	public void persistMergeAndRemoveInATransaction() throws Exception {
		JDBCEntityManager em = (JDBCEntityManager) emf.createEntityManager();
		em.getTransaction().begin();
		Dept dept = new Dept(1L, "sales");
		em.persist(dept);
		em.persist(new Person(100L, "ann", 30, dept));
		em.persist(new OrderLine(new OrderLinePK(1, 1), "pen", null));
		em.getTransaction().commit();
		// The active column is expected to hold 'true' and DEPT_ID the id of the persisted Dept.
		assertEquals(1, count("PERSON WHERE id = 100 AND active = 'true' AND DEPT_ID = 1"));
		assertEquals(1, count("ORDER_LINE WHERE ORDER_NO = 1 AND LINE_NO = 1"));

		em.getTransaction().begin();
		Person ann = em.find(Person.class, 100L);
		assertEquals(Boolean.TRUE, ann.getActive());
		ann.setName("anna");
		em.merge(ann);
		OrderLine line = em.find(OrderLine.class, new OrderLinePK(1, 1));
		assertEquals("pen", line.getProduct());
		em.remove(line);
		em.getTransaction().commit();
		assertEquals(1, count("PERSON WHERE name = 'anna'"));
		assertEquals(0, count("ORDER_LINE"));
		Person found = em.find(Person.class, 100L);
		// The update bypasses the manager, so only refresh, which reads the row again, can make
		// found show 'anne'.
		Db.sql(emf.getDataSource(), "UPDATE PERSON SET name = 'anne' WHERE id = 100");
		em.refresh(found);
		assertEquals("anne", found.getName());
		em.close();
	}

	@Test
	public void rollbackDiscardsAndFlushSendsTheQueuedDml() throws Exception {
		JDBCEntityManager em = (JDBCEntityManager) emf.createEntityManager();
		em.getTransaction().begin();
		em.persist(new Person(200L, "bob", 40, null));
		// persist only queues the insert, so nothing is in the table until flush sends it inside
		// the still open transaction.
		assertEquals(0, count("PERSON WHERE id = 200"));
		em.flush();
		assertEquals(Long.valueOf(200), em.find(Person.class, 200L).getId());
		em.getTransaction().rollback();
		assertEquals(0, count("PERSON WHERE id = 200"));
		assertNull(em.find(Person.class, 200L));
		em.getTransaction().begin();
		em.persist(new Person(201L, "rolled back", 1, null));
		// The empty transaction that follows checks that the rolled-back insert of 201 was
		// discarded and is not sent by the next commit.
		em.getTransaction().rollback();
		em.getTransaction().begin();
		em.getTransaction().commit();
		assertEquals(0, count("PERSON WHERE id = 201"));
		em.close();
	}

	/** A JDBC object whose connections and statements record the size of every batch sent. */
	private static Object recording(final Object target, Class<?> type, final List<Integer> batches) {
		// Every call is forwarded to the real object. A returned Connection or PreparedStatement
		// is wrapped again with the same list, so the DataSource, its connections and their
		// prepared statements all record. Objects of other return types, such as a plain
		// Statement, are returned unwrapped.
		return Proxy.newProxyInstance(CrudTest.class.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
			Object out;
			try {
				out = method.invoke(target, args);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
			// Only non-empty executeBatch results are recorded, so a flush with nothing batched
			// leaves no entry.
			if (method.getName().equals("executeBatch") && ((int[]) out).length > 0) {
				batches.add(((int[]) out).length);
			}
			Class<?> returned = method.getReturnType();
			return returned == Connection.class || returned == PreparedStatement.class ? recording(out, returned, batches) : out;
		});
	}

	@Test
	public void listsGoInBatchesAndAutoFlushWritesAtOnce() throws Exception {
		Map<String, String> settings = new HashMap<String, String>();
		settings.put("batchSize", "2");
		settings.put("flushModeType", "AUTO");
		List<Integer> batches = new ArrayList<Integer>();
		JDBCEntityManagerFactory recorded = new JDBCEntityManagerFactory();
		// Db.dataSource("crud") names the same in-memory database that createTables set up, so the
		// tables already exist.
		recorded.setDataSource((DataSource) recording(Db.dataSource("crud"), DataSource.class, batches));
		recorded.afterPropertiesSet();
		JDBCEntityManager em = (JDBCEntityManager) recorded.createEntityManager(settings);
		assertEquals(FlushModeType.AUTO, em.getFlushMode());
		List<Person> people = new ArrayList<Person>();
		for (long id = 300; id < 305; id++) {
			people.add(new Person(id, "p" + id, 20, null));
		}
		em.getTransaction().begin();
		em.persist(people);
		em.persist(new Person(310L, "single", 1, null));
		em.getTransaction().commit();
		assertEquals(6, count("PERSON WHERE id >= 300 AND id < 400"));
		// With batchSize 2 the five listed people go out as batches of 2, 2 and 1. The single
		// Person 310 adds no entry.
		assertEquals("[2, 2, 1]", batches.toString());

		em.getTransaction().begin();
		for (Person person : people) {
			person.setAge(99);
		}
		em.merge(people);
		em.getTransaction().commit();
		assertEquals(5, count("PERSON WHERE age = 99"));

		em.getTransaction().begin();
		em.remove(people);
		em.getTransaction().commit();
		// Only the five listed people are removed. Person 310 remains, hence one row in the range.
		assertEquals(1, count("PERSON WHERE id >= 300 AND id < 400"));
		em.close();
	}

	@Test
	public void lockSelectsTheRowForUpdate() throws Exception {
		JDBCEntityManager em = (JDBCEntityManager) emf.createEntityManager();
		em.getTransaction().begin();
		em.persist(new Person(400L, "locked", 5, null));
		em.getTransaction().commit();
		em.getTransaction().begin();
		// No assertion follows. The test passes if locking with WRITE inside a transaction
		// completes without an exception.
		em.lock(em.find(Person.class, 400L), LockModeType.WRITE);
		em.getTransaction().commit();
		em.close();
	}

	/**
	 * An empty subclass fixes the DAO's generic entity type to OrderLine.
	 */
	public static class OrderLineDao extends JdbcDAOSupport<OrderLine> {
		private static final long serialVersionUID = 1L;
	}

	@Test
	public void jdbcDaoWritesListsAndFindsByIdList() throws Exception {
		ScObjectFactoryBean objectFactory = new ScObjectFactoryBean();
		objectFactory.setEntityManagerFactory(emf);
		OrderLineDao dao = new OrderLineDao();
		dao.setScObjectFactory(objectFactory);
		dao.getEntityManager();
		List<OrderLine> lines = new ArrayList<OrderLine>();
		for (int line = 1; line <= 11; line++) {
			lines.add(new OrderLine(new OrderLinePK(7, line), "item" + line, null));
		}
		dao.insertList(lines, true);
		assertEquals(11, count("ORDER_LINE WHERE ORDER_NO = 7"));
		for (OrderLine line : lines) {
			line.setProduct("changed");
		}
		dao.updateList(lines, true);
		assertEquals(11, count("ORDER_LINE WHERE product = 'changed'"));
		assertEquals("changed", dao.find(new OrderLinePK(7, 3)).getProduct());
		List<Integer> found = new ArrayList<Integer>();
		// The line numbers are collected and sorted before comparing, so the test does not depend
		// on the order in which rows come back.
		for (ResultRow row : dao.findByIdList(new Object[] { new OrderLinePK(7, 2), new OrderLinePK(7, 4) }, null).getResult()) {
			found.add(((OrderLine) row.getEntity()).getId().getLineNo());
		}
		java.util.Collections.sort(found);
		assertEquals("[2, 4]", found.toString());
		Object[] all = new Object[lines.size()];
		for (int i = 0; i < all.length; i++) {
			all[i] = lines.get(i).getId();
		}
		assertEquals("more ids than a page holds", 11, dao.findByIdList(all, null).getResult().size());
		dao.removeList(lines, true);
		assertEquals(0, count("ORDER_LINE WHERE ORDER_NO = 7"));
		try {
			// The null second element must make insertList throw JDBCDaoTemplateException. The
			// count below, one row for order 8, shows that line (8, 1) was not kept.
			dao.insertList(Arrays.asList(new OrderLine(new OrderLinePK(8, 1), "lost", null), null), true);
			fail("a null entity must stop the list");
		} catch (JDBCDaoTemplateException expected) {
		}
		List<OrderLine> kept = Arrays.asList(new OrderLine(new OrderLinePK(8, 2), "kept", null));
		dao.insertList(kept, true);
		assertEquals("the failed list is rolled back", 1, count("ORDER_LINE WHERE ORDER_NO = 8"));
		dao.removeList(kept, true);
	}
}
