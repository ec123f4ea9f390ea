package pl.meldetix.scjdbc4jpa.jdbc.cache;

import java.io.Serializable;

import pl.meldetix.scjdbc4jpa.jdbc.exceptions.ObjectCacheErrorException;

/**
 * Region kesz-a. Wartosci sa przechowywane przez referencje.
 */
public interface _IObjectCache {

	String getRegionName();

	/**
	 * @return wartosc albo null, gdy klucza nie ma lub wygasl
	 */
	Object get(String key) throws ObjectCacheErrorException;

	/**
	 * Values must be Serializable; get hands them back as Object, so callers cast.
	 */
	void put(String key, Serializable value) throws ObjectCacheErrorException;

	void remove(String key) throws ObjectCacheErrorException;

	/**
	 * Oproznia region; sam region pozostaje.
	 */
	void clear() throws ObjectCacheErrorException;
}
