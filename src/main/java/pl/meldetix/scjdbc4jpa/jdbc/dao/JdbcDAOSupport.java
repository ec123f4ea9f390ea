/*
 * Generic base DAO that runs find, insert, update and remove for one entity class through a
 * JDBCEntityManager obtained from an ScObjectFactory. The entity class is read once from the
 * subclass's type argument, and table metadata is fetched lazily from the factory. Single-entity
 * writes call subclass hooks before and after the manager call and wrap any failure in
 * JDBCDaoTemplateException. The list variants cap the list size, can open a transaction, flush and
 * commit in batches while iterating, and add up the update counts of each commit.
 * setScObjectFactory has to be called before the metadata or a fresh manager is first fetched.
 */
package pl.meldetix.scjdbc4jpa.jdbc.dao;

import java.io.Serializable;
import java.lang.reflect.ParameterizedType;
import java.util.List;

import javax.persistence.PersistenceException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.meldetix.paging.Page;
import pl.meldetix.paging.PagingParams;
import pl.meldetix.scjdbc4jpa.config.LoadJdbcConfiguration;
import pl.meldetix.scjdbc4jpa.core.ScObjectFactory;
import pl.meldetix.scjdbc4jpa.jdbc.JDBCEntityManager;
import pl.meldetix.scjdbc4jpa.jdbc.JDBCEntityManagerFactory;
import pl.meldetix.scjdbc4jpa.jdbc.JDBCEntityMetaData;
import pl.meldetix.scjdbc4jpa.jdbc.JDBCQuery;
import pl.meldetix.scjdbc4jpa.jdbc.JDBCTransaction;
import pl.meldetix.scjdbc4jpa.jdbc.PagedResult;
import pl.meldetix.scjdbc4jpa.jdbc.SortClause;
import pl.meldetix.scjdbc4jpa.jdbc.dml.DataModificationType;
import pl.meldetix.scjdbc4jpa.jdbc.exceptions.JDBCDaoTemplateException;
import pl.meldetix.scjdbc4jpa.jdbc.where.ConditionClauseSupport;

public abstract class JdbcDAOSupport<Obj> implements Serializable,
		_IJdbcDAO<Obj> {
	/**
	 * The logger is named after the runtime subclass, so log output shows the concrete DAO.
	 */
	protected final transient Logger logger = LoggerFactory.getLogger(getClass());
	private final Class<Obj> persistentClass;
	/**
	 * This is the source of entity managers and metadata; it is only set through
	 * setScObjectFactory, which rejects factories not backed by JDBCEntityManagerFactory.
	 */
	private ScObjectFactory aof;
	/**
	 * getEntityManager replaces this when it is null or closed, but the write methods use it as it
	 * stands after checkEm.
	 */
	private JDBCEntityManager em;
	/**
	 * Cached by getMetaData after the first lookup.
	 */
	private JDBCEntityMetaData metaData = null;
	
	
	/**
	 * Klasa encji jest odczytywana z parametru generycznego podklasy.
	 */
	@SuppressWarnings("unchecked")
	public JdbcDAOSupport() {
		// For a class such as UserDao extends JdbcDAOSupport<User>, getGenericSuperclass gives
		// JdbcDAOSupport<User>, so argument 0 is User.class. A subclass that extends this class
		// without a type argument gets a plain Class back, and the cast to ParameterizedType
		// throws ClassCastException.
		this.persistentClass = (Class<Obj>) ((ParameterizedType) getClass()
				.getGenericSuperclass()).getActualTypeArguments()[0];
	}

	public Class<Obj> getPersistentClass() {
		return persistentClass;
	}

	/**
	 * @param autoCommit
	 * @return - liczba przetworzonych wierszy
	 */
	private int endBulkTransaction(boolean autoCommit) {
		// Commits the transaction that the bulk method opened or joined. With autoCommit false, or
		// with no active transaction, nothing is committed and 0 is added to the total.
		if (autoCommit && em.getTransaction().isActive()) {
			em.getTransaction().commit();
			return ((JDBCTransaction)em.getTransaction()).getSummaryUpdateCounts();
		}
		return 0;
	}

	/**
	 * On a failure, rolls back the transaction that endBulkTransaction would have committed.
	 */
	private void rollbackBulkTransaction(boolean autoCommit) {
		// Batches already committed by flushAndCommitAnalyze stay committed, so only the rows
		// since the last batch commit are rolled back.
		if (autoCommit && em.getTransaction().isActive()) {
			em.getTransaction().rollback();
		}
	}

	/**
	 * @param autoCommit
	 * @param i
	 * @return - liczba wierszy przetworzonych w zatwierdzonej transakcji
	 */
	private int flushAndCommitAnalyze(int i, boolean autoCommit) {
		// i is the zero-based index of the entity about to be handled. With a batch size of 50,
		// the flush runs when i is 50, which sends the first 50 entities before the 51st is
		// processed. i == 0 is skipped, so nothing is flushed before the first entity.
		if (i != 0 && i % em.getBatchSize() == 0) {
			em.flush();
		}
		int updateCounts = 0;
		// The commit size is checked apart from the flush size. With a commit size of 100, the
		// transaction is committed before entity 101 and that commit's summary count is returned
		// for the running total. With autoCommit false this always returns 0.
		if (autoCommit && i != 0 && i % em.getBatchCommitSize() == 0) {
			em.getTransaction().commit();
			updateCounts = ((JDBCTransaction)em.getTransaction())
					.getSummaryUpdateCounts();
			// A new transaction is begun so that the remaining entities and the final commit in
			// endBulkTransaction have an active transaction.
			em.getTransaction().begin();
		}
		return updateCounts;
	}

	private void joinTransaction() {
		// An active transaction is reused, not nested, so the batch commits and the final commit
		// also commit whatever the caller had already done in it.
		if (!em.getTransaction().isActive()) {
			if (logger.isDebugEnabled())
				logger.debug("\n\n Join to new transaction!!!\n\n");
			em.getTransaction().begin();
		} else {
			logger.warn("Lacze sie do juz aktywnej transakcji");
		}
	}

	/**
	 * Unlike getEntityManager, this does not obtain a new manager. The write methods therefore
	 * need a manager that was already set or fetched and is still open.
	 */
	protected void checkEm() {
		if (em == null || !em.isOpen()) {
			throw new JDBCDaoTemplateException(
					"EntityManager nie jest w kontekscie");
		}
	}

	/**
	 * The hooks default to no-ops. A before hook may return a different object, which is then the
	 * one persisted, merged or removed and the one the matching after hook receives.
	 */
	protected void afterInsert(Obj entityObject) {
	}

	protected void afterRemove(Obj entityObject) {
	}

	protected void afterUpdate(Obj entityObject) {
	}

	protected Obj beforeInsert(Obj entityObject) {
		return entityObject;
	}

	protected Obj beforeRemove(Obj entityObject) {
		return entityObject;
	}

	protected Obj beforeUpdate(Obj entityObject) {
		return entityObject;
	}

	/**
	 * Lookups go through getEntityManager, so, unlike the write methods, they may open a fresh
	 * manager.
	 */
	public Obj find(Object id) {
		return getEntityManager().find(getPersistentClass(), id);
	}

	public PagedResult find(Page page, ConditionClauseSupport[] conditions,
			SortClause sort) {
		return getEntityManager().find(getPersistentClass(), page, conditions, sort);
	}

	public PagedResult dump(Page page, ConditionClauseSupport[] conditions,
			SortClause sort) {
		return getEntityManager().dump(getPersistentClass(), page, conditions, sort);
	}

	public PagedResult findByIdList(Object[] idList, SortClause sort) {
		JDBCEntityManager localEM = getEntityManager();
		// The id count is capped at the default page max, and the query runs on one page of that
		// size, so the whole IN result fits in it.
		int maxCount = localEM.getDefaultPagingParams().getMaxCount();
		if (idList.length > maxCount) {
			throw new JDBCDaoTemplateException(
					"Liczba warunkow nie moze przekraczac maksymalnej mozliwej liczby zwracanych wierszy: "
							+ maxCount);
		}
		JDBCQuery query = getEntityManager().createQuery(persistentClass);
		query.setPagingParams(new PagingParams(maxCount, 0, maxCount, maxCount));
		// The IN condition matches on the primary key, single or composite, as built by
		// JdbcDAOUtils.
		ConditionClauseSupport condition = JdbcDAOUtils
				.createINConditionForIdList(getMetaData(), idList);
		query.addCondition(condition);
		query.setSortClause(sort);
		return query.execute();
	}

	public JDBCEntityManager getEntityManager() {
		// A closed manager is replaced as well as a missing one; if aof was never set, this throws
		// NullPointerException.
		if (em == null || !em.isOpen()) {
			em = (JDBCEntityManager) aof
					.getEntityManager();
		}
		return em;
	}

	public void setEntityManager(JDBCEntityManager em) {
		this.em = em;
	}

	public void insert(Obj entityObject) {
		checkEm();
		try {
			// Any exception, including one from the hooks, is wrapped. No transaction is begun
			// here, so the caller's transaction decides when the insert is committed.
			entityObject = beforeInsert(entityObject);
			em.persist(entityObject);
			afterInsert(entityObject);
			logger.trace("{}: inserted.", entityObject
					.getClass().getSimpleName());
		} catch (PersistenceException e) {
			throw new JDBCDaoTemplateException("Blad wstawienia wiersza", e);
		} catch (Exception e) {
			throw new JDBCDaoTemplateException("Blad wstawienia wiersza", e);
		}
	}

	public int insertList(List<Obj> entityObjects, boolean autoCommit) {
		checkEm();
		// The size limit is the max count from the paging configuration for the first page's size.
		// A longer list is rejected before anything is persisted or any transaction is begun.
		Page pageDefinition = em.getFirstPageDefinition();
		PagingParams pagingParams = LoadJdbcConfiguration.getPagingParams(pageDefinition.getSize());
		if (entityObjects.size() > pagingParams.getMaxCount()) {
			throw new JDBCDaoTemplateException(
					"Liczba wstawianych encji nie przekraczac maksymalnej mozliwej liczby zwracanych wierszy: "
							+ pagingParams.getMaxCount());
		}
		try {
			int i = 0;
			int updateCounts = 0;
			if (autoCommit)
				joinTransaction();
			for (Obj entityObject : entityObjects) {
				// Batch flush and commit are decided before each entity, using the index of that
				// entity.
				updateCounts += flushAndCommitAnalyze(i, autoCommit);
				entityObject = beforeInsert(entityObject);
				em.persist(entityObject);
				afterInsert(entityObject);
				i++;
			}
			updateCounts += endBulkTransaction(autoCommit);
			// A negative total is reported as 0.
			if (updateCounts < 0)
				updateCounts = 0;
			if (logger.isTraceEnabled())
				logger.trace(""
						+ persistentClass.getSimpleName() + ": "
						+ Integer.toString(updateCounts) + " rows inserted.");
			return updateCounts;
		} catch (Exception e) {
			// Only the current batch is undone. Earlier batch commits remain, and their count is
			// lost because an exception is thrown instead.
			rollbackBulkTransaction(autoCommit);
			throw new JDBCDaoTemplateException("Blad wstawienia wiersza", e);
		}
	}
	
	@Deprecated
	public int massiveDataModification(List<Obj> entityObjects, DataModificationType type){
		checkEm();
		throw new JDBCDaoTemplateException("Metoda jeszcze nie zaimplementowana");		
	}
	
	public void update(Obj entityObject) {
		checkEm();
		try {
			entityObject = beforeUpdate(entityObject);
			em.merge(entityObject);
			afterUpdate(entityObject);
			if (logger.isTraceEnabled())
				logger.trace(""
						+ entityObject.getClass().getSimpleName() + ": changed.");
		} catch (Exception e) {
			throw new JDBCDaoTemplateException("Blad aktualizacji wiersza", e);
		}
	}

	/**
	 * Same size limit, batching, counting and rollback as insertList, but with merge and the
	 * update hooks.
	 */
	public int updateList(List<Obj> entityObjects, boolean autoCommit) {
		checkEm();
		Page pageDefinition = em.getFirstPageDefinition();
		PagingParams pagingParams = LoadJdbcConfiguration.getPagingParams(pageDefinition.getSize());
		if (entityObjects.size() > pagingParams.getMaxCount()) {
			throw new JDBCDaoTemplateException(
					"Liczba zmienianych encji nie przekraczac maksymalnej mozliwej liczby zwracanych wierszy: "
							+ pagingParams.getMaxCount());
		}
		try {
			int i = 0;
			int updateCounts = 0;
			if (autoCommit)
				joinTransaction();
			for (Obj entityObject : entityObjects) {
				updateCounts += flushAndCommitAnalyze(i, autoCommit);
				entityObject = beforeUpdate(entityObject);
				em.merge(entityObject);
				afterUpdate(entityObject);
				i++;
			}
			updateCounts += endBulkTransaction(autoCommit);
			if (updateCounts < 0)
				updateCounts = 0;
			if (logger.isTraceEnabled())
				logger.trace(""
						+ persistentClass.getSimpleName() + ": "
						+ Integer.toString(updateCounts) + " rows updated.");
			return updateCounts;
		} catch (Exception e) {
			rollbackBulkTransaction(autoCommit);
			throw new JDBCDaoTemplateException("Blad aktualizacji wiersza", e);
		}
	}

	public void remove(Obj entityObject) {
		checkEm();
		try {
			entityObject = beforeRemove(entityObject);
			em.remove(entityObject);
			afterRemove(entityObject);
			if (logger.isTraceEnabled())
				logger.trace(""
						+ entityObject.getClass().getSimpleName() + ": deleted.");
		} catch (Exception e) {
			throw new JDBCDaoTemplateException("Blad usuwania wiersza", e);
		}
	}

	/**
	 * Same size limit, batching, counting and rollback as insertList, but with remove and the
	 * remove hooks.
	 */
	public int removeList(List<Obj> entityObjects, boolean autoCommit) {
		checkEm();
		Page pageDefinition = em.getFirstPageDefinition();
		PagingParams pagingParams = LoadJdbcConfiguration.getPagingParams(pageDefinition.getSize());
		if (entityObjects.size() > pagingParams.getMaxCount()) {
			throw new JDBCDaoTemplateException(
					"Liczba usuwanych encji nie przekraczac maksymalnej mozliwej liczby zwracanych wierszy: "
							+ pagingParams.getMaxCount());
		}
		try {
			int i = 0;
			int updateCounts = 0;
			if (autoCommit)
				joinTransaction();
			for (Obj entityObject : entityObjects) {
				updateCounts += flushAndCommitAnalyze(i, autoCommit);
				entityObject = beforeRemove(entityObject);
				em.remove(entityObject);
				afterRemove(entityObject);
				i++;
			}
			updateCounts += endBulkTransaction(autoCommit);
			if (updateCounts < 0)
				updateCounts = 0;
			if (logger.isTraceEnabled())
				logger.trace(""
						+ persistentClass.getSimpleName() + ": "
						+ Integer.toString(updateCounts) + " rows deleted.");
			return updateCounts;
		} catch (Exception e) {
			rollbackBulkTransaction(autoCommit);
			throw new JDBCDaoTemplateException("Blad usuwania wiersza", e);
		}
	}

	@Override
	public void setScObjectFactory(ScObjectFactory aof) {
		// Only a factory backed by JDBCEntityManagerFactory is accepted; otherwise the previous
		// factory stays in place. getMetaData relies on this for its cast.
		if (aof.getEntityManagerFactory() instanceof JDBCEntityManagerFactory) {
			this.aof = aof;
			return;
		}
		throw new UnsupportedOperationException(
				"Metoda nie wspierana przez ten obiekt dla fabryki obiektów innej niż pl.meldetix.scjdbc4jpa.jdbc.dao.JDBCEntityManagerFactory");
	}

	@Override
	protected void finalize() throws Throwable {
		// Closes a manager left open when the DAO is garbage-collected; super.finalize runs even
		// if close throws.
		try {
			if (em != null && em.isOpen()) {
				em.close();
			}
		} finally {
			super.finalize();
		}
	}

	public JDBCEntityMetaData getMetaData() {
		// Metadata is looked up once by the entity's class name and cached for the life of the
		// DAO.
		if (metaData ==null){
			metaData = ((JDBCEntityManagerFactory) aof.getEntityManagerFactory()).getMetaData(getPersistentClass().getName());
		}
		return metaData;
	}

}
