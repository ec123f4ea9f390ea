/*
 * Base facade for the dialect classes. It holds a JPA EntityManager, two batch sizes, a
 * DataSource, a Hibernate Configuration and a Mapping, all set once in the constructor, and
 * implements ScEntityManager mostly by forwarding standard EntityManager calls to the held
 * manager. The shown subclasses add only a DialectAnnotation and a constructor, so getDialect
 * reads the concrete class's annotation to report its engine. joinTransaction and remove add steps
 * on top of plain forwarding. isAllowedConfiguration and isAllowedMapping tell callers whether the
 * optional Hibernate objects were supplied.
 */
package pl.meldetix.scjdbc4jpa.dialect;

import java.sql.Connection;
import java.sql.SQLException;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;
import javax.persistence.FlushModeType;
import javax.persistence.LockModeType;
import javax.persistence.Query;
import javax.sql.DataSource;

import org.hibernate.cfg.Configuration;
import org.hibernate.engine.Mapping;

import pl.meldetix.scjdbc4jpa.core.ScEntityManager;
import pl.meldetix.scjdbc4jpa.jpa.mapping.Table;

/**
 * Klasa FACADE dla klas EntityManager dostarczającą podstawowych operacji,
 * bazujących na podstawowym dostępie poprzez JDBC API, rozszerzających możliwości
 * standardowego EntityManager'a JPA
 *
 *
 */
public abstract class DialectSupport implements ScEntityManager {

    /**
     * Referencja do właściwej instancji EntityManager
     */
    private EntityManager jpaEntityManager;

    /**
     * These fields are protected so subclasses can read them directly. None is validated: null
     * dataSource, configuration or mapping, and zero or negative sizes, are stored as given.
     */
    protected int batchSize;
    protected int batchCommitSize;
    protected DataSource dataSource;
    protected Configuration configuration;
    protected Mapping mapping;

    /**
     * Konstruktor obiektu DialectSupport
     * @param hibernateEntityManager menedżer obiektów JPA
     * @param batchSize wielkość paczki; używane przy wstawianiu, usuwaniu lub aktualizacji obiektów (operacje hurtowe)
     * @param batchCommitSize wielkość paczki zatwierdzanej w ramach jednej transakcji
     * @param dataSource DataSource
     * @param configuration Configuration
     * @param mapping Mapping
     */
    protected DialectSupport(EntityManager hibernateEntityManager, int batchSize, int batchCommitSize, DataSource dataSource, Configuration configuration, Mapping mapping) {
	// The manager is stored without a null check, and every forwarding method below dereferences
	// it, so a null here fails only later, with a NullPointerException on first use.
	jpaEntityManager = hibernateEntityManager;
	this.batchSize = batchSize;
	this.batchCommitSize = batchCommitSize;
	this.dataSource = dataSource;
	this.configuration = configuration;
	this.mapping = mapping;
    }

    /**
     * @return the batchCommitSize
     */
    @Override
    public int getBatchCommitSize() {
        return batchCommitSize;
    }

    /**
     * @return the batchSize
     */
    @Override
    public int getBatchSize() {
        return batchSize;
    }

    /**
     * @return the configuration
     */
    @Override
    public Configuration getConfiguration() {
        return configuration;
    }

    @Override
    public Connection getConnection() throws SQLException {
	return null;
    }

    /**
     * @return wewnętrzny obiekt JPA-EntityManager
     */
    @Override
    public EntityManager getJpaEntityManager() {
        return jpaEntityManager;
    }

    /**
     * @return mapping
     */
    @Override
    public Mapping getMapping() {
	return mapping;
    }

    @Override
    public boolean isAllowedConfiguration() {
	// False when the constructor received null, so callers can skip Hibernate-specific work
	// instead of dereferencing getConfiguration().
	return configuration != null;
    }

    @Override
    public boolean isAllowedMapping() {
	// The same null test as isAllowedConfiguration, applied to the Mapping.
	return mapping != null;
    }

    @Override
    public void release() {
    }

    @Override
    public void setTable(Table table) {
    }

    @Override
    public void clear() {
        jpaEntityManager.clear();
    }

    @Override
    public void close() {
        // Closes the held manager; later forwarding calls then reach a closed EntityManager.
        jpaEntityManager.close();
    }

    @Override
    public boolean contains(Object entity) {
        return jpaEntityManager.contains(entity);
    }

    @Override
    public Query createNamedQuery(String name) {
        return jpaEntityManager.createNamedQuery(name);
    }

    @Override
    public Query createNativeQuery(String sqlString) {
        return jpaEntityManager.createNativeQuery(sqlString);
    }

    @Override
    public Query createNativeQuery(String sqlString, Class resultClass) {
        return jpaEntityManager.createNativeQuery(sqlString, resultClass);
    }

    @Override
    public Query createNativeQuery(String sqlString, String resultSetMapping) {
        return jpaEntityManager.createNativeQuery(sqlString, resultSetMapping);
    }

    @Override
    public Query createQuery(String qlString) {
        return jpaEntityManager.createQuery(qlString);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T find(Class<T> entityClass, Object primaryKey) {
        return jpaEntityManager.find(entityClass, primaryKey);
    }

    @Override
    public void flush() {
        jpaEntityManager.flush();
    }

    @Override
    public Object getDelegate() {
        return jpaEntityManager.getDelegate();
    }

    @Override
    public FlushModeType getFlushMode() {
        return jpaEntityManager.getFlushMode();
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getReference(Class<T> entityClass, Object primaryKey) {
        return jpaEntityManager.getReference(entityClass, primaryKey);
    }

    @Override
    public EntityTransaction getTransaction() {
        return jpaEntityManager.getTransaction();
    }

    @Override
    public boolean isOpen() {
        return jpaEntityManager.isOpen();
    }

    @Override
    public void joinTransaction() {
        // Instead of joining an outside transaction, this begins the manager's own
        // EntityTransaction when it is not yet active. If one is already active nothing happens,
        // so repeated calls never try to begin twice.
        if (!jpaEntityManager.getTransaction().isActive())
            jpaEntityManager.getTransaction().begin();
    }

    @Override
    public void lock(Object entity, LockModeType lockMode) {
        jpaEntityManager.lock(entity, lockMode);
    }

    @Override
    public <T> T merge(T entity) {
        return jpaEntityManager.merge(entity);
    }

    @Override
    public void persist(Object entity) {
        jpaEntityManager.persist(entity);
    }

    @Override
    public void refresh(Object entity) {
        jpaEntityManager.refresh(entity);
    }

    @Override
    public void remove(Object entity) {
	// A detached entity is merged first so that remove() is given its managed instance.
	if (!jpaEntityManager.contains(entity))
	    entity = jpaEntityManager.merge(entity);
	// After the merge, entity refers to the managed copy, so the caller's detached object itself
	// stays detached.
	jpaEntityManager.remove(entity);
    }

    @Override
    public void setFlushMode(FlushModeType flushMode) {
        jpaEntityManager.setFlushMode(flushMode);
    }

    public Dialect getDialect() {
	// Reads the annotation from the runtime class, so an OracleDialect instance returns ORACLE. A
	// further subclass without its own DialectAnnotation yields null, because the annotation is
	// not marked @Inherited.
	if (getClass().getAnnotation(DialectAnnotation.class) != null)
	    return getClass().getAnnotation(DialectAnnotation.class).value();
	return null;
    }

}
