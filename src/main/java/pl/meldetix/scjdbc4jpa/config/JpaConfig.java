/*
 * Loads a properties file through Configurations.loadHashtable into a single shared JpaConfig and
 * serves its entries either as strings or as a java.util.Properties copy. The first getInstance
 * call decides which file is read, and every later call returns the same object. put changes the
 * shared table and marks the Properties copy as stale, so getPropertyList rebuilds it on the next
 * request.
 */
package pl.meldetix.scjdbc4jpa.config;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.meldetix.helpers.Configurations;

public class JpaConfig {
	protected static final Logger logger = LoggerFactory
			.getLogger(JpaConfig.class);

	public static final String FILE_NAME = "application.properties", FILE_DIRECTORY = "";

	/**
	 * This static table is shared by the singleton, and get reads it directly, so a write made
	 * through put is visible at once.
	 */
	private static Hashtable<String, String> _Properties = null;

	private static JpaConfig _Instance;
	
	private boolean isInvalid = true;

	private Properties propertyList;

	private JpaConfig() {
		loadPropertiesFromFile();
		propertyList = generatePropertyList();
	}

	private JpaConfig(String configFileName) {
		loadPropertiesFromFile(configFileName);
		propertyList = generatePropertyList();
	}

	private synchronized void loadPropertiesFromFile() {
		loadPropertiesFromFile("/" + FILE_NAME);
	}

	private synchronized void loadPropertiesFromFile(String configFileName) {
		logger.debug("Loading configuration....");
		if (_Properties != null) {
			_Properties.clear();
		}
		_Properties = Configurations.loadHashtable(JpaConfig.class,
				configFileName);
	}

	private synchronized Properties generatePropertyList() {
		propertyList = new Properties();

		Enumeration<String> props = _Properties.keys();
		while (props.hasMoreElements()) {
			String key = props.nextElement();
			String value = _Properties.get(key);
			propertyList.put(key, value);
		}
		this.isInvalid = false;

		return propertyList;
	}

	public static synchronized JpaConfig getInstance() {
		if (_Instance == null) {
			logger.debug("Get new instance.");
			_Instance = new JpaConfig();
		}
		return _Instance;
	}

	/**
	 * When an instance already exists, configFileName is ignored and nothing is reloaded.
	 */
	public static synchronized JpaConfig getInstance(String configFileName) {
		if (_Instance == null) {
			logger.debug("Get new instance.");
			_Instance = new JpaConfig(configFileName);
		}
		return _Instance;
	}

	public String get(final String propertyCode) {
		return _Properties.get(propertyCode);
	}

	/**
	 * Hashtable rejects a null key or a null value with a NullPointerException.
	 */
	public void put(String propertyCode, String value) {
		_Properties.put(propertyCode, value);
		isInvalid = true;
	}

	public Properties getPropertyList() {
		if ((isInvalid) || (propertyList == null)) {
			generatePropertyList();
		}
		return propertyList;
	}
}
