/*
 * Reports hit, miss and object counters for one named cache, plus a hit ratio and a counter reset.
 */
package pl.meldetix.scjdbc4jpa.jdbc.cache;

public interface _IObjectCacheStatistics {
	void clearStatistics();

	long getCacheHits();

	long getInMemoryHits();

	long getOnDiskHits();

	long getCacheMisses();

	long getObjectCount();

	String getAssociatedCacheName();

	/**
	 * 
	 * @return ratio of cache hits
	 */
	double getHitsRatio();
}
