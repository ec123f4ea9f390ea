/*
 * Builds a JDBC-based JPA entity manager factory that also works as a container-managed bean.
 * afterPropertiesSet loads a JdbcConfig from configUrl and copies each setting onto the factory
 * only where the property was left at its default. It then builds per-entity metadata.
 * createEntityManager gives each new JDBCEntityManager the result of copying the shared paging
 * parameters, plus the batch sizes and flush mode. The map variant lets string entries override
 * these per manager. Metadata sits in a concurrent map keyed by class name, and createMetaData
 * follows foreign keys recursively so that each joined entity class also gets an entry. Hibernate
 * configuration and mapping throw UnsupportedOperationException.
 */
package pl.meldetix.scjdbc4jpa.jdbc;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.persistence.EntityManager;
import javax.persistence.FlushModeType;
import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;
import org.hibernate.cfg.Configuration;
import org.hibernate.engine.Mapping;

import pl.meldetix.paging.PagingParams;
import pl.meldetix.scjdbc4jpa.config.JdbcConfig;
import pl.meldetix.scjdbc4jpa.config.JdbcConfigEntityMetadata;
import pl.meldetix.scjdbc4jpa.config.LoadJdbcConfiguration;
import pl.meldetix.scjdbc4jpa.core.ScEntityManagerFactorySupport;
import pl.meldetix.scjdbc4jpa.dialect.Dialect;
import pl.meldetix.scjdbc4jpa.jdbc.beans.JDBCKeyDesc;
import pl.meldetix.scjdbc4jpa.jdbc.beans.JDBCTableDesc;
import pl.meldetix.scjdbc4jpa.jdbc.cache.CacheUsage;
import pl.meldetix.scjdbc4jpa.jdbc.exceptions.CreateSQLQueryException;
import pl.meldetix.scjdbc4jpa.jdbc.exceptions.IdIsNotEmbeddableException;
import pl.meldetix.scjdbc4jpa.jdbc.exceptions.JDBCEntityManagerException;
import pl.meldetix.scjdbc4jpa.jdbc.exceptions.JDBCEntityParserException;
import pl.meldetix.scjdbc4jpa.jdbc.exceptions.ObjectIsNotEntityException;
import pl.meldetix.scjdbc4jpa.jdbc.utils.JDBCEntityParserLevel;
import pl.meldetix.scjdbc4jpa.jpa._JpaEntityManagerFactory;
import pl.meldetix.scjdbc4jpa.security.SecurePasswordIdentity;

/**
 * Fabryka menadżera obiektów encji bazująca na JDBC.
 *
 * @see ScEntityManagerFactorySupport
 * @see _JpaEntityManagerFactory
 */
public class JDBCEntityManagerFactory extends ScEntityManagerFactorySupport
        implements _JpaEntityManagerFactory {

    private static final long serialVersionUID = -5652152295214814881L;
    /**
     * Only close() sets this to false, and destroy() calls close(); isOpen() reports it and
     * nothing here sets it back to true.
     */
    private boolean isOpen = true;
    /**
     * getInstance returns one lazily created instance, so this counter is shared by every factory
     * loaded by the same class loader.
     */
    private JDBCEntityManagerSequence entityManagerSequence =
            JDBCEntityManagerSequence.getInstance();
    /**
     * Metadata keyed by fully qualified entity class name; it stays null until afterPropertiesSet
     * finds declared entities or registerMetaData is first called.
     */
    private ConcurrentMap<String, JDBCEntityMetaData> metaData;
    private String configUrl;
    private JdbcConfig config;
    private DataSource dataSource;
    /**
     * When true, afterPropertiesSet still loads the configuration and builds metadata but skips
     * the superclass start-up step.
     */
    private boolean testingConfig = false;
    private Dialect dbDialect;
    /**
     * Template paging settings; managers and entity metadata receive the result of copy(), not
     * this object, and a null here after setup makes both create methods fail on copy().
     */
    private PagingParams pagingParams;
    /**
     * COMMIT also means "not set": afterPropertiesSet replaces it with the configured mode only
     * while it is still COMMIT, so an explicit setFlushModeType(COMMIT) can still be overridden by
     * the config.
     */
    private FlushModeType flushModeType = FlushModeType.COMMIT;

    @Override
    @Deprecated
    public Configuration getConfiguration() {
        throw new UnsupportedOperationException("Dana fabryka nie wspiera konfiguracji Hibrnate.");
    }

    @Override
    public DataSource getDataSource() {
        return this.dataSource;
    }

    @Override
    @Deprecated
    public Mapping getMapping() {
        throw new UnsupportedOperationException("Dana fabryka nie wspiera mapowania Hibrnate.");
    }

    /**
     * Zamyka fabrykę.
     *
     * @see ScEntityManagerFactorySupport#close()
     */
    @Override
    public void close() {
        this.isOpen = false;
    }

    /**
     * Tworzy nowy menadżer obiektów encji.
     *
     * @return nowy menadżer obiektów encji.
     *
     * @see ScEntityManagerFactorySupport#createEntityManager()
     */
    @Override
    public synchronized EntityManager createEntityManager() {
        // Uses only factory-wide settings: a copy of the template paging params, the inherited
        // batch sizes and the flush mode; synchronized, so concurrent callers are serialized.
        JDBCEntityManager newEm = new JDBCEntityManager(
                this.pagingParams.copy(),
                this);
        newEm.setBatchSize(getBatchSize());
        newEm.setBatchCommitSize(getBatchCommitSize());
        newEm.setFlushMode(this.flushModeType);
        return newEm;
    }

    /**
     * Every override in the map is cast to String and parsed, so a non-String value raises
     * ClassCastException and bad text raises NumberFormatException or IllegalArgumentException;
     * absent keys fall back to factory settings, and a null map fails on the first containsKey.
     */
    @Override
    public synchronized EntityManager createEntityManager(Map map) {

        // Parser level defaults to THIRD; a "level" entry must match an enum constant name
        // exactly.
        JDBCEntityParserLevel level = JDBCEntityParserLevel.THIRD;
        if (map.containsKey("level")) {
            level = JDBCEntityParserLevel.valueOf((String) map.get("level"));
        }

        // When absent, user and password stay null and are passed to the manager constructor as
        // they are.
        String dbUser = null;
        if (map.containsKey("dbUser")) {
            dbUser = (String) map.get("dbUser");
        }

        String dbPassword = null;
        if (map.containsKey("dbPassword")) {
            dbPassword = (String) map.get("dbPassword");
        }

        // pageResultSize discards the copied template and uses params built by
        // LoadJdbcConfiguration for that size, so no template settings carry over.
        PagingParams pagingParams = this.pagingParams.copy();
        if (map.containsKey("pageResultSize")) {
            pagingParams = LoadJdbcConfiguration.getPagingParams(Integer.parseInt((String) map.get("pageResultSize")));
        }
        // maxPages becomes a row limit: maxPages "3" with a page size of 50 sets a max count of
        // 150; the product is an int, so very large inputs overflow, and without pageResultSize
        // the limit applies to the template copy.
        if (pagingParams != null && map.containsKey("maxPages")) {
            int maxPages = Integer.parseInt((String) map.get("maxPages"));
            pagingParams.setMaxCount(maxPages * pagingParams.getPageSize());
        }

        JDBCEntityManager newEm = new JDBCEntityManager(
                pagingParams,
                dbUser, dbPassword,
                this,
                level);

        // Batch sizes and flush mode are set after construction, each defaulting to the factory
        // value.
        int batchSize = getBatchSize();
        if (map.containsKey("batchSize")) {
            batchSize = Integer.parseInt((String) map.get("batchSize"));
        }
        newEm.setBatchSize(batchSize);

        int batchCommitSize = getBatchCommitSize();
        if (map.containsKey("batchCommitSize")) {
            batchCommitSize = Integer.parseInt((String) map.get("batchCommitSize"));
        }
        newEm.setBatchCommitSize(batchCommitSize);

        FlushModeType flushModeType = this.flushModeType;
        if (map.containsKey("flushModeType")) {
            // The value must be a FlushModeType constant name such as AUTO or COMMIT.
            flushModeType = FlushModeType.valueOf((String) map.get("flushModeType"));
        }
        newEm.setFlushMode(flushModeType);

        return newEm;
    }

    @Override
    public boolean isOpen() {
        return this.isOpen;
    }

    /**
     * Metoda getObject zgodnie z interfejsem FactoryBean.
     *
     * @return Obiekt generowany przez fabrykę.
     */
    @Override
    public _JpaEntityManagerFactory getObject() throws Exception {
        return this;
    }

    /**
     * Metoda getObjectType zgodnie z interfejsem FactoryBean.
     *
     * @return _JpaEntityManagerFactory.class
     */
    public Class getObjectType() {
        return _JpaEntityManagerFactory.class;
    }

    /**
     * @return true, ponieważ obiekt obiekt może być traktowany jako singleton
     */
    @Override
    public boolean isSingleton() {
        return true;
    }

    /**
     * Implementacja zgodna z interfejsem InitializingBean. Wykowywana podczas startu po ustawieniu
     * właściwości fabryki.
     *
     * @throws java.lang.Exception
     */
    @Override
    public void afterPropertiesSet()
            throws Exception {
        // A null, empty or whitespace-only configUrl falls back to JdbcConfig.DEFAULT_CONFIG_URL.
        if (StringUtils.isBlank(this.configUrl)) {
            this.configUrl = JdbcConfig.DEFAULT_CONFIG_URL;
        }
        // Each step below reads this.config and uses it only for properties still unset on the
        // factory.
        this.config = new LoadJdbcConfiguration(this.configUrl, true).makeIndexConfig();
        // Each JNDI property is taken from the config only when the bean property is blank and the
        // config value is not, so explicitly set properties win.
        if (StringUtils.isBlank(this.jnpDisableDiscovery)
                && StringUtils.isNotBlank(this.config.getJnpDisableDiscovery())) {
            setJnpDisableDiscovery(this.config.getJnpDisableDiscovery());
        }
        if (StringUtils.isBlank(this.providerUrl)
                && StringUtils.isNotBlank(this.config.getProviderUrl())) {
            setProviderUrl(this.config.getProviderUrl());
        }
        if (StringUtils.isBlank(this.urlPkgPrefixes)
                && StringUtils.isNotBlank(this.config.getUrlPkgPrefixes())) {
            setUrlPkgPrefixes(this.config.getUrlPkgPrefixes());
        }
        if (StringUtils.isBlank(this.initialContextFactory)
                && StringUtils.isNotBlank(this.config.getInitialContextFactory())) {
            setInitialContextFactory(this.config.getInitialContextFactory());
        }
        // dsJndiName is also replaced when it equals DetaultJndiName, so the inherited default
        // counts as unset.
        if ((StringUtils.isBlank(this.dsJndiName) || DetaultJndiName.equals(this.dsJndiName))
                && StringUtils.isNotBlank(this.config.getJndiName())) {
            this.dsJndiName = this.config.getJndiName();
        }
        // setDataBaseDialect also updates dialectName, so the two stay in step.
        if (dbDialect == null
                && this.config.getDbDialect() != null) {
            setDataBaseDialect(this.config.getDbDialect());
        }
        if (StringUtils.isBlank(getDbUser())
                && StringUtils.isNotBlank(this.config.getDbUser())) {
            setDbUser(this.config.getDbUser());
        }
        if (StringUtils.isBlank(getDbPassword())
                && StringUtils.isNotBlank(this.config.getDbPassword())) {
            // The config password is passed through SecurePasswordIdentity.encode and stored with
            // setEncodedDbPassword, not setDbPassword.
            setEncodedDbPassword(SecurePasswordIdentity.encode(this.config.getDbPassword()));
        }
        // batchCommitSize counts as unset while it equals DefaultBatchCommitSize and batchSize
        // while it is negative; only then does a config value replace them.
        if (this.batchCommitSize == DefaultBatchCommitSize && this.config.getBatchCommitSize() != null) {
            setBatchCommitSize(config.getBatchCommitSize());
        }
        if (this.batchSize < 0 && this.config.getBatchSize() != null) {
            setBatchSize(config.getBatchSize());
        }
        // Built only when no PagingParams was injected, and maxPages scales the page size into a
        // max count as in createEntityManager(Map); injected params are never adjusted by the
        // config's maxPages.
        if (this.pagingParams == null) {
            this.pagingParams = LoadJdbcConfiguration.getPagingParams(this.config.getPageResultSize());
            if (this.config.getMaxPages() != null) {
                this.pagingParams.setMaxCount(this.config.getMaxPages() * this.pagingParams.getPageSize());
            }
        }
        if (this.flushModeType == FlushModeType.COMMIT && this.config.getFlushModeType() != null) {
            this.flushModeType = this.config.getFlushModeType();
        }
        // Must follow the dialect and paging steps above, because each JDBCEntityMetaData receives
        // this.dbDialect and a copy of this.pagingParams.
        if (this.config.getDeclaredEntities() != null && !this.config.getDeclaredEntities().isEmpty()) {
            createMetaData();
        }

        // The superclass step runs last, after the dialect, credentials and JNDI settings are in
        // place.
        if (!this.testingConfig) {
            super.afterPropertiesSet();
        }

    }

    /**
     * Sets the inherited dialectName field directly rather than through setDialectName, which
     * would load the class again and replace dbDialect.
     */
    private void setDataBaseDialect(Dialect dataBaseDialect) {
        this.dbDialect = dataBaseDialect;
        dialectName = this.dbDialect.getEmClass().getName();
    }

    /**
     * Indexes all declared entities by name before registering any, so a foreign key that reaches
     * a declared entity uses that entity's own cache settings whatever the declaration order; any
     * earlier metaData map is replaced.
     */
    private void createMetaData() throws ClassNotFoundException, NoSuchMethodException, Exception {
        this.metaData = new ConcurrentHashMap<String, JDBCEntityMetaData>();
        Hashtable<String, JdbcConfigEntityMetadata> tmpListOfDeclaredEntities = new Hashtable<String, JdbcConfigEntityMetadata>();
        for (JdbcConfigEntityMetadata md : this.config.getDeclaredEntities()) {
            tmpListOfDeclaredEntities.put(md.getEntityName(), md);
        }
        for (JdbcConfigEntityMetadata md : this.config.getDeclaredEntities()) {
            createMetaData(md, tmpListOfDeclaredEntities);
        }
    }

    /**
     * Pozwala na rejestrację metadanych encji w obrębie już działającej fabryki.
     *
     * @param md metadane encji.
     * @throws ClassNotFoundException gdy dowolna klasa encji okaże się nieprawidłowa.
     * @throws NoSuchMethodException gdy w dowolnej klasie encji zabraknie wymaganej metody.
     * @throws Exception gdy wystąpi inny błąd
     */
    public void registerMetaData(JdbcConfigEntityMetadata md) throws ClassNotFoundException, NoSuchMethodException, Exception {
        // Requires afterPropertiesSet to have run, because this.config is dereferenced; an already
        // registered entity returns early, otherwise md and its foreign-key closure are registered
        // using the configured declared entities as the index.
        String entity = md.getEntityName();
        if (this.metaData == null) {
            this.metaData = new ConcurrentHashMap<String, JDBCEntityMetaData>();
        } else if (this.metaData.get(entity) != null) {
            return;
        }
        Hashtable<String, JdbcConfigEntityMetadata> declaredEntities = new Hashtable<String, JdbcConfigEntityMetadata>();
        if (this.config.getDeclaredEntities() != null) {
            for (JdbcConfigEntityMetadata currentMD : this.config.getDeclaredEntities()) {
                declaredEntities.put(currentMD.getEntityName(), currentMD);
            }
        }
        createMetaData(md, declaredEntities);
    }

    /**
     * Registers one entity, then depth first each entity reachable through its THIRD-level foreign
     * keys. The entry is put into the map before recursing, and each call checks the map first, so
     * cycles between entities terminate. A joined entity missing from the index inherits this
     * entity's cacheUsage and queryCacheUsage but takes its region name from the joined table
     * description.
     */
    private void createMetaData(JdbcConfigEntityMetadata md, Hashtable<String, JdbcConfigEntityMetadata> tmpListOfDeclaredEntities) throws ClassNotFoundException, NoSuchMethodException, Exception {
        String entity = md.getEntityName();
        if (this.metaData.get(entity) != null) {
            return;
        }
        String cacheRegionName = md.getCacheRegionName();
        CacheUsage cacheUsage = md.getCacheUsage();
        CacheUsage queryCacheUsage = md.getQueryCacheUsage();
        try {
            // Loaded through the current thread's context class loader, whereas setDialectName
            // uses this class's own loader.
            Class<?> entityClass = Thread.currentThread().getContextClassLoader().loadClass(entity);
            logger.info("Znaleziono encje: {}", entityClass.getName());
            JDBCEntityMetaData jDBCEntityMetaData = new JDBCEntityMetaData(this.dbDialect, entityClass, this.pagingParams.copy(),
                    cacheUsage, cacheRegionName, queryCacheUsage);
            logger.debug("Metadane encji {}: \n{}",
                    new Object[]{entityClass.getSimpleName(),
                        jDBCEntityMetaData.toString()});
            this.metaData.put(entity, jDBCEntityMetaData);
            JDBCTableDesc tabDef = jDBCEntityMetaData.getTableDefinition(JDBCEntityParserLevel.THIRD);
            Enumeration<JDBCKeyDesc> fks = tabDef.getForeignKeys();
            while (fks.hasMoreElements()) {
                JDBCTableDesc fkTable = tabDef.getJoinedTable(fks.nextElement());
                // Keyed by the joined class's fully qualified name, the same key used by the index
                // and by metaData.
                JdbcConfigEntityMetadata declaredEntity = tmpListOfDeclaredEntities.get(fkTable.getEntityClass().getName());
                if (declaredEntity != null) {//encja jest już zdefiniowana
                    //encja joinowana jest tylko tak zdefiniowana. Ona powinna mieć swoje połączenia rozrysowane.
                    createMetaData(declaredEntity, tmpListOfDeclaredEntities);
                } else {
                    createMetaData(new JdbcConfigEntityMetadata(fkTable.getEntityClass().getName(), cacheUsage, fkTable.getCacheRegionName(), queryCacheUsage), tmpListOfDeclaredEntities);
                }
            }
        } catch (ObjectIsNotEntityException e) {
            //nie oczekuje takiej sytuacji
            throw new Exception(e);
        } catch (JDBCEntityParserException e) {
            //nie oczekuje takiej sytuacji
            throw new Exception(e);
        } catch (IdIsNotEmbeddableException e) {
            //nie oczekuje takiej sytuacji
            throw new Exception(e);
        } catch (CreateSQLQueryException e) {
            //nie oczekuje takiej sytuacji
            throw new Exception(e);
        }
    }

    /**
     * Implementacja zgodna z interfejsem DisposableBean. Wykowywana podczas zamykania aplikacji.
     *
     * @throws java.lang.Exception
     */
    public void destroy()
            throws Exception {
        // Only logs and calls close(), which clears isOpen.
        logger.info("Zamykam JDBCEntityManagerFactory...");
        close();
    }

    @Override
    protected void setterOfDataSourceMethodImplementation(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * Each call returns the next value of the shared counter, so values stay distinct across all
     * factories in this class loader.
     */
    long getEntityManagerSequenceNextValue() {
        return this.entityManagerSequence.getNextValue();
    }

    public JdbcConfig getConfig() {
        return config;
    }

    public void setConfigUrl(String configUrl) {
        this.configUrl = configUrl;
    }

    /**
     * Key is the fully qualified class name; an unregistered name gives null.
     */
    public JDBCEntityMetaData getMetaData(String entityClassName) {
        return this.metaData.get(entityClassName);
    }

    public Dialect getDbDialect() {
        return dbDialect;
    }

    /**
     * Resolves the dialect with this class's own loader before delegating to the superclass; an
     * unknown class becomes JDBCEntityManagerException and leaves both dbDialect and dialectName
     * unchanged.
     */
    @Override
    public void setDialectName(String dialectName) {
        try {
            Class<?> emClass = getClass().getClassLoader().loadClass(dialectName);
            this.dbDialect = Dialect.getDialect(emClass);
            super.setDialectName(dialectName);
        } catch (ClassNotFoundException e) {
            throw new JDBCEntityManagerException("Blad ustawienia dialektu", e);
        }
    }

    public void setTestingConfig(boolean testingConfig) {
        this.testingConfig = testingConfig;
    }

    /**
     * Injecting params here stops afterPropertiesSet from building them from the config.
     */
    public void setPagingParams(PagingParams pagingParams) {
        this.pagingParams = pagingParams;
    }

    public void setFlushModeType(FlushModeType flushModeType) {
        this.flushModeType = flushModeType;
    }
}
