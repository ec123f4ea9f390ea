/*
 * Checks the entity manager's caches against an HSQLDB database that the test changes behind the
 * manager's back. It covers finds inside a transaction, the first-level cache switch, the
 * time-to-live in CacheProviderEnum and the clearing of cached queries on commit.
 */
package pl.meldetix.scjdbc4jpa;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

import pl.meldetix.scjdbc4jpa.jdbc.JDBCEntityManager;
import pl.meldetix.scjdbc4jpa.jdbc.JDBCEntityManagerFactory;
import pl.meldetix.scjdbc4jpa.jdbc.cache.CacheProviderEnum;
import pl.meldetix.scjdbc4jpa.model.Dept;
import pl.meldetix.scjdbc4jpa.model.Person;

/**
 * Runs with jpa.cache.provider=EhCache from the test application.properties.
 */
public class CacheTest {

	private static JDBCEntityManagerFactory emf;

	@BeforeClass
	public static void createRows() throws Exception {
		emf = Db.factory("cache", Dept.class, Person.class);
		// Id 4294967296 is 2^32. Long.hashCode gives (2^32 ^ 1) cut to an int, which is 1, the
		// same as for id 1, so the cache must keep both keys apart.
		Db.sql(emf.getDataSource(), "INSERT INTO PERSON (id, name, age) VALUES (1, 'first', 1)",
				"INSERT INTO PERSON (id, name, age) VALUES (2, 'second', 2)",
				"INSERT INTO PERSON (id, name, age) VALUES (4294967296, 'same hash as first', 5)");
	}

	private static int rows(JDBCEntityManager em) {
		// Passing null for all three criteria reads every Person row. The result size is therefore
		// a count of the table as the cache sees it.
		return em.find(Person.class, null, null, null).getResult().size();
	}

	@Test
	public void findIsServedFromTheManagersCacheUntilCommit() throws Exception {
		JDBCEntityManager em = (JDBCEntityManager) emf.createEntityManager();
		em.getTransaction().begin();
		Person first = em.find(Person.class, 1L);
		assertEquals("same hash as first", em.find(Person.class, 4294967296L).getName());
		assertEquals("a key with the same hash", "first", first.getName());
		// The update goes straight to the database, so the next find still answering 'first' shows
		// the entity came from the cache. After commit the row is read again.
		Db.sql(emf.getDataSource(), "UPDATE PERSON SET name = 'changed' WHERE id = 1");
		assertEquals("first", em.find(Person.class, 1L).getName());
		em.getTransaction().commit();
		assertEquals("changed", em.find(Person.class, 1L).getName());
		em.close();
	}

	@Test
	public void disabledFirstLevelCacheReadsTheDatabase() throws Exception {
		JDBCEntityManager em = (JDBCEntityManager) emf.createEntityManager();
		em.getTransaction().begin();
		assertEquals("second", em.find(Person.class, 2L).getName());
		Db.sql(emf.getDataSource(), "UPDATE PERSON SET name = 'later' WHERE id = 2");
		em.disableFirstLevelCache();
		Person later = em.find(Person.class, 2L);
		assertEquals("later", later.getName());
		later.setName("merged");
		em.merge(later);
		em.flush();
		em.enableFirstLevelCache();
		assertEquals("merged", em.find(Person.class, 2L).getName());
		em.getTransaction().commit();
		em.close();
	}

	@Test
	public void aTimeToLiveUnderASecondExpires() throws Exception {
		Db.sql(emf.getDataSource(), "INSERT INTO PERSON (id, name, age) VALUES (60, 'fresh', 6)");
		// The field is static and shared by every manager, so it is restored in finally. The 1500
		// ms sleep is three times the 500 ms life.
		CacheProviderEnum.cacheTimeToLive = 500;
		try {
			JDBCEntityManager em = (JDBCEntityManager) emf.createEntityManager();
			em.getTransaction().begin();
			assertEquals("fresh", em.find(Person.class, 60L).getName());
			Db.sql(emf.getDataSource(), "UPDATE PERSON SET name = 'expired' WHERE id = 60");
			Thread.sleep(1500);
			assertEquals("expired", em.find(Person.class, 60L).getName());
			em.close();
		} finally {
			CacheProviderEnum.cacheTimeToLive = 3600000;
		}
	}

	@Test
	public void commitThatInsertsEmptiesTheCachedQueries() throws Exception {
		JDBCEntityManager em = (JDBCEntityManager) emf.createEntityManager();
		int before = rows(em);
		Db.sql(emf.getDataSource(), "INSERT INTO PERSON (id, name, age) VALUES (50, 'behind', 3)");
		// The earlier query result is served from the cache, so the row inserted directly is not
		// counted. After the committing persist the query runs again and sees both new rows.
		assertEquals(before, rows(em));
		em.getTransaction().begin();
		em.persist(new Person(51L, "through", 4, null));
		em.getTransaction().commit();
		assertEquals(before + 2, rows(em));
		em.close();
	}
}
