package pl.meldetix.scjdbc4jpa.jdbc.cache;

/**
 * Decide (in what scope) usage of cache
 * 
 *
 */
public enum CacheUsage {
	/**
	 * Constants are ordered; code using ordinal() depends on this order.
	 */
	NONE, // cache should not be used
	TO_USE, // objects should be eventually saved
			// to cache and if already saved - then just retrieve objects from
			// cache e.g. (result set)
	REFRESH, // objects inside cache should be updated with DB data e.g. saving
				// bulk load with db
	TO_USE_IN_FIRST_LEVEL_CACHE, // objects should eventually stored in
									// first-level cache
	TO_REMOVE // objects should be removed from cache e.g. after delete query
}
