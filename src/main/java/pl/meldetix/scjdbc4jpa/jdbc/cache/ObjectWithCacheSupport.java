/*
 * Base for objects that keep entries in a named cache region from the provider selected by
 * jpa.cache.provider. The region is fetched on first use through cacheIsAllowed or getCache and
 * kept in a transient field, so a deserialized object fetches it again. close drops the reference
 * and, for a region not marked shared, removes it from the provider. Setting usage to NONE calls
 * close.
 */
package pl.meldetix.scjdbc4jpa.jdbc.cache;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Obiekt korzystajacy z regionu kesz-a. Region pobierany jest od dostawcy leniwie, przy
 * pierwszym uzyciu.
 */
public abstract class ObjectWithCacheSupport implements _IObjectWithCache, Serializable {

	private static final long serialVersionUID = 1L;
	private static final Logger logger = LoggerFactory.getLogger(ObjectWithCacheSupport.class);
	/** Dostawca kesz-a nazwany w jpa.cache.provider, wspolny dla wszystkich regionow. */
	private static final CacheProviderEnum PROVIDER = resolveProvider();

	protected CacheUsage cacheUsage;
	private final String cacheRegionName;
	private final CacheSharing cacheSharing;
	private final boolean useDefaultRegion;
	/**
	 * Per-instance copy of the global default, taken at construction.
	 */
	private long cacheTimeToLive = CacheProviderEnum.cacheTimeToLive;
	/**
	 * Filled lazily and cleared by close, both under this object's monitor.
	 */
	private transient _IObjectCache cache;

	protected ObjectWithCacheSupport(CacheUsage cacheUsage, String cacheRegionName, CacheSharing cacheSharing,
			boolean useDefaultRegion) {
		this.cacheUsage = cacheUsage;
		this.cacheRegionName = cacheRegionName;
		this.cacheSharing = cacheSharing;
		this.useDefaultRegion = useDefaultRegion;
	}

	public CacheUsage getCacheUsage() {
		return cacheUsage;
	}

	/**
	 * Wylaczenie niewspoldzielonego regionu usuwa go, bo bez kesz-a zmiany encji nie sa sledzone.
	 */
	public void setCacheUsage(CacheUsage cacheUsage) {
		this.cacheUsage = cacheUsage;
		if (cacheUsage == CacheUsage.NONE) {
			close();
		}
	}

	@Override
	public boolean cacheIsAllowed() {
		// The region is fetched only after usage is on and the provider allows caching; a null
		// region from the provider also disables caching.
		return cacheUsage != null && cacheUsage != CacheUsage.NONE && getCacheProvider().isAllowed()
				&& obtainCache() != null;
	}

	@Override
	public _IObjectCache getCache() {
		// Returns null whenever caching is off, so callers must check for null.
		return cacheIsAllowed() ? cache : null;
	}

	private synchronized _IObjectCache obtainCache() {
		if (cache == null) {
			cache = getCacheProvider().getProvider().getCache(cacheRegionName);
		}
		return cache;
	}

	@Override
	public String getCacheRegionName() {
		return cacheRegionName;
	}

	@Override
	public synchronized void close() {
		try {
			// Shared regions stay in the provider for other users; for them only this reference is
			// dropped.
			if (cache != null && !cacheIsShared()) {
				getCacheProvider().getProvider().removeCache(cacheRegionName);
			}
		} catch (RuntimeException e) {
			logger.error("[" + cacheRegionName + "] Blad usuwania regionu kesz-a", e);
		}
		cache = null;
	}

	@Override
	public long getCacheTimeToLive() {
		return cacheTimeToLive;
	}

	@Override
	public void setCacheTimeToLive(long cacheTimeToLive) {
		this.cacheTimeToLive = cacheTimeToLive;
	}

	@Override
	public boolean cacheIsShared() {
		return cacheSharing.isShared();
	}

	@Override
	public CacheProviderEnum getCacheProvider() {
		return PROVIDER;
	}

	/** Dostawca nazwany w jpa.cache.provider (wielkosc liter bez znaczenia), inaczej none. */
	private static CacheProviderEnum resolveProvider() {
		for (CacheProviderEnum provider : CacheProviderEnum.values()) {
			// The match ignores case, so EHCACHE selects the constant of that name regardless of
			// case. No match, including an unset property, falls back to none.
			if (provider.name().equalsIgnoreCase(CacheProviderEnum.CACHE_PROVIDER)) {
				return provider;
			}
		}
		return CacheProviderEnum.none;
	}
}
