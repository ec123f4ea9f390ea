/*
 * Holds one mapped row of a query result as values keyed by entity field name, together with the
 * table description that says how each key maps to a column and type. getEntity builds a fresh
 * instance of the described entity class, while refreshEntity writes into an object the caller
 * supplies. Both walk the description's column keys, pass every non-null value to
 * JDBCEntityValueParser, and throw IllegalAccessError unless the entity flag was set at
 * construction.
 */
package pl.meldetix.scjdbc4jpa.jdbc;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.meldetix.scjdbc4jpa.jdbc.beans.JDBCColumnDesc;
import pl.meldetix.scjdbc4jpa.jdbc.beans.JDBCTableDesc;
import pl.meldetix.scjdbc4jpa.jdbc.types.SimpleSQLType;
import pl.meldetix.scjdbc4jpa.jdbc.utils.JDBCEntityValueParser;

public class ResultRow implements Serializable {

	private static final long serialVersionUID = 676091196707625533L;

	private final static Logger logger = LoggerFactory
			.getLogger(ResultRow.class);

	private final JDBCTableDesc tableDescription;

	/**
	 * One-based position within the mapped window, not the absolute cursor position;
	 * ResultRowMapper numbers its rows from 1.
	 */
	private final int rowNumber;

	private final boolean entityAvailable;

	/**
	 * ResultRowMapper stores only non-null values here, so a missing key means SQL NULL or a
	 * column that was not read.
	 */
	private final Hashtable<String, Object> columns;

	public ResultRow(JDBCTableDesc tableDescription, int rowNumber,
			Hashtable<String, Object> columns, boolean entityAvailable) {
		this.tableDescription = tableDescription;
		this.columns = columns;
		this.rowNumber = rowNumber;
		this.entityAvailable = entityAvailable;
	}

	public Object getEntity() throws InstantiationException,
			IllegalAccessException, NoSuchMethodException,
			InvocationTargetException, SQLException {

		if (entityAvailable) {
			final Class<?> clazz = tableDescription.getEntityClass();

			if (logger.isTraceEnabled()) {
				logger.trace("Klasa encji {}...", clazz.getName());
				logger.trace("Analiza wiersza nr {}", getRowNumber());
				logger.trace("Bede tworzyc obiekty encji dla klasy {}", clazz);
			}

			Object entity = null;

			// Needs an accessible no-argument constructor; failures propagate as
			// InstantiationException or IllegalAccessException.
			entity = clazz.newInstance();

			Enumeration<String> columnKeys = this.tableDescription
					.getColumnKeys();
			while (columnKeys.hasMoreElements()) {
				String entityFieldName = columnKeys.nextElement();
				JDBCColumnDesc col = this.tableDescription
						.getColumn(entityFieldName);
				SimpleSQLType type = SimpleSQLType.get(col.getColumnType());

				// A field whose key has no value keeps whatever the constructor set.
				if (entity != null && columns.get(entityFieldName) != null) {
					JDBCEntityValueParser.write2EntityObject(entity,
							columns.get(entityFieldName), col, type,
							entityFieldName);
				}
			}
			return entity;
		} else {
			// This is an Error rather than an Exception, so catch blocks for Exception do not
			// intercept it.
			throw new IllegalAccessError(
					"Encja nie jest dostepna. Flaga entityIsAvailable:[false], "
							+ "a zatem wynika to miedzy innymi z parametrow utworzonego zapytania.");
		}
	}

	public Object refreshEntity(Object entity) throws InstantiationException,
			IllegalAccessException, NoSuchMethodException,
			InvocationTargetException, SQLException {

		if (entityAvailable) {

			Enumeration<String> columnKeys = this.tableDescription
					.getColumnKeys();
			while (columnKeys.hasMoreElements()) {
				String entityFieldName = columnKeys.nextElement();
				JDBCColumnDesc col = this.tableDescription
						.getColumn(entityFieldName);
				SimpleSQLType type = SimpleSQLType.get(col.getColumnType());

				// A null entity passes through and is returned as null; fields without a value in
				// this row keep their current contents.
				if (entity != null && columns.get(entityFieldName) != null) {
					JDBCEntityValueParser.write2EntityObject(entity,
							columns.get(entityFieldName), col, type,
							entityFieldName);
				}
			}
			return entity;
		} else {
			throw new IllegalAccessError(
					"Encja nie jest dostepna. Flaga entityIsAvailable:[false], "
							+ "a zatem wynika to miedzy innymi z parametrow utworzonego zapytania.");
		}
	}

	public JDBCTableDesc getTableDescription() {
		return this.tableDescription;
	}

	public Enumeration<String> getColumnsKeys() {
		// Returns null, not an empty enumeration, when no column map was given.
		return this.columns != null ? this.columns.keys() : null;
	}

	public Object getColumnValue(String key) {
		return this.columns != null ? this.columns.get(key) : null;
	}

	public int length() {
		return this.columns != null ? this.columns.size() : 0;
	}

	public int getRowNumber() {
		return rowNumber;
	}

	public boolean isEntityAvailable() {
		return entityAvailable;
	}

}
