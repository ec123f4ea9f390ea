/*
 * Starts JDBCEntityManagerFactory in four ways and checks what each start gives: from a settings
 * file, from a data source found by JNDI name (set directly or in a settings file), from a dialect
 * name alone, and from a settings file that does not exist.
 */
package pl.meldetix.scjdbc4jpa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.sql.DataSource;

import org.junit.Test;
import org.springframework.mock.jndi.SimpleNamingContextBuilder;

import pl.meldetix.scjdbc4jpa.core.ScDefaults;
import pl.meldetix.scjdbc4jpa.dialect.Dialect;
import pl.meldetix.scjdbc4jpa.jdbc.JDBCEntityManager;
import pl.meldetix.scjdbc4jpa.jdbc.JDBCEntityManagerFactory;
import pl.meldetix.scjdbc4jpa.model.OrderLine;
import pl.meldetix.scjdbc4jpa.model.Person;

public class SettingsTest {

	@Test
	public void settingsFileStartsTheFactoryAndTheManagerConnectsWithTheDecodedPassword() throws Exception {
		// The expected dialect, password, batch size and page size all come from the settings this
		// factory loads.
		JDBCEntityManagerFactory emf = Db.factory("settings");
		assertEquals(Dialect.HSQL, emf.getDbDialect());
		assertEquals("secret", emf.getDbPassword());
		assertEquals(5, emf.getBatchSize());
		assertEquals(10, emf.getConfig().getPageResultSize().intValue());
		assertTrue(emf.getMetaData(OrderLine.class.getName()) != null);
		assertTrue("the entity joined to a declared one gets metadata too", emf.getMetaData(Person.class.getName()) != null);
		JDBCEntityManager em = (JDBCEntityManager) emf.createEntityManager();
		assertEquals(10, em.getFirstPageDefinition().getSize());
		// The connection's user name shows which account the manager's connection actually logged
		// in with.
		assertEquals("SA", em.getConnection().getMetaData().getUserName());
		em.close();
	}

	@Test
	public void dataSourceIsFoundInJndiByName() throws Exception {
		DataSource ds = Db.dataSource("jndi");
		// Spring's mock JNDI builder activates a naming context for the whole JVM. It is
		// deactivated in the finally block so that later tests do not see this binding.
		SimpleNamingContextBuilder builder = SimpleNamingContextBuilder.emptyActivatedContextBuilder();
		builder.bind("java:comp/env/jdbc/test", ds);
		try {
			JDBCEntityManagerFactory emf = new JDBCEntityManagerFactory();
			emf.setDsJndiName("java:comp/env/jdbc/test");
			emf.afterPropertiesSet();
			// An identity comparison proves the factory uses the bound data source object itself.
			assertTrue(emf.getDataSource() == ds);
			JDBCEntityManagerFactory fromFile = new JDBCEntityManagerFactory();
			// This settings file must name the same JNDI name that was bound above.
			fromFile.setConfigUrl("/META-INF/jndi-settings.xml");
			fromFile.afterPropertiesSet();
			assertTrue("the settings file names the data source", fromFile.getDataSource() == ds);
		} finally {
			builder.deactivate();
		}
	}

	@Test
	public void documentedDialectNamesLoad() {
		JDBCEntityManagerFactory emf = new JDBCEntityManagerFactory();
		// setDialectName on its own, without afterPropertiesSet, is enough to resolve the dialect.
		emf.setDialectName(ScDefaults.OracleDialect);
		assertEquals(Dialect.ORACLE, emf.getDbDialect());
	}

	@Test
	public void missingSettingsFileIsNamed() throws Exception {
		JDBCEntityManagerFactory emf = new JDBCEntityManagerFactory();
		emf.setConfigUrl("/META-INF/missing-settings.xml");
		try {
			emf.afterPropertiesSet();
			fail("a missing settings file must fail");
		} catch (IllegalStateException e) {
			// The message is passed to assertTrue as well, so a failing run shows what the factory
			// actually reported.
			assertTrue(e.getMessage(), e.getMessage().contains("/META-INF/missing-settings.xml"));
		}
	}
}
