package pl.meldetix.scjdbc4jpa.jdbc;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.meldetix.scjdbc4jpa.jdbc.beans.JDBCColumnDesc;
import pl.meldetix.scjdbc4jpa.jdbc.beans.JDBCKeyDesc;
import pl.meldetix.scjdbc4jpa.jdbc.exceptions.BindParamException;
import pl.meldetix.scjdbc4jpa.jdbc.types.SimpleSQLType;
import pl.meldetix.scjdbc4jpa.jdbc.utils.JDBCEntityValueParser;
import pl.meldetix.scjdbc4jpa.jdbc.where.BindParam;
import pl.meldetix.scjdbc4jpa.jdbc.where.BindParams;
import pl.meldetix.scjdbc4jpa.jdbc.where.ConditionClauseSimple;
import pl.meldetix.scjdbc4jpa.jdbc.where.ConditionClauseSupport;
import pl.meldetix.scjdbc4jpa.jdbc.where.ConditionOperator;
import pl.meldetix.scjdbc4jpa.jdbc.where.ConditionParam;

/**
 * Implementacja klauli SQL WHERE.<br>
 * Klauzula przygotowywana jest "in-memory" w jednym buforze<br> 
 * Dostepne klauzule:<br> 
 * <ul>
 * 	<li>$PROP = ?</li>
 * 	<li>$PROP IN (?,...)</li>
 * 	<li>$PROP LIKE ?</li>
 * 	<li>$PROP BETWEEN ? AND ?</li>
 * 	<li>(expr1 OR|AND expr2 ...) (zagniezdzona)</li>
 * </ul>
 */
public class WhereClause implements _IClause, Serializable {
    
	private static final long serialVersionUID = -7307968594304256779L;

	private static final Logger logger = LoggerFactory.getLogger(WhereClause.class);

	private final Vector<ConditionClauseSupport> conditionsList; 
	private final ConditionClauseSupport[] conditionsArray;
	private final StringBuffer clause;
	private final Vector<BindParam> bindParams;
	
	public WhereClause(JDBCKeyDesc pk, Object id) {
		this(getKeyCondition(pk, id));
	}
	
	public WhereClause(JDBCKeyDesc pk) {
		this(getKeyCondition(pk));
	}
	
	/**
	 * Tworzy klauzulę wyszukiwania na bazie listy warunków.<br>
	 * Warunki zastosowane zostaną w kolejnosci takiej jak ujęte w <tt>conditions</tt>
	 * @param conditions lista obiektów warunków
	 */
	public WhereClause(Vector<ConditionClauseSupport> conditions) {
		// Null or empty input is rejected, so createClause always emits at least one condition
		// after WHERE.
		if (conditions == null || conditions.isEmpty())
			throw new IllegalArgumentException("Lista warunkow wyszukiwania nie moze byc pusta");

		// The clause text and bind parameters are computed once in this constructor. Later changes
		// to the vector or array do not alter them.
		this.conditionsList = conditions;
		this.conditionsArray = new ConditionClauseSupport[this.conditionsList.size()];
		int i = 0;
		for (ConditionClauseSupport cond : this.conditionsList) {
			this.conditionsArray[i] = cond;
			i++;
		}
		// The clause must be built from the array, which is filled just above, before the bind
		// parameters are derived from the same order.
		this.clause = createClause();
		this.bindParams = createBindParams();
	}
	
	/**
	 * Tworzy klauzulę wyszukiwania na bazie listy warunków.<br>
	 * Warunki zastosowane zostaną w kolejnosci takiej jak ujęte w <tt>conditions</tt>
	 * @param conditions tablica obiektów warunków
	 */
	public WhereClause(ConditionClauseSupport[] conditions) {
		if ( (conditions == null) || (conditions.length == 0) )
			throw new IllegalArgumentException("Lista warunkow wyszukiwania nie moze byc pusta");

		this.conditionsArray = conditions;
		this.conditionsList = new Vector<>(this.conditionsArray.length);
		for (ConditionClauseSupport cond : this.conditionsArray) {
			this.conditionsList.add(cond);
		}
		this.clause = createClause();
		this.bindParams = createBindParams();
	}
	
	/**
	 * Na podstawie warunków tworzy i zwraca kolekcje parametrów bindowania.
	 * @return Kolekcja parametrów bindowania
	 */
	private Vector<BindParam> createBindParams() {
		// JDBC parameter indexes are 1-based.
		int parameterIndex = 1;
		
		Vector<BindParam> bindParams = new Vector<>();
		ConditionParam[] params = new ConditionParam[this.conditionsArray.length];
		for (int i=0; i<this.conditionsArray.length; i++) {
			params[i] = this.conditionsArray[i].getParam();
		}
		// The returned next index is not needed here. Only the collected bind parameters are used.
		parameterIndex = bindValues(parameterIndex, bindParams, params);
		return bindParams;
	}
	
	/**
	 * Metoda inicjuje natywna klauzulę
	 * @return klauzula NATIVE SQL
	 */
	private StringBuffer createClause() {
		StringBuffer out = new StringBuffer("WHERE");
		for (int i=0; i<this.conditionsArray.length; i++) {
			String subClause = this.conditionsArray[i].getClause();
			// The first condition loses its leading logical operator so that the text reads "WHERE
			// expr" and not "WHERE AND expr". Any subclause not starting with the AND prefix is
			// cut by the length of the OR prefix.
			if (i == 0) {
				if (subClause.startsWith(ConditionOperator.AND.getOperator())) {
					subClause = subClause.substring(ConditionOperator.AND.getOperator().length());
				}
				else {
					subClause = subClause.substring(ConditionOperator.OR.getOperator().length());
				}
			}
			else {
				// Later conditions keep their own operator prefix and are joined with a single
				// space.
				out.append(" ");					
			}
			out.append(subClause);					
		}
		return out;
	}
	

	/**
	 * Jako że każdy z wewnetrznych obiektów typu <tt>ConditionClauseSupport</tt>
	 * moze byc <b>(expr1 OR|AND expr2 ...)</b> kolejnoc musi byc robiona od
	 * pierwszego elementu, a nie mozna przewidziec jak to sie robi w 
	 * klauzulach zagniezdzonych.
	 * @return warunki wyszukiwania
	 */
	public Vector<ConditionClauseSupport> getConditionsList() {
		return conditionsList;
	}

	public ConditionClauseSupport[] getConditionsArray() {
		return conditionsArray;
	}

	/**
	 * @return klauzula NATIVE SQL
	 */
	@Override
	public String getClause() {
		return this.clause.toString();
	}

	/**
	 * Ustawia wartosci szukanych wartosci (param.getParamValue()) w kolekcji parametrów bindowania
	 * @param params parametry bindowania
	 * @return wszystkie parametry bindowania (this.bindParams). UWAGA: na potrzeby zapytań niestandardowych 
	 */
	public Vector<BindParam> setBindParams(BindParam[] params) {
		for (BindParam param : params) {
			// A parameter is found by position (index minus 1) in the internal list, so indexes
			// must lie between 1 and the number of bind parameters. Otherwise Vector throws.
			BindParam exists = this.bindParams.get(param.getParameterIndex()-1);
			// Only the value is replaced. A type mismatch at the same position fails, so the
			// prepared clause and its binds stay consistent.
			if (!exists.getType().equals(param.getType())) {
				throw new BindParamException("Parametry na tej samej pozycji [" + param.getParameterIndex() + "] nie maja zgodnego typu. Jest " + param.getType() + ", a powinien byc " + exists.getType());
			}
			// This changes the shared internal BindParam objects in place.
			exists.setParamValue(param.getParamValue());
		}
		return this.bindParams;
	}
	
	/**
	 * Zwraca wewnetrzną kolekcję obiektów typu BindParam <b>(!!!)</b> przeznaczona do bindowania parametrów
	 * @return wewnetrzna kolekcja obiektów typu BindParam
	 */
	public Vector<BindParam> getBindParams() {
		return this.bindParams;
	}

	/**
	 * Metoda do rekurencyjnego przeliczania hierarchi zanegiezdzonych warunków {@link ConditionParam}.
	 * @param parameterIndex indeks binda JDBC (startowo 1 ...)
	 * @param bindParams kolekcja, do której dodawane są parametry bindowania
	 * @param params grupa warunków zazwyczaj najwyższego poziomu
	 * @return kolejny parameterIndex do przeliczenia indeksu binda JDBC
	 */
	private int bindValues(int parameterIndex, Vector<BindParam> bindParams, ConditionParam[] params) {
		// Indexes are handed out in the same order as the conditions appear in the clause text, so
		// each placeholder "?" gets the matching value.
		for (int i=0; i<params.length; i++) {
			ConditionParam param = params[i];
			switch (param.getType()) {
				case SIMPLE:
				case SIMPLEfx:
				case LIKE:
				case IN:
					// A condition whose value is not bound uses no placeholder and takes no index.
					if (param.isBindedValue()) {
						parameterIndex = bindParam(parameterIndex, bindParams, param.getFieldType(), param.getValue());
					}
					break;
				case RANGE:
				case RANGEfx:
					if (param.isBindedValue()) {
						// A range uses two consecutive indexes: the lower bound first, then the
						// upper bound.
						parameterIndex = bindParam(parameterIndex, bindParams, param.getFieldType(), param.getLowerBound());
						parameterIndex = bindParam(parameterIndex, bindParams, param.getFieldType(), param.getUpperBound());
					}
					break;
				case BOOL:
					// For nested groups, recursion continues numbering from the current index, so
					// the nested binds stay in text order.
					parameterIndex = bindValues(parameterIndex, bindParams, params[i].getParams());
					break;
				default:
					break;
			}
		}
		return parameterIndex;
	}

	/**
	 * @param parameterIndex
	 * @param bindParams
	 * @param type
	 * @param paramValue
	 * @return kolejny indeks binda
	 */
	private int bindParam(int parameterIndex, Vector<BindParam> bindParams, SimpleSQLType type, Object paramValue) {
		// An array value (the IN case) expands into one bind per element. For example, three
		// values starting at index 2 take indexes 2, 3 and 4, and 5 is returned. A null value
		// counts as a single bind.
		if ( (paramValue != null) && (paramValue.getClass().isArray()) ) {
			// specjalny przypadek IN
			for (Object val : (Object[]) paramValue) {
				bindParams.add(new BindParam(parameterIndex, type, val));
				parameterIndex++;
			}
		}
		else {
			// standardowe podstawienie
			bindParams.add(new BindParam(parameterIndex, type, paramValue));
			parameterIndex++;
		}
		return parameterIndex;
	}
	
	/**
	 * Tworzy warunki logiczne (AND) dla kolejnych kolumn klucza,
	 * z wartosciami odczytanymi z <tt>keyValue</tt>.
	 * @param key deskryptor klucza
	 * @param keyValue wartosc klucza
	 * @return tablica obiektów typu {@link ConditionClauseSupport} do bindowania
	 */
	public static ConditionClauseSupport[] getKeyCondition(JDBCKeyDesc key, Object keyValue) {
		// Key positions are used directly as array indexes, so they must run from 0 to the column
		// count minus 1.
		ConditionClauseSupport[] conditionClauses = new ConditionClauseSupport[key.getColumns().size()];
		try {
			Hashtable<JDBCColumnDesc, Object> keyMap = JDBCEntityValueParser.readKeyObject(key, keyValue);
			// Hashtable key order is not fixed. Placing each condition by its position keeps the
			// key column order regardless of the enumeration.
			Enumeration<Integer> positions = key.getColumns().keys();
			while (positions.hasMoreElements()) {
				Integer position = positions.nextElement();
				JDBCColumnDesc column = key.getColumn(position);
				// Every key column is joined with AND. The leading AND of the first one is removed
				// later in createClause.
				conditionClauses[position] = new ConditionClauseSimple(ConditionOperator.AND, column, keyMap.get(column), true);
				if (logger.isTraceEnabled())
					logger.trace("Kolumna [{}]:\n {}\n Value: {}", position, column.toString(), keyMap.get(column));
			}
			return conditionClauses;
		} catch (IllegalArgumentException e) {
			throw new BindParamException("Problem z pobraniem wartosci klucza.", e);
		} catch (SecurityException e) {
			throw new BindParamException("Problem z pobraniem wartosci klucza.", e);
		} catch (IllegalAccessException e) {
			throw new BindParamException("Problem z pobraniem wartosci klucza.", e);
		} catch (InvocationTargetException e) {
			throw new BindParamException("Problem z pobraniem wartosci klucza.", e);
		}
	}

	/**
	 * Zwraca obiekty warunków logicznych ( {@link ConditionClauseSimple} ) z pustą (null) wartością na podstawie deskryptora klucza głownego.<br>
	 * Metoda jest używana na potrzeby kodu generycznego, gdzie zachodzi potrzeba wygenerowania poprawnej klauzuli WHERE na podstawie diagnostyki
	 * encji bez jakiejkolwiek znajomości wartości.
	 * @param key deskryptor klucza głownego
	 * @return tablica obiektów typu {@link ConditionClauseSupport} gotowych do bindowania
	 */
	public static ConditionClauseSupport[] getKeyCondition(JDBCKeyDesc key) {
		ConditionClauseSupport[] conditionClauses = new ConditionClauseSupport[key.getColumns().size()];
		try {
			Enumeration<Integer> positions = key.getColumns().keys();
			while (positions.hasMoreElements()) {
				Integer position = positions.nextElement();
				JDBCColumnDesc column = key.getColumn(position);
				// A null value still yields a bound condition, so the WHERE text has a placeholder
				// for every key column.
				conditionClauses[position] = new ConditionClauseSimple(ConditionOperator.AND, column, null, true);
				if (logger.isTraceEnabled())
					logger.trace("Kolumna [{}]:\n {}\n Value: {}", position, column.toString(), "NULL");
			}
			return conditionClauses;
		} catch (IllegalArgumentException e) {
			throw new BindParamException("Problem z pobraniem wartosci klucza.", e);
		} catch (SecurityException e) {
			throw new BindParamException("Problem z pobraniem wartosci klucza.", e);
		}
	}
	
	/**
	 * Tworzy obiekt binda dla parametru typu prostego 
	 * @param parameterIndex
	 * @param column
	 * @param paramValue
	 * @return obiekt binda
	 */
	public static BindParam createBindParam(int parameterIndex, JDBCColumnDesc column, Object paramValue) {
		return new BindParam(parameterIndex, SimpleSQLType.get(column.getColumnType()), paramValue);		
	}

	
	/**<pre>
	 * Tworzy obiekt binda dla parametru typu złożonego (ang. compund, combine primary key).<br>
	 * Na podstawie obiektu <tt>paramValue</tt> tworzy obiekty binda z kolejnymi wartosciami klucza złożonego.
	 * </pre>
	 * @param parameterIndex
	 * @param key
	 * @param paramValue
	 * @return obiekt <tt>BindParams</tt> z odpowiednią liczbą <tt>BindParam</tt> (odpowiednia liczba elementów klucza zloźonego)
	 * @throws BindParamException 
	 */
	public static BindParams createBindParams(int parameterIndex, JDBCKeyDesc key, Object paramValue) {

		BindParam[] params = new BindParam[key.getColumns().size()];
		int startParameterIndex = parameterIndex;
		try {
			Hashtable<JDBCColumnDesc, Object> keyMap = JDBCEntityValueParser.readKeyObject(key, paramValue);
			Enumeration<Integer> positions = key.getColumns().keys();
			while (positions.hasMoreElements()) {
				Integer position = positions.nextElement();
				JDBCColumnDesc column = key.getColumn(position);
				// The bind index is derived from the column position, not from the loop count. For
				// example, a start of 3 with two columns gives indexes 3 and 4.
				int parameterIndexPosition = startParameterIndex + position;
				params[position] = new BindParam(parameterIndexPosition, SimpleSQLType.get(column.getColumnType()), keyMap.get(column));
				if (logger.isTraceEnabled())
					logger.trace("Kolumna [position: {}, parameterIndexPosition: {}]:\n {}\n Value: {}", position, parameterIndexPosition, column.toString(), keyMap.get(column));
				// The counter is advanced once fewer than the column count, so the returned index
				// is the last one used, not the next free one. With a start of 3 and two columns
				// it is 4.
				if (positions.hasMoreElements())
					parameterIndex++;
			}
			
			return new BindParams(parameterIndex, params);
			
		} catch (IllegalArgumentException e) {
			throw new BindParamException("Problem z pobraniem wartosci klucza.", e);
		} catch (SecurityException e) {
			throw new BindParamException("Problem z pobraniem wartosci klucza.", e);
		} catch (IllegalAccessException e) {
			throw new BindParamException("Problem z pobraniem wartosci klucza.", e);
		} catch (InvocationTargetException e) {
			throw new BindParamException("Problem z pobraniem wartosci klucza.", e);
		}
	}
}
