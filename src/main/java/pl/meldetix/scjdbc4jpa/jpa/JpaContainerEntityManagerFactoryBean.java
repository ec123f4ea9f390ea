/*
 * Spring factory bean that builds the library's own entity manager factory from a persistence unit
 * and exposes it behind a JDK proxy. Its setters configure an internal
 * DefaultPersistenceUnitManager: data source, resource loader, weaver, post-processors and XML
 * locations. afterPropertiesSet creates a JpaPersistence provider over the data source and asks it
 * for a native factory, passing the resolved persistence unit and the batch sizes. It then wraps
 * that factory so that any ScEntityManager it returns comes back as an application-managed entity
 * manager. getObject hands out the proxy, and destroy closes it.
 */
package pl.meldetix.scjdbc4jpa.jpa;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.PersistenceException;
import javax.persistence.spi.PersistenceProvider;
import javax.persistence.spi.PersistenceUnitInfo;
import javax.sql.DataSource;

import org.springframework.beans.factory.BeanClassLoaderAware;
import org.springframework.context.ResourceLoaderAware;
import org.springframework.context.weaving.LoadTimeWeaverAware;
import org.springframework.core.io.ResourceLoader;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.support.PersistenceExceptionTranslator;
import org.springframework.instrument.classloading.LoadTimeWeaver;
import org.springframework.jdbc.datasource.lookup.SingleDataSourceLookup;
import org.springframework.orm.jpa.DefaultJpaDialect;
import org.springframework.orm.jpa.EntityManagerFactoryInfo;
import org.springframework.orm.jpa.EntityManagerFactoryUtils;
import org.springframework.orm.jpa.JpaDialect;
import org.springframework.orm.jpa.persistenceunit.DefaultPersistenceUnitManager;
import org.springframework.orm.jpa.persistenceunit.PersistenceUnitManager;
import org.springframework.orm.jpa.persistenceunit.PersistenceUnitPostProcessor;
import org.springframework.util.ClassUtils;

import pl.meldetix.scjdbc4jpa.core.ScEntityManager;
import pl.meldetix.scjdbc4jpa.core.ScEntityManagerFactorySupport;

/**
 * Spring FactoryBean for a JPA container EntityManagerFactory.
 *
 * <p>The persistence unit is read either by its name (property
 * "persistenceUnitName") or from a persistence file placed in META-INF
 * (property "persistenceFileName"). If no persistence unit name is specified,
 * the default persistence unit is used.
 *
 * <p>The EntityManagerFactory is created by {@link JpaPersistence}, which is
 * given the data source of this bean, and is exposed through a proxy that
 * wraps created entity managers as application-managed ones.
 *
 * <p>Internally, a Spring PersistenceUnitManager is used to find and deploy
 * persistence units according to the {@code META-INF/persistence.xml} standard.
 *
 */
public class JpaContainerEntityManagerFactoryBean
		extends ScEntityManagerFactorySupport
        implements ResourceLoaderAware,
                 LoadTimeWeaverAware,
                 PersistenceExceptionTranslator,
                 EntityManagerFactoryInfo,
                 BeanClassLoaderAware {

    private static final long serialVersionUID = 6133708511284373600L;
    
    /**
     * Set by Spring through BeanClassLoaderAware and only reported back by getBeanClassLoader; the
     * proxy is built with this class's own loader.
     */
    private ClassLoader classLoader;
    
    /**
     * Unwrapped factory returned by the provider and exposed by getNativeEntityManagerFactory; it
     * is null until afterPropertiesSet runs.
     */
    public _JpaEntityManagerFactory nativeEntityManagerFactory;
    
    /**
     * Proxy around the native factory; getObject returns it and destroy closes it.
     */
    private _JpaEntityManagerFactory entityManagerFactory;

    /**
     * Created with the bean, so the setters can configure it before initialization; it is used
     * only when no external persistenceUnitManager is injected.
     */
    protected final DefaultPersistenceUnitManager dpum = new DefaultPersistenceUnitManager();
    
    /**
     * When set, this manager replaces dpum for resolving the unit, and dpum's afterPropertiesSet
     * is then never called.
     */
    protected PersistenceUnitManager persistenceUnitManager;

    protected String persistenceUnitName;

    protected String persistenceFileName;

    /**
     * Filled in by createNativeEntityManagerFactory; until then getDataSource falls back to the
     * default data source held by dpum.
     */
    protected PersistenceUnitInfo persistenceUnitInfo;

    /**
     * Created lazily by getPersistenceProvider, so it captures whatever getDataSource returns at
     * its first call.
     */
    private PersistenceProvider persistenceProvider;

    /** PersistenceUnitManager used */
    public void setPersistenceUnitManager(PersistenceUnitManager persistenceUnitManager) {
        this.persistenceUnitManager = persistenceUnitManager;
    }

    /** Name of the persistence unit to access the EntityManagerFactory for.
     */
    public String getPersistenceUnitName() {
        return this.persistenceUnitName;
    }

    /** Set the persistence unit's name, which has to match the "name" attribute
     * in "persistence.xml".
     */
    public void setPersistenceUnitName(String persistenceUnitName) {
        this.persistenceUnitName = persistenceUnitName;
    }

    public String getPersistenceFileName() {
        return this.persistenceFileName;
    }

    public void setPersistenceFileName(String persistenceFileName) {
        this.persistenceFileName = persistenceFileName;
    }
   
    /**
     * Specify the location of the "persistence.xml" file
     * that this persistence provider is supposed to use for
     * parsing the persistence unit configuration.
     */
    public void setPersistenceXmlLocation(String persistenceXmlLocation) {
        // Replaces any earlier locations; createNativeEntityManagerFactory overwrites them again
        // when persistenceFileName is set.
        dpum.setPersistenceXmlLocations(new String[] {persistenceXmlLocation});
    }

    /**
     * Return the PersistenceUnitInfo used to create the EntityManagerFactory.
     */
    @Override
    public PersistenceUnitInfo getPersistenceUnitInfo() {
        return this.persistenceUnitInfo;
    }


    @Override
    public DataSource getDataSource() {
        // Once the unit is resolved, its non-JTA data source is returned; before that, the one
        // given to setterOfDataSourceMethodImplementation is returned.
        if (this.persistenceUnitInfo != null) {
            return this.persistenceUnitInfo.getNonJtaDataSource();
        }
        return this.dpum.getDefaultDataSource();
    }
    
    @Override
    protected void setterOfDataSourceMethodImplementation(DataSource dataSource){
        // The single-source lookup resolves every data source name in persistence.xml to this one,
        // and the default covers units that name none.
        this.dpum.setDataSourceLookup(new SingleDataSourceLookup(dataSource));
        this.dpum.setDefaultDataSource(dataSource);
    }

    @Override
    public _JpaEntityManagerFactory getObject() throws Exception {
        return this.entityManagerFactory;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Class getObjectType() {
        // Before initialization entityManagerFactory is null, so the interface type is reported
        // instead of the proxy class.
        return (this.entityManagerFactory != null ? this.entityManagerFactory.getClass() : _JpaEntityManagerFactory.class);
    }


    @Override
    public void destroy() throws Exception {
        logger.info("Closing JPA EntityManagerFactory for persistence unit '" + getPersistenceUnitName() + "'");
        // The call goes through the proxy handler to the native factory's own close.
        this.entityManagerFactory.close();
    }


    public DataAccessException translateExceptionIfPossible(RuntimeException ex) {
        // Uses Spring's standard mapping from JPA exceptions to DataAccessException, which returns
        // null for exceptions it does not recognise.
        return EntityManagerFactoryUtils.convertJpaAccessExceptionIfPossible(ex);
    }
    
    public Class<? extends EntityManager> getEntityManagerInterface() {
        // Tells EntityManagerFactoryInfo consumers which interface the created entity managers
        // expose.
        return ScEntityManager.class;
    }


    @Override
    public JpaDialect getJpaDialect() {
        // A new default dialect is created on every call; none is cached.
        return new DefaultJpaDialect();
    }


    @Override
    public EntityManagerFactory getNativeEntityManagerFactory() {
        return this.nativeEntityManagerFactory;
    }

    public PersistenceProvider getPersistenceProvider() {
        if (this.persistenceProvider == null) {
            // The provider is built once, with the data source known at that moment, and reused
            // afterwards.
            this.persistenceProvider = new JpaPersistence(this.getDataSource());
        }
        return this.persistenceProvider;
    }
    
    
    @Override
    public ClassLoader getBeanClassLoader() {
        return this.classLoader;
    }

    @Override
    public void setBeanClassLoader(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    @Override
    public void setResourceLoader(ResourceLoader resourceLoader) {
        this.dpum.setResourceLoader(resourceLoader);
    }

    @Override
    public void setLoadTimeWeaver(LoadTimeWeaver loadTimeWeaver) {
        this.dpum.setLoadTimeWeaver(loadTimeWeaver);
    }

    public void setPersistenceUnitPostProcessors(PersistenceUnitPostProcessor[] postProcessors) {
        // Passed through to dpum, which applies them when it prepares unit infos.
        this.dpum.setPersistenceUnitPostProcessors(postProcessors);
    }

    
    @Override
    public void afterPropertiesSet() throws Exception {
        super.afterPropertiesSet();
        // Order matters: the provider must exist before the native factory is created, and the
        // proxy can only wrap a factory that already exists.
        this.persistenceProvider = getPersistenceProvider();
        
        this.nativeEntityManagerFactory = createNativeEntityManagerFactory();
        
        this.entityManagerFactory = createEntityManagerFactoryProxy(this.nativeEntityManagerFactory);
        
    }

    protected _JpaEntityManagerFactory createEntityManagerFactoryProxy(_JpaEntityManagerFactory emf) {
        // The proxy implements every interface of the native factory's class plus
        // _JpaEntityManagerFactory, so callers can cast it to either; the linked set keeps the
        // order and drops the duplicate.
        ClassLoader cl = getClass().getClassLoader();
        Set<Class> ifcs = new LinkedHashSet<Class>();
        ifcs.addAll(ClassUtils.getAllInterfacesForClassAsSet(emf.getClass(), cl));
        ifcs.add(_JpaEntityManagerFactory.class);
        return (_JpaEntityManagerFactory) Proxy.newProxyInstance(cl, ifcs.toArray(new Class[ifcs.size()]),
            new ManagedEntityManagerFactoryInvocationHandler(emf, this));
    }

    /**
     * Dynamic proxy invocation handler which automatically creates
     * application-managed EntityManagers upon createEntityManager calls.
     * 
     */
    private static class ManagedEntityManagerFactoryInvocationHandler implements InvocationHandler {

        private final _JpaEntityManagerFactory targetEntityManagerFactory;

        private final EntityManagerFactoryInfo entityManagerFactoryInfo;

        /**
         * Create a new ManagedEntityManagerFactoryInvocationHandler for the given EntityManagerFactory.
         * @param targetEmf 
         */
        public ManagedEntityManagerFactoryInvocationHandler(_JpaEntityManagerFactory targetEmf, EntityManagerFactoryInfo emfInfo) {
            this.targetEntityManagerFactory = targetEmf;
            this.entityManagerFactoryInfo = emfInfo;
        }

        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            try {
                    // Every call is forwarded reflectively to the native factory, and only
                    // ScEntityManager results are wrapped. So createEntityManager calls come back
                    // application-managed, while calls such as close or isOpen pass through
                    // unchanged.
                    Object retVal = method.invoke(this.targetEntityManagerFactory, args);
                    if (retVal instanceof ScEntityManager) {
                        ScEntityManager rawEntityManager = (ScEntityManager) retVal;
                        retVal = JpaExtendedEntityManagerUtils.createApplicationManagedEntityManager(rawEntityManager, this.entityManagerFactoryInfo
                                );
                    }
                    return retVal;
            }
            catch (InvocationTargetException ex) {
                // Unwrapping rethrows the native factory's own exception, so callers see, for
                // example, a PersistenceException rather than InvocationTargetException.
                throw ex.getTargetException();
            }
        }
    }
    
    /**
     * Subclasses can override this method to create a native
     * {@code javax.persistence.EntityManagerFactory} to be returned from the {@link #getObject()}
     * method.
     * <p>The default implementation invokes the PersistenceProvider's
     * {@code createContainerEntityManagerFactory} method with the batch settings
     * of this bean.
     * @return the native {@link javax.persistence.EntityManagerFactory}
     * @throws javax.persistence.PersistenceException if EntityManagerFactory creation failed
     */
    protected _JpaEntityManagerFactory createNativeEntityManagerFactory() throws PersistenceException {
        // At least one property is required; with only persistenceFileName set, the default unit
        // of that file is used.
        if (this.persistenceUnitName == null && this.persistenceFileName == null)
            throw new IllegalArgumentException(
                "You must define 'persistenceUnitName' or 'persistenceFileName' parameter");
        
        if(this.persistenceFileName != null){
            // The file is checked on this class's classpath first, so a missing file fails with a
            // clear message. For example, 'orders.xml' is looked up as /META-INF/orders.xml and
            // then registered as classpath*:META-INF/orders.xml.
            URL myLocation = 
            JpaContainerEntityManagerFactoryBean.class.getResource("/META-INF/" + this.persistenceFileName);
            if(myLocation == null)
                throw new IllegalArgumentException(
                "Can not find persistence file '/META-INF/" + this.persistenceFileName+ "'");
            dpum.setPersistenceXmlLocations(new String[] {"classpath*:META-INF/" + this.persistenceFileName});
        }
        PersistenceUnitManager managerToUse = this.persistenceUnitManager;
        if (this.persistenceUnitManager == null) {
            // dpum is initialized only here, after all setters and the location above have been
            // applied, so its scan sees the final configuration.
            this.dpum.afterPropertiesSet();
            managerToUse = this.dpum;
        }

        // A named unit must exist in the scanned files; without a name, the manager's default unit
        // is taken.
        this.persistenceUnitInfo = (this.persistenceUnitName != null ?
                managerToUse.obtainPersistenceUnitInfo(this.persistenceUnitName) :
                managerToUse.obtainDefaultPersistenceUnitInfo());
        
		Map<String, String> mapProperty = new HashMap<String, String>();
		// The batch sizes travel to the provider as strings in the property map, and
		// JpaPersistence parses them back to integers.
		mapProperty.put("batchSize", Integer.toString(getBatchSize()));
		mapProperty.put("batchCommitSize", Integer.toString(getBatchCommitSize()));

        return (_JpaEntityManagerFactory) getPersistenceProvider().createContainerEntityManagerFactory(this.persistenceUnitInfo, mapProperty);
    }
    

}
