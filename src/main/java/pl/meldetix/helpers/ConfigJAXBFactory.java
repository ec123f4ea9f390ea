/*
 * Loads a JAXB-bound configuration object, of the subclass's type argument, from a classpath
 * resource or from a file or URL location.
 */
package pl.meldetix.helpers;

import java.io.File;
import java.lang.reflect.ParameterizedType;
import java.net.URL;

import javax.xml.bind.JAXBContext;

/**
 * Wczytuje plik konfiguracyjny XML do obiektu klasy T (JAXB). Gdy readConfigFromJar, url jest
 * nazwa zasobu w classpath, w przeciwnym razie sciezka pliku albo adresem URL.
 */
public abstract class ConfigJAXBFactory<T> {

	private final String url;
	private final boolean readConfigFromJar;

	protected ConfigJAXBFactory(String url, boolean readConfigFromJar) {
		this.url = url;
		this.readConfigFromJar = readConfigFromJar;
	}

	@SuppressWarnings("unchecked")
	public T makeIndexConfig() throws Exception {
		// Works only when a concrete subclass directly extends ConfigJAXBFactory with a concrete
		// type, such as X extends ConfigJAXBFactory<Cfg>; otherwise the casts here fail.
		Class<T> type = (Class<T>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
		URL location = locate();
		if (location == null) {
			throw new IllegalStateException("Nie znaleziono pliku konfiguracyjnego: " + url);
		}
		return (T) JAXBContext.newInstance(type).createUnmarshaller().unmarshal(location);
	}

	private URL locate() throws Exception {
		if (readConfigFromJar) {
			ClassLoader loader = Thread.currentThread().getContextClassLoader();
			// Context loader resource names take no leading slash, so one is stripped. If the
			// resource is not found there, Class.getResource is given an absolute name with a
			// leading slash.
			URL found = loader == null ? null : loader.getResource(url.startsWith("/") ? url.substring(1) : url);
			return found != null ? found : getClass().getResource(url.startsWith("/") ? url : "/" + url);
		}
		File file = new File(url);
		// An existing file wins; otherwise a string containing a colon is treated as a URL, and
		// anything else gives null, which makes makeIndexConfig fail.
		return file.exists() ? file.toURI().toURL() : url.contains(":") ? new URL(url) : null;
	}
}
