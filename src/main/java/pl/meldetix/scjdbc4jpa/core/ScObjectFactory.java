package pl.meldetix.scjdbc4jpa.core;

import javax.persistence.EntityManagerFactory;

import org.springframework.beans.factory.annotation.Required;

public interface ScObjectFactory {

	/**
	 * Sets the JPA EntityManagerFactory used to create ScEntityManagers.
	 * 
	 * @param ef
	 *            the JPA EntityManagerFactory
	 */
	@Required
	public void setEntityManagerFactory(EntityManagerFactory ef);

	/**
	 * @return an ScEntityManager instance
	 */
	public ScEntityManager getEntityManager();

	/**
	 * @return the wrapped EntityManagerFactory
	 */
	public EntityManagerFactory getEntityManagerFactory();

}
