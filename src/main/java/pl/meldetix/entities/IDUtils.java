/*
 * Reads and writes an entity's identifier by reflection. findId walks the entity's class and its
 * superclasses up to but excluding Object, checking declared fields and no-argument methods for
 * @Id or @EmbeddedId. pick fails as soon as a second annotated member turns up, so exactly one id
 * member is required. Reads take the field directly or invoke the annotated getter; writes set the
 * field or find the matching setter.
 */
package pl.meldetix.entities;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.persistence.EmbeddedId;
import javax.persistence.Id;

/**
 * Odczyt i zapis identyfikatora encji (atrybut z adnotacja @Id lub @EmbeddedId).
 */
public final class IDUtils {

	private IDUtils() {
	}

	/**
	 * @return wartosc identyfikatora encji albo null, gdy nie zostal jeszcze nadany
	 */
	public static Object getObjectId(Object entity) throws IDUtilsErrorException {
		AccessibleObject id = findId(entity);
		try {
			if (id instanceof Field) {
				return ((Field) id).get(entity);
			}
			// Anything that is not a field is the annotated no-argument method chosen by findId.
			return ((Method) id).invoke(entity);
		} catch (Exception e) {
			throw new IDUtilsErrorException("Nie mozna odczytac identyfikatora encji " + entity.getClass().getName(), e);
		}
	}

	public static void setObjectId(Object entity, Object value) throws IDUtilsErrorException {
		AccessibleObject id = findId(entity);
		try {
			if (id instanceof Field) {
				((Field) id).set(entity, value);
			} else {
				Method getter = (Method) id;
				// Derives the setter name from the getter: getId becomes setId and isKey becomes
				// setKey. A name without either prefix stays unchanged and is then looked up with
				// one parameter.
				String name = getter.getName().replaceFirst("^(get|is)", "set");
				// getMethod finds only public setters, declared or inherited, that take exactly
				// the getter's return type; any failure is wrapped below.
				Method setter = getter.getDeclaringClass().getMethod(name, getter.getReturnType());
				setter.invoke(entity, value);
			}
		} catch (Exception e) {
			throw new IDUtilsErrorException("Nie mozna zapisac identyfikatora encji " + entity.getClass().getName(), e);
		}
	}

	private static AccessibleObject findId(Object entity) throws IDUtilsErrorException {
		if (entity == null) {
			throw new IDUtilsErrorException("Encja jest pusta (null)");
		}
		AccessibleObject found = null;
		// Subclass members are scanned before superclass members. Because any second annotated
		// member fails, the order does not change the result.
		for (Class<?> c = entity.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				found = pick(found, f, entity);
			}
			for (Method m : c.getDeclaredMethods()) {
				if (m.getParameterTypes().length == 0) {
					found = pick(found, m, entity);
				}
			}
		}
		if (found == null) {
			throw new IDUtilsErrorException("Encja " + entity.getClass().getName() + " nie posiada identyfikatora");
		}
		// Needed so that private fields and non-public getters can be read and written.
		found.setAccessible(true);
		return found;
	}

	private static AccessibleObject pick(AccessibleObject found, AccessibleObject candidate, Object entity)
			throws IDUtilsErrorException {
		if (!candidate.isAnnotationPresent(Id.class) && !candidate.isAnnotationPresent(EmbeddedId.class)) {
			return found;
		}
		if (found != null) {
			throw new IDUtilsErrorException("Encja " + entity.getClass().getName() + " posiada zlozony klucz @IdClass");
		}
		return candidate;
	}
}
