/*
 * Runs the JDBC entity manager end to end against an in-memory HSQLDB. It builds the factory on a
 * data source and creates the BOOK table from the entity description. It then persists seven books
 * in one transaction and reads them back in pages of two, filtered to years after 1850 and sorted
 * by year. Finally it finds one book by key, updates it and deletes another inside a second
 * transaction, printing each result.
 */
package example;

import java.sql.Connection;

import org.hsqldb.jdbc.JDBCDataSource;

import pl.meldetix.paging.Page;
import pl.meldetix.scjdbc4jpa.jdbc.JDBCEntityManager;
import pl.meldetix.scjdbc4jpa.jdbc.JDBCEntityManagerFactory;
import pl.meldetix.scjdbc4jpa.jdbc.PagedResult;
import pl.meldetix.scjdbc4jpa.jdbc.ResultRow;
import pl.meldetix.scjdbc4jpa.jdbc.SortClause;
import pl.meldetix.scjdbc4jpa.jdbc.beans.JDBCTableDesc;
import pl.meldetix.scjdbc4jpa.jdbc.ddl.TableCreator;
import pl.meldetix.scjdbc4jpa.jdbc.sort.SortCondition;
import pl.meldetix.scjdbc4jpa.jdbc.sort.SortParam;
import pl.meldetix.scjdbc4jpa.jdbc.utils.JDBCEntityParserLevel;
import pl.meldetix.scjdbc4jpa.jdbc.utils.JDBCPersistenceEntityParser;
import pl.meldetix.scjdbc4jpa.jdbc.where.ConditionClauseSimple;
import pl.meldetix.scjdbc4jpa.jdbc.where.ConditionClauseSupport;
import pl.meldetix.scjdbc4jpa.jdbc.where.ConditionOperator;
import pl.meldetix.scjdbc4jpa.jdbc.where.ParamOperatorSimple;

/**
 * The JDBC engine from start to finish: the factory reads META-INF/scjdbc4jpa-config-jdbc.xml
 * beside this class, an in-process HSQLDB holds the data.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		JDBCDataSource ds = new JDBCDataSource();
		// Oracle syntax mode, because TableCreator writes NUMBER columns.
		ds.setUrl("jdbc:hsqldb:mem:example;sql.syntax_ora=true");
		ds.setUser("SA");
		ds.setPassword("");
		JDBCEntityManagerFactory emf = new JDBCEntityManagerFactory();
		emf.setDataSource(ds);
		// Finishes the factory's setup once the data source is set; getDbDialect and
		// createEntityManager below are called only after it.
		emf.afterPropertiesSet();

		Connection conn = ds.getConnection();
		// Level FIRST describes Book with no joined tables; the connection is opened only for this
		// DDL step and closed right after.
		new TableCreator(emf.getDbDialect()).createDataStore(conn,
				JDBCPersistenceEntityParser.getTable(Book.class, JDBCEntityParserLevel.FIRST));
		conn.close();

		JDBCEntityManager em = (JDBCEntityManager) emf.createEntityManager();
		em.getTransaction().begin();
		String[] titles = { "Solaris", "Lalka", "Quo Vadis", "Ferdydurke", "Pan Tadeusz", "Wesele", "Chlopi" };
		int[] years = { 1961, 1890, 1896, 1937, 1834, 1901, 1904 };
		for (int i = 0; i < titles.length; i++) {
			// Ids 1 to 7 follow array order, so id 1 is Solaris and id 2 is Lalka, which the later
			// finds and remove depend on.
			em.persist(new Book((long) i + 1, titles[i], years[i]));
		}
		em.getTransaction().commit();
		System.out.println("persisted " + titles.length + " books");

		JDBCTableDesc table = em.getTableDefinition(Book.class);
		// Keeps books with a year above 1850, which drops only Pan Tadeusz (1834) and leaves six
		// of the seven.
		ConditionClauseSupport[] after1850 = { new ConditionClauseSimple(ConditionOperator.AND, table.getColumn("year"), 1850, true, ParamOperatorSimple.GT) };
		SortClause byYear = new SortClause(new SortCondition[] { new SortCondition(table.getColumn("year"), SortParam.ASC) });
		// With six matches and Page(number, 2), the three pages ask for rows 1-2, 3-4 and 5-6 by
		// Page's own row arithmetic.
		for (int number = 1; number <= 3; number++) {
			PagedResult page = em.find(Book.class, new Page(number, 2), after1850, byYear);
			System.out.println("page " + number + " (" + page.getMessage() + "):");
			// The result collection can be null, so the loop is guarded.
			if (page.getResult() != null) {
				for (ResultRow row : page.getResult()) {
					System.out.println("  " + row.getEntity());
				}
			}
		}

		Book lalka = em.find(Book.class, 2L);
		System.out.println("found: " + lalka);

		em.getTransaction().begin();
		lalka.setTitle("Lalka (2nd edition)");
		em.merge(lalka);
		// Fetches Solaris by key and removes it in the same transaction as Lalka's title change.
		em.remove(em.find(Book.class, 1L));
		em.getTransaction().commit();
		System.out.println("updated: " + em.find(Book.class, 2L));
		// Looked up after the commit to show the outcome of the remove.
		System.out.println("removed: " + em.find(Book.class, 1L));
		em.close();
	}
}
