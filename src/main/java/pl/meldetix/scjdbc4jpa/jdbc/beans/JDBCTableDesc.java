/*
 * Describes one entity's table for building JDBC queries. It holds the columns keyed by entity
 * field name, a reverse map from database column name to field name, and the tables reached
 * through foreign keys. addJoinedTable flattens a joined table into this one. It renames the
 * joined table and the tables it already joins, copies their keys as FFK keys, and adds the joined
 * columns as FOREIGN columns with dotted field paths and prefixed aliases. Because this copy
 * happens at call time, a joined table's own joins and columns must be in place before it is
 * joined.
 */
package pl.meldetix.scjdbc4jpa.jdbc.beans;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.meldetix.helpers.Strings;
import pl.meldetix.scjdbc4jpa.jdbc.exceptions.JDBCEntityParserException;
import pl.meldetix.scjdbc4jpa.jdbc.utils.JDBCEntityParserLevel;

public class JDBCTableDesc implements Serializable {
	private static final Logger logger = LoggerFactory.getLogger(JDBCTableDesc.class);
	private static final long serialVersionUID = -5990909663752677918L;

	/**
	 * Incremented once per addJoinedTable call and appended to the joined table's alias, so joins
	 * through keys with the same name still get distinct aliases.
	 */
	private int joinedTableCounter = 0;
	/**
	 * Incremented on every addColumn, replacements included, and used as the alias suffix.
	 */
	private int columnCounter = 0;
	/**
	 * Optional; getCacheRegionName falls back to the entity's simple name when this is blank.
	 */
	private String cacheRegionName;
	
	/** klasa opisana obiektem **/
	private final Class<?> entityClass;
	/** nazwa tabeli **/
	private final String name;
	/** alias tabeli**/
	private String alias;
	/** Klucz podstawowy **/
	private JDBCKeyDesc primaryKey;
	private final JDBCEntityParserLevel level;

	/** Pola w tej tablicy z kluczami co do zasady dotycza nazw z klasy encji i pochodza z analizy encji **/
	private final Hashtable<String, JDBCColumnDesc> columns = new Hashtable<String, JDBCColumnDesc>();
	/**
	 * Pola w tej tabeli linkuja nazwy kolumn w bazie danych do nazw z encji w hashtable columns, ma ulatwiac wyszukiwanie kolumn w oparciu o pola pobrane
	 * z bazy danych
	 */
	private final Hashtable<String, String> dbColumnLinks = new Hashtable<String, String>();
	/** Pola w klasie opisywanej, ktore sa innymi klasami */
	private final Hashtable<JDBCKeyDesc, JDBCTableDesc> joinedTables = new Hashtable<JDBCKeyDesc, JDBCTableDesc>();
	/**
	 * Lista kluczy zewnetrznych Podobne do joinedTables, ale dla ulatwienia list koluczy dostepnych bez schodzenia poziom nizej.
	 */
	private final Hashtable<String, JDBCKeyDesc> foreignKeyList = new Hashtable<String, JDBCKeyDesc>();

	/**
	 * Length of the alias derived from the table name in addJoinedTable; for example "orders"
	 * gives "ord".
	 */
	public static final int MAX_TABLE_ALIAS_LENGTH = 3;

	public JDBCTableDesc(JDBCEntityParserLevel level, Class<?> entityClass, String tableName, String alias) {
		this(level, entityClass, tableName);
		this.alias = alias;
	}

	public JDBCTableDesc(JDBCEntityParserLevel level, Class<?> entityClass, String tableName) {
		super();
		this.level = level;
		this.name = tableName;
		this.entityClass = entityClass;
	}

	public String getName() {
		return name;
	}

	public String getAlias() {
		return alias;
	}

	/**
	 * Hashtable order is unspecified; getSortedColumnKeys gives a stable order.
	 */
	public Enumeration<String> getColumnKeys() {
		return columns.keys();
	}

	public JDBCColumnDesc getColumn(String entityFieldName) {
		return columns.get(entityFieldName);
	}

	public Enumeration<String> getDbColumnNames() {
		return dbColumnLinks.keys();
	}

	/**
	 * Only names present in dbColumnLinks resolve. For any other name the first lookup yields
	 * null, and Hashtable.get(null) throws NullPointerException.
	 */
	public JDBCColumnDesc getColumnByDbColumnName(String dbColumnName) {
		String entityFieldName = dbColumnLinks.get(dbColumnName);
		return columns.get(entityFieldName);
	}

	public int getColumnsCount() {
		return columns.size();
	}

	/**
	 * Dodaje kolumne do naszej listy kolumn, poniewaz kolumna ma swoja table dlatego musi byc dodawana przez klase Table
	 * @throws JDBCEntityParserException gdy kolumna nie ma zdefiniowanego pochodzenia
	 */
	public JDBCTableDesc addColumn(JDBCColumnDesc column) throws JDBCEntityParserException {
		// Checked before the counter moves, so a rejected column leaves the alias numbering
		// unchanged.
		if (column.getSource() == null) {
			throw new JDBCEntityParserException("Brak definicji pochodzenia kolumny");
		}
		columnCounter++;
		// For a third column: no alias gives "col_3", and a MAIN column with alias "name" gives
		// "name_3". A FOREIGN column keeps the alias addJoinedTable built for it. setAlias still
		// shortens any result over 30 characters.
		if (StringUtils.isBlank(column.getAlias())) {
			column.setAlias("col_" + columnCounter);
		} else {
			switch (column.getSource()) {
			case MAIN: // podstawowa tabela z Encji
				column.setAlias(column.getAlias() + "_" + columnCounter);
				break;
			default: // Kolumny obce juz maja alias
				break;
			}
		}
		// When the field is already mapped, its old database-name link is removed only if it still
		// points at this field. Another field sharing that database name therefore keeps its link.
		if (columns.containsKey(column.getEntityFieldName())) {
			JDBCColumnDesc oldDescription = columns.get(column.getEntityFieldName());
			dbColumnLinks.remove(oldDescription.getName(), column.getEntityFieldName());
		}
		columns.put(column.getEntityFieldName(), column);
		// A database name used by two fields links to whichever field was added last.
		dbColumnLinks.put(column.getName(), column.getEntityFieldName());
		return this;
	}

	public String getEntityName() {
		return entityClass.getSimpleName();
	}

	public Enumeration<JDBCKeyDesc> getForeignKeys() {
		// Includes keys added directly and the FFK keys created for nested joins.
		return joinedTables.keys();
	}

	public JDBCKeyDesc getForeignKey(String keyName) {
		return foreignKeyList.get(keyName);
	}

	public JDBCTableDesc getJoinedTable(JDBCKeyDesc foreignKey) {
		return joinedTables.get(foreignKey);
	}

	public JDBCTableDesc addJoinedTable(JDBCKeyDesc foreignKey, JDBCTableDesc joinedTable, Method setter, Method getter) throws JDBCEntityParserException {
		int step = 0;
		logger.trace("Dodaje powiazanie z encja {}", joinedTable.getEntityName());
		joinedTableCounter++;
		// The alias is derived only once this table becomes the parent of a join; names shorter
		// than three characters are used whole, in lower case.
		if (StringUtils.isBlank(alias)) {
			alias = name.substring(0, name.length() < MAX_TABLE_ALIAS_LENGTH ? name.length() : MAX_TABLE_ALIAS_LENGTH).toLowerCase();
		}
		String oldJoinedTableAlias = joinedTable.getAlias();
		// The joined table's alias is rewritten in place. A blank alias becomes the key name plus
		// the counter, e.g. "customer_1". An existing alias gets the counter appended, so joining
		// the same instance again as the second join gives "customer_1_2".
		if (StringUtils.isBlank(oldJoinedTableAlias)) {
			joinedTable.setAlias(foreignKey.getName() + "_" + joinedTableCounter);
		} else {
			joinedTable.setAlias(oldJoinedTableAlias + "_" + joinedTableCounter);
		}

		// Stored both by key object and by key name; a second key with the same name replaces only
		// the name entry.
		this.joinedTables.put(foreignKey, joinedTable);
		this.foreignKeyList.put(foreignKey.getName(), foreignKey);

		// Czesc petli dla kluczy zewnetrznyc: Dodaj do podlaczonej tabeli powiazania tabel wydluzajac klucz wyzej o nowa informacje o obcej tabeli obcym obcym kluczu
		Enumeration<JDBCKeyDesc> joinedTableForeignKeys = joinedTable.getForeignKeys();
		// Example: joining through key "customer" to a table aliased "customer_1" that itself
		// joins key "address" to a table aliased "address_1". The nested table is renamed
		// "customer_1_address_1", and this table gets a new FFK key "customer.address" pointing to
		// it.
		while (joinedTableForeignKeys.hasMoreElements()) {
			step = 1;
			StringBuffer logOut = new StringBuffer();
			JDBCKeyDesc joinedTableForeignKey = joinedTableForeignKeys.nextElement(); // Klucz Obcy tabeli podlaczanej encji
			if (logger.isTraceEnabled() ) logOut.append("\n\n Podlaczam klucz obcy z tabeli " + joinedTable.toString() + "\n Analiza klucza '" + joinedTableForeignKey.getName() + "': START {");
			JDBCTableDesc tableForeign = joinedTable.getJoinedTable(joinedTableForeignKey); // Tabela podlaczanego klucza obcego (tej z klasy docelowej, nie nasza)
			if (logger.isTraceEnabled() ) step = logStep(logOut, step, "Tabela klucza obcego", tableForeign.toString());
			// tableForeign is the same object that joinedTable holds, so its alias changes there
			// as well.
			String newAlias4TableForeign = joinedTable.getAlias() + "_" + tableForeign.getAlias(); // Alias Tabeli obcej rozszerzony o tabele
			// podlaczajaca
			tableForeign.setAlias(newAlias4TableForeign);
			if (logger.isTraceEnabled() ) step = logStep(logOut, step, "Nowy alias tabeli", tableForeign.getAlias());
			String newForeignKeyName = foreignKey.getName() + "." + joinedTableForeignKey.getName(); // Nazwa klucza obcego rozszerzona o tabele
			// podlaczajaca
			if (logger.isTraceEnabled() ) step = logStep(logOut, step, "Nowa nazwa klucza obcego", newForeignKeyName);
			JDBCKeyDesc newForeignKey = new JDBCKeyDesc(joinedTable.getEntityClass(), newForeignKeyName, JDBCKeyType.FFK);
			if (logger.isTraceEnabled() ) step = logStep(logOut, step, "Nowy klucz obcy", newForeignKey.toString());
			// Reads positions 0 to size-1, so the key's positions must run contiguously from zero.
			for (int position = 0; position < joinedTableForeignKey.getColumns().size(); position++) {
				JDBCColumnDesc foreignColumn = joinedTableForeignKey.getColumn(position);
				// As in the column loop below, a FOREIGN name already holds its table alias and is
				// joined with "_" to match the extended alias of that table.
				String newForeignColumnName = joinedTable.getAlias() + (foreignColumn.getSource() == JDBCColumnSourceType.FOREIGN ? "_" : ".") + foreignColumn.getName();
				if (logger.isTraceEnabled() ) step = logStep(logOut, step, "(" + position + ") Nowa nazwa kolumny klucza obcego", newForeignColumnName);
				if (logger.isTraceEnabled() ) step = logStep(logOut, step, "(" + position + ") Pobrana kolumna klucza obcego", foreignColumn.toString());
				// Built from the nested table's already extended alias, e.g.
				// "customer_1_address_1_" plus the column alias.
				String newForeignColumnAlias = tableForeign.getAlias() + "_" + foreignColumn.getAlias();
				if (logger.isTraceEnabled() ) step = logStep(logOut, step, "(" + position + ") Nowy alias kolumny klucza obcego", newForeignColumnAlias);
				String newForeignColumnEntityName = foreignKey.getName() + "." + foreignColumn.getEntityFieldName();
				if (logger.isTraceEnabled() ) step = logStep(logOut, step, "(" + position + ") Nowa nazwa encji dla kolumny klucza obcego", newForeignColumnEntityName);
				// The copy keeps the original column's table and column type. Its type and
				// accessor lists start with joinedTable's entity class and the setter and getter
				// passed in, then gain the original column's entries in order.
				JDBCColumnDesc newForeignColumn = new JDBCColumnDesc(foreignColumn.getTable(), joinedTable.getEntityClass(), foreignColumn.getColumnType(),
						newForeignColumnEntityName, newForeignColumnName, JDBCColumnSourceType.FOREIGN, setter, getter);
				newForeignColumn.setAlias(newForeignColumnAlias);
				Enumeration<Class<?>> newForeignColumnTypes = foreignColumn.getEntityFieldTypes();
				while (newForeignColumnTypes.hasMoreElements()) {
					newForeignColumn.addEntityFieldType(newForeignColumnTypes.nextElement());
				}
				Enumeration<Method> fkGetters = foreignColumn.getGetters();
				while (fkGetters.hasMoreElements()) {
					newForeignColumn.addGetter(fkGetters.nextElement());
				}
				Enumeration<Method> fkSetters = foreignColumn.getSetters();
				while (fkSetters.hasMoreElements()) {
					newForeignColumn.addSetter(fkSetters.nextElement());
				}
				if (logger.isTraceEnabled() ) step = logStep(logOut, step, "(" + position + ") Nowa kolumna klucza obcego", newForeignColumn.toString());
				// These copies live only in the new key and are never added to this table's
				// columns.
				newForeignKey.addColumn(position, newForeignColumn);
			}
			// Added to joinedTables but not to foreignKeyList, so getForeignKeys lists it while
			// getForeignKey cannot find it by its dotted name.
			joinedTables.put(newForeignKey, tableForeign);
			if (logger.isTraceEnabled() ) {
				logOut.append("\n    --------------------------------------------\n } Analiza klucza '" + joinedTableForeignKey.getName() + "': KONIEC\n");
			}
			// Called on every pass; with trace off the buffer is empty and nothing is logged.
			logger.trace(logOut.toString());
		}

		// Czesc petli dla kolumn
		Enumeration<String> joinedColsKeys = joinedTable.getColumnKeys();
		// Read after the renaming above, so new names use the joined table's final alias.
		String joinedTableAlias = joinedTable.getAlias();
		String foreignKeyName = foreignKey.getName();
		while (joinedColsKeys.hasMoreElements()) { // Dodaj do bocznej kolumny powiazane kolumny wedlug tabeli referencyjnej
			JDBCColumnDesc joinedColumn = joinedTable.getColumn(joinedColsKeys.nextElement());
			StringBuffer logOut = new StringBuffer();
			step = 1;
			if (logger.isTraceEnabled() ) {
				logOut.append("\n\n Podlaczam kolumny z tabeli " + joinedTable.toString() + "\n START {");
				step = logStep(logOut, step, "Pobrana kolumna", joinedColumn.toString());
			}
			String newJoinedColumnName;
			// With joined alias "customer_1", MAIN column "name" becomes "customer_1.name".
			// FOREIGN column "address_1.city" becomes "customer_1_address_1.city", which names the
			// renamed nested table.
			switch (joinedColumn.getSource()) {
			case MAIN:
				newJoinedColumnName = joinedTableAlias + "." + joinedColumn.getName();
				break;
			case FOREIGN:
				newJoinedColumnName = joinedTableAlias + "_" + joinedColumn.getName();
				break;
			// Any other source leaves the name null, and the column is skipped with a warning.
			default:
				newJoinedColumnName = null;
				break;
			}
			if (logger.isTraceEnabled() ) step = logStep(logOut, step, "Nowa nazwa kolumny", newJoinedColumnName);
			if (newJoinedColumnName != null) {
				String newJoinedColumnAlias = joinedTableAlias + "_" + joinedColumn.getAlias();
				if (logger.isTraceEnabled() ) step = logStep(logOut, step, "Nowy alias kolumny", newJoinedColumnAlias);
				// For example "customer.name"; a column already nested as "address.city" becomes
				// "customer.address.city".
				String newJoinedColumnEntityFieldName = foreignKeyName + "." + joinedColumn.getEntityFieldName();
				if (logger.isTraceEnabled() ) step = logStep(logOut, step, "Nowa nazwa pola encji", newJoinedColumnEntityFieldName);
				// Unlike the key copies above, the field type passed here is the key's class. The
				// original column's types, getters and setters follow the values passed in.
				JDBCColumnDesc foreignColumn = new JDBCColumnDesc(joinedColumn.getTable(), foreignKey.getKeyType(), joinedColumn.getColumnType(),
						newJoinedColumnEntityFieldName, newJoinedColumnName, JDBCColumnSourceType.FOREIGN, setter, getter);
				foreignColumn.setSourceKey(foreignKey);
				// Set before addColumn, which keeps FOREIGN aliases but still uses up a counter
				// value.
				foreignColumn.setAlias(newJoinedColumnAlias);

				Enumeration<Class<?>> joinedColumnTypes = joinedColumn.getEntityFieldTypes();
				while (joinedColumnTypes.hasMoreElements()) {
					foreignColumn.addEntityFieldType(joinedColumnTypes.nextElement());
				}
				Enumeration<Method> fkGetters = joinedColumn.getGetters();
				// A column without getters is only warned about and is still added.
				if (!fkGetters.hasMoreElements()) {
					logger.warn("Kolumna {} nie ma gettersow?", joinedColumn.getName());
				}
				while (fkGetters.hasMoreElements()) {
					foreignColumn.addGetter(fkGetters.nextElement());
				}
				Enumeration<Method> fkSetters = joinedColumn.getSetters();
				while (fkSetters.hasMoreElements()) {
					foreignColumn.addSetter(fkSetters.nextElement());
				}
				if (logger.isTraceEnabled() ) step = logStep(logOut, step, "Dodawana kolumna obca", foreignColumn.toString());
				// The source is FOREIGN, so the null-source check passes; a column with the same
				// dotted field name is replaced.
				addColumn(foreignColumn);
				if (logger.isTraceEnabled() ) logOut.append("\n    --------------------------------------------\n } KONIEC\n");
				logger.trace(logOut.toString());
			} else {
				// Nieznane pochodzenie kolumny, nie da sie ustalic nowej nazwy
				logger.warn("Nie udalo sie ustalic nowej nazwy dla kolumny {}", joinedColumn.toString());
			}

		}
		return this;
	}
	
	/**
	 * Appends a numbered entry and returns the next number for the caller to carry.
	 */
	private static int logStep(final StringBuffer logOut, int step, final String label, final String value) {
		logOut.append("\n    --------------------------------------------\n[" + step + "] " + label + ": " + value + "");
		step++;
		return step;
	}

	public JDBCKeyDesc getPrimaryKey() {
		return primaryKey;
	}

	public void setPrimaryKey(JDBCKeyDesc primaryKey) {
		this.primaryKey = primaryKey;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public Class<?> getEntityClass() {
		return entityClass;
	}

	@Override
	public String toString() {
		return "JDBCTableDesc [\n\talias=" + alias + "\n\tentityClass=" + entityClass + "\n\tname=" + name + "]";
	}

	public String[] getSortedDbColumnNames() {
		Enumeration<String> links = getDbColumnNames();
		// Sized by the column count. This equals the link count while every column has its own
		// database name, since addColumn keeps one link per column.
		String[] sortedLinks = new String[columns.size()];
		int iCounter = 0;
		while (links.hasMoreElements()) {
			sortedLinks[iCounter] = links.nextElement();
			iCounter++;
		}
		// A sorting failure is logged, and the names come back in the order they were collected.
		try {
			Strings.sort(sortedLinks);
		} catch (Exception e) {
			logger.warn("Problem sortowania listy", e);
		}
		return sortedLinks;
	}

	public String[] getSortedColumnKeys() {
		Enumeration<String> columnKeys = getColumnKeys();
		String[] sortedColumns = new String[columns.size()];
		int iCounter = 0;
		while (columnKeys.hasMoreElements()) {
			sortedColumns[iCounter] = columnKeys.nextElement();
			iCounter++;
		}
		try {
			Strings.sort(sortedColumns);
		} catch (Exception e) {
			logger.warn("Problem sortowania listy", e);
		}
		return sortedColumns;
	}
	
	public List<JDBCKeyDesc> getSortedForeignKeys() {
		Enumeration<JDBCKeyDesc> foreignKeys = getForeignKeys();
		List<JDBCKeyDesc> sortedForeignKeys = new ArrayList<>();
		while (foreignKeys.hasMoreElements()) {
			sortedForeignKeys.add(foreignKeys.nextElement());
		}
		// Case-insensitive order by key name, including the FFK keys from nested joins.
		Collections.sort(sortedForeignKeys, new JDBCKeyDesc.SortByName());
		return sortedForeignKeys;
	}

	/**
	 * Bada, czy dane pole encji ma zdefiniowana klase mapowania. Wazne z punktu widzienia rozroznienia pomiedzy polami obcymi, a elementami wewnetrznymi
	 */
	public boolean columnExists(String entityFieldName) {
		// Dotted names created by joins count too, e.g. "customer.name".
		return columns.containsKey(entityFieldName);
	}

	public JDBCEntityParserLevel getLevel() {
		return level;
	}

	public String getCacheRegionName() {
		return StringUtils.isBlank(cacheRegionName) ? getEntityName() : cacheRegionName;
	}

	public void setCacheRegionName(String cacheRegionName) {
		this.cacheRegionName = cacheRegionName;
	}
}
