/*
 * Builds, from the Hibernate mapping of one entity class, a position-ordered array of Column
 * descriptors and the JDBC INSERT, UPDATE, DELETE and lock SELECT strings for its table. The
 * constructor first gathers names, aliases and SQL types into parallel arrays: identifier columns
 * come first, then property columns. createColumnInfo then walks the identifier type and the
 * property types in that same order, making one Column per slot. The constructor then marks
 * foreign-key columns, places each Column by its position and assembles the SQL from that order.
 * fetchValues later reads an entity's values in the same order, hands each to its Column and
 * returns a RowValues. The entity manager's delegate must be a SessionImpl, and association types
 * need their DAO beans already in the application context.
 */
package pl.meldetix.scjdbc4jpa.jpa.mapping;

import java.io.Serializable;
import java.lang.annotation.Annotation;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.hibernate.EntityMode;
import org.hibernate.SessionFactory;
import org.hibernate.dialect.Dialect;
import org.hibernate.engine.Mapping;
import org.hibernate.impl.SessionImpl;
import org.hibernate.mapping.ForeignKey;
import org.hibernate.mapping.PersistentClass;
import org.hibernate.mapping.Property;
import org.hibernate.mapping.Value;
import org.hibernate.metadata.ClassMetadata;
import org.hibernate.type.AssociationType;
import org.hibernate.type.ComponentType;
import org.hibernate.type.Type;
import org.springframework.context.ApplicationContext;

import pl.meldetix.helpers.Strings;
import pl.meldetix.scjdbc4jpa.core.ScEntityManager;
import pl.meldetix.scjdbc4jpa.jpa.annotations.DeleteHint;
import pl.meldetix.scjdbc4jpa.jpa.annotations.InsertHint;
import pl.meldetix.scjdbc4jpa.jpa.annotations.UpdateHint;
import pl.meldetix.scjdbc4jpa.jpa.dao._IJpaDAO;

public class Table implements Serializable {

	private static final long serialVersionUID = 5874976879105698752L;

	/**
	 * The session is kept because fetchValues uses its factory as the Mapping for column spans and
	 * passes the session to each Column.
	 */
	private Dialect dialect;
	private SessionImpl sessionImpl;
	private ClassMetadata classMetadata;
	private PersistentClass model;
	
	private String name;
	/**
	 * Indexed by Column position: identifier columns first, then property columns in Hibernate
	 * property order.
	 */
	private Column[] columns;
	private int columnSpan;
	/**
	 * Each SQL string starts as its verb and is extended in the constructor, and any hint comment
	 * goes right after the verb.
	 */
	private String jdbcInsertSQL = "INSERT";
	private String jdbcUpdateSQL = "UPDATE";
	private String jdbcDeleteSQL = "DELETE";
	private String jdbcLockSQL = "SELECT";
	private int identifierLength;
	/**
	 * Positions of the identifier columns in columns, in key order; these are given to every
	 * RowValues to pick out the key values.
	 */
	private int[] identifierPositions ;

	public Table(ScEntityManager vendor, Class<?> persistentClass, ApplicationContext appCtx, Log log)
			throws InstantiationException, IllegalAccessException, ClassNotFoundException, SecurityException,
			NoSuchMethodException {

		Hashtable<String, Column> colHashTable = new Hashtable<String, Column>();

		int maxColumnNameLenght = 0;
		int maxPropertyNameLenght = 0;
		int maxTypeNameLenght = 0;

		// A delegate that is not a SessionImpl fails this cast with ClassCastException.
		sessionImpl = (SessionImpl) vendor.getDelegate();
		SessionFactory sessionFactory = sessionImpl.getSessionFactory();
		dialect = sessionImpl.getFactory().getDialect();

		classMetadata = sessionFactory.getClassMetadata(persistentClass);
		model = vendor.getConfiguration().getClassMapping(classMetadata.getEntityName());
		Mapping mapping = vendor.getMapping();

		org.hibernate.mapping.Table hibernateTable = model.getIdentityTable();

		// The table's column span sizes the four parallel arrays, and both loops below write into
		// them through one shared index i.
		int columnSpan = hibernateTable.getColumnSpan();
		String[] columnNames = new String[columnSpan];
		String[] aliases = new String[columnSpan];
		String[] sqlTypes = new String[columnSpan];
		String[] propertyNames = new String[columnSpan];

		Value idValue = model.getIdentifier();

		String propName = model.getIdentifierProperty().getName();

		int identifierLength = model.getIdentifierProperty().getColumnSpan();

		Iterator<?> iter = idValue.getColumnIterator();

		int i = 0;

		// Identifier columns take the first slots and are all labelled with the identifier
		// property's name; the three maxima only size the debug table.
		while (iter.hasNext()) {
			org.hibernate.mapping.Column hibernateColumn = (org.hibernate.mapping.Column) iter.next();

			columnNames[i] = hibernateColumn.getQuotedName(dialect);
			aliases[i] = hibernateColumn.getAlias(dialect);
			sqlTypes[i] = hibernateColumn.getSqlType(dialect, mapping);
			propertyNames[i] = propName;

			maxColumnNameLenght = maxColumnNameLenght > columnNames[i].length() ? maxColumnNameLenght
					: columnNames[i].length();
			maxTypeNameLenght = maxTypeNameLenght > sqlTypes[i].length() ? maxTypeNameLenght : sqlTypes[i].length();
			maxPropertyNameLenght = maxPropertyNameLenght > propertyNames[i].length() ? maxPropertyNameLenght
					: propertyNames[i].length();
			i++;
		}

		// Property columns follow in the model's property iteration order, each slot labelled with
		// the name of the property that owns it.
		iter = model.getPropertyIterator();
		while (iter.hasNext()) {
			Property prop = (Property) iter.next();
			Iterator<?> subiter = prop.getColumnIterator();
			propName = prop.getName();
			while (subiter.hasNext()) {
				org.hibernate.mapping.Column hibernateColumn = (org.hibernate.mapping.Column) subiter.next();

				columnNames[i] = hibernateColumn.getQuotedName(dialect);
				aliases[i] = hibernateColumn.getAlias(dialect);
				sqlTypes[i] = hibernateColumn.getSqlType(dialect, mapping);
				propertyNames[i] = propName;

				maxColumnNameLenght = maxColumnNameLenght > columnNames[i].length() ? maxColumnNameLenght
						: columnNames[i].length();
				maxTypeNameLenght = maxTypeNameLenght > sqlTypes[i].length() ? maxTypeNameLenght : sqlTypes[i].length();
				maxPropertyNameLenght = maxPropertyNameLenght > propertyNames[i].length() ? maxPropertyNameLenght
						: propertyNames[i].length();

				i++;

			}
		}

		// Restarting at 0 lets createColumnInfo give each Column the same index the arrays used,
		// provided classMetadata's property type order matches the model's property order.
		i = 0;
		// ==========================================================
		// Ziskava informace o identifikacnem kluci a indexovych kluci podla nazvov stlpcov
		// ==========================================================
		Type itype = classMetadata.getIdentifierType();
		i = createColumnInfo(appCtx, colHashTable, columnNames, aliases, sqlTypes, propertyNames, i, itype, mapping, true);
		for (Type ptype :  classMetadata.getPropertyTypes()) {
			i = createColumnInfo(appCtx, colHashTable, columnNames, aliases, sqlTypes, propertyNames, i, ptype, mapping, false);
		}
		// ==========================================================

		// ==========================================================
		// Urci, ktoré stlpce su cudzie klúče podla foreign key
		// ==========================================================
		iter = hibernateTable.getForeignKeyIterator();
		// Marks every column in any foreign key, found by the same quoted name that keys the
		// hashtable.
		while (iter.hasNext()) {
			ForeignKey fk = (ForeignKey) iter.next();
			Iterator<?> subiter = fk.getColumnIterator();
			while (subiter.hasNext()) {
				org.hibernate.mapping.Column hibernateColumn = (org.hibernate.mapping.Column) subiter.next();
				String columnName = hibernateColumn.getQuotedName(dialect);
				Column ci = colHashTable.get(columnName);
				ci.setForeignKey(true);
			}
		}
		// ==========================================================

		this.name = hibernateTable.getName();
		this.identifierLength = identifierLength;
		this.columnSpan = columnSpan;
		this.columns = new Column[columnSpan];

		// Hashtable iteration order is arbitrary, so each Column is placed by its own position.
		Enumeration<String> keys = colHashTable.keys();
		while (keys.hasMoreElements()) {
			String key = keys.nextElement();
			Column ci = colHashTable.get(key);
			this.columns[ci.getPosition()] = ci;
		}
		
		int[] identifierPositions =  new int[identifierLength];
		i = 0;
		
		Annotation[] annotations = persistentClass.getAnnotations();
		
		for(Annotation annotation : annotations){
			if(annotation.annotationType().getSimpleName().equals("DeleteHint"))
				jdbcDeleteSQL += " /*+ "+((DeleteHint)annotation).value()+" */";
			if(annotation.annotationType().getSimpleName().equals("InsertHint"))
				jdbcInsertSQL += " /*+ "+((InsertHint)annotation).value()+" */";
			if(annotation.annotationType().getSimpleName().equals("UpdateHint"))
				jdbcUpdateSQL += " /*+ "+((UpdateHint)annotation).value()+" */";
		}
		
		jdbcInsertSQL += " INTO "+name+" (";
		jdbcUpdateSQL += " "+name+" SET ";
		jdbcDeleteSQL += " FROM " + name;
		
		String insertValuesClause = ") values (";
		String whereClause = " WHERE ";
		
		// In position order, key columns go to WHERE and the lock select list, other columns go to
		// SET, and every column goes to INSERT. So UPDATE takes the non-key values first and then
		// the key values, while INSERT takes all values in position order.
		for(Column ci :  columns){
			
			if(ci.isPrimaryKey()){
				// The key position equals the column position here, because the identifier columns
				// were created first from index 0 with key positions also counted from 0.
				identifierPositions[i]= ci.getKeyPosition();
				i++;
				whereClause += ci.getName() + " = ? AND ";
				jdbcLockSQL += " " + ci.getName() + "," ;
			}
			else{
				jdbcUpdateSQL += ci.getName() + "=?, ";
			}
			
			jdbcInsertSQL += ci.getName() + ", ";
			insertValuesClause += "?, ";
			
		}

		this.identifierPositions = identifierPositions;
		
		// Each list is trimmed of its trailing separator. The lock list loses its last comma,
		// INSERT, SET and values lose ', ', and WHERE loses ' AND '. For table T with key ID and
		// column A this gives: INSERT INTO T (ID, A) values (?, ?); UPDATE T SET A=? WHERE ID = ?;
		// DELETE FROM T WHERE ID = ?; SELECT ID FROM T WHERE ID = ?.
		jdbcLockSQL = jdbcLockSQL.substring(0, jdbcLockSQL.length()-1) +
				" FROM "+name;
		
		jdbcInsertSQL = jdbcInsertSQL.substring(0,  jdbcInsertSQL.length()-2);
		jdbcInsertSQL += insertValuesClause.substring(0, insertValuesClause.length()-2) +")";
		
		whereClause = whereClause.substring(0, whereClause.length()-5);
		jdbcUpdateSQL = jdbcUpdateSQL.substring(0,  jdbcUpdateSQL.length()-2);
		jdbcUpdateSQL += whereClause;
		
		jdbcDeleteSQL += whereClause;
		
		jdbcLockSQL += whereClause;
		
		if (log.isDebugEnabled()) {
			String tableDebugInfo = "";
			// 29 counts the fixed characters of one debug row: seven ' | ' separators, two
			// three-wide numbers and two flag characters.
			int maxLen = maxTypeNameLenght + maxColumnNameLenght + maxPropertyNameLenght + 29;

			tableDebugInfo += "\n  TABLE NAME: " + name;
			tableDebugInfo += "\n  " + persistentClass.getName();
			tableDebugInfo += Strings.rpad("\n ", "-", maxLen);

			for (Column ci :  columns) {
				tableDebugInfo += "\n | " +
						Strings.lpad(Integer.toString(ci.getPosition()), " ", 3)+ " | " +
						Strings.lpad(Integer.toString(ci.getKeyPosition()), " ", 3)+ " | " +
						(ci.isPrimaryKey() ? "*" : " ")+
						(ci.isForeignKey() ? "F" : " ")+ " | " +
						Strings.rpad(ci.getName(), " ", maxColumnNameLenght)+ " | " +
						Strings.rpad(ci.getPropertyName(), " ", maxPropertyNameLenght)+ " | " +
						Strings.rpad(ci.getSqlType(), " ", maxTypeNameLenght)+ " | "
				;
			}
			tableDebugInfo += Strings.rpad("\n ", "-", maxLen);
			tableDebugInfo += "\n DELETE SQL: \n" + "\t"+jdbcDeleteSQL;
			tableDebugInfo += "\n INSERT SQL: \n" + "\t"+jdbcInsertSQL;
			tableDebugInfo += "\n UPDATE SQL: \n" + "\t"+jdbcUpdateSQL;
			tableDebugInfo += "\n LOCK SQL: \n" + "\t"+jdbcLockSQL;
			log.debug(tableDebugInfo);
		}
	}
	
	/**
	 * Creates column descriptors for all columns of the given type, starting
	 * at index i, and returns the index following the last created column.
	 */
	private int createColumnInfo(ApplicationContext appCtx, Hashtable<String, Column> colInfo, String[] columnNames, String[] aliases, String[] sqlTypes, String[] propertyNames, int i, Type itype, Mapping mapping, boolean identifier) {
		int keyPos;
		Column c;
		// colLength is the span of the whole type and is stored on each Column made from it;
		// fetchValues compares keyPosition+1 with it to detect a property's last column.
		int colLength = itype.getColumnSpan(mapping);
		// A component yields one Column per component property, so each of its properties must map
		// to exactly one column. Key positions count these properties from 0, and the property
		// name is the component's own rather than the one from propertyNames.
		if(itype.isComponentType()){
			ComponentType componentType = (ComponentType)itype;
			keyPos = 0;
			for(String prop : componentType.getPropertyNames()){
				c = new Column();
				c.setAlias(aliases[i]);
				c.setName(columnNames[i]);
				c.setPosition(i);
				c.setSqlType(sqlTypes[i]);
				c.setPropertyName(prop);
				c.setKeyPosition(keyPos++);
				c.setType(itype);
				c.setComponentType(true);
				c.setPrimaryKey(identifier);
				c.setColumnLength(colLength);
				colInfo.put(columnNames[i], c);
				i++;
			}
		}
		else{
			// Association columns, other than collections, also need the DAO bean whose persistent
			// class is the associated class. The first matching _IJpaDAO bean in the context wins,
			// and a missing one fails construction.
			if(itype.isAssociationType() && !itype.isCollectionType()){
				
				AssociationType associationType = (AssociationType)itype;
				// look up the DAO bean handling the associated persistent class
				
				_IJpaDAO<?> associatedDAO = null;
				boolean associated = false;
				
				String returnedClassName = associationType.getReturnedClass().getName();
				
				for(String beanName : appCtx.getBeanNamesForType(_IJpaDAO.class)){
					_IJpaDAO<?> fkDAO = (_IJpaDAO<?>) appCtx.getBean(beanName);
					String fkClassName = fkDAO.getPersistentClass().getName();
					if(returnedClassName.equals(fkClassName)){
						associatedDAO = fkDAO;
						associated = true;
						break;
					}
				}
				
				if(!associated){
					throw new IllegalArgumentException("Can't find associated bean of class '"+returnedClassName+"' in application context");
				}
				
				// Same settings as the plain case below, plus the DAO that was found; returning
				// here keeps the plain loop from adding these columns a second time.
				for(keyPos = 0; keyPos < colLength; keyPos++){
					c = new Column();
					c.setAlias(aliases[i]);
					c.setName(columnNames[i]);
					c.setPosition(i);
					c.setSqlType(sqlTypes[i]);
					c.setPropertyName(propertyNames[i]);
					c.setKeyPosition(keyPos);
					c.setType(itype);
					c.setPrimaryKey(identifier);
					c.setComponentType(false);
					c.setAnyType(itype.isAnyType());
					c.setAssociationType(itype.isAssociationType());
					c.setCollectionType(itype.isCollectionType());
					c.setEntityType(itype.isEntityType());
					c.setColumnLength(colLength);
					c.setAssociatedDAO(associatedDAO);
					colInfo.put(columnNames[i], c);
					i++;
				}
				
				return i;
				
			}
			// One Column per column of the type. For example, a two-column type entered at i=5
			// gets positions 5 and 6 with key positions 0 and 1, and 7 is returned.
			for(keyPos = 0; keyPos < colLength; keyPos++){
				c = new Column();
				c.setAlias(aliases[i]);
				c.setName(columnNames[i]);
				c.setPosition(i);
				c.setSqlType(sqlTypes[i]);
				c.setPropertyName(propertyNames[i]);
				c.setKeyPosition(keyPos);
				c.setType(itype);
				c.setPrimaryKey(identifier);
				c.setComponentType(false);
				c.setAnyType(itype.isAnyType());
				c.setAssociationType(itype.isAssociationType());
				c.setCollectionType(itype.isCollectionType());
				c.setEntityType(itype.isEntityType());
				c.setColumnLength(colLength);
				colInfo.put(columnNames[i], c);
				i++;
			}
		}
		return i;
	}
	
	/**
	 * Reads the entity's identifier and property values through classMetadata and hands each
	 * Column its value, together with the session, through fetchValue. It then wraps the columns
	 * array in a RowValues.
	 */
	public RowValues fetchValues(Object entityObject) throws SQLException {
		Object columnValue;
		
		// The property values come in classMetadata property order. This matches the column order
		// only because the columns were built from the same getPropertyTypes sequence, in which a
		// property with no column, such as a collection, gets none, so its value is passed over.
		Object[] values = classMetadata.getPropertyValues(entityObject, EntityMode.POJO);
		Type[] types = classMetadata.getPropertyTypes();
		Object identifier = classMetadata.getIdentifier(entityObject, EntityMode.POJO);
		
		int i = 0;
		
		int keyPos;
		
		// i indexes properties, not columns, and skips types whose column span, computed with the
		// session factory as Mapping, is 0.
		for (Column ci : columns) {
			if (ci.isPrimaryKey()) {
				// Every key column receives the whole identifier object, even when the key spans
				// several columns.
				columnValue = identifier;
			} else {
				while (types[i].getColumnSpan(sessionImpl.getFactory()) == 0)
					i++;
				columnValue = values[i];
				keyPos = ci.getKeyPosition();
				// move to the next property after its last column
				i = (keyPos+1 == ci.getColumnLength()) ? i+1 : i;
			}
			ci.fetchValue(columnValue, sessionImpl);
		}
		
		// The RowValues holds this Table's own columns array, so the next fetchValues call passes
		// new values to the same Column objects.
		return new RowValues(columns, identifierPositions);

	}
	
	public String getName() {
		return name;
	}

	public Column[] getColumns() {
		return columns;
	}

	public int getColumnSpan() {
		return columnSpan;
	}

	/**
	 * The SQL getters return strings that are completed in the constructor and not changed
	 * afterwards.
	 */
	public String getJdbcInsertSQL() {
		return jdbcInsertSQL;
	}

	public String getJdbcUpdateSQL() {
		return jdbcUpdateSQL;
	}
	
	public String getJdbcDeleteSQL(){
		return jdbcDeleteSQL;
	}
	
	public int getIdentifierLength() {
		return identifierLength;
	}

	public int[] getIdentifierPositions() {
		return identifierPositions;
	}

	public Dialect getDialect() {
		return dialect;
	}

	public SessionImpl getSessionImpl() {
		return sessionImpl;
	}

	public ClassMetadata getClassMetadata() {
		return classMetadata;
	}

	public PersistentClass getModel() {
		return model;
	}

	/**
	 * The lock SQL selects the key columns of the row that matches the key, with no locking clause
	 * added.
	 */
	public String getJdbcLockSQL() {
		return jdbcLockSQL;
	}
}
