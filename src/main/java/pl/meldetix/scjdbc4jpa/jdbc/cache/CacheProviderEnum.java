/*
 * Lists the supported cache providers and reads the provider name, time-to-live and default-region
 * flag from JpaConfig once, when the enum class initializes. getProvider turns a constant into a
 * provider instance.
 */
package pl.meldetix.scjdbc4jpa.jdbc.cache;

import pl.meldetix.scjdbc4jpa.config.JpaConfig;
import pl.meldetix.scjdbc4jpa.config.JpaProperties;

public enum CacheProviderEnum {
	EhCache, none;

	public static final String CACHE_PROVIDER = JpaConfig.getInstance().get(JpaProperties.CACHE_PROVIDER) == null
			? none.toString() : JpaConfig.getInstance().get(JpaProperties.CACHE_PROVIDER);

	/**
	 * Falls back to 3600000 when unset; a configured value is parsed as an int, so non-numeric
	 * text fails class initialization.
	 */
	public static long cacheTimeToLive = JpaConfig.getInstance().get(JpaProperties.CACHE_TIME_TO_LIVE) == null ? 3600000
			: Integer.valueOf(JpaConfig.getInstance().get(JpaProperties.CACHE_TIME_TO_LIVE));

	public static final Boolean CACHE_USE_DEFAULT_REGION = JpaConfig.getInstance()
			.get(JpaProperties.CACHE_USE_DEFAULT_REGION) == null ? false
					: Boolean.parseBoolean(JpaConfig.getInstance().get(JpaProperties.CACHE_USE_DEFAULT_REGION));

	public _IObjectCacheProvider getProvider() {
		switch (this) {
		case EhCache:
			return EhCacheProvider.getInstance();

		case none:
			// No caching: callers receive null rather than a provider.
			return null;
		}
		// Reached only by a constant that has no case above.
		throw new UnsupportedOperationException();
	}

	public boolean isAllowed() {
		switch (this) {
		case EhCache:
			return true;
		}
		return false;
	}
}
