package pl.meldetix.scjdbc4jpa.jdbc;

/** 
 * Interfejs dla menedżera cache
 */
public interface _IFisrtLevelCacheManager {

	/** @return <code>true</code> jesli cacheowanie jest aktywne w tym watku 
	 */
	boolean firstLevelCacheIsAllowed();

	/**
	 * Wlacza w danym watku 1lc
	 */
	boolean enableFirstLevelCache();

	/**
	 * Wylacza w danym watku 1lc
	 */
	boolean disableFirstLevelCache();
}
