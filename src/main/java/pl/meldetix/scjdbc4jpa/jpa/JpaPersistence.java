/*
 * Persistence provider that turns a persistence unit resolved by Spring into a
 * JpaEntityManagerFactory bound to the single data source given at construction.
 * createContainerEntityManagerFactory reads the batch sizes from the property map, falling back to
 * the ScDefaults values. It writes the batch size into the unit's Hibernate properties, logs all
 * unit properties, and passes the parsed sizes and the data source to the new factory. Creating a
 * factory by unit name alone is not supported and throws.
 */
package pl.meldetix.scjdbc4jpa.jpa;

import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;

import javax.persistence.spi.PersistenceProvider;
import javax.persistence.spi.PersistenceUnitInfo;
import javax.sql.DataSource;

import org.apache.log4j.Logger;

import pl.meldetix.scjdbc4jpa.core.ScDefaults;

public class JpaPersistence implements PersistenceProvider, ScDefaults {
	/**
	 * Pole logger'a
	 */
	protected final Logger log = Logger.getLogger(this.getClass());
	private final DataSource standardDataSource;
	/**
	 * 
	 * @param standardDataSource
	 */
	public JpaPersistence(DataSource standardDataSource) {
		this.standardDataSource = standardDataSource;
	}
	
	/**
	 * 
	 * @param persistenceUnitInfo
	 */
	private void printPersistenceUnitInfo(PersistenceUnitInfo persistenceUnitInfo) {
		// Logs one key = value line per property, enumerating only the unit's own keys.
		Properties pui = persistenceUnitInfo.getProperties(); // pobranie wszystkich
		// konfigurowalnych ustawien.
		String hibernateInfo = "\n Persistence unit info [\n"; // zmienna typu String
		// z tekstem zawierajaca informacje o ustawionych parametrach
		Enumeration<?> keys = pui.keys(); // wyliczenie kluczy
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			String value = pui.getProperty(key);
			hibernateInfo += "\t" + key + " = " + value + "\n";
		}
		hibernateInfo += "\t...]";
		this.log.info(hibernateInfo);
	}

	/**
	 * 
	 * @see javax.persistence.spi.PersistenceProvider#createContainerEntityManagerFactory(javax.persistence.spi.PersistenceUnitInfo,
	 *      java.util.Map)
	 */
	@Override
	public _JpaEntityManagerFactory createContainerEntityManagerFactory(PersistenceUnitInfo persistenceUnitInfo, Map propertyMap) {
		// 1) ustawimy domyslnie batchSize = 15 oraz batchCommitSize = 15
		String batchSize = (String) (propertyMap.get("batchSize") != null ? 
									 propertyMap.get("batchSize") : 
									 Integer.toString(DefaultBatchSize));
		String batchCommitSize = (String) (propertyMap.get("batchCommitSize") != null ? 
										   propertyMap.get("batchCommitSize") : 
										   Integer.toString(DefaultBatchCommitSize));

		// 2) ustawimy batchSize jako wlasciwosc w polu Properties persistenceUnitInfo

		Properties pui = persistenceUnitInfo.getProperties();
		// Only the batch size is written as a Hibernate property; the commit size goes solely to
		// the factory constructor.
		pui.setProperty("hibernate.jdbc.batch_size", batchSize);

		// 3) wydrukujemy zawartosc persistenceUnitInfo
		printPersistenceUnitInfo(persistenceUnitInfo);

		// 4) Stworzymy i zwrocimy nowa fabryke menadzerow encji _JpaEntityManagerFactory
		return new JpaEntityManagerFactory(persistenceUnitInfo, 
                                           Integer.parseInt(batchSize),
                                           Integer.parseInt(batchCommitSize), 
                                           this.standardDataSource);
	}

	@Override
	public _JpaEntityManagerFactory createEntityManagerFactory(String persistenceUnitName, Map properties) {
		throw new RuntimeException("NOT IMPLEMENTED");
	}

}
