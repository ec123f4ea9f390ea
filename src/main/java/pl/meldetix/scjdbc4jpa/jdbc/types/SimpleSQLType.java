/*
 * Maps Java classes to a fixed set of SQL type tags, and lets each tag read a column from a
 * ResultSet, bind a value to a PreparedStatement, turn values into strings and back, and name a
 * DDL column type. get picks the tag from a class; every other method switches on the tag, so a
 * new constant needs a case in each switch. Strings from getStringValue for numbers, dates, times
 * and timestamps are read back by parseValue with a null date format, and the string form of
 * bindValue chains parseValue into the object form.
 */
package pl.meldetix.scjdbc4jpa.jdbc.types;

import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

import pl.meldetix.scjdbc4jpa.dialect.Dialect;

/**
 * Enum class for helps to identify SQL data type associated with java's objects.
 * 
 * 
 */
public enum SimpleSQLType {
	/**
	 * INTEGER and INT differ only in get, which gives INT for the primitive int and INTEGER for
	 * its wrapper; every other method treats them alike. Each other primitive shares one constant
	 * with its wrapper.
	 */
	STRING, INTEGER, INT, LONG, SHORT, FLOAT, DOUBLE, BIGDECIMAL, BYTE, BOOLEAN, DATE, CALENDAR, CLOB, NCLOB, BLOB, TIME, TIMESTAMP;
	
	/**
	 * Identify and returns appropriate enum item for parameter class
	 * @param objectClass - java class of object which the type should be recognize
	 * @return identified SimpleSQLType
	 */
	public static SimpleSQLType get(Class<?> objectClass) {
		final SimpleSQLType type;
		// Matching uses exact class equality, so a subclass of a listed class is not recognised,
		// while Time and Timestamp, though Date subclasses, reach their own branches. The LOB
		// checks use getInterfaces(), which lists only interfaces a class declares itself;
		// NClob.class is kept out of CLOB because NClob extends Clob. A null objectClass throws
		// NullPointerException here.
		if (objectClass.equals(String.class))
			type = STRING;
		else if (objectClass.equals(Integer.class))
			type = INTEGER;
		else if (objectClass.equals(int.class))
			type = INT;
		else if (objectClass.equals(Long.class) || objectClass.equals(long.class))
			type = LONG;
		else if (objectClass.equals(Short.class) || objectClass.equals(short.class))
			type = SHORT;
		else if (objectClass.equals(Float.class) || objectClass.equals(float.class))
			type = FLOAT;
		else if (objectClass.equals(Double.class) || objectClass.equals(double.class))
			type = DOUBLE;
		else if (objectClass.equals(BigDecimal.class))
			type = BIGDECIMAL;
		else if (objectClass.equals(Byte.class) || objectClass.equals(byte.class))
			type = BYTE;
		else if (objectClass.equals(Boolean.class) || objectClass.equals(boolean.class))
			type = BOOLEAN;
		else if (objectClass.equals(Date.class) || objectClass.equals(java.sql.Date.class))
			type = DATE;
		else if (objectClass.equals(Calendar.class))
			type = CALENDAR;
		else if ((ArrayUtils.contains(objectClass.getInterfaces(),Clob.class) || objectClass.equals(Clob.class)) && !objectClass.equals(NClob.class))
			type = CLOB;
		else if (ArrayUtils.contains(objectClass.getInterfaces(),NClob.class) || objectClass.equals(NClob.class))
			type = NCLOB;
		else if (ArrayUtils.contains(objectClass.getInterfaces(),Blob.class) || objectClass.equals(Blob.class))
			type = BLOB;
		else if (objectClass.equals(Time.class))
			type = TIME;
		else if (objectClass.equals(Timestamp.class))
			type = TIMESTAMP;
		else
			type = null;
		return type;

	}
	
	/**
	 * Returns object value from ResulSet object by this SQLType<br>
	 * <b>Example</b><br>
	 * <code>TIME.getValue(rs, labelName)</code> 
	 * will run method <code>rs.getTime(labelName)</code>
	 * @param rs
	 * @param columnLabel
	 * @return
	 * @throws SQLException
	 * 
	 * @see SimpleSQLType#getSqlType()
	 */
	public Object getValue(ResultSet rs, String columnLabel) throws SQLException{
		Object result;
		// Primitive getters return 0 for SQL NULL, so the integer and floating kinds give a boxed
		// zero instead of null.
		switch (this) {
		case STRING:
			result = rs.getString(columnLabel); break;
		case INTEGER:
		case INT:
			result  = rs.getInt(columnLabel); break;
		case LONG:
			result = rs.getLong(columnLabel); break;
		case SHORT:
			result = rs.getShort(columnLabel); break;
		case FLOAT:
			result = rs.getFloat(columnLabel); break;
		case DOUBLE:
			result = rs.getDouble(columnLabel); break;
		case BIGDECIMAL:
			result = rs.getBigDecimal(columnLabel); break;
		case BYTE:
			result = rs.getByte(columnLabel); break;
		case BOOLEAN:
			// BOOLEAN is read as text, matching bindValue, which writes value.toString(), and the
			// VARCHAR(5) column from getCreationType; the result is a String such as "true".
			result = rs.getString(columnLabel); break;
		case DATE:
			result = rs.getDate(columnLabel); break;
		case CALENDAR:
			// The Calendar uses the default time zone and takes the date's milliseconds; a NULL
			// column stays null rather than giving a Calendar.
			Date date = rs.getDate(columnLabel);
			if (date!=null){
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(date);
				result = calendar;
			} else result = null;
			break;
		case CLOB: result = rs.getClob(columnLabel);break;
		case NCLOB: result = rs.getNClob(columnLabel) ;break;
		case BLOB: result = rs.getBlob(columnLabel);break;
		case TIME: 
			result = rs.getTime(columnLabel);break;
		case TIMESTAMP:
			result = rs.getTimestamp(columnLabel);break;
		default:
			// Every constant has a case above, so this runs only for a constant added without one.
			result = rs.getObject(columnLabel);break;
		}
		return result;
	}
	
	/**
	 * Returns @see {@link java.sql.Types} constant represented by this SimpleSQLType
	 * @return SQL type
	 */
	public int getSqlType(){
		// The initial 12 equals Types.VARCHAR and every case replaces it. bindValue passes the
		// result to setNull, so LONG, SHORT, FLOAT, DOUBLE, BIGDECIMAL and BYTE bind NULL as
		// NUMERIC.
		int sqlType=12;
		switch (this) {
		case STRING: sqlType = Types.VARCHAR; break;
		case INTEGER: sqlType = Types.INTEGER; break;
		case INT: sqlType = Types.INTEGER; break;
		case LONG: sqlType = Types.NUMERIC; break;
		case SHORT: sqlType = Types.NUMERIC; break;
		case FLOAT: sqlType = Types.NUMERIC; break;
		case DOUBLE: sqlType = Types.NUMERIC; break;
		case BIGDECIMAL: sqlType = Types.NUMERIC; break;
		case BYTE: sqlType = Types.NUMERIC; break;
		case BOOLEAN: sqlType = Types.VARCHAR; break;
		case DATE: sqlType = Types.DATE; break;
		case CALENDAR: sqlType = Types.DATE; break;
		case CLOB: sqlType = Types.CLOB; break;
		case NCLOB: sqlType = Types.NCLOB; break;
		case BLOB: sqlType = Types.BLOB; break;
		case TIME: sqlType = Types.TIME; break;
		case TIMESTAMP: sqlType = Types.TIMESTAMP; break;
		default: sqlType = Types.VARCHAR;break;
		}
		return sqlType;
	}
	
	/**
	 * Returns object value from ResulSet object by this SQLType<br>
	 * <b>Example</b><br>
	 * <code>TIME.getValue(rs, position)</code> 
	 * will run method <code>rs.getTime(position)</code>
	 * @param rs
	 * @param position
	 * @return Java object
	 * @throws SQLException
	 */
	public Object getValue(ResultSet rs, int position) throws SQLException{
		// Same mapping as the label-based getValue, by 1-based JDBC column index; a change to one
		// switch needs the same change in the other.
		Object result;
		switch (this) {
		case STRING:
			result = rs.getString(position); break;
		case INTEGER:
		case INT:
			result  = rs.getInt(position); break;
		case LONG:
			result = rs.getLong(position); break;
		case SHORT:
			result = rs.getShort(position); break;
		case FLOAT:
			result = rs.getFloat(position); break;
		case DOUBLE:
			result = rs.getDouble(position); break;
		case BIGDECIMAL:
			result = rs.getBigDecimal(position); break;
		case BYTE:
			result = rs.getByte(position); break;
		case BOOLEAN:
			result = rs.getString(position); break;
		case DATE:
			result = rs.getDate(position); break;
		case CALENDAR:
			Date date = rs.getDate(position);
			if (date!=null){
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(date);
				result = calendar;
			} else result = null;
			break;
		case CLOB: result = rs.getClob(position);break;
		case NCLOB: result = rs.getNClob(position) ;break;
		case BLOB: result = rs.getBlob(position);break;
		case TIME: 
			result = rs.getTime(position);break;
		case TIMESTAMP:
			result = rs.getTimestamp(position);break;
		default:
			result = rs.getObject(position);break;
		}
		return result;
	}
	
	/**
	 * Bind parameter into PreparedStatement by this SimpleSQLType
	 * @param ps
	 * @param parameterIndex
	 * @param value
	 * @throws SQLException
	 * @see SimpleSQLType#parseValue(String, SimpleDateFormat)
	 */
	public void bindValue(PreparedStatement ps,int parameterIndex,Object value)throws SQLException{
		// A null of any type, LOBs included, becomes a typed SQL NULL and never reaches the casts
		// or the LOB exception below.
		if (null==value) {
			ps.setNull(parameterIndex, getSqlType());
			return;
		}
		switch (this) {
		case STRING: ps.setString(parameterIndex,(String)value); break;
		case INTEGER:
		// Each cast needs the exact wrapper class: a Long bound under INTEGER throws
		// ClassCastException.
		case INT: ps.setInt(parameterIndex,(Integer)value); break;
		case LONG: ps.setLong(parameterIndex,(Long)value); break;
		case SHORT: ps.setShort(parameterIndex,(Short)value); break;
		case FLOAT: ps.setFloat(parameterIndex,(Float)value); break;
		case DOUBLE: ps.setDouble(parameterIndex,(Double)value); break;
		case BIGDECIMAL: ps.setBigDecimal(parameterIndex,(BigDecimal)value); break;
		case BYTE: ps.setByte(parameterIndex,(Byte)value); break;
		case BOOLEAN: ps.setString(parameterIndex,value.toString()); break;
		// Any java.util.Date is copied into a java.sql.Date by milliseconds; CALENDAR does the
		// same through calendar.getTime().
		case DATE: ps.setDate(parameterIndex,new java.sql.Date(((Date)value).getTime())); break;
		case CALENDAR: 
			Calendar calendar = (Calendar)value;
			ps.setDate(parameterIndex,new java.sql.Date( calendar.getTime().getTime()));
			break;
		case CLOB:			
		case NCLOB:
		case BLOB:
			// LOB types cannot be bound as search values; parseValue rejects them the same way.
			throw new IllegalArgumentException("Brak wsparcia dla wyszukiwania po polach typu LOB");
		case TIME: ps.setTime(parameterIndex,(Time)value); break;
		case TIMESTAMP: ps.setTimestamp(parameterIndex,(Timestamp)value); break;
		default: ps.setObject(parameterIndex,value); break;
		}		
	}
	
	/**
	 * Parse string representation of Object to SQL Object value (by this SimpleSQLType)
	 * and  bind it to PreparedStatement object
	 * @param ps
	 * @param parameterIndex
	 * @param value
	 * @param dateFormat - used for parse date values, if null parse as long 
	 * @throws SQLException
	 * @throws ParseException 
	 * @see #parseValue(String, SimpleDateFormat)
	 */
	public void bindValue(PreparedStatement ps,int parameterIndex,String value,SimpleDateFormat dateFormat)throws SQLException, ParseException{
		// A blank string parses to null and so ends as setNull; malformed text fails in parseValue
		// before anything is bound.
		Object parsedValue = parseValue(value,dateFormat);
		bindValue(ps,parameterIndex,parsedValue);
	}
	
	/**
	 * Returns string represents object value
	 * @param value
	 * @return
	 */
	public String getStringValue(Object value){
		// A null gives the text NULL, and a String is returned unchanged whatever the constant, so
		// the casts below see only non-String values.
		if (value==null) return "NULL";
		if (value instanceof String) return (String)value;  // if so, bypass 'switch'
		String result;
		switch (this) {
		case INTEGER: 
		case INT:
			result=Integer.toString((Integer)value); break;
		case LONG: 
			result=Long.toString((Long)value); break;
		case SHORT: 
			result=Short.toString((Short)value); break;
		case FLOAT: 
			result=Float.toString((Float)value); break;
		case DOUBLE: 
			result=Double.toString((Double)value); break;
		case BIGDECIMAL: 
			result=((BigDecimal)value).toString(); break;
		case BYTE: 
			result=Byte.toString((Byte)value); break;
		case BOOLEAN: 
			result=value.toString(); break;
		case DATE: 
			// java.sql.Date extends java.util.Date, so the first branch takes both. DATE and
			// CALENDAR give epoch milliseconds: a Date whose getTime() is 1000 gives "1000", which
			// parseValue with a null format turns back into new Date(1000).
			if (value instanceof java.util.Date){
				java.util.Date d = (java.util.Date)value;			
				result=Long.toString(d.getTime());
			} else {
				result=Long.toString(((java.sql.Date)value).getTime());
			}
			break;
		case CALENDAR: 
			Calendar calendar = (Calendar)value;
			java.sql.Date d = new java.sql.Date( calendar.getTime().getTime());
			result=Long.toString(d.getTime());
			break;
		case CLOB:
		case NCLOB:
		case BLOB:	
			result=value.toString();
			break;
		// These are the JDBC escape forms hh:mm:ss and yyyy-mm-dd hh:mm:ss.fffffffff, which
		// Time.valueOf and Timestamp.valueOf in parseValue accept.
		case TIME: result=((Time)value).toString();break;
		case TIMESTAMP: result = ((Timestamp)value).toString();break;
		default: result=value.toString(); break;
		}
		return result;
	}
	
	/**
	 * Parse string value and return object representation of them
	 * @param value string representation of Object
	 * @param dateFormat is null parse date value as long value
	 * @return
	 * @throws ParseException
	 */
	public Object parseValue(String value, SimpleDateFormat dateFormat) throws ParseException{
		// StringUtils.isBlank is true for null, empty and whitespace-only text, so all three give
		// null for every constant.
		if (StringUtils.isBlank(value)) return null;
		Object result;
		switch (this) {
		case STRING: result=value; break;
		case INTEGER: 
		case INT: 
			// Only the part before the first dot is parsed, so "12.7" gives 12 and "-3.9" gives
			// -3, truncated not rounded; ".5" leaves an empty part and throws
			// NumberFormatException.
			String[] numberElements=value.split("\\.");
			result=Integer.parseInt(numberElements[0]); break;
		// Unlike BIGDECIMAL, which trims, these parsers get untrimmed text, so " 5" throws
		// NumberFormatException.
		case LONG: result=Long.parseLong(value); break;
		case SHORT: result=Short.parseShort(value); break;
		case FLOAT: result=Float.parseFloat(value); break;
		case DOUBLE: result=Double.parseDouble(value); break;
		case BIGDECIMAL: result=new BigDecimal(value.trim()); break;
		case BYTE: result=Byte.parseByte(value); break;
		case BOOLEAN: result=value; break;
		case DATE: 
			// Without a format the text must be epoch milliseconds; CALENDAR follows the same rule
			// into a default-zone Calendar.
			if (dateFormat!=null) result=dateFormat.parse(value);
			else result=new Date(Long.parseLong(value));
			break;
		case CALENDAR: 
			Calendar calendar = Calendar.getInstance();
			if (dateFormat!=null) calendar.setTime(dateFormat.parse(value));
			else calendar.setTime(new Date(Long.parseLong(value)));
			result=calendar;
			break;
		case CLOB:			
		case NCLOB:
		case BLOB:
			throw new IllegalArgumentException("Brak wsparcia dla parsowania pol typu LOB");
		// Text not in the JDBC escape form throws IllegalArgumentException.
		case TIME: result=Time.valueOf(value);break;
		case TIMESTAMP: result=Timestamp.valueOf(value);break;
		default: result=value.toString(); break;
		}
		return result;
	}
	/**
	 * Returns data type (as declaration in DDL statement for creating new table) for point dialect
	 * @param dialect - type of SQL dialect
	 * @return
	 */
	public String getCreationType(Dialect dialect){
		String result;
		// ORACLE and every other dialect differ only in text types: VARCHAR2(4000) and VARCHAR2(5)
		// versus VARCHAR(255) and VARCHAR(5). In both, BYTE is stored as INTEGER, SHORT as NUMBER,
		// TIME as DATE.
		switch (dialect) {
		case ORACLE:
			switch (this) {
			case STRING: result = "VARCHAR2(4000)"; break;
			case INTEGER: 
			case INT: 
			case BYTE:
				result = "INTEGER"; break;
			case LONG: 
			case SHORT: 
			case FLOAT: 
			case DOUBLE: 
			case BIGDECIMAL: 
				result = "NUMBER"; break;
			case BOOLEAN: result = "VARCHAR2(5)"; break;
			case DATE: 
			case CALENDAR: 
			case TIME: 
				result = "DATE"; break;
			case CLOB:
			case NCLOB:
				result = "CLOB"; break;
			case BLOB:  
				result = "BLOB"; break;
			case TIMESTAMP: result = "TIMESTAMP"; break;
			default: result = null; break;
			}
			break;
		default:
			switch (this) {
			case STRING: result = "VARCHAR(255)"; break;
			case INTEGER: 
			case INT: 
			case BYTE:
				result = "INTEGER"; break;
			case LONG: 
			case SHORT: 
			case FLOAT: 
			case DOUBLE: 
			case BIGDECIMAL: 
				result = "NUMBER"; break;
			case BOOLEAN: result = "VARCHAR(5)"; break;
			case DATE: 
			case CALENDAR: 
			case TIME: 
				result = "DATE"; break;
			case CLOB:
			case NCLOB:
				result = "CLOB"; break;
			case BLOB:  
				result = "BLOB"; break;
			case TIMESTAMP: result = "TIMESTAMP"; break;
			default: result = null; break;
			}
			break;
		}
		return result;
		
	}
	
	/**
	 * Returns java.class for this SQLType
	 * @return
	 */
	public Class<?> getObjectClass(){
		Class<?> result;
		// INTEGER and INT both give Integer.class, which get maps back to INTEGER, not INT; DATE
		// gives java.sql.Date, which get maps back to DATE.
		switch (this) {
		case STRING: result=String.class; break;
		case INTEGER: 
		case INT: 
			result=Integer.class; break;
		case LONG: result=Long.class; break;
		case SHORT: result=Short.class; break;
		case FLOAT: result=Float.class; break;
		case DOUBLE: result=Double.class; break;
		case BIGDECIMAL: result=BigDecimal.class; break;
		case BYTE: result=Byte.class; break;
		case BOOLEAN: result=Boolean.class; break;
		case DATE: result=java.sql.Date.class; break;
		case CALENDAR: result=Calendar.class; break;
		case CLOB: result=Clob.class; break;
		case NCLOB: result=NClob.class; break;
		case BLOB: result=Blob.class; break;
		case TIME: result = Time.class; break;
		case TIMESTAMP: result = Timestamp.class; break;
		default: result=Object.class; break;
		}
		return result;
	}
}
