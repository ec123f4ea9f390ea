/*
 * Generic Spring DAO base for one entity type, taken from the subclass's type argument, that
 * delegates to an ScEntityManager. Most data calls first hand the DAO's table metadata to the
 * manager, and writes pass through overridable before/after hooks. List writes also flush, clear
 * and commit in batches. As a bean post-processor it obtains the manager from the required object
 * factory and builds the table metadata once, when the manager reports configuration and mapping
 * available. The aem field is shared by every data method and must be set before they are called.
 */
package pl.meldetix.scjdbc4jpa.jpa.dao;

import java.io.Serializable;
import java.lang.reflect.ParameterizedType;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.Query;

import org.apache.log4j.Logger;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.dao.support.DaoSupport;

import pl.meldetix.scjdbc4jpa.core.ScDefaults;
import pl.meldetix.scjdbc4jpa.core.ScEntityManager;
import pl.meldetix.scjdbc4jpa.core.ScObjectFactory;
import pl.meldetix.scjdbc4jpa.jpa.exceptions.JpaDaoBeanInitializationException;
import pl.meldetix.scjdbc4jpa.jpa.mapping.RowValues;
import pl.meldetix.scjdbc4jpa.jpa.mapping.Table;

public abstract class JpaDAOSupport<Obj> extends DaoSupport implements ScDefaults, _IJpaDAO<Obj>,
	ApplicationContextAware, BeanPostProcessor, Serializable {
	protected final Logger log = Logger.getLogger(getClass());
	/**
	 * Ensures the table metadata is built at most once, although postProcessAfterInitialization
	 * runs for every bean in the context.
	 */
	private boolean inicjalized = false;

	protected ScEntityManager aem;

	private ScObjectFactory objectFactory;

	/**
	 * Commits the bulk transaction when auto commit is on.
	 * 
	 * @param autoCommit
	 */
	private void endBulkTransaction(boolean autoCommit) {
		// Without autoCommit the open transaction is left for the caller to commit or roll back.
		if (autoCommit && aem.getTransaction().isActive()) {
			aem.getTransaction().commit();
		}
	}

	/**
	 * Called before each list element with the number already processed, so the zero check skips
	 * the first one. With batch size 50 and 120 elements, flush and clear happen before elements
	 * 51 and 101 (count 50 and 100), detaching those already written. Both sizes must be nonzero,
	 * or the remainder throws ArithmeticException once count reaches 1.
	 */
	private void flushAndCommitAnalyze(int count, boolean autoCommit) {
		if (count != 0 && (count % aem.getBatchSize() == 0)) {
			aem.flush();
			aem.clear();
		}
		// Each multiple of the commit size commits the work so far and opens a new transaction, so
		// a later failure loses only the current chunk.
		if (autoCommit && count != 0 && (count % aem.getBatchCommitSize() == 0)) {
			aem.getTransaction().commit();
			aem.getTransaction().begin();
		}
	}

	@Override
	public void joinTransaction() {
		// Begins a transaction only when none is active, so an outer transaction is reused rather
		// than restarted.
		if (!aem.getTransaction().isActive()) {
			if (this.logger.isDebugEnabled()) {
				log.debug("\n\n Join to new transaction!!!\n\n");
			}
			aem.getTransaction().begin();
		}
	}

	protected boolean isAllowedTableInfo() {
		return tableInfo != null;
	}

	/**
	 * Null until postProcessAfterInitialization builds it; isAllowedTableInfo reports whether that
	 * has happened.
	 */
	protected Table tableInfo = null;
	/**
	 * Resolved from the generic superclass at construction, so the concrete DAO must directly
	 * extend JpaDAOSupport with a class argument; UserDao extends JpaDAOSupport<User> yields
	 * User.class, otherwise the cast fails.
	 */
	private Class<Obj> persistentClass = (Class<Obj>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];

	private ApplicationContext applicationContext;

	@Override
	public Class<Obj> getPersistentClass() {
		return persistentClass;
	}

	@Override
	public Obj find(Object id) {
		// Each data method first passes this DAO's table metadata, possibly still null, to the
		// entity manager.
		aem.setTable(tableInfo);
		return aem.find(persistentClass, id);
	}

	@Override
	public List<Obj> findAll() throws SQLException {
		aem.setTable(tableInfo);
		// Builds JPQL from the simple class name, e.g. select r from User r, so the entity name
		// must equal that name.
		return aem.createQuery("select r from " + persistentClass.getSimpleName() + " r").getResultList();
	}

	@Override
	public List<Obj> find(String namedQuery, Map sqlParams) throws SQLException {
		aem.setTable(tableInfo);
		Query query = aem.createNamedQuery(namedQuery);
		// A null map runs the named query without parameters; each key and value is cast to
		// String, so non-String entries throw ClassCastException.
		if (sqlParams != null) {
			Set params = sqlParams.entrySet();
			Iterator it = params.iterator();
			while (it.hasNext()) {
				Map.Entry entry = (Map.Entry) it.next();
				String key = (String) entry.getKey();
				String value = (String) entry.getValue();
				query.setParameter(key, value);
			}
		}
		return query.getResultList();
	}

	@Override
	public List<Obj> findByNativeQuery(String nativeQuery) throws SQLException {
		aem.setTable(tableInfo);
		return aem.createNativeQuery(nativeQuery).getResultList();
	}

	@Override
	public boolean createFullTextIndex() throws SQLException {
		aem.setTable(tableInfo);
		return true;
	}

	@Override
	public List<Obj> search(String serachText, String[] indexedFieldList) throws SQLException {
		aem.setTable(tableInfo);
		return null;
	}

	@Override
	public void insert(Obj entityObject) throws SQLException {
		aem.setTable(tableInfo);
		// The hook may return a different object; that replacement is what gets persisted and
		// passed to afterInsert.
		entityObject = beforeInsert(entityObject);
		aem.persist(entityObject);
		afterInsert(entityObject);
		if (this.logger.isDebugEnabled()) {
			this.logger.debug("" + entityObject.getClass().getSimpleName() + ": inserted.");
		}
	}

	@Override
	public int insertList(List<Obj> entityObjects, boolean autoCommit) throws SQLException {
		aem.setTable(tableInfo);
		int count = 0;
		// An empty list still begins a transaction here; with autoCommit it is committed at once
		// and 0 is returned.
		joinTransaction();
		for (Obj entityObject : entityObjects) {
			// The check runs before each element, so the last partial batch is flushed only by the
			// commit, either in endBulkTransaction or by the caller.
			flushAndCommitAnalyze(count, autoCommit);

			entityObject = beforeInsert(entityObject);
			aem.persist(entityObject);
			afterInsert(entityObject);
			count++;
		}
		endBulkTransaction(autoCommit);
		if (count < 0) {
			count = 0;
		}
		if (this.logger.isDebugEnabled()) {
			this.logger.debug("" + persistentClass.getSimpleName() + ": " + Integer.toString(count)
					+ " rows inserted.");
		}
		return count;
	}

	@Override
	public void update(Obj entityObject) throws SQLException {
		aem.setTable(tableInfo);
		entityObject = beforeUpdate(entityObject);
		// The managed copy returned by merge is discarded; afterUpdate receives the object that
		// was passed to merge.
		aem.merge(entityObject);
		afterUpdate(entityObject);
		if (this.logger.isDebugEnabled()) {
			this.logger.debug("" + entityObject.getClass().getSimpleName() + ": changed.");
		}
	}

	@Override
	public int updateList(List<Obj> entityObjects, boolean autoCommit) throws SQLException {
		aem.setTable(tableInfo);
		int count = 0;
		joinTransaction();
		for (Obj entityObject : entityObjects) {
			flushAndCommitAnalyze(count, autoCommit);

			entityObject = beforeUpdate(entityObject);
			aem.merge(entityObject);
			afterUpdate(entityObject);
			count++;
		}
		endBulkTransaction(autoCommit);
		if (count < 0) {
			count = 0;
		}
		if (this.logger.isDebugEnabled()) {
			this.logger.debug("" + persistentClass.getSimpleName() + ": " + Integer.toString(count)
					+ " rows updated.");
		}
		return count;
	}

	@Override
	public void remove(Obj entityObject) throws SQLException {
		aem.setTable(tableInfo);
		entityObject = beforeRemove(entityObject);
		aem.remove(entityObject);
		afterRemove(entityObject);
		if (this.logger.isDebugEnabled()) {
			this.logger.debug("" + entityObject.getClass().getSimpleName() + ": deleted.");
		}
	}

	@Override
	public int removeList(List<Obj> entityObjects, boolean autoCommit) throws SQLException {
		aem.setTable(tableInfo);
		int count = 0;
		joinTransaction();
		for (Obj entityObject : entityObjects) {
			flushAndCommitAnalyze(count, autoCommit);

			entityObject = beforeRemove(entityObject);
			aem.remove(entityObject);
			afterRemove(entityObject);
			count++;
		}
		endBulkTransaction(autoCommit);
		if (count < 0) {
			count = 0;
		}
		if (this.logger.isDebugEnabled()) {
			this.logger.debug("" + persistentClass.getSimpleName() + ": " + Integer.toString(count)
					+ " rows deleted.");
		}
		return count;
	}

	/**
	 * Replaces the DaoSupport check run from afterPropertiesSet with no validation, so no property
	 * is verified at startup.
	 */
	protected void checkDaoConfig() throws IllegalArgumentException {
	}

	@Override
	public Table getTableInfo() {
		return tableInfo;
	}

	@Override
	public RowValues fetchValues(Obj entityObject) throws SQLException {
		// Requires the table metadata to be built; before initialization tableInfo is null and
		// this throws NullPointerException.
		return tableInfo.fetchValues(entityObject);
	}

	/**
	 * Before hooks may return a replacement entity that the write and the after hook then use; by
	 * default entities pass through unchanged.
	 */
	protected Obj beforeInsert(Obj entityObject) throws SQLException {
		return entityObject;
	}

	protected Obj beforeUpdate(Obj entityObject) throws SQLException {
		return entityObject;
	}

	protected Obj beforeRemove(Obj entityObject) throws SQLException {
		return entityObject;
	}

	protected void afterInsert(Obj entityObject) throws SQLException {
	}

	protected void afterUpdate(Obj entityObject) throws SQLException {
	}

	protected void afterRemove(Obj entityObject) throws SQLException {
	}

	@Override
	public ScEntityManager getEntityManager() {
		// A missing or closed manager is replaced by a fresh one from the object factory, which
		// must already be set.
		if (this.aem == null || !this.aem.isOpen()) {
			this.aem = objectFactory.getEntityManager();
		}
		return aem;
	}

	@Override
	public void setEntityManager(ScEntityManager entityManager) {
		this.aem = entityManager;
	}

	@Required
	@Override
	public void setScObjectFactory(ScObjectFactory objectFactory) {
		this.objectFactory = objectFactory;
	}

	@Override
	public void setApplicationContext(ApplicationContext context) throws BeansException {
		applicationContext = context;
	}

	@Override
	public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
		ScEntityManager em = getEntityManager();
		if (!inicjalized && em.isAllowedConfiguration() && em.isAllowedMapping()) {
			if (this.logger.isDebugEnabled()) {
				this.logger.debug("[" + getClass().getSimpleName() + "] INICJALIZACJA...");
			}
			try {
				// Reflection failures while building the metadata are rethrown as
				// JpaDaoBeanInitializationException, with the exception type as message.
				tableInfo = new Table(em, persistentClass, applicationContext, logger);
			} catch (SecurityException e) {
				throw new JpaDaoBeanInitializationException("SecurityException", e);
			} catch (InstantiationException e) {
				throw new JpaDaoBeanInitializationException("InstantiationException", e);
			} catch (IllegalAccessException e) {
				throw new JpaDaoBeanInitializationException("IllegalAccessException", e);
			} catch (ClassNotFoundException e) {
				throw new JpaDaoBeanInitializationException("ClassNotFoundException", e);
			} catch (NoSuchMethodException e) {
				throw new JpaDaoBeanInitializationException("NoSuchMethodException", e);
			}
			inicjalized = true;
		}
		// Runs on every call, so the warning repeats for each bean processed until the metadata
		// exists.
		if (!isAllowedTableInfo()) {
			logger.warn("Table information is not allowed.");
		} else {
			if (this.logger.isDebugEnabled()) {
				this.logger.debug("Table information is allowed.");
			}
		}
		return bean;
	}

	@Override
	public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
		return bean;
	}

	public ScEntityManager getScEntityManager() {
		// Returns the field as it stands, unlike getEntityManager, so the result may be null or
		// closed.
		return this.aem;
	}

}
