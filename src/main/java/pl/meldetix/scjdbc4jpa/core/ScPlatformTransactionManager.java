/*
 * Runs Spring's AbstractPlatformTransactionManager template on ScEntityManager instances.
 * doGetTransaction looks for a thread-bound ScEntityManagerHolder keyed by one shared
 * ScEntityManager from getScEntityManager. doBegin opens a new manager when none is bound or the
 * bound one is already synchronized, begins its EntityTransaction and binds the holder under that
 * key. Commit and rollback then act on the holder's EntityTransaction, and
 * doCleanupAfterCompletion unbinds and closes managers that doBegin created. The factory must be a
 * _JpaEntityManagerFactory and must be set before afterPropertiesSet or any transaction call, and
 * transactions begin only while dialectName is the DefaultDialect class name.
 */
package pl.meldetix.scjdbc4jpa.core;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.EntityTransaction;
import javax.persistence.PersistenceException;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.dao.support.DataAccessUtils;
import org.springframework.orm.jpa.DefaultJpaDialect;
import org.springframework.orm.jpa.EntityManagerFactoryInfo;
import org.springframework.orm.jpa.EntityManagerFactoryUtils;
import org.springframework.orm.jpa.JpaDialect;
import org.springframework.transaction.CannotCreateTransactionException;
import org.springframework.transaction.NestedTransactionNotSupportedException;
import org.springframework.transaction.SavepointManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionException;
import org.springframework.transaction.TransactionSystemException;
import org.springframework.transaction.support.AbstractPlatformTransactionManager;
import org.springframework.transaction.support.DefaultTransactionStatus;
import org.springframework.transaction.support.ResourceTransactionManager;
import org.springframework.transaction.support.TransactionSynchronizationManager;

import pl.meldetix.scjdbc4jpa.jpa._JpaEntityManagerFactory;

/**
 * Transaction manager running JPA transactions on {@link ScEntityManager} instances.
 *
 * @see org.springframework.orm.jpa.JpaTransactionManager
 */
public class ScPlatformTransactionManager extends AbstractPlatformTransactionManager
		implements ResourceTransactionManager, InitializingBean, Serializable, ScDefaults {

	/**
	 * Transient because the class is Serializable and the logger is not part of its state.
	 */
	protected final transient Logger logger = Logger.getLogger(getClass());

	private static final long serialVersionUID = 6523153525047973947L;

	// ---------------------------------------------------------------------
	// Instance data
	// ---------------------------------------------------------------------

	/** {@link javax.persistence.EntityManagerFactory} that this instance manages transactions for */
	private _JpaEntityManagerFactory entityManagerFactory;

	/**
	 * Shared key under which every transaction's holder is bound to the thread in
	 * TransactionSynchronizationManager; it is set by afterPropertiesSet or created lazily by
	 * getScEntityManager.
	 */
	private ScEntityManager ScEntityManager;

	/** name of dialect, which will be used. Transactions are begun only for the default dialect. */
	private String dialectName = "pl.meldetix.scjdbc4jpa.dialect.DefaultDialect";

	/**
	 * Used to translate commit failures and to clean up transaction data after completion.
	 */
	private JpaDialect jpaDialect = new DefaultJpaDialect();


	// ---------------------------------------------------------------------
	// Transaction management
	// ---------------------------------------------------------------------

	/**
	 * Create a new ScPlatformTransactionManager instance.
	 * A EntityManagerFactory has to be set to be able to use it.
	 * @see #setEntityManagerFactory
	 */
	public ScPlatformTransactionManager() {
    	// Lets the template accept nested propagation, which it carries out through the savepoint
    	// methods of the transaction object.
    	setNestedTransactionAllowed(true);
    }

	/**
	 * Create a new ScPlatformTransactionManager instance.
	 * @param emf EntityManagerFactory to manage transactions for
	 */
    public ScPlatformTransactionManager(EntityManagerFactory emf) {
    	this();
    	// The cast throws ClassCastException for any factory that is not a
    	// _JpaEntityManagerFactory.
    	entityManagerFactory = (_JpaEntityManagerFactory)emf;
        try {
			this.afterPropertiesSet();
		} catch (Exception e) {
			// A failure in afterPropertiesSet is only printed, so construction still returns an
			// instance.
			e.printStackTrace();
		}
    }

    /**
     * Return the JPA EntityManagerFactory that this instance manages transactions for.
     */
    public EntityManagerFactory getEntityManagerFactory() {
        return this.entityManagerFactory;
    }

    /**
     * Set the JPA EntityManagerFactory that this instance should manage transactions for.
     */
    public void setEntityManagerFactory(EntityManagerFactory entityManagerFactory) {
        // Same cast as the constructor: any other factory type fails here with ClassCastException.
        this.entityManagerFactory = (_JpaEntityManagerFactory)entityManagerFactory;
    }

    public String getDialectName() {
		return dialectName;
	}
	public void setDialectName(String dialectName) {
		this.dialectName = dialectName;
	}


	/**
     * Specify the JPA dialect to use for this transaction manager.
     */
    public void setJpaDialect(JpaDialect jpaDialect) {
        // Null resets to DefaultJpaDialect, so the field is not left null by this setter.
        this.jpaDialect = (jpaDialect != null ? jpaDialect : new DefaultJpaDialect());

    }

    /**
     * Return the JPA dialect to use for this transaction manager.
     */
    public JpaDialect getJpaDialect() {
    	if (jpaDialect==null)
    		jpaDialect=new DefaultJpaDialect();
        return jpaDialect;
    }

    //---------------------------------------------------------------------
    // Implementation of AbstractPlatformTransactionManager
    //---------------------------------------------------------------------
    protected void doBegin(Object transaction, TransactionDefinition definition) throws TransactionException {
    	// Only the default dialect begins a transaction here
    	if(dialectName.equals("pl.meldetix.scjdbc4jpa.dialect.DefaultDialect")){

	        // Transactions are begun only when dialectName equals this exact string; any other name
	        // fails at begin.
	        ScTransactionObject txObject = (ScTransactionObject) transaction;

	        ScEntityManager aem=null;

	        try {
	            // Create a new EntityManager for use with this transaction.
	            // Else, try to use the EntityManager of the transaction-unsynchronized buffer.
	            if (txObject.getScEntityManagerHolder() == null ||
	            		txObject.getScEntityManagerHolder().isSynchronizedWithTransaction()) {
	                    ScEntityManager newEm = createEntityManagerForTransaction();
	                    if (logger.isDebugEnabled()) {
	                        logger.debug("Opened new EntityManager [" + newEm + "] for JPA transaction");
	                    }
	                    // Passing true marks the holder as new, so doCleanupAfterCompletion later
	                    // unbinds it and closes its manager.
	                    txObject.setScEntityManagerHolder(new ScEntityManagerHolder(newEm), true);
	            }
	            aem = txObject.getScEntityManagerHolder().getScEntityManager();
	            // If begin throws, the catch below closes a newly created manager before the
	            // exception propagates.
	            aem.getTransaction().begin();
	            Object transactionData = null;

	            // Also flags the holder as transaction-active, which hasTransaction and so
	            // isExistingTransaction read; with null data no savepoint manager is stored on the
	            // holder.
	            txObject.setTransactionData(transactionData);

	            // Register transaction timeout.
	            int timeout = determineTimeout(definition);
	            // Only an explicit timeout is stored; TIMEOUT_DEFAULT leaves the holder without a
	            // deadline.
	            if (timeout != TransactionDefinition.TIMEOUT_DEFAULT) {
	                txObject.getScEntityManagerHolder().setTimeoutInSeconds(timeout);
	            }

	            // Bind the entity manager holder to the thread.
	            if (txObject.isNewEntityManagerHolder()) {
	                // A pre-bound holder found in doGetTransaction is already bound, so only a new
	                // one is bound here, under the shared key returned by getScEntityManager.
	                TransactionSynchronizationManager.bindResource(getScEntityManager(), txObject.getScEntityManagerHolder());
	            }
	            // Marking it synchronized makes a later doBegin that finds this holder open a
	            // fresh manager instead of reusing it.
	            txObject.getScEntityManagerHolder().setSynchronizedWithTransaction(true);

	        }

	        catch (RuntimeException ex) {
	            closeEntityManagerAfterFailedBegin(txObject);
	            throw ex;
	        }
    	} else {
    		// Any dialectName other than the DefaultDialect class name ends here, so no
    		// transaction can start.
    		throw new CannotCreateTransactionException("No transaction can be begun for dialect " + dialectName);
    	}
    }
    @Override
    protected void doCommit(DefaultTransactionStatus status) throws TransactionException {
        ScTransactionObject txObject = (ScTransactionObject) status.getTransaction();
        if (status.isDebug()) {
            logger.debug("Committing JPA transaction on EntityManager [" + txObject.getScEntityManagerHolder().getScEntityManager() + "]");
        }
        try {
            // Commit the transaction.
            EntityTransaction tx = txObject.getScEntityManagerHolder().getScEntityManager().getTransaction();
            // A RuntimeException from commit is passed to the JPA dialect;
            // DataAccessUtils.translateIfNecessary returns the translated exception, or the
            // original when the dialect cannot translate it.
            tx.commit();

        }
        catch (RuntimeException ex) {
        	throw DataAccessUtils.translateIfNecessary(ex, getJpaDialect());
        }
    }
    @Override
    protected boolean isExistingTransaction(Object transaction) {
        return ((ScTransactionObject) transaction).hasTransaction();
    }
    @Override
    protected Object doSuspend(Object transaction) {

        ScTransactionObject txObject = (ScTransactionObject) transaction;
        // Detach the holder from the transaction object before unbinding it; false means cleanup
        // of this object will not close it.
        txObject.setScEntityManagerHolder(null, false);
        ScEntityManagerHolder entityManagerHolder =
            (ScEntityManagerHolder) TransactionSynchronizationManager.unbindResource(getScEntityManager());

        return new SuspendedResourcesHolder(entityManagerHolder);

    }
    @Override
    protected void doResume(Object transaction, Object suspendedResources) {
    	logger.debug("use ScTransactionManager.doResume");
        SuspendedResourcesHolder resourcesHolder = (SuspendedResourcesHolder) suspendedResources;

        // bindResource throws IllegalStateException if another holder is already bound under the
        // key, so the resumed holder needs the slot free.
        TransactionSynchronizationManager.bindResource(getScEntityManager(), resourcesHolder.getScEntityManagerHolder());
    }
    @Override
    protected void doCleanupAfterCompletion(Object transaction) {
        ScTransactionObject txObject = (ScTransactionObject) transaction;


        // Remove the entity manager holder from the thread, if still there.
        if (txObject.isNewEntityManagerHolder()) {
            // Only holders bound by doBegin are removed; a pre-bound holder stays bound for its
            // owner.
            TransactionSynchronizationManager.unbindResource(getScEntityManager());
        }
        txObject.getScEntityManagerHolder().clear();

        // Let the JPA dialect clean up the transaction data.
            getJpaDialect().cleanupTransaction(txObject.getTransactionData());

        // Close the entity manager, if newly created.
        if (txObject.isNewEntityManagerHolder()) {
            // Read after clear() above, so the holder still has to return its manager at this
            // point.
            ScEntityManager em = txObject.getScEntityManagerHolder().getScEntityManager();
            if (logger.isDebugEnabled()) {
                logger.debug("Closing JPA EntityManager [" + em + "] after transaction");
            }
            // Spring's helper closes the manager and logs, rather than throws, any failure from
            // close.
            EntityManagerFactoryUtils.closeEntityManager(em);
        }
        else {
            logger.debug("Not closing pre-bound JPA EntityManager after transaction");
        }
    }

	protected void doSetRollbackOnly(DefaultTransactionStatus status) {
        ScTransactionObject txObject = (ScTransactionObject) status.getTransaction();
        if (status.isDebug()) {
            logger.debug("Setting JPA transaction on EntityManager [" + txObject.getScEntityManagerHolder().getScEntityManager() + "] rollback-only");
        }
        // Delegates to the transaction object, which marks the EntityTransaction only while it is
        // active.
        txObject.setRollbackOnly();
    }

	@Override
	protected Object doGetTransaction() throws TransactionException {
		ScTransactionObject txObject = new ScTransactionObject();

        // The lookup uses the same shared key as doBegin and doResume, and getScEntityManager may
        // create that key on this first call.
        ScEntityManagerHolder emHolder = (ScEntityManagerHolder) TransactionSynchronizationManager.getResource(getScEntityManager());
        if (emHolder != null) {
        	if (logger.isDebugEnabled()) {
                logger.debug("Found thread-bound ScEntityManager [" + emHolder.getScEntityManager() + "] for JPA transaction" );
            }
        	// false marks the holder as pre-bound, so commit or rollback leaves its manager open.
        	txObject.setScEntityManagerHolder(emHolder, false);
        }

		return txObject;
	}

	@Override
	protected void doRollback(DefaultTransactionStatus status) throws TransactionException {
        ScTransactionObject txObject = (ScTransactionObject) status.getTransaction();
        if (status.isDebug()) {
            logger.debug("Rolling back JPA transaction on EntityManager [" + txObject.getScEntityManagerHolder().getScEntityManager() + "]");
        }
        try {
            EntityTransaction tx = txObject.getScEntityManagerHolder().getScEntityManager().getTransaction();
            // JPA's rollback throws IllegalStateException on an inactive transaction, so the check
            // lets a rollback after a failed or finished transaction pass quietly.
            if (tx.isActive()) {
                tx.rollback();
            }
        }
        catch (PersistenceException ex) {
            // Only PersistenceException is wrapped; other runtime exceptions from rollback
            // propagate unchanged.
            throw new TransactionSystemException("Could not roll back JPA transaction", ex);
        }
        finally {
            if (!txObject.isNewEntityManagerHolder()) {
                // Clear all pending inserts/updates/deletes in the EntityManager.
                // Necessary for pre-bound EntityManagers, to avoid inconsistent state.
                txObject.getScEntityManagerHolder().getScEntityManager().clear();
            }
        }
	}

	public Object getResourceFactory() {
		// Reports the factory as the resource factory required by ResourceTransactionManager.
		return getEntityManagerFactory();
	}

	public void afterPropertiesSet() throws Exception {
        if (getEntityManagerFactory() == null) {
            // Precondition: the factory must be set through the constructor or
            // setEntityManagerFactory before this runs.
            throw new IllegalArgumentException("Property 'entityManagerFactory' is required");
        }
        // The field is typed _JpaEntityManagerFactory and was checked non-null, so in effect the
        // key manager is made eagerly only when the factory is not also an
        // EntityManagerFactoryInfo; otherwise getScEntityManager makes it on first use.
        if(!(getEntityManagerFactory() instanceof _JpaEntityManagerFactory)){
        	setScEntityManager(createEntityManagerForTransaction());
        }
        else{
        	if(!(getEntityManagerFactory() instanceof EntityManagerFactoryInfo)){
        		setScEntityManager(createEntityManagerForTransaction());
        	}
        }
        logger.info("\n Transaction Manager: " + "afterPropertiesSet()" + "\n");
    }

    protected ScEntityManager createEntityManagerForTransaction() {
        // The result of createEntityManager is cast, so the factory must return ScEntityManager
        // instances.
        return (ScEntityManager) ((_JpaEntityManagerFactory)getEntityManagerFactory()).createEntityManager();
    }

    protected void closeEntityManagerAfterFailedBegin(ScTransactionObject txObject) {
        // Only a manager opened by doBegin is closed; a pre-bound one belongs to its owner and is
        // left open.
        if (txObject.isNewEntityManagerHolder()) {
            ScEntityManager aemo = txObject.getScEntityManagerHolder().getScEntityManager();
            EntityManager em = aemo.getJpaEntityManager();
            Connection conn=null;
        	try {
            		// The connection is fetched first so the finally block can close it as well as
            		// the EntityManager.
            		conn = aemo.getConnection();
                    if (em.getTransaction().isActive()) {
                        em.getTransaction().rollback();
                    }
        	}
            catch (Throwable ex) {
                // Failures are only logged so that doBegin goes on to rethrow the original begin
                // exception.
                logger.debug("Could not rollback EntityManager after failed transaction begin", ex);
            }
            finally {
                EntityManagerFactoryUtils.closeEntityManager(em);
                if(conn!=null)
                	try {
            			conn.close();
            		} catch (SQLException e) {
            			logger.debug("Could not close connection after failed transaction begin", e);
            		}
            }
        }
    }

    /**
     * Transaction object holding the ScEntityManagerHolder of the current transaction.
     */
    private static class ScTransactionObject extends ScTransactionObjectSupport {

        /**
         * Holder of the manager running this transaction; null until doBegin or doGetTransaction
         * sets it.
         */
        private ScEntityManagerHolder entityHolder;

        /**
         * True when doBegin created the holder, which tells cleanup and rollback whether to close
         * the manager or only clear it.
         */
        private boolean newHolder;

        /**
         * Passed to the JPA dialect's cleanupTransaction after completion.
         */
        private Object transactionData;

		public void setScEntityManagerHolder(ScEntityManagerHolder entityHolder, boolean newHolder) {
            this.entityHolder = entityHolder;
            this.newHolder = newHolder;
        }

        public ScEntityManagerHolder getScEntityManagerHolder() {
            return this.entityHolder;
        }

        public boolean isNewEntityManagerHolder() {
            return this.newHolder;
        }

        public boolean hasTransaction() {
            // True only after setTransactionData has set the active flag on a bound holder.
            return (this.entityHolder != null && this.entityHolder.isTransactionActive());
        }

        public void setTransactionData(Object transactionData) {
            this.transactionData = transactionData;
            // Needs a holder already set; doBegin sets or checks the holder before calling this.
            this.entityHolder.setTransactionActive(true);
            if (transactionData instanceof SavepointManager) {
        		entityHolder.setSavepointManager((SavepointManager) transactionData);
        	}
        }

        public Object getTransactionData() {
            return this.transactionData;
        }

        public void setRollbackOnly() {
            EntityTransaction tx = this.entityHolder.getScEntityManager().getTransaction();
            if (tx.isActive()) {
                // Does nothing when the transaction is not active, so rollback-only is not
                // recorded in that case.
                tx.setRollbackOnly();
            }
        }

        public boolean isRollbackOnly() {
            EntityTransaction tx = this.entityHolder.getScEntityManager().getTransaction();
            // JPA's getRollbackOnly throws IllegalStateException when the transaction is not
            // active.
            return tx.getRollbackOnly();
        }

        public Object createSavepoint() throws TransactionException {
    		return getSavepointManager().createSavepoint();
    	}

    	public void rollbackToSavepoint(Object savepoint) throws TransactionException {
    		getSavepointManager().rollbackToSavepoint(savepoint);
    	}

    	public void releaseSavepoint(Object savepoint) throws TransactionException {
    		getSavepointManager().releaseSavepoint(savepoint);
    	}

    	private SavepointManager getSavepointManager() {
    		// Nesting permission is checked before the holder's savepoint manager, so either
    		// missing one ends in NestedTransactionNotSupportedException.
    		if (!isSavepointAllowed()) {
    			throw new NestedTransactionNotSupportedException(
    					"Transaction manager does not allow nested transactions");
    		}
    		SavepointManager savepointManager = (getScEntityManagerHolder()).getSavepointManager();
    		if (savepointManager == null) {
    			throw new NestedTransactionNotSupportedException(
    					"JpaDialect does not support savepoints - check your JPA provider's capabilities");
    		}
    		return savepointManager;
    	}
    }


    public synchronized ScEntityManager getScEntityManager() {
		// Synchronized so concurrent first calls create one key manager, since every thread binds
		// its holder under this same instance.
		if(ScEntityManager == null){
			ScEntityManager = createEntityManagerForTransaction();
		}
		return ScEntityManager;
	}

	public void setScEntityManager(ScEntityManager scEntityManager) {
		ScEntityManager = scEntityManager;
	}



	/**
     * Holder for suspended resources.
     * Used internally by <code>doSuspend</code> and <code>doResume</code>.
     */
    private static class SuspendedResourcesHolder {

        /**
         * Holder unbound by doSuspend and rebound by doResume under the shared key.
         */
        private final ScEntityManagerHolder entityManagerHolder;

        private SuspendedResourcesHolder(ScEntityManagerHolder emHolder) {
            this.entityManagerHolder = emHolder;
        }

        private ScEntityManagerHolder getScEntityManagerHolder() {
            return this.entityManagerHolder;
        }
    }

}
