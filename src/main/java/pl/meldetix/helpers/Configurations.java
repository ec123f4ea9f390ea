/*
 * Loads .properties content into a Hashtable of strings, trying the classpath relative to owner
 * first and the file system second.
 */
package pl.meldetix.helpers;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wczytywanie plikow .properties.
 */
public final class Configurations {

	private static final Logger logger = LoggerFactory.getLogger(Configurations.class);

	private Configurations() {
	}

	/**
	 * Wczytuje plik z classpath (wzgledem owner), a gdy go tam nie ma, z systemu plikow.
	 * Brak pliku daje pusta tablice.
	 */
	public static Hashtable<String, String> loadHashtable(Class<?> owner, String fileName) {
		Hashtable<String, String> out = new Hashtable<String, String>();
		Properties properties = new Properties();
		try {
			InputStream in = owner.getResourceAsStream(fileName);
			// A relative classpath name resolves against owner's package, while the file-system
			// fallback resolves against the working directory.
			if (in == null && new java.io.File(fileName).isFile()) {
				in = new FileInputStream(fileName);
			}
			if (in == null) {
				logger.debug("Brak pliku konfiguracyjnego {}", fileName);
				return out;
			}
			try {
				properties.load(in);
			} finally {
				// Closes the stream even when load throws.
				in.close();
			}
		} catch (IOException e) {
			// A read error is only logged; any keys loaded before the failure are still copied
			// below.
			logger.error("Blad odczytu pliku konfiguracyjnego " + fileName, e);
		}
		for (String key : properties.stringPropertyNames()) {
			out.put(key, properties.getProperty(key));
		}
		return out;
	}
}
