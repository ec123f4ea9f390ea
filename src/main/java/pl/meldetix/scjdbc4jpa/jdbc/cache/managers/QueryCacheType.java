/*
 * Query kinds whose names go after a dot in table cache region names.
 */
package pl.meldetix.scjdbc4jpa.jdbc.cache.managers;

/**
 * @see QueryCacheManager#createQueryRegionName(pl.meldetix.scjdbc4jpa.jdbc.beans.JDBCTableDesc, QueryCacheType)
 */
public enum QueryCacheType {
	UNIQUE, OVER
}
