/*
 * Tracks one transaction on the entity manager's JDBC connection and holds cache side effects back
 * until it ends. While it is active, package-level add methods collect changed entity ids,
 * second-level cache entries to remove and query caches to clear. commit may flush, commits the
 * connection and then applies them; rollback clears the entity manager, rolls back the connection,
 * evicts changed entities from the first-level cache and drops the rest. begin must come first,
 * and commit, rollback and setRollbackOnly each check that em is open and the transaction active.
 */
package pl.meldetix.scjdbc4jpa.jdbc;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

import javax.persistence.EntityTransaction;
import javax.persistence.FlushModeType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.meldetix.scjdbc4jpa.jdbc.cache.managers.EntitySecondLevelCacheManager;
import pl.meldetix.scjdbc4jpa.jdbc.cache.managers.QueryCacheManager;
import pl.meldetix.scjdbc4jpa.jdbc.exceptions.JDBCTransactionException;

public class JDBCTransaction implements Serializable, EntityTransaction {

	private static final long serialVersionUID = -6279092815803428517L;

	private final JDBCEntityManager em;

	private static final Logger logger = LoggerFactory.getLogger(JDBCTransaction.class);

	/**
	 * Sum of the counts passed to sumUpdateCounts; begin resets it.
	 */
	private int summaryUpdateCounts = 0;
	private boolean isActive = false;
	private boolean isRollbackOnly = false;

	/**
	 * Pending cache work: the sets drop duplicate entries, and the Hashtable keeps the last cache
	 * manager given for an entity id.
	 */
	private Set<QueryCacheManager> cachesToClear = new HashSet<QueryCacheManager>();
	private Set<String> changedObjects = new HashSet<String>();
	private Hashtable<String, EntitySecondLevelCacheManager> removedObjects = new Hashtable<String, EntitySecondLevelCacheManager>();

	JDBCTransaction(final JDBCEntityManager em) {
		this.em = em;
	}

	private void checkTransactionIsActive() {

		if (!isActive())
			throw new JDBCTransactionException("Transakcja nie jest aktywna");
	}

	/**
	 * Changed entities are marked for refresh in the first-level cache, removed ones leave their
	 * second-level cache, and the collected query caches are cleared. The count covers entities,
	 * not caches: 2 changed and 1 removed give 3.
	 */
	private int setChangedObjectAsCommited() {

		int i = 0;

		// Obiekty zmienione w transakcji - do odswiezenia w cache pierwszego poziomu
		if (!changedObjects.isEmpty()) {

			for (String entityId : changedObjects) {
				em.getFirstLevelCache().setToRefreshFirstLevelCacheObject(entityId);
				i++;
			}

			changedObjects.clear();
		}

		// Wpisy do usuniecia z cache drugiego poziomu
		if (!removedObjects.isEmpty()) {

			String entityId;
			Enumeration<String> entityIds = removedObjects.keys();
			
			while (entityIds.hasMoreElements()) {
				entityId = entityIds.nextElement();
				EntitySecondLevelCacheManager sc = removedObjects.get(entityId);
				sc.removeEntitySharedInfo(entityId, true);
				i++;
			}

			removedObjects.clear();
		}

		if (!cachesToClear.isEmpty()) {

			for (QueryCacheManager cache : cachesToClear)
				cache.clear();

			cachesToClear.clear();
		}

		return i;
	}

	/**
	 * Changed entities are evicted from the first-level cache, while pending removals and cache
	 * clears are discarded without being applied; only evictions are counted.
	 */
	private int rollbackChangedObject() {

		int i = 0;

		// Obiekty zmienione w transakcji - do usuniecia z cache pierwszego poziomu
		if (!changedObjects.isEmpty()) {

			for (String entityId : changedObjects) {
				em.getFirstLevelCache().removeFirstLevelCacheObject(entityId, false);
				i++;
			}

			changedObjects.clear();
		}

		// Wpisy do usuniecia z cache drugiego poziomu
		if (!removedObjects.isEmpty()) {

			removedObjects.clear();
		}

		if (!cachesToClear.isEmpty())
			cachesToClear.clear();

		return i;
	}

	@Override
	public void begin() {

		em.checkEntityManagerIsOpen();

		isActive = true;
		// Starting clears the update sum left by an earlier transaction.
		summaryUpdateCounts = 0;
	}

	@Override
	public void commit() {

		em.checkEntityManagerIsOpen();
		checkTransactionIsActive();

		// Jezeli transakcja zostala oznaczona do wycofania
		if (isRollbackOnly)
			throw new JDBCTransactionException("Transakcja zostala oznaczona jako tylko do wycofania");

		try {

			// With COMMIT flush mode, queued changes are written before the connection is
			// committed.
			if (em.getFlushMode().equals(FlushModeType.COMMIT))
				em.flush();

			em.getConnection().commit();

			// Caches are touched only after the database commit has succeeded.
			int updateCounts = setChangedObjectAsCommited();

			logger.trace("\n|\n\\--> Zatwierdzilem {} zmiany encji\n", updateCounts);
			
		} catch (SQLException e) {
			throw new JDBCTransactionException(e);
		}
		// Reached only without an exception, so after a failed commit the transaction stays active
		// and rollback can still run.
		isActive = false;
	}

	@Override
	public boolean getRollbackOnly() {
		return isRollbackOnly;
	}

	@Override
	public boolean isActive() {
		return isActive;
	}

	@Override
	public void rollback() {

		em.checkEntityManagerIsOpen();
		checkTransactionIsActive();
		// The queued DML of the transaction is discarded with the persistence context.
		em.clear();

		try {

			em.getConnection().rollback();			
			int rollbackCounts = rollbackChangedObject();
			logger.trace("\n|\n\\--> Wycofalem {} zmiany encji\n", rollbackCounts);

		} catch (SQLException e) {
			throw new JDBCTransactionException(e);
		}
		isActive = false;
		isRollbackOnly = false;
	}

	@Override
	public void setRollbackOnly() {

		em.checkEntityManagerIsOpen();
		checkTransactionIsActive();

		isRollbackOnly = true;
	}

	public int getSummaryUpdateCounts() {
		return summaryUpdateCounts;
	}

	void sumUpdateCounts(final int updateCounts) {
		summaryUpdateCounts += updateCounts;
	}

	void addChangedObject(final String entityId) {
		changedObjects.add(entityId);
	}

	void addRemovedObject(final String entityId, final EntitySecondLevelCacheManager secondCache) {
		removedObjects.put(entityId, secondCache);
	}

	void addCacheToClear(final QueryCacheManager cacheToClear) {
		cachesToClear.add(cacheToClear);
	}
}
