/*
 * Describes one selected column: its database name and type, the entity field it fills, an alias,
 * and whether it comes from the entity's own table or through a join. Aliases longer than thirty
 * characters are shortened when they are set. Entity field types, setters and getters are kept as
 * growable lists. Each list starts with one entry from the constructor and can be extended. Every
 * read of a list returns a new enumerator built from the stored elements instead of the stored
 * field. JDBCTableDesc creates these objects, assigns their aliases and builds renamed copies of
 * them for joins.
 */
package pl.meldetix.scjdbc4jpa.jdbc.beans;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Vector;

import pl.meldetix.support.EnumerationSupport;

public class JDBCColumnDesc implements Serializable {
	private static final long serialVersionUID = -2896154145674440482L;
	/**
	 * Upper bound on alias length; setAlias shortens anything longer.
	 */
	public static final int ALIAS_MAX_LENGTH = 30;
	/** przydzielony alias dla kolumny **/
	private String alias;
	/** tabela dla kolumny **/
	private final JDBCTableDesc table;
	/** nazwa pola encji **/
	private final String entityFieldName;
	/** typy pol encji mapujacych wartosc kolumny **/
	private final Enumeration<Class<?>> entityFieldTypes;
	/** nazwa kolumny **/
	private final String name;
	/** typ kolumny **/
	private final Class<?> columnType;
	/** pochodzenie kolumny z tabeli podstawowej lub z tabeli podłączonej **/
	private JDBCColumnSourceType source = JDBCColumnSourceType.MAIN;
	/** klucz obcy dla kolumny o ile jest to wymagane **/
	private JDBCKeyDesc sourceKey;
	/** funkcje ustawiajace w encji wartosc kolumny **/
	private final Enumeration<Method> setters;
	/** funkcje pobierajace z encji wartosc kolumny **/
	private final Enumeration<Method> getters;

	/**
	 * Each of the three lists starts with the single value given here, and further field types,
	 * setters and getters are appended through the add methods; the source stays MAIN.
	 */
	public JDBCColumnDesc(JDBCTableDesc table, Class<?> entityFieldType, Class<?> columnType, String entityFieldName, String name, Method setter, Method getter) {
		super();
		this.table = table;
		this.entityFieldName = entityFieldName;
		this.name = name;
		this.columnType = columnType;
		entityFieldTypes = new EntityFieldTypesEnumerator().add(entityFieldType);
		setters = new EntityMethodsEnumerator().add(setter);
		getters = new EntityMethodsEnumerator().add(getter);
	}

	/**
	 * Overrides the default MAIN source; a null source passes here but is refused later by
	 * JDBCTableDesc.addColumn.
	 */
	public JDBCColumnDesc(JDBCTableDesc table, Class<?> entityFieldType, Class<?> columnType, String entityFieldName, String name, JDBCColumnSourceType source, Method setter, Method getter) {
		this(table, entityFieldType, columnType, entityFieldName, name, setter, getter);
		this.source = source;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		// The alias must not be null. Past the limit it keeps its first three characters, then "_"
		// and its decimal hashCode, which is at most 15 characters. For example,
		// "customer_address_postal_code_value" (34 characters) becomes "cus_" plus its hash, which
		// may carry a minus sign.
		if (alias.length() > ALIAS_MAX_LENGTH) {
			alias = alias.substring(0, 3) + "_" + Integer.toString(alias.hashCode());
		}
		this.alias = alias;
	}

	public String getEntityFieldName() {
		return entityFieldName;
	}

	public String getName() {
		return name;
	}

	public JDBCColumnSourceType getSource() {
		return source;
	}

	public void setSource(JDBCColumnSourceType source) {
		this.source = source;
	}

	public Class<?> getColumnType() {
		return columnType;
	}

	@Override
	public String toString() {
		int i = 0;
		StringBuffer out = new StringBuffer("JdbcColumnDesc [");
		out.append("\n\tname = " + name);
		out.append("\n\tcolumnType = " + columnType);
		out.append("\n\talias = " + alias);
		out.append("\n\tsource = " + source);
		// The table must be set, because its toString is called here.
		out.append("\n\ttable = " + table.toString());
		out.append("\n\tentityFieldName = " + entityFieldName);
		Enumeration<Class<?>> types = getEntityFieldTypes();
		i = 0;
		out.append("\n\tentityFieldTypes:");
		while (types.hasMoreElements()) {
			out.append("\n\t  [" + i + "] " + types.nextElement());
			i++;
		}
		Enumeration<Method> setters = getSetters();
		i = 0;
		out.append("\n\tsetters:");
		while (setters.hasMoreElements()) {
			out.append("\n\t  [" + i + "] " + setters.nextElement().toString());
			i++;
		}
		Enumeration<Method> getters = getGetters();
		i = 0;
		out.append("\n\tgetters:");
		while (getters.hasMoreElements()) {
			out.append("\n\t  [" + i + "] " + getters.nextElement().toString());
			i++;
		}
		out.append("\n]");
		return out.toString();
	}

	public Enumeration<Class<?>> getEntityFieldTypes() {
		// Wraps the stored elements in a fresh enumerator, so each caller gets its own instance
		// and never the shared field.
		return ((EntityFieldTypesEnumerator) entityFieldTypes).getNewInstance();
	}

	/**
	 * JDBCTableDesc uses this to copy a joined column's types onto its renamed copy, after the
	 * type given to that copy's constructor.
	 */
	public void addEntityFieldType(Class<?> entityFieldType) {
		((EntityFieldTypesEnumerator) entityFieldTypes).add(entityFieldType);
	}

	public JDBCKeyDesc getSourceKey() {
		return sourceKey;
	}

	public void setSourceKey(JDBCKeyDesc sourceKey) {
		this.sourceKey = sourceKey;
	}

	/**
	 * Enumerator of entity field types whose getNewInstance builds a fresh enumerator from its
	 * elements vector.
	 */
	private class EntityFieldTypesEnumerator extends EnumerationSupport<Class<?>> {
		private static final long serialVersionUID = -8465097628182639472L;
		
		private EntityFieldTypesEnumerator() {
			super();
		}
		private EntityFieldTypesEnumerator(Vector<Class<?>> elements) {
			super(elements);
		}
		public EnumerationSupport<Class<?>> getNewInstance() {
			return new EntityFieldTypesEnumerator(elements);
		}
	}

	public JDBCTableDesc getTable() {
		return table;
	}
	
	/**
	 * One class serves both setters and getters; getNewInstance works as in the field type
	 * enumerator.
	 */
	private class EntityMethodsEnumerator extends EnumerationSupport<Method> {
		private static final long serialVersionUID = -3052246291705669109L;
		private EntityMethodsEnumerator() {
			super();
		}
		private EntityMethodsEnumerator(Vector<Method> elements) {
			super(elements);
		}
		public EnumerationSupport<Method> getNewInstance() {
			return new EntityMethodsEnumerator(elements);
		}
	}

	/**
	 * Setters come in insertion order: first the constructor's setter, then those added by
	 * addSetter. For joined columns JDBCTableDesc adds the relation accessor first and the
	 * original column's accessors after it.
	 */
	public Enumeration<Method> getSetters() {
		return ((EntityMethodsEnumerator) setters).getNewInstance();
	}
	
	public Enumeration<Method> getGetters() {
		return ((EntityMethodsEnumerator) getters).getNewInstance();
	}
	
	/**
	 * Appends after any setters already held; getters are handled the same way below.
	 */
	public void addSetter(Method setter) {
		((EntityMethodsEnumerator) setters).add(setter);
	}
	
	public void addGetter(Method getter) {
		((EntityMethodsEnumerator) getters).add(getter);
	}
}
