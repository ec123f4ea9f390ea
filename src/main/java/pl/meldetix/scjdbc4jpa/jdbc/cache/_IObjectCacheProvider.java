/*
 * Contract for a provider of named cache regions that can list, fetch and remove regions, and
 * close.
 */
package pl.meldetix.scjdbc4jpa.jdbc.cache;

import pl.meldetix.scjdbc4jpa.config.JpaConfig;
import pl.meldetix.scjdbc4jpa.config.JpaProperties;

public interface _IObjectCacheProvider {

	/**
	 * Read from JpaConfig when the interface initializes, shared by every implementation.
	 */
	public static final String CUSTOM_CONFIG_PATH = JpaConfig.getInstance().get(JpaProperties.CACHE_CONFIG_PATH);

	String[] getCacheNames();

	_IObjectCache getCache(String regionName);

	void removeCache(String regionName);

	void close();

}
