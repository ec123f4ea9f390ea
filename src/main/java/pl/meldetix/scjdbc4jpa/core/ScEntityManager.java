/*
 * Extends the JPA EntityManager with access to the underlying JDBC connection, the Hibernate
 * Configuration and Mapping, the batch sizes, a mapping Table and a release step.
 */
package pl.meldetix.scjdbc4jpa.core;

import java.sql.Connection;
import java.sql.SQLException;

import javax.persistence.EntityManager;

import org.hibernate.cfg.Configuration;
import org.hibernate.engine.Mapping;

import pl.meldetix.scjdbc4jpa.jpa.mapping.Table;

public abstract interface ScEntityManager extends EntityManager {

	
	public void setTable(Table table);



	/**
	 * Zwraca standardowy EntityManager JPA, nieopakowany klasami SC.
	 */
	public EntityManager getJpaEntityManager();

	/**
	 * Charakterystyki konfiguracji
	 */
	public boolean isAllowedConfiguration();

	/**
	 * Charakterystyki mapowania
	 */
	public boolean isAllowedMapping();

	public int getBatchCommitSize();

	public int getBatchSize();

	/**
	 * The method is declared to throw SQLException, so callers that obtain the connection must
	 * handle a failure.
	 */
	public Connection getConnection() throws SQLException;

	public Configuration getConfiguration();

	public Mapping getMapping();

	public void release();
}
