/*
 * Pairs each sharing mode with a fixed flag: SHARED true, NONE false.
 */
package pl.meldetix.scjdbc4jpa.jdbc.cache;

/**
 * Describe shared/not shared
 * 
 *
 */
public enum CacheSharing {
	NONE(false), SHARED(true);

	CacheSharing(boolean isShared) {
		this.isShared = isShared;
	}

	private final boolean isShared;

	public boolean isShared() {
		return isShared;
	}
}
