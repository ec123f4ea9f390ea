/*
 * Reads and sets the CacheUsage status kept for a cached entity.
 */
package pl.meldetix.scjdbc4jpa.jdbc.cache.managers;

import pl.meldetix.scjdbc4jpa.jdbc.cache.CacheUsage;

public interface _ICachedEntityInfo {

	public abstract CacheUsage getObjectCacheStatus();
	public abstract void setObjectCacheStatus(CacheUsage objectCacheStatus);

}
