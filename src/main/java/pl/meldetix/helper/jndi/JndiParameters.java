package pl.meldetix.helper.jndi;

/**
 * Parametry polaczenia JNDI; kazdy getter zwraca wartosc rozstrzygnieta, nigdy null.
 */
public interface JndiParameters {

	/**
	 * Kept as text, for example "false", not as a boolean.
	 */
	String getJnpDisableDiscovery();

	String getProviderUrl();

	String getUrlPkgPrefixes();

	String getInitialContextFactory();
}
