/*
 * Holds the settings read from an XML document whose root element is jdbc-settings, mapped by JAXB
 * annotations placed directly on the fields. JAXB fills the fields after the implicit no-argument
 * constructor runs, so the field initializers act as defaults for elements missing from the
 * document, and every other field stays null. The class exposes only getters, and the password
 * getter is the only one that transforms its value, passing it through
 * SecurePasswordIdentity.decode.
 */
package pl.meldetix.scjdbc4jpa.config;

import java.io.Serializable;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.persistence.FlushModeType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.apache.commons.lang.StringUtils;

import pl.meldetix.paging.Page;
import pl.meldetix.scjdbc4jpa.dialect.Dialect;
import pl.meldetix.scjdbc4jpa.security.SecurePasswordIdentity;

/**
 * Each propOrder entry must match the name of a mapped field, because JAXB rejects the class when
 * a name is missing or unknown, so a new field has to be added here too.
 */
@XmlRootElement(name = "jdbc-settings")
@XmlType(propOrder = {"jndiName", "jnpDisableDiscovery", "providerUrl", "urlPkgPrefixes", "initialContextFactory", "dbDialect", "dbUser", "dbPassword", "batchSize", "batchCommitSize", "pageResultSize", "maxPages", "flushModeType", "declaredEntities"})
public class JdbcConfig implements Serializable {
	private static final long serialVersionUID = 1302128333610279616L;
	
	// This field is public and not final, so any code can reassign the location, and the static
	// getter at the end returns whatever value it currently holds.
	public static String DEFAULT_CONFIG_URL = "/META-INF/scjdbc4jpa-config-jdbc.xml";
	
	// The XML holds an entities wrapper around repeated entity elements, and when the wrapper is
	// missing the collection stays null rather than empty.
	@XmlElementWrapper(name="entities")
	@XmlElement(name="entity")
	private Collection<JdbcConfigEntityMetadata> declaredEntities;

	// The batch sizes are Integer rather than int, so a missing element yields null, and callers
	// must handle that before unboxing.
	@XmlElement(name = "batch-commit-size")
	private Integer batchCommitSize;
	@XmlElement(name = "batch-size")
	private Integer batchSize;
	@XmlElement(name = "jndi-jnp-disable-discovery")
	private String jnpDisableDiscovery;
	@XmlElement(name = "jndi-provider-url")
	private String providerUrl;
	@XmlElement(name = "jndi-url-pkg-prefixes")
	private String urlPkgPrefixes;
	@XmlElement(name = "jndi-initial-context-factory")
	private String initialContextFactory;
	@XmlElement(name = "ds-jndi-name")
	private String jndiName;
	/**
	 * Rozmiar pojedynczej porcji stronicowania.
	 */
	@XmlElement(name = "page-result-size")
	private Integer pageResultSize = 60;
	/**
	 * Liczba stron, które mogą zostać przesłane jednorazowo przy wykorzystaniu
	 * stronicowania.
	 */
	@XmlElement(name = "max-pages")
	private Integer maxPages = Page.DEFAULT_MAX_PAGES;

	// When the element is missing the value stays COMMIT, and when it is present its text must
	// match a FlushModeType constant name such as AUTO.
	@XmlElement(name = "flush-mode-type")
	private FlushModeType flushModeType = FlushModeType.COMMIT;
	@XmlElement(name = "db-dialect")
	private Dialect dbDialect;
	@XmlElement(name = "db-user")
	private String dbUser;
	@XmlElement(name = "db-password")
	private String dbPassword;

	public Integer getBatchCommitSize() {
		return batchCommitSize;
	}
	public Integer getBatchSize() {
		return batchSize;
	}
	public String getJnpDisableDiscovery() {
		return jnpDisableDiscovery;
	}
	public String getProviderUrl() {
		return providerUrl;
	}
	public String getUrlPkgPrefixes() {
		return urlPkgPrefixes;
	}
	public String getInitialContextFactory() {
		return initialContextFactory;
	}
	public String getJndiName() {
		return jndiName;
	}
	
	public Collection<JdbcConfigEntityMetadata> getDeclaredEntities() {
		return declaredEntities;
	}
	
	public Dialect getDbDialect() {
		return dbDialect;
	}
	
	public Integer getPageResultSize() {
		return pageResultSize;
	}
	
	public FlushModeType getFlushModeType() {
		return flushModeType;
	}
	
	public String getDbUser() {
		return dbUser;
	}
	
	// A blank or null value is returned unchanged, and any other value is handed to
	// SecurePasswordIdentity.decode, whose javax.crypto exceptions pass on to the caller. Only the
	// stored form is kept, so each call decodes again.
	public String getDbPassword() throws InvalidKeyException,
			NoSuchPaddingException, NoSuchAlgorithmException,
			BadPaddingException, IllegalBlockSizeException {
		return StringUtils.isNotBlank(dbPassword) ? SecurePasswordIdentity
				.decode(dbPassword) : dbPassword;
	}
	public static long getSerialversionuid() {
		return serialVersionUID;
	}
	public static String getDEFAULT_CONFIG_URL() {
		return DEFAULT_CONFIG_URL;
	}
	public Integer getMaxPages() {
		return maxPages;
	}
	
	
}
