/*
 * Keeps an unshared cache region that maps entity ids to FirstLevelCacheObject wrappers, each
 * holding one entity instance, its cache status and the cached queries that read it. When the
 * metadata's second-level manager is allowed and the status is not TO_USE_IN_FIRST_LEVEL_CACHE, a
 * wrapper keeps its status and query list in a shared SecondLevelCacheObject under the same id;
 * otherwise it keeps them itself. setToRefreshFirstLevelCacheObject marks an entry REFRESH, and
 * the next refreshEntityInFirstLevelCache on it drops every cached query except the current one
 * and sets TO_USE again. Each manager method does nothing or returns null when cacheIsAllowed() is
 * false.
 */
package pl.meldetix.scjdbc4jpa.jdbc.cache.managers;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.meldetix.scjdbc4jpa.jdbc.JDBCEntityMetaData;
import pl.meldetix.scjdbc4jpa.jdbc.SelectQuery;
import pl.meldetix.scjdbc4jpa.jdbc.cache.CacheSharing;
import pl.meldetix.scjdbc4jpa.jdbc.cache.CacheUsage;
import pl.meldetix.scjdbc4jpa.jdbc.cache.ObjectWithCacheSupport;
import pl.meldetix.scjdbc4jpa.jdbc.exceptions.ObjectCacheErrorException;
import pl.meldetix.scjdbc4jpa.jdbc.utils.JDBCEntityParserLevel;
import pl.meldetix.scjdbc4jpa.jdbc.utils.JDBCEntityValueParser;

/**
 * Klasa zarządzająca keszem pierwszego poziomu. 
 * Zawiera mechanizmy dodania, usunięcia, aktualizacji encji w keszu
 * 
 * 
 */
public class EntityFirstLevelCacheManager extends ObjectWithCacheSupport  {
	
	private static final long serialVersionUID = 4899440999809248586L;
	private static final Logger logger = LoggerFactory.getLogger(EntityFirstLevelCacheManager.class);
	
	public EntityFirstLevelCacheManager(final String cacheRegionName) {
		// The region is never shared between managers (CacheSharing.NONE), and its usage is fixed
		// to TO_USE.
		super(CacheUsage.TO_USE, cacheRegionName, CacheSharing.NONE, false);

	}

	
	/**
	 * Returns null when the cache is off, when nothing is stored under entityId, or when the read
	 * fails, so the caller sees all three as a miss.
	 */
	public FirstLevelCacheObject getFirstLevelCacheObject(final String entityId) {
		if (!cacheIsAllowed())
			return null;
			
		try {
			Object cachedObject = getCache().get(entityId);

			if (cachedObject == null)
				return null;
			
			return (FirstLevelCacheObject) cachedObject;
		} catch (ObjectCacheErrorException e) {
			if (logger.isTraceEnabled())
				logger.error("Blad pobierania obiektu z kesz-a '"+getCache().getRegionName()+"'", e);
			return null;
		}
	}

	
	/**
	 * Removes the wrapper stored under entityId; a missing entry is a no-op, and cache errors are
	 * logged, not thrown.
	 */
	public void removeFirstLevelCacheObject(final String entityId, final boolean isPermanentRemove) {
		if (!cacheIsAllowed())
			return;
			
		try {
			FirstLevelCacheObject cachedObject = (FirstLevelCacheObject) getCache().get(entityId);
			if(cachedObject != null) {
				// Only a permanent removal also deletes the shared second-level record, which
				// evicts every query cached for this entity; a plain removal leaves that shared
				// status for other wrappers with the same id.
				if(isPermanentRemove)
					cachedObject.removeEntitySharedInfo(entityId);				
				getCache().remove(entityId);
			if (logger.isTraceEnabled())
				logger.trace("[{}] Usunalem obiekt z kesz-a", getCacheRegionName(), entityId);				
			}
		} catch (ObjectCacheErrorException e) {			
			if (logger.isErrorEnabled())
				logger.error("Blad usuwania obiektu z kesz-a '"+getCache().getRegionName()+"'", e);
		}
		
	}

	/**
	 * With a null cachedObject a new wrapper is created with newCacheUsageStatus; otherwise the
	 * new values go into the existing instance and newCacheUsageStatus is not used. cachedObject
	 * cannot be null at the end, because addEntity2FirstLevelCache returns null only when the
	 * cache is off, which is checked first.
	 */
	public <T>void refreshEntityInFirstLevelCache(final String entityManagerName, FirstLevelCacheObject cachedObject, final String entityId
			, final SelectQuery.QueryCacheInfo queryCacheInfo, final JDBCEntityMetaData metadata, final T newEntityValue, final CacheUsage newCacheUsageStatus) throws IllegalAccessException, InvocationTargetException, NoSuchMethodException, SQLException, InstantiationException {
		if (!cacheIsAllowed())
			return;

		if (cachedObject == null) {
			cachedObject = addEntity2FirstLevelCache(entityManagerName, entityId, metadata, newEntityValue,newCacheUsageStatus);
		} else {
			cachedObject.refreshEntity(newEntityValue);
			// REFRESH means the entity changed after its queries were cached: every query except
			// queryCacheInfo is evicted from its cache, and setting TO_USE makes the entry usable
			// again.
			if (cachedObject.getObjectCacheStatus().equals(CacheUsage.REFRESH)) {
				cachedObject.clearCachedQueryInCache(queryCacheInfo);
				cachedObject.setObjectCacheStatus(CacheUsage.TO_USE);
			}
		}

		// Linking the query to the entity lets a later REFRESH or TO_REMOVE evict it.
		if (queryCacheInfo != null)
			cachedObject.addCachedQueryInfo(queryCacheInfo);
	}

	/**
	 * Stores a new wrapper under entityId, replacing any earlier one. The wrapper is returned even
	 * if the put fails, so the caller still has it; the constructor throws
	 * IllegalArgumentException if any argument but the entity manager name is null, and on a null
	 * name as well.
	 */
	public <T> FirstLevelCacheObject addEntity2FirstLevelCache(final String entityManagerName, final String entityId
			, JDBCEntityMetaData metadata, final T newEntityValue, final CacheUsage cacheUsageStatus) {
		if (!cacheIsAllowed())
			return null;
	
		FirstLevelCacheObject cachedObject = new FirstLevelCacheObject(entityManagerName, metadata,  entityId, newEntityValue, cacheUsageStatus);
		
		try {
			getCache().put(entityId, cachedObject);
			if (logger.isTraceEnabled())
				logger.trace("[{}] Dodalem obiekt do kesz-a", getCacheRegionName(), entityId);				
		} catch (ObjectCacheErrorException e) {			
			if (logger.isTraceEnabled())
				logger.error("Blad dodania obiektu z kesz-a '"+getCacheRegionName()+"'", e);
		}
		
		return cachedObject;
	}
	
	/**
	 * Marks the entry stale; a missing entry is a no-op. In shared mode this also sets the shared
	 * status and evicts the shared queries.
	 */
	public void setToRefreshFirstLevelCacheObject(final String entityId) {
		if (!cacheIsAllowed())
			return;
			
		try {
			FirstLevelCacheObject cachedObject = (FirstLevelCacheObject) getCache().get(entityId);
			if(cachedObject != null) {
				cachedObject.setObjectCacheStatus(CacheUsage.REFRESH);
				if (logger.isTraceEnabled())
					logger.trace("[{}] Obiekt oznaczony jako 'do aktualizacji' w kesz-u", getCacheRegionName(), entityId);				
			}
		} catch (ObjectCacheErrorException e) {			
			if (logger.isTraceEnabled())
				logger.error("Blad aktuakizacji obiektu w kesz-u '"+getCache().getRegionName()+"'", e);
		}
		
	}

	public static class FirstLevelCacheObject implements Serializable, _ICachedEntityInfo,_ICachedQueryInfoManager  {
		
		private static final long serialVersionUID = -5358072358648428212L;
		
		private final String entityManagerName;
		private final JDBCEntityMetaData metaData;
		/**
		 * Read from the metadata once; together with the status it decides whether status and
		 * queries live here or in the shared record.
		 */
		private final EntitySecondLevelCacheManager secondLevelCacheManager;
		private Object entity;
		private final String entityId;
		private boolean isFlushedAfterDML = true;
		private final Object lockObjectCacheStatus = new Object();
		private CacheUsage lObjectCacheStatus;
		/**
		 * Holds queries only while the wrapper is in local mode; in shared mode addCachedQueryInfo
		 * sends them to the second-level record instead.
		 */
		private Set<SelectQuery.QueryCacheInfo> lCachedQueryInfoList = new HashSet<>();

		/**
		 * All five arguments must be non-null. In shared mode an existing shared record is kept as
		 * it is: creating a wrapper with TO_USE while the shared record says REFRESH leaves
		 * REFRESH, and getObjectCacheStatus then reports REFRESH.
		 */
		private <T> FirstLevelCacheObject(final String entityManagerName, final JDBCEntityMetaData metaData, final String entityId, final T entity, final CacheUsage objectCacheStatus) {
			if (metaData == null) throw new IllegalArgumentException("Nie zadeklarowac pustej wartosci metadanych");
			if (entity == null) throw new IllegalArgumentException("Nie zadeklarowac pustej wartosci encji");
			if (entityId == null) throw new IllegalArgumentException("Identyfikator encji nie moze byc pusty");
			if (objectCacheStatus == null) throw new IllegalArgumentException("Status uzycia ecncji w keszu nie moze byc pusty");
			if (entityManagerName == null) throw new IllegalArgumentException("Nazwa manager-a encji nie moze byc pusta");

			this.lObjectCacheStatus = objectCacheStatus;
			this.entityId = entityId;
			this.metaData = metaData;
			this.entity = entity;
			this.entityManagerName = entityManagerName;
			this.secondLevelCacheManager = this.metaData.getEntitySecondLevelCacheManager();
			if(canUseSecondLevelCacheObject()) {
				EntitySecondLevelCacheManager.SecondLevelCacheObject  sharedInfo = secondLevelCacheManager.getEntitySharedInfo(entityId);
				if(sharedInfo==null)
					secondLevelCacheManager.addEntitySharedInfo(entityId, objectCacheStatus);
			}
		}

		/**
		 * setObjectCacheStatus refuses TO_USE_IN_FIRST_LEVEL_CACHE but can replace it, so a
		 * wrapper created with that status moves to shared mode once it gets TO_USE or REFRESH and
		 * the second-level cache is allowed.
		 */
		private boolean canUseSecondLevelCacheObject() {
			return (! this.lObjectCacheStatus.equals(CacheUsage.TO_USE_IN_FIRST_LEVEL_CACHE)) && secondLevelCacheManager.cacheIsAllowed();
		}
			
		public void removeEntitySharedInfo(final String entityId) {
			if (entityId == null) {
				throw new IllegalArgumentException("Nie mozna usuwac z kesz-a informacji o encji gdy nieznany jest jej identyfikator");
			}
			//Usuwamy tylko jesli kesz jest obecny
			if(this.secondLevelCacheManager.cacheIsAllowed())
				this.secondLevelCacheManager.removeEntitySharedInfo(entityId, true);
		}
		

		public Object getEntity() {
			return entity;
		}
		
		/**
		 * A null new entity replaces the cached one. Otherwise the cached instance stays the same
		 * object and is returned, with both instances handed to copyEntity under the THIRD-level
		 * table definition.
		 */
		private synchronized Object  refreshEntity(Object entity) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException, NoSuchMethodException, SQLException, InstantiationException {
			if (entity == null) {
				this.entity = entity;
				return this.entity;
			}
			
			if (this.entity == null) {
					this.entity = entity;
					return this.entity;
			}
			JDBCEntityValueParser.copyEntity(metaData.getTableDefinition(JDBCEntityParserLevel.THIRD), this.entity, entity);
			
			return this.entity ;
		}

		@Override
		public CacheUsage getObjectCacheStatus() {
			// In shared mode a missing shared record (evicted, or removed by another wrapper's
			// permanent removal) reads as TO_REMOVE, so cachedObjectCanBeUsed returns false for
			// it.
			if(canUseSecondLevelCacheObject()) {
				EntitySecondLevelCacheManager.SecondLevelCacheObject  sharedInfo = secondLevelCacheManager.getEntitySharedInfo(entityId);
				if(sharedInfo!=null)
					return sharedInfo.getObjectCacheStatus();
				else
					return CacheUsage.TO_REMOVE;
			}else
				return this.lObjectCacheStatus;
		}
		
		@Override
		public void setObjectCacheStatus(CacheUsage objectCacheStatus) {
			// Null and TO_USE_IN_FIRST_LEVEL_CACHE are rejected before the lock is taken.
			if (objectCacheStatus == null) {
				throw new IllegalArgumentException("Nie mozna ustawiac statusu do wartosci pustej");
			}			
			if(objectCacheStatus.equals(CacheUsage.TO_USE_IN_FIRST_LEVEL_CACHE))	
				throw new IllegalArgumentException("Nie zmieniac statusu obiektu na "+objectCacheStatus+". Wpierw go usun z kesza pierwszego poziomu, a potem dodaj na nowo.");
			synchronized (lockObjectCacheStatus) {
				if (canUseSecondLevelCacheObject()) {
					EntitySecondLevelCacheManager.SecondLevelCacheObject sharedInfo = secondLevelCacheManager.getEntitySharedInfo(entityId);
					if(sharedInfo != null) {
						sharedInfo.setObjectCacheStatus(objectCacheStatus);
	//Przy ustawieniu nowego statusu usuń z keszu informacje o wykonanych zapytaniach dla kesza drugiego poziomu
						sharedInfo.clearCachedQueryInCache();
					} else {
						// With no shared record left, the requested status is dropped: asking for
						// TO_USE stores TO_REMOVE locally.
						objectCacheStatus = CacheUsage.TO_REMOVE;
					}
				}else {
					// In local mode TO_USE or REFRESH creates the shared record if the
					// second-level cache is allowed, which puts this wrapper in shared mode from
					// then on; if it is off, addEntitySharedInfo returns null and only the local
					// status changes.
					switch (objectCacheStatus) {
					case REFRESH:
					case TO_USE:
						EntitySecondLevelCacheManager.SecondLevelCacheObject sharedInfo = secondLevelCacheManager.getEntitySharedInfo(entityId);
						if(sharedInfo == null)
							sharedInfo = secondLevelCacheManager.addEntitySharedInfo(entityId,objectCacheStatus);
						if(sharedInfo != null) {
							sharedInfo.setObjectCacheStatus(objectCacheStatus);
	//Przy ustawieniu nowego statusu usuń z keszu informacje o wykonanych zapytaniach dla kesza drugiego poziomu
							sharedInfo.clearCachedQueryInCache();
						}
						break;
					case TO_REMOVE:
					default:
						break;
					}
				}

				// The local status is written in both modes, because canUseSecondLevelCacheObject
				// and both clearCachedQueryInCache methods read it.
				this.lObjectCacheStatus = objectCacheStatus;
			}
			
		}

		@Override
		public void addCachedQueryInfo(final SelectQuery.QueryCacheInfo queryInfo) {
			// In shared mode a missing shared record drops the query and marks the wrapper
			// TO_REMOVE; in local mode the set ignores a query already held.
			if (queryInfo == null) {
				throw new IllegalArgumentException("Nie mozna ustawiac pustej informacji o zapytaniu");
			}
			if (canUseSecondLevelCacheObject()) {
				EntitySecondLevelCacheManager.SecondLevelCacheObject  sharedInfo = secondLevelCacheManager.getEntitySharedInfo(entityId);
				if(sharedInfo!=null)
					sharedInfo.addCachedQueryInfo(queryInfo);
				else {
	//Przy braku informacji o stanie keszu z encji (a więc i w keszu drugiego poziomu), usuń próby zapamiętywania wykonanego zapytania
					this.lObjectCacheStatus = CacheUsage.TO_REMOVE;
				}
			}else {
				this.lCachedQueryInfoList.add(queryInfo);
			}
		}

		@Override
		public void clearCachedQueryInCache() {
			// Clears the local list only for REFRESH or TO_REMOVE; TO_USE and
			// TO_USE_IN_FIRST_LEVEL_CACHE keep it.
			switch (lObjectCacheStatus) {
			case REFRESH:
				//Odświezanie encji kasuję informacje o kesz-u
			case TO_REMOVE:
				//Encja jest do usunięcia kasuję informacje o kesz-u
				EntityCacheUtils.clearCachedQuery(entityManagerName+".FirstLevelCacheObject", lCachedQueryInfoList);							
				break;
			case TO_USE_IN_FIRST_LEVEL_CACHE:
					//Nie definiowana operacja
			case TO_USE:
			default:
				break;
			}
		}
		
		@Override
		public void clearCachedQueryInCache(final SelectQuery.QueryCacheInfo withoutQueryId) {
			// Same as the method above, but the list ends holding only withoutQueryId; a null
			// withoutQueryId clears it all.
			switch (lObjectCacheStatus) {
			case REFRESH:
				//Odświezanie encji kasuję informacje o kesz-u
			case TO_REMOVE:
				//Encja jest do usunięcia kasuję informacje o kesz-u
				EntityCacheUtils.clearCachedQuery(entityManagerName+".FirstLevelCacheObject", lCachedQueryInfoList, withoutQueryId);							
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
			// Runs when the wrapper is collected; any exception from the clearing is ignored so
			// super.finalize still runs.
			try{
				clearCachedQueryInCache();
			} catch (Exception ignore){
				
			} finally {
				super.finalize();
			}
		}
		
		public String getEntityId() {
			return entityId;
		}
		
		public boolean isFlushedAfterDML() {
			return isFlushedAfterDML;
		}

		/**
		 * Drops all local query info whatever the status; queries held in the shared record are
		 * not touched.
		 */
		public void setIsNotFlushedAfterDML() {
			this.isFlushedAfterDML = false;
			//Usuwaj wszystkie informacje o wykonanych zapytaniach
			EntityCacheUtils.clearCachedQuery(entityManagerName+".FirstLevelCacheObject", lCachedQueryInfoList);							
		}

		public void setIsFlushedAfterDML() {
			this.isFlushedAfterDML = true;
		}

		public EntitySecondLevelCacheManager getSecondLevelCacheManager() {
			return secondLevelCacheManager;
		}

		
	}

}
