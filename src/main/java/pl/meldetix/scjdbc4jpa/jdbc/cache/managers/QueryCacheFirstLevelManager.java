package pl.meldetix.scjdbc4jpa.jdbc.cache.managers;

import pl.meldetix.scjdbc4jpa.jdbc.cache.CacheSharing;
import pl.meldetix.scjdbc4jpa.jdbc.cache.CacheUsage;

/**
 * Buforowanie zapytan JDBC na 1 poziomie.
 * Nie ma mozliwosci takiego buforowania, ze dane beda dostepne we wszystkich zapytaniach.
 * 
 */
public class QueryCacheFirstLevelManager extends QueryCacheManager{
	private static final long serialVersionUID = -4856261092726814046L;

	
	/**
	 * Each instance gets its own region with sharing NONE, so cached queries are never visible to
	 * other managers.
	 */
	public QueryCacheFirstLevelManager(String regionName) {
		super(CacheUsage.TO_USE, regionName, CacheSharing.NONE);
	}

}
