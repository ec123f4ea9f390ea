/*
 * Holds no state: the constructor ignores its dialect and entity class, both value getters return
 * null and primaryKeyCanBeGenerated returns false.
 */
package pl.meldetix.scjdbc4jpa.jdbc.generators;

import java.io.Serializable;

import pl.meldetix.scjdbc4jpa.dialect.Dialect;

//TODO: Implementuj generatory
public class ValueGenerator implements Serializable {

	private static final long serialVersionUID = -4263955649275283897L;
	
	public ValueGenerator(Dialect dialect, Class<?> entityClass) {
	}
	
	public Object getNext() {
		return null;
	}
	
	public Object getCurrent() {
		return null;
	}
	
	public boolean primaryKeyCanBeGenerated() {
		return false;
	}
	
	/**
	 * Every listed case and the fall-through return false; a null dialect throws
	 * NullPointerException when the switch runs.
	 */
	public static boolean valueGeneratorsAreAvalaible(Dialect dialect) {
		switch (dialect) {
			case ORACLE: return false;
			case MYSQL: return false;
			case POSTGRESQL: return false;
			case HSQL: return false;
		}
		return false;
	}

}
