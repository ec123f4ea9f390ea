/*
 * Holds one column's Hibernate mapping data, filled through setters, together with the value last
 * captured for it. fetchValue turns a property value into what the column stores. A component is
 * reduced to its part at keyPosition, and an associated entity to its identifier. It reads type,
 * componentType and entityType, so these must be set before it is called.
 */
package pl.meldetix.scjdbc4jpa.jpa.mapping;

import java.io.Serializable;
import java.sql.SQLException;

import org.hibernate.EntityMode;
import org.hibernate.engine.ForeignKeys;
import org.hibernate.impl.SessionImpl;
import org.hibernate.type.ComponentType;
import org.hibernate.type.EntityType;
import org.hibernate.type.Type;

import pl.meldetix.scjdbc4jpa.jpa.dao._IJpaDAO;

/**
 * Opis kolumny tabeli encji (z metadanych Hibernate) wraz z ostatnio pobrana wartoscia.
 */
public class Column implements Serializable {

	private static final long serialVersionUID = 1L;

	private String alias;
	private String name;
	private String sqlType;
	private String propertyName;
	private int position;
	private int keyPosition;
	private int columnLength;
	/**
	 * Read only by fetchValue, which casts it to ComponentType or EntityType according to the
	 * flags. Setting a flag without the matching type makes that cast throw ClassCastException.
	 */
	private Type type;
	private boolean primaryKey;
	private boolean componentType;
	private boolean anyType;
	private boolean associationType;
	private boolean collectionType;
	private boolean entityType;
	private boolean foreignKey;
	/**
	 * Transient, so the DAO reference is not serialized with the column and is null after
	 * deserialization.
	 */
	private transient _IJpaDAO<?> associatedDAO;
	private Object value;

	/**
	 * Zapamietuje wartosc kolumny: dla komponentu jego czesc na pozycji keyPosition, dla
	 * encji powiazanej jej identyfikator (wartosc klucza obcego).
	 */
	public void fetchValue(Object value, SessionImpl session) throws SQLException {
		// componentType is tested first, so when both flags are set the component branch wins. A
		// null value skips both branches and is stored as null. Example: a composite key with
		// parts (7, 3) and keyPosition 1 stores 3.
		if (value != null && componentType) {
			value = ((ComponentType) type).getPropertyValues(value, EntityMode.POJO)[keyPosition];
		} else if (value != null && entityType) {
			// The session is passed so Hibernate can resolve the identifier of the associated
			// entity under the given entity name.
			value = ForeignKeys.getEntityIdentifierIfNotUnsaved(((EntityType) type).getAssociatedEntityName(),
					value, session);
		}
		this.value = value;
	}

	public Object getValue() {
		return value;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSqlType() {
		return sqlType;
	}

	public void setSqlType(String sqlType) {
		this.sqlType = sqlType;
	}

	public String getPropertyName() {
		return propertyName;
	}

	public void setPropertyName(String propertyName) {
		this.propertyName = propertyName;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public int getKeyPosition() {
		return keyPosition;
	}

	public void setKeyPosition(int keyPosition) {
		this.keyPosition = keyPosition;
	}

	public int getColumnLength() {
		return columnLength;
	}

	public void setColumnLength(int columnLength) {
		this.columnLength = columnLength;
	}

	public void setType(Type type) {
		this.type = type;
	}

	public boolean isPrimaryKey() {
		return primaryKey;
	}

	public void setPrimaryKey(boolean primaryKey) {
		this.primaryKey = primaryKey;
	}

	public void setComponentType(boolean componentType) {
		this.componentType = componentType;
	}

	public void setAnyType(boolean anyType) {
		this.anyType = anyType;
	}

	public void setAssociationType(boolean associationType) {
		this.associationType = associationType;
	}

	public void setCollectionType(boolean collectionType) {
		this.collectionType = collectionType;
	}

	public void setEntityType(boolean entityType) {
		this.entityType = entityType;
	}

	public boolean isForeignKey() {
		return foreignKey;
	}

	public void setForeignKey(boolean foreignKey) {
		this.foreignKey = foreignKey;
	}

	public void setAssociatedDAO(_IJpaDAO<?> associatedDAO) {
		this.associatedDAO = associatedDAO;
	}
}
