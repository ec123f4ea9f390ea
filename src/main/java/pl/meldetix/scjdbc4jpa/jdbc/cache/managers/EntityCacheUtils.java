package pl.meldetix.scjdbc4jpa.jdbc.cache.managers;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.meldetix.scjdbc4jpa.jdbc.SelectQuery;
import pl.meldetix.scjdbc4jpa.jdbc.cache.CacheUsage;
import pl.meldetix.scjdbc4jpa.jdbc.cache._IObjectCache;
import pl.meldetix.scjdbc4jpa.jdbc.exceptions.EntityNotJetSavedIdDbException;
import pl.meldetix.scjdbc4jpa.jdbc.exceptions.ObjectCacheErrorException;

/**
 * Klasa narzędziowa dla kesz-a encji
 * 
 */
public class EntityCacheUtils {	

	private static final Logger logger = LoggerFactory.getLogger(EntityCacheUtils.class);
	/**
	 * Sprawdza czy status kesz-a zezwala na używanie kesz-a
	 * 
	 * @param cachedObject
	 * @return true, jeśli kesz może być (trzeba) używany
	 */
	public static boolean cachedObjectCanBeUsed(final Object cachedObject) {
		// A null argument means nothing is cached, so the caller must go to the database rather
		// than treat it as an error.
		if (cachedObject == null)
			return false;

		// The argument must implement _ICachedEntityInfo; any other type fails here with a
		// ClassCastException.
		final CacheUsage status = ((_ICachedEntityInfo) cachedObject).getObjectCacheStatus();
		
		// An entity held only in the first-level cache cannot be served from here, so this status
		// is reported by throwing EntityNotJetSavedIdDbException instead of returning false.
		if(status.equals(CacheUsage.TO_USE_IN_FIRST_LEVEL_CACHE)) 
			throw new EntityNotJetSavedIdDbException();

		// REFRESH, TO_REMOVE and any other status all return false; only TO_USE allows the cached
		// object to be used.
		return status.equals(CacheUsage.TO_USE);
	}

	/**
	 * Metoda pozwala na utworzenie identyfikatora encji
	 * 
	 * @param primaryKey
	 *            obiekt przechowujący wartości klucza głównego
	 * @param entityClassName
	 *            nazwa klasy encji dla której ma być utworzony identyfikator
	 * @return identyfikator encji
	 */
	public static final String getEntityId(final Object primaryKey, final String entityClassName) {
		// The id is built from the class name, the key's hash and the key's text, so keys with equal
		// hashes still differ: a Long key 7 in class "Foo" gives "Foo[pk@7:7]". A key class without
		// its own toString adds only its hash again. A null primaryKey throws NullPointerException.
		return entityClassName + "[pk@" + Integer.toHexString(primaryKey.hashCode()) + ":" + primaryKey + "]";
	}

	/**
	 * Metoda usuwa z kesz-a zapytania o podanych identyfikatorach
	 * @param cleanerName kto inicjalizuje wykonanie
	 * @param cachedQueryInfoList lista zapytań z informacją o keszu
	 * @return liczba usuniętych wpisów
	 */
	public static int clearCachedQuery(final String cleanerName, final Set<SelectQuery.QueryCacheInfo> cachedQueryInfoList) {
		int counter = 0;
		// Entries whose cache is not allowed are skipped, but they are still dropped from the set
		// by the clear below.
		for (SelectQuery.QueryCacheInfo info : cachedQueryInfoList) {
			if (info.cacheIsAllowed()) {
				final _IObjectCache usedCache = info.getCache();
				try {
					if (logger.isTraceEnabled())
						logger.trace("[{}] Usuwam zapytanie o id = '{}' z kesza '{}'", cleanerName, info.getQueryId(), usedCache.getRegionName() );
					usedCache.remove(info.getQueryId());
					counter++;
				} catch (ObjectCacheErrorException e) {			
					if (logger.isErrorEnabled())
						logger.error("["+cleanerName+"] Blad usuwania obiektu z kesz-a '"+usedCache.getRegionName()+"'", e);
				}
			}
		}
		// The set is emptied even when some removals failed, so those cache entries are no longer
		// tracked here.
		cachedQueryInfoList.clear();
		return counter;
	}

	/**
	 * Metoda usuwa z kesz-a zapytania o podanych identyfikatorach
	 * @param cleanerName kto inicjalizuje wykonanie
	 * @param cachedQueryInfoList lista zapytań z informacją o keszu
	 * @param withoutQuery zapytanie które nie ma być usuwane
	 * @return liczba usuniętych wpisów
	 */
	public static int clearCachedQuery(final String cleanerName, final Set<SelectQuery.QueryCacheInfo> cachedQueryInfoList, final SelectQuery.QueryCacheInfo withoutQuery) {
		// With no query to keep, this does the same as the two-argument version.
		if (withoutQuery == null)
			return clearCachedQuery(cleanerName, cachedQueryInfoList);

		int counter = 0;
		for (SelectQuery.QueryCacheInfo info : cachedQueryInfoList) {
			if (info.cacheIsAllowed()) {
				final _IObjectCache usedCache = info.getCache();
				try {
					// Queries are matched by query id, not by object identity, so every entry
					// sharing the kept query's id is left in its cache.
					if (info.getQueryId().equals(withoutQuery.getQueryId())) {
						if (logger.isTraceEnabled())
							logger.trace("[{}] Pomijam usuwanie zapytania o id = '{}' w keszu '{}'", cleanerName, info.getQueryId(), usedCache.getRegionName());
					} else {
						if (logger.isTraceEnabled())
							logger.trace("[{}] Usuwam zapytanie o id = '{}' z kesza '{}'", cleanerName, info.getQueryId(), usedCache.getRegionName() );
						usedCache.remove(info.getQueryId());
						counter++;
					}
				} catch (ObjectCacheErrorException e) {			
					if (logger.isErrorEnabled())
						logger.error("["+cleanerName+"] Blad usuwania obiektu z kesz-a '"+usedCache.getRegionName()+"'", e);
				}
			}
		}
		// After the call the set holds exactly the kept query, even if it was not in the set
		// before.
		cachedQueryInfoList.clear();
		cachedQueryInfoList.add(withoutQuery);
		return counter;
	}

}
