package pl.meldetix.scjdbc4jpa.jdbc.cache.managers;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.meldetix.scjdbc4jpa.jdbc.beans.JDBCTableDesc;
import pl.meldetix.scjdbc4jpa.jdbc.cache.CacheSharing;
import pl.meldetix.scjdbc4jpa.jdbc.cache.CacheUsage;
import pl.meldetix.scjdbc4jpa.jdbc.cache.ObjectWithCacheSupport;
import pl.meldetix.scjdbc4jpa.jdbc.exceptions.ObjectCacheErrorException;

public class QueryCacheManager extends ObjectWithCacheSupport{
	private static final long serialVersionUID = 4899440999809248586L;
	private static final Logger logger = LoggerFactory.getLogger(QueryCacheManager.class);

	protected QueryCacheManager(CacheUsage cacheUsage, String regionName,
			CacheSharing cacheSharing) {
		super(cacheUsage, regionName, cacheSharing, false);
	}

	/**
	 * Tworzy wspoldzielony kesz zapytan dla regionu wyznaczonego przez tabele i typ zapytan.
	 */
	public QueryCacheManager(CacheUsage cacheUsage, JDBCTableDesc tableDefinition, QueryCacheType type) {
		// The region name comes from the table's region plus the query type, so every manager for
		// the same table and type shares one cache.
		this(cacheUsage, createQueryRegionName(tableDefinition,type), CacheSharing.SHARED);
	}

	/**
	 * @param type - typ zapytan, dopisywany do nazwy regionu kesz-a tabeli
	 * @return nazwa regionu tabeli z dopisanym po kropce typem zapytan
	 */
	public static final String createQueryRegionName(JDBCTableDesc tableDefinition, QueryCacheType type){
		// A null type is rejected before building the name, so no region gets a "null" suffix.
		if (type == null) throw new IllegalArgumentException("Nie mozna nie zdefiniowac typu zapytan");
		// For a table region "orders" and type UNIQUE this gives "orders.UNIQUE".
		return tableDefinition.getCacheRegionName()+"." + type.toString();
	}

	public void clear(){
		// Does nothing when the cache is not allowed; a clear failure is logged, not thrown, so
		// callers go on.
		if (cacheIsAllowed())
			try {
				getCache().clear();
				logger.trace("[{}] Kesz zostal wyczyszczony", getCacheRegionName());
			} catch (ObjectCacheErrorException e1) {
				logger.error("["+getCacheRegionName()+"] Blad czyszczenia kesz-a", e1);
			}
	}
	
	@Override
	public void setCacheUsage(CacheUsage cacheUsage) {
		// A region that is not shared is dropped on NONE, so it holds no rows from before.
		super.setCacheUsage(cacheUsage);
	}
}
