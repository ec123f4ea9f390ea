/*
 * Moves values between entity objects and JDBC column descriptors by reflection. The read methods
 * cast an entity or key object to its descriptor's class. They then follow each column's
 * dot-separated field path through its getters and collect the non-null results, keyed by column,
 * field name or key position. write2EntityObject walks the same path with getters and setters,
 * creating missing intermediate objects, and setSimpleField adapts the JDBC value to the field's
 * type. copyEntity reads a source into a field-name map, then writes each column into a target.
 */
package pl.meldetix.scjdbc4jpa.jdbc.utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.meldetix.helpers.PrimitiveType;
import pl.meldetix.scjdbc4jpa.jdbc.beans.JDBCColumnDesc;
import pl.meldetix.scjdbc4jpa.jdbc.beans.JDBCKeyDesc;
import pl.meldetix.scjdbc4jpa.jdbc.beans.JDBCTableDesc;
import pl.meldetix.scjdbc4jpa.jdbc.exceptions.JDBCEntityRuntimeException;
import pl.meldetix.scjdbc4jpa.jdbc.types.SimpleSQLType;

public class JDBCEntityValueParser {

	private static final Logger logger = LoggerFactory.getLogger(JDBCEntityValueParser.class);
	
	/**
	 * Returns an empty map for a null entity; a non-null entity of the wrong class makes the cast
	 * check throw JDBCEntityRuntimeException. Every getter in each column's chain is applied
	 * (level 0). Null values are left out, so callers must treat a missing key as null.
	 */
	public static Hashtable<JDBCColumnDesc, Object> readEntityObject(JDBCTableDesc table, Object entity) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
		Hashtable<JDBCColumnDesc, Object> values = new Hashtable<JDBCColumnDesc, Object>();
		if(entity==null){
			return values;
		}else{
			entity = checkEntityValue(table, entity);
		}
		// Column keys are entity field names, possibly dotted paths, and also serve as the lookup
		// keys for getColumn.
		Enumeration<String> columnNames = table.getColumnKeys();
		while(columnNames.hasMoreElements()){
			String entityFieldName = columnNames.nextElement();
			JDBCColumnDesc column = table.getColumn(entityFieldName);
			write2column(column, entity, 0, values);
		}
		return values;
	}
	
	/**
	 * Same walk, but results are keyed by each column's entity field name; copyEntity looks values
	 * up in this map by the table's column keys.
	 */
	public static Hashtable<String, Object> readEntityObjectAsSimpleMap(JDBCTableDesc table, Object entity) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
		Hashtable<String, Object> values = new Hashtable<String, Object>();
		if(entity==null){
			return values;
		}else{
			entity = checkEntityValue(table, entity);
		}
		Enumeration<String> columnNames = table.getColumnKeys();
		while(columnNames.hasMoreElements()){
			String entityFieldName = columnNames.nextElement();
			JDBCColumnDesc column = table.getColumn(entityFieldName);
			write2field(column, entity, 0, values);
		}
		return values;
	}
	
	/**
	 * The class to check against comes from the table of the key column stored at position 0, so
	 * the key must hold a column there. Values are read from a whole entity, starting at level 0.
	 */
	public static Hashtable<JDBCColumnDesc, Object> readEntityObject(JDBCKeyDesc key, Object entity) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
		Hashtable<JDBCColumnDesc, Object> values = new Hashtable<JDBCColumnDesc, Object>();
		if(entity==null){
			return values;
		}else{
			entity = checkEntityValue(key.getColumns().get(0).getTable(), entity);
		}
		Enumeration<Integer> columnPositions = key.getColumns().keys();
		while(columnPositions.hasMoreElements()){
			Integer position = columnPositions.nextElement();
			JDBCColumnDesc column = key.getColumn(position);
			write2column(column, entity, 0, values);
		}
		return values;
	}
	
	public static Hashtable<String, Object> readEntityObjectAsSimpleMap(JDBCKeyDesc key, Object entity) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
		Hashtable<String, Object> values = new Hashtable<String, Object>();
		if(entity==null){
			return values;
		}else{
			entity = checkEntityValue(key.getColumns().get(0).getTable(), entity);
		}
		Enumeration<Integer> columnPositions = key.getColumns().keys();
		while(columnPositions.hasMoreElements()){
			Integer position = columnPositions.nextElement();
			JDBCColumnDesc column = key.getColumn(position);
			write2field(column, entity, 0, values);
		}
		return values;
	}
	
	/**
	 * Results are keyed by the column's position within the key; positions whose value is null are
	 * absent.
	 */
	public static Hashtable<Integer, Object> readEntityObjectAsPositionMap(JDBCKeyDesc key, Object entity) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
		Hashtable<Integer, Object> values = new Hashtable<Integer, Object>();
		if(entity==null){
			return values;
		}else{
			entity = checkEntityValue(key.getColumns().get(0).getTable(), entity);
		}
		Enumeration<Integer> columnPositions = key.getColumns().keys();
		while(columnPositions.hasMoreElements()){
			Integer position = columnPositions.nextElement();
			JDBCColumnDesc column = key.getColumn(position);
			write2position(position, column, entity, 0, values);
		}
		return values;
	}
	
	/**
	 * Takes a key object, not an entity: it is cast to the key type and each path is read from
	 * level 1, so the first getter is skipped. Example: for path id.no with getters getId and
	 * getNo, only getNo runs on keyValue; for a one-part path id, no getter runs and keyValue
	 * itself is stored.
	 */
	public static Hashtable<Integer, Object> readKeyObjectAsPositionMap(JDBCKeyDesc key, Object keyValue) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
		Hashtable<Integer, Object> values = new Hashtable<Integer, Object>();
		if(keyValue==null){
			return values;
		}else{
			keyValue = checkKeyValue(key, keyValue);
		}
		Enumeration<Integer> columnPositions = key.getColumns().keys();
		while(columnPositions.hasMoreElements()){
			Integer position = columnPositions.nextElement();
			JDBCColumnDesc column = key.getColumn(position);
			write2position(position, column, keyValue, 1, values);
		}
		return values;
	}
	
	public static Hashtable<JDBCColumnDesc, Object> readKeyObject(JDBCKeyDesc key, Object keyValue) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
		Hashtable<JDBCColumnDesc, Object> values = new Hashtable<JDBCColumnDesc, Object>();
		if(keyValue==null){
			return values;
		}else{
			keyValue = checkKeyValue(key, keyValue);
		}
		Enumeration<Integer> columnPositions = key.getColumns().keys();
		while(columnPositions.hasMoreElements()){
			Integer position = columnPositions.nextElement();
			JDBCColumnDesc column = key.getColumn(position);
			write2column(column, keyValue, 1, values);
		}
		return values;
	}
	
	/**
	 * Hashtable rejects null values with NullPointerException, so a null read is skipped;
	 * write2field and write2position follow the same rule.
	 */
	private static void write2column(JDBCColumnDesc column, Object entity, int startRecursiveLevel, Hashtable<JDBCColumnDesc, Object> values) throws IllegalAccessException, InvocationTargetException {
		Object value = null;
		value = readFieldValue(column, entity, startRecursiveLevel);
		if(value!=null){
			values.put(column, value);
		}
	}

	private static void write2field(JDBCColumnDesc column, Object entity, int startRecursiveLevel, Hashtable<String, Object> values) throws IllegalAccessException, InvocationTargetException {
		Object value = null;
		value = readFieldValue(column, entity, startRecursiveLevel);
		if(value!=null){
			values.put(column.getEntityFieldName(), value);
		}
	}
	
	private static void write2position(Integer position, JDBCColumnDesc column, Object entity, int startRecursiveLevel, Hashtable<Integer, Object> values) throws IllegalAccessException, InvocationTargetException {
		Object value = null;
		value = readFieldValue(column, entity, startRecursiveLevel);
		if(value!=null){
			values.put(position, value);
		}
	}
	
	/**
	 * Applies one getter per dot-separated part, from startRecursiveLevel on. The getter
	 * enumeration needs at least as many methods as there are parts, or nextElement throws
	 * NoSuchElementException. Example: path a.b.c from level 0 calls getA, getB, then getC; if
	 * getB returns null, the loop stops and null is returned.
	 */
	private static Object readFieldValue(JDBCColumnDesc column, Object entity, int startRecursiveLevel) throws IllegalAccessException, InvocationTargetException {
		Enumeration<Method> entityFieldGetters = column.getGetters();
		String entityFieldName = column.getEntityFieldName();
		String[] entityFieldElements = entityFieldName.split("\\.");
		Object complexField = entity;
		for(int recursiveLevel = 0; recursiveLevel < entityFieldElements.length && complexField!=null; recursiveLevel++){
			// The getter is taken before the level test, so skipped levels still consume their
			// getter and later getters stay aligned with their path parts.
			Method getter = entityFieldGetters.nextElement();
			if(recursiveLevel>=startRecursiveLevel){
				complexField = getter.invoke(complexField);
			}
		}
		return complexField;
	}
		
	/**
	 * A null entity is ignored. The split name decides between a direct set and a nested walk, and
	 * the column supplies parallel enumerations of types, setters and getters, one per path part.
	 */
	public static void write2EntityObject(Object entity, Object value, JDBCColumnDesc col, SimpleSQLType type, String entityFieldName) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException, SQLException, InstantiationException {
		if(entity==null){
			return;
		}
		String[] entityFieldElements = entityFieldName.split("\\.");
		Enumeration<Class<?>> entityFieldTypes = col.getEntityFieldTypes();
		Enumeration<Method> entityFieldSetters = col.getSetters();
		Enumeration<Method> entityFieldGetters = col.getGetters();
		
		if(entityFieldElements.length==1){
			Class<?> entityFieldType = entityFieldTypes.nextElement();
			setSimpleField(entity, type, value,	entityFieldType, entityFieldSetters.nextElement());
		}else{
			//sekwencja zagniezdzonych pol translatujacych wspolrzedne obiektu DTO -> entity 
			int recursiveLevel=0;
			Object complexField = entity;
			// The type enumeration drives the loop, and the path parts only index the trace
			// message, so the column must not list more types than the name has parts.
			while(entityFieldTypes.hasMoreElements()){
				Class<?> entityFieldType = entityFieldTypes.nextElement();
				String complexFieldName = entityFieldElements[recursiveLevel];
				logger.trace("\n[Rekursja {}] Info:\n {}\n {}\n {}",recursiveLevel, complexField.getClass(), entityFieldType, complexFieldName);
				Method setter = entityFieldSetters.nextElement();
				Method getter = entityFieldGetters.nextElement();
				// Reading the current value first lets an existing nested object be reused with
				// its other fields intact.
				Object fieldValue = getter.invoke(complexField);
				// A new object is built through the type's no-argument constructor; a type without
				// an accessible one fails with InstantiationException or IllegalAccessException.
				if(fieldValue==null && entityFieldTypes.hasMoreElements()){
					// to nie jest ostatni element dealing z NULL. Tworze zagniezdzony obiekt
					fieldValue = entityFieldType.newInstance();
				}
				// Intermediate objects are set back on their parent even if they already existed,
				// while the last part is converted onto the parent. Example: for path a.b with a
				// null a, a new A is created and passed to setA, then setB is called on that new
				// A.
				if(entityFieldTypes.hasMoreElements()){
					setter.invoke(complexField, fieldValue);
				}else{
					setSimpleField(complexField,type, value, entityFieldType, setter);
				}
				complexField = fieldValue;
				recursiveLevel++;
			}
		}
	}

	/**
	 * Class equality is exact, so a subclass such as java.sql.Timestamp arriving for a
	 * java.util.Date field falls through to conversion.
	 */
	private static void setSimpleField(Object entity, SimpleSQLType type, Object val, Class<?> entityFieldType, Method method) throws IllegalAccessException, InvocationTargetException, SQLException {
		Object entityVal;
		if(val==null){
			entityVal = null;
			// Wrapping null in an array passes one null argument, since a bare null would mean no
			// arguments; a primitive setter still rejects it with IllegalArgumentException.
			method.invoke(entity, new Object[]{null});
		}else if(val.getClass().equals(entityFieldType)){
			entityVal = val;
			method.invoke(entity, entityVal);
		}else{
			logger.trace("Wystepuje roznica typow: entity={}, val={}", entityFieldType.getName(), val.getClass().getName());
			// A boxed value's class never equals a primitive class, so every primitive field lands
			// here.
			if(entityFieldType.isPrimitive()){
				primitiveTypeAnalyze(entity, val, entityFieldType, method);
			}else if(entityFieldType.isArray()){
				arrayTypeAnalyze(entity, type, val, entityFieldType, method);						
			}else{
				boolean isResolved = false;
				// Switching on a null type throws NullPointerException, so type must be set
				// whenever the value and field types differ.
				switch (type) {
				case BOOLEAN:
					// Only the text true, in any case, gives true; for example, an Integer 1
					// becomes false.
					method.invoke(entity, Boolean.valueOf(val.toString()));
					isResolved = true;
					break;
				case DATE:
					Date noJavaSqlDate = (Date)val;
					method.invoke(entity, noJavaSqlDate);
					isResolved = true;
					break;
				case CALENDAR:
					if(val instanceof Calendar){
						Calendar gCalendar = (Calendar) val;
						
						method.invoke(entity, gCalendar);					
						isResolved = true;					
					}else if(val instanceof Date){
						// A Date is converted to a Calendar in the default time zone; any other
						// value leaves this case unresolved.
						Calendar calendar = Calendar.getInstance();
						calendar.setTime((Date) val);
						method.invoke(entity, calendar);
						isResolved = true;					
					}
					break;
				case CLOB:
					Clob clob = (Clob) val;
					if(entityFieldType.equals(String.class)){
						// Clob positions start at 1, so this reads the whole text, with its length
						// narrowed to int.
						String strVal = clob.getSubString(1, (int) clob.length());
						method.invoke(entity, strVal);
					}else{
						method.invoke(entity, clob);						
					}
					isResolved = true;
					break;
				case BLOB:
					Blob blob = (Blob) val;
					method.invoke(entity, blob);
					isResolved = true;
					break;
				default:
					break;
				}
				// An unresolved mismatch leaves the field unchanged, and the warning is logged
				// only while trace logging is enabled.
				if(!isResolved){
					if(logger.isTraceEnabled()){
						logger.warn("Nie obsluguje roznic typow: entity={}, val={}", entityFieldType.getName(), val.getClass().getName());
					}
				}
			}
		}
	}

	/**
	 * Handles only a BLOB value going into a byte[] or Byte[] field: the whole blob is read from
	 * position 1, and for Byte[] each byte is boxed one by one.
	 */
	private static void arrayTypeAnalyze(Object entity, SimpleSQLType type, Object val, Class<?> entityFieldType, Method method) throws SQLException, IllegalAccessException, InvocationTargetException {
		Object entityVal;
		Class<?> componentType = entityFieldType.getComponentType();
		if(type.equals(SimpleSQLType.BLOB)){
			if(componentType.equals(Byte.class)||componentType.equals(byte.class)){
				Blob blob = (Blob) val;
				byte[] primitiveArray = blob.getBytes(1, (int) blob.length());
				if(componentType.equals(byte.class)){
					entityVal = primitiveArray;
					method.invoke(entity, entityVal);
				}else{
					Byte[] byteArray = new Byte[primitiveArray.length];
					for(int i=0;i<primitiveArray.length;i++){
						byteArray[i] = primitiveArray[i];
					}
					entityVal = byteArray;
					method.invoke(entity, entityVal);
				}
			}else if(logger.isTraceEnabled()){
				logger.warn("Nie obsluguje roznic typow: entity={}, val={}", entityFieldType.getName(), val.getClass().getName());
			}
		}else if(logger.isTraceEnabled()){
			logger.warn("Nie obsluguje roznic typow: entity={}, val={}", entityFieldType.getName(), val.getClass().getName());
		}
	}

	private static void primitiveTypeAnalyze(Object entity, Object val, Class<?> entityFieldType, Method method) throws IllegalAccessException, InvocationTargetException {
		// A null lookup result goes to the warning branch, and no setter is called.
		PrimitiveType primitiveType = PrimitiveType.get(entityFieldType.getName());
		if(primitiveType!=null){
			switch (primitiveType) {
			case INT:
				// Each case casts to the exact wrapper class, with no widening; for example, a
				// Long for an int field throws ClassCastException.
				int valInt = ((Integer)val).intValue();
				method.invoke(entity, valInt);
				break;
			case BOOLEAN:
				boolean booleanValue = Boolean.valueOf(val.toString()).booleanValue();
				method.invoke(entity, booleanValue);
				break;
			case BYTE:
				byte byteValue = ((Byte)val).byteValue();
				method.invoke(entity, byteValue);
				break;
			case CHAR:
				// A number is taken as a character code, e.g. 65 becomes 'A'; a Character or text
				// gives its first character.
				char valChar = val instanceof Number ? (char) ((Number) val).intValue() : val.toString().charAt(0);
				method.invoke(entity, valChar);
				break;
			case DOUBLE:
				double doubleValue = ((Double)val).doubleValue();
				method.invoke(entity, doubleValue);
				break;
			case FLOAT:
				float floatValue = ((Float)val).floatValue();
				method.invoke(entity, floatValue);
				break;
			case LONG:
				long longValue = ((Long)val).longValue();
				method.invoke(entity, longValue);
				break;
			case SHORT:
				short shortValue = ((Short)val).shortValue();
				method.invoke(entity, shortValue);
				break;
			default:
				if(logger.isTraceEnabled()){
					logger.warn("Nie obsługuje typu {}",entityFieldType.getName());
				}
				break;
			}
		}else if(logger.isTraceEnabled()){
			logger.warn("Nie obsluguje roznic typow: entity={}, val={}", entityFieldType.getName(), val.getClass().getName());
		}
	}

	/**
	 * Class.cast only checks the type and returns the same reference; a mismatch is rethrown as
	 * JDBCEntityRuntimeException naming both classes.
	 */
	private static Object checkKeyValue(JDBCKeyDesc key, Object keyValue) {
		Object rv;
		Class<?> keyClass = key.getKeyType();
		logger.trace("Buduje warunek zapytania klucza glownego dla pola typu {} dla wartosci typu {}",keyClass,keyValue.getClass()	);
		try{
			rv = keyClass.cast(keyValue);
		}catch (ClassCastException e) {
			throw new JDBCEntityRuntimeException("Nie mozna rzutowac "+keyValue.getClass()+" do "+keyClass,e);
		}
		return rv;
	}
	
	private static Object checkEntityValue(JDBCTableDesc table, Object entity) {
		Object rv;
		Class<?> entityClass = table.getEntityClass();
		logger.trace("Buduje warunek zapytania klucza glownego dla pola typu {}",entityClass	);
		try{
			rv = entityClass.cast(entity);
		}catch (ClassCastException e) {
			throw new JDBCEntityRuntimeException("Nie mozna rzutowac "+entity.getClass()+" do "+entityClass,e);
		}
		return rv;
	}

	/**
	 * Requires two non-null objects of exactly the same class as each other and as the table's
	 * entity class, so subclasses are rejected.
	 */
	public static void copyEntity(JDBCTableDesc table, Object target, Object source) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException, NoSuchMethodException, SQLException, InstantiationException {
		if(target==null||source==null){
			throw new IllegalArgumentException("Obiekty zrodla kopiowania oraz obiektu docelowego nie moga byc puste");
		}else if(!target.getClass().equals(source.getClass())){
			throw new IllegalArgumentException("Kopiowane obiekty musza byc tej samej klasy");
		}else if (!table.getEntityClass().equals(source.getClass())) {
			throw new IllegalArgumentException("Zla definicja tabeli. Tabela definiuje encje o klasie "+table.getEntityClass().getName()+" natomiast zrodlo jest klasy "+source.getClass().getName());
		}
		Hashtable<String, Object> entitiFelds = readEntityObjectAsSimpleMap(table, source);
		Enumeration<String> columnKeys = table.getColumnKeys();
		while(columnKeys.hasMoreElements()){
			String entityFieldName = columnKeys.nextElement();
			JDBCColumnDesc col = table.getColumn(entityFieldName);
			SimpleSQLType type = SimpleSQLType.get(col.getColumnType());
			// A column that was null in the source is missing from the map, so the target field is
			// set to null, and a primitive field then fails with IllegalArgumentException. If both
			// objects hold a null intermediate object, the target gets a fresh one with a null
			// leaf.
			write2EntityObject(target, entitiFelds.get(entityFieldName), col, type, entityFieldName);
		}
	}
	
}
