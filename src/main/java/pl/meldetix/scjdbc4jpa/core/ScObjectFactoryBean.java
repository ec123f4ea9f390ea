/*
 * Hands out ScEntityManager instances from the configured EntityManagerFactory, choosing how to
 * build one from the factory's runtime type. A _JpaEntityManagerFactory builds the manager itself
 * and the result is cast. A Spring EntityManagerFactoryInfo is unwrapped to its native factory.
 * Any other factory has its plain EntityManager wrapped in a DefaultDialect using the ScDefaults
 * batch sizes. The factory must be set before getEntityManager is called.
 */
package pl.meldetix.scjdbc4jpa.core;

import javax.persistence.EntityManagerFactory;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.orm.jpa.EntityManagerFactoryInfo;

import pl.meldetix.scjdbc4jpa.dialect.DefaultDialect;
import pl.meldetix.scjdbc4jpa.jpa._JpaEntityManagerFactory;

public class ScObjectFactoryBean implements ScDefaults, ScObjectFactory {

	protected final Logger log = Logger.getLogger(getClass());

	private EntityManagerFactory emf;

	@Required
	public void setEntityManagerFactory(EntityManagerFactory em) {
		emf = em;
	}

	public ScEntityManager getEntityManager() {
		ScEntityManager aem;
		// Tested first, so a factory that is both a _JpaEntityManagerFactory and an
		// EntityManagerFactoryInfo takes this branch.
		if(emf instanceof _JpaEntityManagerFactory){
			_JpaEntityManagerFactory objectFactory = (_JpaEntityManagerFactory)emf;
			aem = (ScEntityManager) objectFactory.createEntityManager();
			if (log.isDebugEnabled()) {
				StringBuffer getInfo = new StringBuffer("\n********\n Pobieram ScEntityManager");
				getInfo
				.append("\n\tKlasa obiektu: " + aem.getClass().getName());
				getInfo.append("\n\tBatchCommitSize: " + objectFactory.getBatchCommitSize());
				getInfo.append("\n\tBatchSize: " + objectFactory.getBatchSize());
				getInfo
				.append("\n********\n");
				log.debug(getInfo.toString());
			}
		}
		else if(emf instanceof EntityManagerFactoryInfo){
			EntityManagerFactoryInfo objectFactory = (EntityManagerFactoryInfo) emf;
			// Unwrapping to the native factory means the wrapped EntityManager is the provider's
			// own, not a Spring proxy.
			aem = new DefaultDialect(objectFactory.getNativeEntityManagerFactory().createEntityManager(),DefaultBatchSize,DefaultBatchCommitSize, null,null,null);
		}
		else{
			aem =  new DefaultDialect(emf.createEntityManager(),DefaultBatchSize,DefaultBatchCommitSize,null,null,null);
		}
		return aem;
	}

	public EntityManagerFactory getEntityManagerFactory() {
		return this.emf;
	}
}
