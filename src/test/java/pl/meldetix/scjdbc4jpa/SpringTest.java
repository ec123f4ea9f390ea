/*
 * Runs the library's Spring transaction manager, DAOs and JNDI bean from spring-context.xml
 * against HSQLDB. Tests check commit, rollback-only marks from a participant, REQUIRES_NEW, batch
 * insert and remove, SQL and values built from Hibernate metadata, refusal by another dialect, and
 * JNDI publishing. A mock JNDI context is activated before the Spring context starts and
 * deactivated after it closes; all tests share that context and txManager. Work inside a
 * transaction goes through the ScEntityManager held for the current thread, and each check
 * afterwards reads through a fresh EntityManager from the factory.
 */
package pl.meldetix.scjdbc4jpa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import javax.naming.InitialContext;
import javax.persistence.EntityManager;
import javax.persistence.Entity;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.mock.jndi.SimpleNamingContextBuilder;
import org.springframework.transaction.CannotCreateTransactionException;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.UnexpectedRollbackException;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;
import org.springframework.transaction.support.TransactionSynchronizationManager;
import org.springframework.transaction.support.TransactionTemplate;

import pl.meldetix.scjdbc4jpa.core.ScEntityManager;
import pl.meldetix.scjdbc4jpa.core.ScDefaults;
import pl.meldetix.scjdbc4jpa.core.ScEntityManagerHolder;
import pl.meldetix.scjdbc4jpa.core.ScPlatformTransactionManager;
import pl.meldetix.scjdbc4jpa.jndi.ContextBean;
import pl.meldetix.scjdbc4jpa.jndi.JndiTestObject;
import pl.meldetix.scjdbc4jpa.jpa.dao.JpaDAOSupport;
import pl.meldetix.scjdbc4jpa.jpa.mapping.Column;
import pl.meldetix.scjdbc4jpa.jpa.mapping.RowValues;
import pl.meldetix.scjdbc4jpa.model.Dept;
import pl.meldetix.scjdbc4jpa.model.Person;

/**
 * The Hibernate side in one Spring XML context on HSQLDB.
 */
public class SpringTest {

	/**
	 * The DAOs add nothing beyond the entity type; the tests fetch their beans from the context by
	 * class.
	 */
	public static class DeptDao extends JpaDAOSupport<Dept> {
		private static final long serialVersionUID = 1L;
	}

	public static class PersonDao extends JpaDAOSupport<Person> {
		private static final long serialVersionUID = 1L;
	}

	@Entity
	@Table(name = "TEAM")
	public static class Team {
		@Id
		private Long id;
		@OneToMany
		private List<Dept> depts;
		private String label;
		public Long getId() { return id; }
		public void setId(Long id) { this.id = id; }
		public List<Dept> getDepts() { return depts; }
		public void setDepts(List<Dept> depts) { this.depts = depts; }
		public String getLabel() { return label; }
		public void setLabel(String label) { this.label = label; }
	}

	public static class TeamDao extends JpaDAOSupport<Team> {
		private static final long serialVersionUID = 1L;
	}

	private static SimpleNamingContextBuilder naming;
	private static ClassPathXmlApplicationContext context;
	private static ScPlatformTransactionManager txManager;

	@BeforeClass
	public static void startContext() throws Exception {
		// The naming context must be active before the Spring context starts, so the context's
		// JNDI beans can bind into it.
		naming = SimpleNamingContextBuilder.emptyActivatedContextBuilder();
		context = new ClassPathXmlApplicationContext("spring-context.xml");
		txManager = context.getBean(ScPlatformTransactionManager.class);
	}

	@AfterClass
	public static void closeContext() {
		context.close();
		naming.deactivate();
	}

	private static ScEntityManager transactionManager() {
		// The holder is looked up under txManager's ScEntityManager as its key. This works only
		// where such a holder is bound, as it is inside the transaction callbacks below.
		return ((ScEntityManagerHolder) TransactionSynchronizationManager.getResource(txManager.getScEntityManager())).getScEntityManager();
	}

	/**
	 * With the template's default propagation, a call made inside another transaction joins it, so
	 * rollbackOnly marks the shared transaction.
	 */
	private static void persistInTransaction(TransactionTemplate template, final Object entity, final boolean rollbackOnly) {
		template.execute(new TransactionCallbackWithoutResult() {
			protected void doInTransactionWithoutResult(TransactionStatus status) {
				transactionManager().persist(entity);
				if (rollbackOnly) {
					status.setRollbackOnly();
				}
			}
		});
	}

	private static Dept findInFreshManager(Long id) {
		// A manager separate from the transactional one is used so the check reads from the
		// database. It is closed in finally even when find throws.
		EntityManager em = context.getBean("entityManagerFactory", EntityManagerFactory.class).createEntityManager();
		try {
			return em.find(Dept.class, id);
		} finally {
			em.close();
		}
	}

	@Test
	public void commitIsSeenByAFreshManager() {
		persistInTransaction(new TransactionTemplate(txManager), new Dept(1L, "committed"), false);
		assertEquals("committed", findInFreshManager(1L).getName());
	}

	@Test
	public void rollbackOnlyFromAParticipantRollsBackTheWhole() {
		final TransactionTemplate template = new TransactionTemplate(txManager);
		try {
			template.execute(new TransactionCallbackWithoutResult() {
				protected void doInTransactionWithoutResult(TransactionStatus status) {
					transactionManager().persist(new Dept(2L, "outer"));
					// The participant joins the outer transaction and marks it rollback-only. The
					// outer commit therefore throws UnexpectedRollbackException, and neither id 2
					// nor id 3 is stored.
					persistInTransaction(template, new Dept(3L, "participant"), true);
				}
			});
			fail("the outer commit must see the participant's mark");
		} catch (UnexpectedRollbackException expected) {
		}
		assertNull(findInFreshManager(2L));
		assertNull(findInFreshManager(3L));
	}

	@Test
	public void requiresNewCommitsInsideARolledBackTransaction() {
		TransactionTemplate outer = new TransactionTemplate(txManager);
		final TransactionTemplate inner = new TransactionTemplate(txManager);
		// REQUIRES_NEW runs the inner persist in a transaction of its own. Dept 5 is committed
		// even though the outer transaction, holding Dept 4, is marked rollback-only by its own
		// callback and rolls back without an exception.
		inner.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
		outer.execute(new TransactionCallbackWithoutResult() {
			protected void doInTransactionWithoutResult(TransactionStatus status) {
				transactionManager().persist(new Dept(4L, "outer"));
				persistInTransaction(inner, new Dept(5L, "inner"), false);
				status.setRollbackOnly();
			}
		});
		assertNull(findInFreshManager(4L));
		assertEquals("inner", findInFreshManager(5L).getName());
	}

	@Test
	public void daoInsertsAListInBatches() throws Exception {
		DeptDao dao = context.getBean(DeptDao.class);
		List<Dept> depts = new ArrayList<Dept>();
		// The ids run from 10 to 14, so both insertList and removeList must report five rows.
		for (long id = 10; id < 15; id++) {
			depts.add(new Dept(id, "d" + id));
		}
		assertEquals(5, dao.insertList(depts, true));
		assertEquals("d14", findInFreshManager(14L).getName());
		assertEquals("d12", dao.find(12L).getName());
		assertEquals(5, dao.removeList(depts, true));
		assertNull(findInFreshManager(12L));
	}

	@Test
	public void tableBuildsSqlAndFetchesValuesFromHibernateMetadata() throws Exception {
		PersonDao dao = context.getBean(PersonDao.class);
		// The expected string fixes the exact column order, so any change in how columns are
		// ordered breaks this assertion.
		assertEquals("INSERT INTO PERSON (id, active, age, DEPT_ID, name) values (?, ?, ?, ?, ?)", dao.getTableInfo().getJdbcInsertSQL());
		Person person = new Person(7L, "worker", 30, new Dept(1L, "boss"));
		RowValues values = dao.fetchValues(person);
		for (Column column : values.getColumnValues()) {
			if (column.getName().equals("DEPT_ID")) {
				// The DEPT_ID value is the referenced Dept's id (1L), not the Dept object.
				assertEquals(1L, column.getValue());
			}
			if (column.getName().equals("name")) {
				assertEquals("worker", column.getValue());
			}
		}
		// The identifier values are returned apart from the column values.
		assertEquals(7L, values.getIdentifierValues()[0].getValue());
		TeamDao teams = context.getBean(TeamDao.class);
		assertEquals("a collection has no column", "INSERT INTO TEAM (id, label) values (?, ?)", teams.getTableInfo().getJdbcInsertSQL());
		Team team = new Team();
		team.setDepts(new ArrayList<Dept>());
		team.setLabel("box");
		// Index 1 follows the (id, label) order of TEAM's insert SQL.
		assertEquals("box", teams.fetchValues(team).getColumnValues()[1].getValue());
	}

	@Test
	public void anotherDialectCannotBeginATransaction() {
		// This manager uses the same factory as the context's manager but is given the Oracle
		// dialect name, so beginning a transaction fails with CannotCreateTransactionException.
		ScPlatformTransactionManager oracle = new ScPlatformTransactionManager();
		oracle.setEntityManagerFactory(context.getBean("entityManagerFactory", EntityManagerFactory.class));
		oracle.setDialectName(ScDefaults.OracleDialect);
		try {
			new TransactionTemplate(oracle).execute(new TransactionCallbackWithoutResult() {
				protected void doInTransactionWithoutResult(TransactionStatus status) {
				}
			});
			fail("only the default dialect begins a transaction");
		} catch (CannotCreateTransactionException expected) {
		}
	}

	@Test
	public void jndiFactoryPublishesTheContextAndBindsTheTestObject() throws Exception {
		assertTrue(ContextBean.getInstance().getApplicationContext() == context);
		assertNotNull((JndiTestObject) new InitialContext().lookup("ScTestJndiNameObject"));
		// Starting the context also sets the java.naming.provider.url system property to 'local'.
		assertEquals("local", System.getProperty("java.naming.provider.url"));
	}
}
