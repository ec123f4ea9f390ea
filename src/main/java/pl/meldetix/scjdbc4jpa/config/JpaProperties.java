/*
 * Property keys that are looked up in JpaConfig, plus the default cache region name, and every
 * field is public static but not final.
 */
package pl.meldetix.scjdbc4jpa.config;

public class JpaProperties {

	public static String CACHE_CONFIG_PATH = "jpa.cache.config.path";

	public static String CACHE_PROVIDER = "jpa.cache.provider";

	public static String CACHE_TIME_TO_LIVE_SUFFIX = "timeToLiveSeconds";

	public static String CACHE_TIME_TO_LIVE = "jpa.cache."
			+ CACHE_TIME_TO_LIVE_SUFFIX;

	public static String CACHE_USE_DEFAULT_REGION = "jpa.cache.useDefaultRegion";

	public static String CACHE_DEFAULT_REGION_NAME = "jdbc.ResultRowMapper";

	/**
	 * LoadJdbcConfiguration.RESULT_MAX_PAGES reads this key once, when its static initializer
	 * runs.
	 */
	public static String JDBC_RESULT_MAX_PAGES = "jdbc.resultMaxPages";
}
