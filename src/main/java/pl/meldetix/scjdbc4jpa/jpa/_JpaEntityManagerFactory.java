/*
 * Entity manager factory contract that also exposes batch and commit sizes, the Hibernate
 * configuration and mapping, and the JDBC data source.
 */
package pl.meldetix.scjdbc4jpa.jpa;

import javax.persistence.EntityManagerFactory;
import javax.sql.DataSource;

import org.hibernate.cfg.Configuration;
import org.hibernate.engine.Mapping;

public interface _JpaEntityManagerFactory extends EntityManagerFactory{
	public int getBatchCommitSize();
	public int getBatchSize();
	public Configuration getConfiguration();
	public Mapping getMapping();
	public DataSource getDataSource();
}
