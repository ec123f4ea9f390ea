/*
 * Entity manager factory that lazily builds a Hibernate EntityManagerFactory from a persistence
 * unit. It wraps each Hibernate entity manager in a DefaultDialect, together with the batch sizes,
 * the data source, the Hibernate Configuration and the Mapping. The Hibernate factory,
 * Configuration and Mapping are created on first need and cached. If the Hibernate factory is
 * found closed, the next createEntityManager rebuilds it from the same Ejb3Configuration. close
 * shuts the Hibernate factory and any held connection, and destroy delegates to close.
 */
package pl.meldetix.scjdbc4jpa.jpa;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

import javax.persistence.EntityManagerFactory;
import javax.persistence.spi.PersistenceUnitInfo;
import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.cfg.Configuration;
import org.hibernate.ejb.Ejb3Configuration;
import org.hibernate.engine.Mapping;

import pl.meldetix.scjdbc4jpa.core.ScEntityManager;
import pl.meldetix.scjdbc4jpa.core.ScEntityManagerFactorySupport;
import pl.meldetix.scjdbc4jpa.dialect.DefaultDialect;

/**
 * <p>
 * Factory Spring to get a custom {@link ScEntityManager} implementation.
 * </p>
 * 
 * 
 */
public class JpaEntityManagerFactory extends ScEntityManagerFactorySupport implements _JpaEntityManagerFactory {

	private static final long serialVersionUID = 8519535422761322091L;

	/** Logger available to subclasses */
	protected final Log log = LogFactory.getLog(getClass());

	/**
	 * One configuration object serves the whole life of this factory and is reconfigured from
	 * persistenceUnitInfo on each rebuild.
	 */
	private final Ejb3Configuration ejb3Conf = new Ejb3Configuration();

	private final PersistenceUnitInfo persistenceUnitInfo;

	private EntityManagerFactory hibernateEntityManagerFactory;

	private Configuration configuration;

	/**
	 * Both batch fields start with defaults here, but the constructor always overwrites them with
	 * the values passed in.
	 */
	private int batchSize = -1;

	private int batchCommitSize = DefaultBatchCommitSize;

	private Connection connection;

	private DataSource dataSource;

	/**
	 * Built from the Configuration on the first getMapping call and cached afterwards.
	 */
	private Mapping mapping;

	private EntityManagerFactory buildHibernateEntityManagerFactory() {
		return getHibernateEntityManagerFactory();
	}

	private EntityManagerFactory getHibernateEntityManagerFactory() {
		// A rebuild happens when the factory was never built or has since been closed; configure
		// re-reads the unit with no extra overrides, and the Configuration is refreshed along with
		// the factory.
		if (this.hibernateEntityManagerFactory == null || !this.hibernateEntityManagerFactory.isOpen()) {
			this.configuration = this.ejb3Conf.configure(this.persistenceUnitInfo, null).getHibernateConfiguration();
			this.hibernateEntityManagerFactory = this.ejb3Conf.buildEntityManagerFactory();
		}
		return this.hibernateEntityManagerFactory;
	}

	/**
	 * 
	 * @param persistenceUnitInfo
	 * @param batchSize
	 * @param batchCommitSize
	 * @param dataSource
	 */
	public JpaEntityManagerFactory(PersistenceUnitInfo persistenceUnitInfo,
                                   int batchSize,
                                   int batchCommitSize,
                                   DataSource dataSource) {

		this.persistenceUnitInfo = persistenceUnitInfo;
		this.dataSource = dataSource;
		this.batchSize = batchSize;
		this.batchCommitSize = batchCommitSize;
	}

	@Override
	public void close() {
		// The Hibernate factory is closed only if it was built.
		if (this.hibernateEntityManagerFactory != null)
			this.hibernateEntityManagerFactory.close();
		if (this.connection != null) {
			try {
				// isClosed prevents a second close; a SQLException is only logged, and the
				// reference is cleared either way.
				if (!this.connection.isClosed())
					this.connection.close();
			} catch (SQLException e) {
				this.log.warn("Closing connection error." + e.getMessage() + ". " + e.getSQLState());
			}
			this.connection = null;
		}
	}

	/**
	 * 
	 * @see pl.meldetix.scjdbc4jpa.core.ScEntityManagerFactory#createEntityManager()
	 */
	@Override
	public ScEntityManager createEntityManager() {
		// Each call opens a fresh Hibernate entity manager, building the Hibernate factory first
		// if needed, while getConfiguration and getMapping reuse cached results.
		return new DefaultDialect(getHibernateEntityManagerFactory().createEntityManager(),
                                  this.batchSize,
                                  this.batchCommitSize,
                                  this.dataSource,
                                  getConfiguration(),
                                  getMapping());
	}

	/**
	 * @see pl.meldetix.scjdbc4jpa.core.ScEntityManagerFactory#createEntityManager(Map)
	 */
	@Override
	public ScEntityManager createEntityManager(Map map) {
		// The map goes unchanged to Hibernate's createEntityManager; the wrapper gets the same
		// settings as the no-argument form.
		return new DefaultDialect(getHibernateEntityManagerFactory().createEntityManager(map),
                                  this.batchSize,
                                  this.batchCommitSize,
                                  this.dataSource,
                                  getConfiguration(),
                                  getMapping());
	}

	/**
	 * @see pl.meldetix.scjdbc4jpa.core.ScEntityManagerFactory#isOpen()
	 */
	@Override
	public boolean isOpen() {
		// Not built yet counts as open, since it is built on first use; a closed one is not rebuilt
		// here.
		return this.hibernateEntityManagerFactory == null || this.hibernateEntityManagerFactory.isOpen();
	}

	public int getBatchCommitSize() {
		return this.batchCommitSize;
	}

	public int getBatchSize() {
		return this.batchSize;
	}

	public Configuration getConfiguration() {
		// A null Configuration means the Hibernate factory was never built, and building it fills
		// this field as a side effect.
		if (this.configuration == null) {
			buildHibernateEntityManagerFactory();
		}
		return this.configuration;
	}
    
	public Mapping getMapping() {
		// getConfiguration may trigger the Hibernate build; if it still yields null, mapping stays
		// null instead of failing.
		if (this.mapping == null && getConfiguration() != null)
			this.mapping = getConfiguration().buildMapping();
		return this.mapping;
	}

    /**
     * Return the JDBC DataSource that this EntityManagerFactory
     * obtains its JDBC Connections from.
     */
    public DataSource getDataSource() {
        return this.dataSource;
    }
    
	/**
	 * 
	 * @see pl.meldetix.scjdbc4jpa.core.ScEntityManagerFactory#getObject()
	 */
	@Override
	public Object getObject() throws Exception {
		this.log.info("JpaEntityManagerFactoryBean: getObject()");
		// The factory is its own factory-bean product, so it returns itself.
		return this;
	}

	/**
	 * 
	 * @see pl.meldetix.scjdbc4jpa.core.ScEntityManagerFactory#getObjectType()
	 */
	@Override
	public Class<?> getObjectType() {
		return _JpaEntityManagerFactory.class;
	}

	/**
	 * 
	 * @see pl.meldetix.scjdbc4jpa.core.ScEntityManagerFactory#isSingleton()
	 */
	@Override
	public boolean isSingleton() {
		return true;
	}


    @Override
    public void destroy() throws Exception {
        logger.info("Zamykam JpaEntityManagerFactory...");
        // destroy reuses close, so the Spring lifecycle and manual closing release the same
        // resources.
        this.close();
    }
 
    
    @Override
    protected void setterOfDataSourceMethodImplementation(DataSource dataSource){
        // Only entity managers created after this call are given the new data source.
        this.dataSource = dataSource;
    }

}
