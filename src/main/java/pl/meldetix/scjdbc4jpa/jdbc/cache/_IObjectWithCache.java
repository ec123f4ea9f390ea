/*
 * Contract for an object bound to one cache region, exposing provider, sharing flag, adjustable
 * time-to-live and close.
 */
package pl.meldetix.scjdbc4jpa.jdbc.cache;

public interface _IObjectWithCache {
	_IObjectCache getCache();

	long getCacheTimeToLive();

	void setCacheTimeToLive(long cacheTimeToLive);

	boolean cacheIsAllowed();

	String getCacheRegionName();

	void close();

	boolean cacheIsShared();

	CacheProviderEnum getCacheProvider();
}
