/*
 * Base for Spring factory beans that holds the JNDI environment values, the data source JNDI name,
 * the dialect, the batch sizes and the database credentials, and then resolves the data source.
 * Spring calls afterPropertiesSet once the properties are set, and that call looks the data source
 * up through JNDI unless setDataSource has already run. The first data source that is set wins and
 * is handed to the subclass through setterOfDataSourceMethodImplementation. The batch commit size
 * is worked out again from the batch size and the dialect on every read.
 */
package pl.meldetix.scjdbc4jpa.core;

import java.io.Serializable;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Hashtable;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.InitializingBean;

import pl.meldetix.helper.jndi.JndiParameters;
import pl.meldetix.helper.jndi.JndiParametersUtils;
import pl.meldetix.scjdbc4jpa.security.SecurePasswordIdentity;

public abstract class ScEntityManagerFactorySupport implements Serializable,
		ScDefaults, JndiParameters, FactoryBean, InitializingBean,
		DisposableBean {

	protected final transient Logger logger = LoggerFactory.getLogger(this.getClass());

	protected int batchCommitSize = DefaultBatchCommitSize;
	/**
	 * A value of -1 means the size is not set, and getBatchSize replaces any negative value with
	 * DefaultBatchSize the first time it is read.
	 */
	protected int batchSize = -1;
	/** Nazwa JNDI DataSource */
	protected String dsJndiName = DetaultJndiName;
	/**
	 * Dialekt bazodanowy, jedna z wartosci stałych `ScDefaults.OracleDialect` i
	 * `ScDefaults.DefaultDialect`
	 */
	protected String dialectName = DefaultDialect;

	/* Parametry JNDI */
	protected String jnpDisableDiscovery;
	protected String providerUrl;
	protected String urlPkgPrefixes;
	protected String initialContextFactory;

	private String dbUser;
	/**
	 * Records which setter stored dbPassword, and a value of true makes getDbPassword decode it.
	 */
	private boolean passwordIsEncoded = true;
	private String dbPassword;
	/**
	 * Once this flag is true, any later setDataSource call only logs a warning, and
	 * loadDataSourceFromJndi does nothing.
	 */
	protected boolean settedDataSource = false;

	public void setJnpDisableDiscovery(String jnpDiscovery) {
		this.jnpDisableDiscovery = jnpDiscovery;
	}

	public void setProviderUrl(String providerUrl) {
		this.providerUrl = providerUrl;
	}

	public void setUrlPkgPrefixes(String urlPkgPrefixes) {
		this.urlPkgPrefixes = urlPkgPrefixes;
	}

	public void setInitialContextFactory(String initialContextFactory) {
		this.initialContextFactory = initialContextFactory;
	}

	@Override
	public String getJnpDisableDiscovery() {
		return JndiParametersUtils.getJnpDisableDiscovery(jnpDisableDiscovery);
	}

	@Override
	public String getProviderUrl() {
		return JndiParametersUtils.getProviderUrl(providerUrl);
	}

	@Override
	public String getUrlPkgPrefixes() {
		return JndiParametersUtils.getUrlPkgPrefixes(urlPkgPrefixes);
	}

	@Override
	public String getInitialContextFactory() {
		return JndiParametersUtils.getInitialContextFactory(initialContextFactory);
	}

	
	/**
	 * The keys are the standard JNDI property names plus jnp.disableDiscovery. Hashtable.put
	 * throws a NullPointerException if any of the getters returns null, and loadDataSourceFromJndi
	 * catches that and reports it as a missing data source.
	 */
	public Hashtable getJndiEnv(){
		Hashtable env = new Hashtable();
		env.put("java.naming.factory.initial", this.getInitialContextFactory());
		env.put("java.naming.provider.url", this.getProviderUrl());
		env.put("jnp.disableDiscovery", this.getJnpDisableDiscovery());
		env.put("java.naming.factory.url.pkgs", this.getUrlPkgPrefixes());
		
		return env;
	}
	
	
	/**
	 * Nazwa klasy dialektu bazy danych.
	 * 
	 * Jednym z dozwolonych wartości jest:
	 *  * `ScDefaults.OracleDialect`
	 *  *  `ScDefaults.DefaultDialect`
	 * 
	 * @return Nazwa klasy implementującej dialekt
	 */
	public String getDialectName() {
		return dialectName;
	}

	/**
	 * Ustawia nazwę dialektu bazodanowego.
	 *
	 * @param dialectName
	 *            Nazwa klasy dialektu bazodanowego
	 */
	public void setDialectName(String dialectName) {
		this.dialectName = dialectName;
	}

	/**
	 * Works out and stores the commit size again on every call. With DefaultDialect it equals the
	 * batch size, and with any other dialect it is the larger of the two sizes. For example, a
	 * batch size of 20 and a commit size of 15 give 20 with any dialect, while a batch size of 10
	 * and a commit size of 15 give 10 with DefaultDialect and 15 otherwise. dialectName must not
	 * be null, since equals is called on it.
	 */
	public int getBatchCommitSize() {
		int batchSize = getBatchSize();
		if (dialectName.equals(DefaultDialect)) {
			batchCommitSize = batchSize;
		} else {
			batchCommitSize = batchCommitSize >= batchSize ? batchCommitSize
					: batchSize;
		}
		return batchCommitSize;
	}

	public void setBatchCommitSize(int batchCommitSize) {
		this.batchCommitSize = batchCommitSize;
	}

	/**
	 * A value of zero is kept, and only a negative value falls back to the default, which is then
	 * written into the field.
	 */
	public int getBatchSize() {
		if (batchSize < 0) {
			batchSize = DefaultBatchSize;
		}
		return batchSize;
	}

	public void setBatchSize(int batchSize) {
		this.batchSize = batchSize;
	}

	public String getDsJndiName() {
		return dsJndiName;
	}

	public void setDsJndiName(String dsJndiName) {
		this.dsJndiName = dsJndiName;
	}

	/**
	 * Any failure during the lookup, including a failed InitialContext or a failed cast to
	 * DataSource, is logged and ends in an IllegalArgumentException. The context is closed in a
	 * finally block even when the lookup throws.
	 */
	public void loadDataSourceFromJndi() {
		if(!settedDataSource){
			if (getDsJndiName() == null) {
				throw new IllegalArgumentException(
						"Nie udalo sie ustalic zrodla danych. Nazwa JNDI zrodla danych nie moze byc pusta");
			}
			logger.info("Using dsJndiName : " + getDsJndiName());
	
			DataSource dataSource = null;
			try {
				InitialContext ctx = new InitialContext(getJndiEnv());
				try {
					dataSource = (DataSource) ctx.lookup(getDsJndiName());
				} finally {
					ctx.close();
				}
			} catch (NamingException e) {
				dataSource = null;
				logger.error("", e);
			} catch (Exception e) {
				dataSource = null;
				logger.error("", e);
			}		
	
			if (dataSource == null) {
				throw new IllegalArgumentException(
						"Nie udalo sie ustalic zrodla danych");
			}
	
			setDataSource(dataSource);
		}
	}

	/**
	 * Ustawia źródło danych; kolejne wywołania są ignorowane.
	 * 
	 * @param dataSource
	 *            źródło danych
	 */
	public void setDataSource(final DataSource dataSource) {
		// The flag is set only after the subclass hook returns, so an exception thrown in the hook
		// leaves the data source unset and a later call can try again.
		if (!settedDataSource) {
			setterOfDataSourceMethodImplementation(dataSource);
			settedDataSource = true;
		} else {
			logger.warn("Parameter 'dataSource' is setted by piervous value. Use only one of 'dataSource' and 'dsJndiName' parameters. ");
		}
	}

	public boolean isSingleton() {
		return true;
	}

	/**
	 * Spring runs this method after injecting the properties, so a dataSource that was injected
	 * directly turns the JNDI lookup into a no-op.
	 */
	@Override
	public void afterPropertiesSet() throws Exception {
		loadDataSourceFromJndi();
	}

	/**
	 * setDataSource calls this hook only while no data source has been set yet.
	 */
	protected abstract void setterOfDataSourceMethodImplementation(final DataSource dataSource);

	public abstract DataSource getDataSource();

	public String getDbUser() {
		return dbUser;
	}

	public void setDbUser(String dbUser) {
		this.dbUser = dbUser;
	}

	/**
	 * The password is decoded only when the encoded setter was the last one called and the value
	 * is not blank, and a plain password stored by setDbPassword is returned as it is.
	 */
	public String getDbPassword() throws InvalidKeyException,
			NoSuchPaddingException, NoSuchAlgorithmException,
			BadPaddingException, IllegalBlockSizeException {
		
		return passwordIsEncoded && StringUtils.isNotBlank(dbPassword) ? 
				SecurePasswordIdentity.decode(dbPassword) : dbPassword;
	}

	/**
	 * Ustawia hasło w postaci jawnej; zamiast tego należy używać
	 * {@link #setEncodedDbPassword(String)}.
	 * @param dbPassword
	 */
	@Deprecated
	public void setDbPassword(String dbPassword) {
		this.passwordIsEncoded = false;
		this.dbPassword = dbPassword;
	}

	public void setEncodedDbPassword(String dbPassword) {
		this.passwordIsEncoded = true;
		this.dbPassword = dbPassword;
	}

}
