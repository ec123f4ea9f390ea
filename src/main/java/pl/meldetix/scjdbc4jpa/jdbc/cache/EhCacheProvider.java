/*
 * Serves cache regions from one lazily created Ehcache CacheManager kept in a static singleton.
 * getCache returns the configured region or adds a new one, wrapping it in EhCacheRegion. That
 * wrapper turns Ehcache runtime failures into ObjectCacheErrorException tagged with the region
 * name. close shuts the manager down and clears the singleton, so the next getInstance builds a
 * fresh manager.
 */
package pl.meldetix.scjdbc4jpa.jdbc.cache;

import java.io.File;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.config.CacheConfiguration;
import pl.meldetix.scjdbc4jpa.jdbc.exceptions.ObjectCacheErrorException;

/**
 * Dostawca kesz-a oparty o Ehcache: jeden CacheManager na JVM, regiony tworzone na zadanie.
 */
public class EhCacheProvider implements _IObjectCacheProvider {

	private static EhCacheProvider instance;

	private final CacheManager cacheManager;

	private EhCacheProvider(CacheManager cacheManager) {
		this.cacheManager = cacheManager;
	}

	public static synchronized EhCacheProvider getInstance() {
		if (instance == null) {
			// With no custom config path the default CacheManager.create is used; otherwise the
			// path is resolved to a URL by configUrl.
			instance = new EhCacheProvider(CUSTOM_CONFIG_PATH == null ? CacheManager.create()
					: CacheManager.create(configUrl(CUSTOM_CONFIG_PATH)));
		}
		return instance;
	}

	private static URL configUrl(String path) {
		// The path is tried first as a classpath resource relative to this class, then as a file
		// path; a file path yields a URL even if the file does not exist.
		URL url = EhCacheProvider.class.getResource(path);
		try {
			return url != null ? url : new File(path).toURI().toURL();
		} catch (MalformedURLException e) {
			throw new IllegalArgumentException("Niepoprawna sciezka konfiguracji kesz-a: " + path, e);
		}
	}

	@Override
	public String[] getCacheNames() {
		return cacheManager.getCacheNames();
	}

	/**
	 * Region niezadeklarowany w konfiguracji jest tworzony z czasem zycia
	 * CacheProviderEnum.cacheTimeToLive (ms, w pelnych sekundach, co najmniej 1 s) albo, gdy
	 * jpa.cache.useDefaultRegion, z defaultCache.
	 */
	@Override
	public _IObjectCache getCache(String regionName) {
		Ehcache cache = cacheManager.getEhcache(regionName);
		if (cache == null) {
			// In default-region mode, the region is built from defaultCache. Otherwise its time to
			// live comes from cacheTimeToLive in milliseconds, cut to whole seconds: 90500 ms
			// gives 90 s and 400 ms is raised to 1 s. addCacheIfAbsent returns an existing region
			// if one was added in the meantime.
			cache = CacheProviderEnum.CACHE_USE_DEFAULT_REGION ? cacheManager.addCacheIfAbsent(regionName)
					: cacheManager.addCacheIfAbsent(new Cache(new CacheConfiguration(regionName, 0)
							.timeToLiveSeconds(Math.max(1, CacheProviderEnum.cacheTimeToLive / 1000))));
		}
		// A new wrapper is made on each call; wrappers over the same region share its contents.
		return new EhCacheRegion(cache);
	}

	@Override
	public void removeCache(String regionName) {
		cacheManager.removeCache(regionName);
	}

	@Override
	public synchronized void close() {
		cacheManager.shutdown();
		// Clearing the singleton makes the next getInstance create a new manager instead of
		// handing out the shut-down one.
		instance = null;
	}

	private static class EhCacheRegion implements _IObjectCache {

		private final Ehcache cache;
		private final String regionName;

		private EhCacheRegion(Ehcache cache) {
			this.cache = cache;
			this.regionName = cache.getName();
		}

		@Override
		public String getRegionName() {
			return regionName;
		}

		@Override
		public Object get(String key) throws ObjectCacheErrorException {
			try {
				Element element = cache.get(key);
				// A missing or expired key gives null.
				return element == null ? null : element.getObjectValue();
			} catch (RuntimeException e) {
				throw new ObjectCacheErrorException("[" + regionName + "] Blad pobierania z kesz-a", e);
			}
		}

		@Override
		public void put(String key, Serializable value) throws ObjectCacheErrorException {
			try {
				cache.put(new Element(key, value));
			} catch (RuntimeException e) {
				throw new ObjectCacheErrorException("[" + regionName + "] Blad zapisu do kesz-a", e);
			}
		}

		@Override
		public void remove(String key) throws ObjectCacheErrorException {
			try {
				cache.remove(key);
			} catch (RuntimeException e) {
				throw new ObjectCacheErrorException("[" + regionName + "] Blad usuwania z kesz-a", e);
			}
		}

		@Override
		public void clear() throws ObjectCacheErrorException {
			try {
				// Empties the region but leaves it registered in the manager.
				cache.removeAll();
			} catch (RuntimeException e) {
				throw new ObjectCacheErrorException("[" + regionName + "] Blad czyszczenia kesz-a", e);
			}
		}
	}
}
