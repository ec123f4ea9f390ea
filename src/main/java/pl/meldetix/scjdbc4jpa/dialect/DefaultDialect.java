package pl.meldetix.scjdbc4jpa.dialect;

import javax.persistence.EntityManager;
import javax.sql.DataSource;

import org.hibernate.cfg.Configuration;
import org.hibernate.engine.Mapping;

/**
 * Marks this class as the DEFAULT dialect, so Dialect.getDialect and getDialect() return DEFAULT
 * for it; Dialect.DEFAULT.getEmClass() returns this class.
 */
@DialectAnnotation(value = Dialect.DEFAULT)
public class DefaultDialect extends DialectSupport {

    /**
     * Konstruktor tworzący instancję domyślnego dialektu JDBC
     * @param hibernateEntityManager menedżer obiektów JPA
     * @param batchSize wielkość paczki; używane przy wstawianiu, usuwaniu lub aktualizacji obiektów (operacje hurtowe)
     * @param batchCommitSize wielkość paczki zatwierdzanej w ramach jednej transakcji
     * @param dataSource DataSource
     * @param configuration Configuration
     * @param mapping Mapping
     */
    public DefaultDialect(EntityManager hibernateEntityManager, int batchSize, int batchCommitSize, DataSource dataSource, Configuration configuration, Mapping mapping) {
	// All behaviour comes from DialectSupport; this subclass exists only to carry the DEFAULT
	// annotation.
	super(hibernateEntityManager, batchSize, batchCommitSize, dataSource, configuration, mapping);
    }

}
