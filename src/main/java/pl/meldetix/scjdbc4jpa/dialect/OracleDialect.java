package pl.meldetix.scjdbc4jpa.dialect;

import javax.persistence.EntityManager;
import javax.sql.DataSource;

import org.hibernate.cfg.Configuration;
import org.hibernate.engine.Mapping;

/**
 * Binds this class to Dialect.ORACLE; Dialect.ORACLE.getEmClass() returns this class.
 */
@DialectAnnotation(value = Dialect.ORACLE)
public class OracleDialect extends DialectSupport {

    /**
     * Konstruktor obiektu OracleDialect
     * @param hibernateEntityManager menedżer obiektów JPA
     * @param batchSize wielkość paczki; używane przy wstawianiu, usuwaniu lub aktualizacji obiektów (operacje hurtowe)
     * @param batchCommitSize wielkość paczki zatwierdzanej w ramach jednej transakcji
     * @param dataSource DataSource
     * @param configuration Configuration
     * @param mapping Mapping
     */
    public OracleDialect(EntityManager hibernateEntityManager, int batchSize, int batchCommitSize, DataSource dataSource, Configuration configuration, Mapping mapping) {
	// No Oracle-specific behaviour; everything is inherited from DialectSupport, and the
	// annotation alone sets the dialect type.
	super(hibernateEntityManager, batchSize, batchCommitSize, dataSource, configuration, mapping);
    }

}
