/*
 * Keeps a shared cache region, named by the table definition, that maps entity ids to
 * SecondLevelCacheObject records holding a status and the cached queries that depend on that
 * entity, but not the entity. First-level wrappers look records up, create them when missing and
 * remove them on permanent removal. Whenever a record's status is set to REFRESH or TO_REMOVE, its
 * queries are evicted from their own caches. Each manager method returns null or does nothing when
 * cacheIsAllowed() is false.
 */
package pl.meldetix.scjdbc4jpa.jdbc.cache.managers;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.meldetix.scjdbc4jpa.jdbc.SelectQuery;
import pl.meldetix.scjdbc4jpa.jdbc.beans.JDBCTableDesc;
import pl.meldetix.scjdbc4jpa.jdbc.cache.CacheSharing;
import pl.meldetix.scjdbc4jpa.jdbc.cache.CacheUsage;
import pl.meldetix.scjdbc4jpa.jdbc.cache.ObjectWithCacheSupport;
import pl.meldetix.scjdbc4jpa.jdbc.exceptions.ObjectCacheErrorException;

/**
 * Klasa zarządzająca keszem drugiego poziomu. 
 * Zawiera mechanizmy dodania, usunięcia, aktualizacji encji w keszu
 * 
 * 
 */
public class EntitySecondLevelCacheManager extends ObjectWithCacheSupport  {
	
	private static final long serialVersionUID = 4899440999809248586L;
	static final Logger logger = LoggerFactory.getLogger(EntitySecondLevelCacheManager.class);
	
	public EntitySecondLevelCacheManager(final CacheUsage cacheUsage, final JDBCTableDesc tableDefinition) {
		// Unlike the first-level region, this one is SHARED, and its usage comes from the caller.
		super(cacheUsage, tableDefinition.getCacheRegionName(), CacheSharing.SHARED, false);
	}
	
	/**
	 * Returns null when the cache is off, on a miss, or when the read fails.
	 */
	SecondLevelCacheObject getEntitySharedInfo(final String entityId) {
		if (!cacheIsAllowed())
			return null;
			
		try {
			Object cachedObject = getCache().get(entityId);
			if(cachedObject == null)
				return null;
			else
				return (SecondLevelCacheObject) cachedObject;
		} catch (ObjectCacheErrorException e) {
			if (logger.isTraceEnabled())
				logger.error("Blad pobierania obiektu z kesz-a '"+ getCache().getRegionName()+"'", e);
			return null;
		}
	}
	
	/**
	 * Overwrites any record already stored under entityId. The record is returned even if the put
	 * fails, so the caller can use it though the region lacks it.
	 */
	SecondLevelCacheObject addEntitySharedInfo(final String entityId, final CacheUsage objectCacheStatus) {
		if (!cacheIsAllowed())
			return null;
		
		SecondLevelCacheObject cachedObject = new SecondLevelCacheObject(getCache().getRegionName(), objectCacheStatus);
		try {
			getCache().put(entityId, cachedObject);
			if (logger.isTraceEnabled())
				logger.trace("[{}] Dodalem obiekt do kesz-a", getCache().getRegionName(), entityId);				
		} catch (ObjectCacheErrorException e) {			
			if (logger.isTraceEnabled())
				logger.error("Blad dodania obiektu do kesz-a '"+ getCache().getRegionName()+"'", e);
		}
		return cachedObject;
	}
	
	public void removeEntitySharedInfo(final String entityId, final boolean cleanCachedQuery) {
		if (!cacheIsAllowed())
			return;
			
		try {
			Object cachedObject = getCache().get(entityId);
			if(cachedObject != null) {
				// Forcing REFRESH makes the clearing evict queries whatever the old status was; a
				// TO_USE record would otherwise keep them.
				if (cleanCachedQuery) {
	//Usunięcie z keszu drugiego poziomu oznacza że wszystkie zakesz-owane zapytania powinny być usunięte
					((SecondLevelCacheObject) cachedObject).setObjectCacheStatus(CacheUsage.REFRESH);
					((SecondLevelCacheObject) cachedObject).clearCachedQueryInCache();
				}
				getCache().remove(entityId);
				if (logger.isTraceEnabled())
					logger.trace("[{}] Usunalem obiekt z kesz-a", getCache().getRegionName(), entityId);				
			}
		} catch (ObjectCacheErrorException e) {			
			if (logger.isErrorEnabled())
				logger.error("Blad usuwania obiektu z kesz-a '"+ getCache().getRegionName()+"'", e);
		}
	}

	static class SecondLevelCacheObject implements Serializable, _ICachedEntityInfo, _ICachedQueryInfoManager {

		private static final long serialVersionUID = -7431510412202997245L;
		
		/**
		 * Emptied by clearCachedQueryInCache only while the status is REFRESH or TO_REMOVE.
		 */
		private Set<SelectQuery.QueryCacheInfo> cachedQueryInfoList = new HashSet<>();
		private CacheUsage objectCacheStatus;
		private final String regionName;	
		// An empty array, unlike a plain Object, is serializable with the rest of the entry.
		private final Object lockObjectCacheStatus = new Object[0];
		
		/**
		 * Status must be non-null and not TO_USE_IN_FIRST_LEVEL_CACHE, and the region name
		 * non-null.
		 */
		private SecondLevelCacheObject(final String regionName, final CacheUsage objectCacheStatus) {
			if (objectCacheStatus == null) throw new IllegalArgumentException("Status uzycia ecncji w keszu nie moze byc pusty");
			if(objectCacheStatus.equals(CacheUsage.TO_USE_IN_FIRST_LEVEL_CACHE))	
				throw new IllegalArgumentException("Nie mozna tworzyc obiektu kesza drugiego poziomu ze statusem "+objectCacheStatus);
			if (regionName == null) throw new IllegalArgumentException("Nazwa regionu nie moze byc pusta");
			
			this.regionName = regionName;
			this.objectCacheStatus = objectCacheStatus;
		}

		@Override
		public CacheUsage getObjectCacheStatus() {
			return this.objectCacheStatus;
		}
		
		/**
		 * Setting REFRESH or TO_REMOVE evicts all queries; TO_USE keeps them. The lock is taken
		 * before the object's monitor used by clearCachedQueryInCache, so the two are always taken
		 * in that order.
		 */
		@Override
		public void setObjectCacheStatus(final CacheUsage objectCacheStatus) {
			if (objectCacheStatus == null) {
				throw new IllegalArgumentException("Nie mozna ustawiac statusu do wartosci pustej");
			}
			synchronized (lockObjectCacheStatus) {
				if (EntitySecondLevelCacheManager.logger.isTraceEnabled())
					EntitySecondLevelCacheManager.logger.trace("[{}] Obiekt ma nowy status w kesz-u: {}", regionName, objectCacheStatus);				

				this.objectCacheStatus = objectCacheStatus;
//Przy zmianie statusu usuń z keszu również informacje o wykonanych zapytaniach dla tej encji
				this.clearCachedQueryInCache();
			}
		}

		@Override
		public synchronized void addCachedQueryInfo(final SelectQuery.QueryCacheInfo queryInfo) {
			if (queryInfo == null) {
				throw new IllegalArgumentException("Nie mozna ustawiac pustej informacji o zapytaniu");
			}
			this.cachedQueryInfoList.add(queryInfo);
		}
		
		@Override
		public synchronized void clearCachedQueryInCache() {
			switch (objectCacheStatus) {
			case REFRESH:
				//Odświezanie encji kasuję informacje o kesz-u
			case TO_REMOVE:
				//Encja jest do usunięcia kasuję informacje o kesz-u
				EntityCacheUtils.clearCachedQuery(regionName+".SecondLevelCacheObject", cachedQueryInfoList);							
				break;
			case TO_USE_IN_FIRST_LEVEL_CACHE:
					//Nie definiowana operacja
			case TO_USE:
			default:
				break;
			}
		}
		
		@Override
		public synchronized void clearCachedQueryInCache(SelectQuery.QueryCacheInfo withoutQuery) {
			switch (objectCacheStatus) {
			case REFRESH:
				//Odświezanie encji kasuję informacje o kesz-u
			case TO_REMOVE:
				//Encja jest do usunięcia kasuję informacje o kesz-u
				EntityCacheUtils.clearCachedQuery(regionName+".SecondLevelCacheObject", cachedQueryInfoList, withoutQuery);							
				break;
			case TO_USE_IN_FIRST_LEVEL_CACHE:
					//Nie definiowana operacja
			case TO_USE:
			default:
				break;
			}
		}
		
		@Override
		protected void finalize() throws Throwable {
			// Runs when the record is collected; exceptions from the clearing are ignored so
			// super.finalize still runs.
			try{
				clearCachedQueryInCache();
			} catch (Exception ignore){
				
			} finally {
				super.finalize();
			}
		}
		
	}

}
