/*
 * Describes a key: a name used for joins and as the prefix of dotted field paths, its kind, a
 * class, and its columns stored by position. One column makes a simple key and several make a
 * composite key. JDBCTableDesc uses these objects as keys of its joined-table map, and since
 * equals and hashCode are not overridden, those lookups match by identity.
 */
package pl.meldetix.scjdbc4jpa.jdbc.beans;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Hashtable;

public class JDBCKeyDesc implements Serializable {
	private static final long serialVersionUID = -554945885612689796L;
	/** nazwa uzywana do zlaczen **/
	private final String name;
	/** rodzaj klucza **/
	private final JDBCKeyType type;
	/** klasa klucza **/
	private final Class<?> keyType;
	/**
	 * kolumny wchodzace w sklad klucza wedlug pozycji, jesli tylko jeden element to klucz prosty, jesli wiecej to zlozony
	 */
	private final Hashtable<Integer, JDBCColumnDesc> columns = new Hashtable<Integer, JDBCColumnDesc>();

	public JDBCKeyDesc(Class<?> keyType, String name, JDBCKeyType type) {
		super();
		this.keyType = keyType;
		this.name = name;
		this.type = type;
	}

	public Hashtable<Integer, JDBCColumnDesc> getColumns() {
		return columns;
	}

	/**
	 * Reads positions 0 to size-1, so positions must run contiguously from zero. A gap leaves a
	 * null slot, and any position at or beyond the size is left out. For example, positions {0, 2}
	 * give [column0, null].
	 */
	public JDBCColumnDesc[] getColumnsArray() {
		JDBCColumnDesc[] columnsArray = new JDBCColumnDesc[columns.size()];
		for (int i = 0; i < columnsArray.length; i++) {
			columnsArray[i] = columns.get(i);
		}
		return columnsArray;
	}

	public JDBCColumnDesc getColumn(Integer position) {
		return columns.get(position);
	}

	/**
	 * Replaces any column already at that position and returns this for chaining; Hashtable
	 * rejects a null position or column.
	 */
	public JDBCKeyDesc addColumn(Integer position, JDBCColumnDesc column) {
		columns.put(position, column);
		return this;
	}

	public String getName() {
		return name;
	}

	public JDBCKeyType getType() {
		return type;
	}

	public Class<?> getKeyType() {
		return keyType;
	}

	@Override
	public String toString() {
		return "JDBCKeyDesc [\n\tkeyType=" + keyType + "\n\tname=" + name + "\n\ttype=" + type + "]";
	}

	public static class SortByName implements Comparator<JDBCKeyDesc> {
		@Override
		public int compare(JDBCKeyDesc o1, JDBCKeyDesc o2) {
			// Case-insensitive order made by lowercasing both names; a null name throws
			// NullPointerException.
			return o1.getName().toLowerCase().compareTo(o2.getName().toLowerCase());
		}
	}
}
