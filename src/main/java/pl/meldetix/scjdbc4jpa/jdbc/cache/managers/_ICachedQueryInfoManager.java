/*
 * Registers query cache info and clears cached queries, either all of them or one query's entries.
 */
package pl.meldetix.scjdbc4jpa.jdbc.cache.managers;

import pl.meldetix.scjdbc4jpa.jdbc.SelectQuery;

public interface _ICachedQueryInfoManager {

	void clearCachedQueryInCache();

	void clearCachedQueryInCache(SelectQuery.QueryCacheInfo qci);

	void addCachedQueryInfo(SelectQuery.QueryCacheInfo query_cacheInfo);

}
