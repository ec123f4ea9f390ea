package pl.meldetix.scjdbc4jpa.dialect;

import javax.persistence.EntityManager;
import javax.sql.DataSource;

import org.hibernate.cfg.Configuration;
import org.hibernate.engine.Mapping;

/**
 * Binds this class to Dialect.POSTGRESQL; Dialect.POSTGRESQL.getEmClass() returns this class.
 */
@DialectAnnotation(value = Dialect.POSTGRESQL)
public class PostgreSQLDialect extends DialectSupport {

    /**
     * Konstruktor obiektu PostgreSQLDialect
     * @param hibernateEntityManager menedżer obiektów JPA
     * @param batchSize wielkość paczki; używane przy wstawianiu, usuwaniu lub aktualizacji obiektów (operacje hurtowe)
     * @param batchCommitSize wielkość paczki zatwierdzanej w ramach jednej transakcji
     * @param dataSource DataSource
     * @param configuration Configuration
     * @param mapping Mapping
     */
    public PostgreSQLDialect(EntityManager hibernateEntityManager, int batchSize, int batchCommitSize, DataSource dataSource, Configuration configuration, Mapping mapping) {
	// No PostgreSQL-specific behaviour; everything is inherited from DialectSupport, and the
	// annotation alone sets the dialect type.
	super(hibernateEntityManager, batchSize, batchCommitSize, dataSource, configuration, mapping);
    }

}
