package pl.meldetix.helper.jndi;

import org.apache.commons.lang.StringUtils;

/**
 * Rozstrzyganie parametrow JNDI: wartosc podana, w przeciwnym razie wlasciwosc systemowa o tym
 * samym kluczu JNDI, w przeciwnym razie domyslna wartosc klienta JNP. Nigdy null.
 */
public final class JndiParametersUtils {

	private JndiParametersUtils() {
	}

	public static String getJnpDisableDiscovery(String configured) {
		return resolve(configured, "jnp.disableDiscovery", "false");
	}

	public static String getProviderUrl(String configured) {
		return resolve(configured, "java.naming.provider.url", "jnp://localhost:1099");
	}

	public static String getUrlPkgPrefixes(String configured) {
		return resolve(configured, "java.naming.factory.url.pkgs", "org.jboss.naming:org.jnp.interfaces");
	}

	public static String getInitialContextFactory(String configured) {
		return resolve(configured, "java.naming.factory.initial", "org.jnp.interfaces.NamingContextFactory");
	}

	private static String resolve(String configured, String key, String defaultValue) {
		if (StringUtils.isNotBlank(configured)) {
			return configured;
		}
		String system = System.getProperty(key);
		return StringUtils.isNotBlank(system) ? system : defaultValue;
	}
}
