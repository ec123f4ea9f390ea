package pl.meldetix.scjdbc4jpa.dialect;

import javax.persistence.EntityManager;
import javax.sql.DataSource;

import org.hibernate.cfg.Configuration;
import org.hibernate.engine.Mapping;

/**
 * Binds this class to Dialect.MYSQL; Dialect.MYSQL.getEmClass() returns this class.
 */
@DialectAnnotation(value = Dialect.MYSQL)
public class MySQLDialect extends DialectSupport {

    /**
     * Konstruktor obiektu MySQLDialect
     * @param hibernateEntityManager menedżer obiektów JPA
     * @param batchSize wielkość paczki; używane przy wstawianiu, usuwaniu lub aktualizacji obiektów (operacje hurtowe)
     * @param batchCommitSize wielkość paczki zatwierdzanej w ramach jednej transakcji
     * @param dataSource DataSource
     * @param configuration Configuration
     * @param mapping Mapping
     */
    public MySQLDialect(EntityManager hibernateEntityManager, int batchSize, int batchCommitSize, DataSource dataSource, Configuration configuration, Mapping mapping) {
	// No MySQL-specific behaviour; everything is inherited from DialectSupport, and the annotation
	// alone sets the dialect type.
	super(hibernateEntityManager, batchSize, batchCommitSize, dataSource, configuration, mapping);
    }

}
