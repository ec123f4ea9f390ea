/*
 * Wraps an application-managed ScEntityManager in a JDK proxy, loaded by the factory's bean class
 * loader, that also implements Spring's EntityManagerProxy. equals and hashCode are answered by
 * proxy identity, and getTargetEntityManager returns the wrapped manager. Every other call is
 * forwarded to the wrapped manager by reflection.
 */
package pl.meldetix.scjdbc4jpa.jpa;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.springframework.orm.jpa.EntityManagerFactoryInfo;
import org.springframework.orm.jpa.EntityManagerProxy;

import pl.meldetix.scjdbc4jpa.core.ScEntityManager;

/**
 * Tworzy EntityManagery zarzadzane przez aplikacje: proxy implementujace ScEntityManager, ktore
 * deleguje kazde wywolanie do opakowanego EntityManagera.
 */
public abstract class JpaExtendedEntityManagerUtils {

	public static ScEntityManager createApplicationManagedEntityManager(final ScEntityManager rawEntityManager,
			EntityManagerFactoryInfo emfInfo) {
		return (ScEntityManager) Proxy.newProxyInstance(emfInfo.getBeanClassLoader(),
				new Class<?>[] { ScEntityManager.class, EntityManagerProxy.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
						// Methods are matched by name only. equals is true only for the very same
						// proxy, so two proxies around one manager are unequal.
						if (method.getName().equals("equals")) {
							return proxy == args[0];
						}
						if (method.getName().equals("hashCode")) {
							return System.identityHashCode(proxy);
						}
						if (method.getName().equals("getTargetEntityManager")) {
							return rawEntityManager;
						}
						try {
							// Reflection wraps exceptions thrown by the target. Rethrowing the
							// target exception lets callers see the manager's own exception
							// instead of InvocationTargetException.
							return method.invoke(rawEntityManager, args);
						} catch (InvocationTargetException ex) {
							throw ex.getTargetException();
						}
					}
				});
	}
}
