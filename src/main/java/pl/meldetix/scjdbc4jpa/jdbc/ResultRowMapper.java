package pl.meldetix.scjdbc4jpa.jdbc;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.meldetix.paging.PagingParams;
import pl.meldetix.paging.PagingParamsReadOnly;
import pl.meldetix.paging.ResultMessage;
import pl.meldetix.scjdbc4jpa.config.LoadJdbcConfiguration;
import pl.meldetix.scjdbc4jpa.jdbc.beans.JDBCColumnDesc;
import pl.meldetix.scjdbc4jpa.jdbc.beans.JDBCTableDesc;
import pl.meldetix.scjdbc4jpa.jdbc.sql.functions._IFunction;
import pl.meldetix.scjdbc4jpa.jdbc.types.SimpleSQLType;

/**
 * Klasa odwzorowująca wiersze wyniku w obiekcie zwracanym przez zapytanie SQL
 * do wynikających z encji struktur danych i gdzie to konieczne tworząca na ich
 * podstawie bean'y.
 * 
 */
public class ResultRowMapper implements Serializable {

	private static final long serialVersionUID = 67609119670762533L;

	private final static Logger logger = LoggerFactory
			.getLogger(ResultRowMapper.class);

	/**
	 * Opis struktury rezultatu. Na jego podstawie budowane sa wynikowe POJO.
	 */
	private final JDBCTableDesc tableDescription;

	/**
	 * Lista przetworzonych wierszy.
	 */
	private final SortedMap<Integer, ResultRow> rows;

	/**
	 * Flaga decydujaca, czy w danych wynikowych maja byc generowane beany dla
	 * wierszy.
	 */
	private final boolean createEntityObject;

	/**
	 * Typ wyniku. Okresla dopuszczalna liczbe wierszy.
	 */
	private final ResultType resultType;

	/**
	 * Czy ilosc wynikow przekroczyla dopuszczalna granice?
	 */
	private boolean hasMoreResultRows = false;

	private Integer lastRowPosition = 1;

	private Integer startRowPosition = 1;

	private final PagingParams pagingParams;

	private final Hashtable<String, _IFunction> functions;

	/**
	 * Builds a view over rows that are already mapped. The result type is always RESTRICTED here,
	 * so the UNLIMITED branch below never runs in this constructor.
	 */
	protected ResultRowMapper(final JDBCTableDesc tableDescription,
			final SortedMap<Integer, ResultRow> rows, final boolean createEntityObject,
			Integer startPosition, PagingParams pagingParams,
			Hashtable<String, _IFunction> functions) {

		this.tableDescription = tableDescription;
		this.createEntityObject = createEntityObject;
		this.functions = functions;

		this.resultType = ResultType.RESTRICTED;

		if (pagingParams == null) {
			// Falls back to the configured paging defaults when none are given.
			pagingParams = LoadJdbcConfiguration.getPagingParams(null);
		}

		if (startPosition == null) {
			startPosition = 1;
		}
		this.startRowPosition = startPosition;

		logger.trace("Startowa pozycja wiersza: {}", this.startRowPosition);

		// Window size is maxCount minus offset, e.g. maxCount 100 and offset 20 gives 80 rows.
		int resultMaxRowSize = pagingParams.getMaxCount()
				- pagingParams.getOffset();

		logger.trace("Maksymalna liczba wierszy: {}", resultMaxRowSize);

		switch (this.resultType) {
		case UNLIMITED:
			resultMaxRowSize = ResultType.UNLIMITED_RESULT_SIZE;
			pagingParams.setMaxCount(resultMaxRowSize);
			break;
		}

		// Works on a copy, so the caller's object keeps its page value.
		PagingParams tmpPagingParams = pagingParams.copy();
		tmpPagingParams.setPage(pagingParams.getMinimalPage());
		this.pagingParams = new PagingParamsReadOnly(tmpPagingParams);

		// Example: start 1 and window size 80 gives endPosition 80; with 95 rows there are more
		// rows and the last position is 80.
		final int endPosition = this.startRowPosition + resultMaxRowSize - 1;

		this.hasMoreResultRows = (endPosition < rows.size());
		if (hasMoreResultRows) {
			this.lastRowPosition = endPosition;
		} else {
			this.lastRowPosition = rows.size();
		}

		logger.trace("Ostatnia pozycja wiersza: {}", this.lastRowPosition);

		// The upper bound of subMap is exclusive, hence the +1.
		this.rows = rows.subMap(this.startRowPosition,
				this.lastRowPosition + 1);
	}

	/**
	 * Standardowy konstruktor.
	 * 
	 * @param tableDescription
	 *            Encja opisująca docelową strukturę obiektu.
	 * @param rs
	 *            Skrol z danymi
	 * @param startPosition
	 *            Od którego wiersza wyniku ma sie rozpocząć analiza
	 * @param endPosition
	 *            Którym wierszem wyniku ma sie zakończyć analiza
	 * @param pagingParams
	 *            Parametry stronnicowania
	 * @param functions
	 *            Lista bindowanych funkcji
	 * @param columnsToUse
	 *            Rekomendowany zestaw kolumn ktorymi wypelnimy wynikowe dane
	 * @param resultType
	 *            Typ wyniku. Okresla dopuszczalna liczbe wierszy.
	 * @throws SQLException
	 * @throws InstantiationException
	 * @throws SecurityException
	 * @throws NoSuchMethodException
	 * @throws IllegalArgumentException
	 * @throws InvocationTargetException
	 * @throws IllegalAccessException
	 */
	protected ResultRowMapper(final JDBCTableDesc tableDescription, ResultSet rs,
			boolean createEntityObject, Integer startPosition,
			Integer endPosition, PagingParams pagingParams,
			Hashtable<String, _IFunction> functions, final String[] columnsToUse,
			final ResultType resultType) throws SQLException,
			InstantiationException, IllegalAccessException, SecurityException,
			NoSuchMethodException, IllegalArgumentException,
			InvocationTargetException {

		this.tableDescription = tableDescription;
		this.rows = new TreeMap<Integer, ResultRow>();
		this.createEntityObject = createEntityObject;
		this.functions = functions;

		this.resultType = resultType;

		if (pagingParams == null) {
			pagingParams = LoadJdbcConfiguration.getPagingParams(null);
		}

		boolean rsNext = false;

		// With no start position the cursor moves to the first row; otherwise it is placed on that
		// row directly, which needs a scrollable ResultSet.
		if (startPosition == null) {
			startPosition = 1;
			rsNext = rs.next();
		} else {
			rsNext = rs.absolute(startPosition);
		}

		this.startRowPosition = startPosition;
		logger.debug("Pozycja startu {}...", this.startRowPosition);

		int resultMaxRowSize = pagingParams.getMaxCount()
				- pagingParams.getOffset();
		switch (this.resultType) {
		case UNLIMITED:
			resultMaxRowSize = ResultType.UNLIMITED_RESULT_SIZE;
			// This changes the caller's pagingParams before they are copied below.
			pagingParams.setMaxCount(resultMaxRowSize);
			break;
		}

		logger.trace("Maksymalna liczba wierszy: {}", resultMaxRowSize);

		// Works on a copy, so the caller's object keeps its page value.
		PagingParams tmpPagingParams = pagingParams.copy();
		tmpPagingParams.setPage(pagingParams.getMinimalPage());
		this.pagingParams = new PagingParamsReadOnly(tmpPagingParams);

		final Class<?> clazz = this.tableDescription.getEntityClass();

		logger.debug("Klasa encji {}...", clazz.getName());

		if (logger.isDebugEnabled() && createEntityObject) {
			logger.debug("Beda dostepne obiekty encji dla klasy {}", clazz);
		}

		// An empty ResultSet, or a start beyond its end, leaves no rows; lastRowPosition then
		// keeps its initial value of 1.
		if (!rsNext) {
			return;
		}

		int rowcounter = 1;
		while (rsNext) {
			Hashtable<String, Object> columns = new Hashtable<String, Object>();

			// Explicit columns take precedence. Without them, all sorted columns are read only
			// when entities are requested; otherwise no table columns are read, only function
			// results.
			final String[] sortedLinks = columnsToUse != null
					&& columnsToUse.length > 0 ? columnsToUse
					: (createEntityObject ? this.tableDescription
							.getSortedDbColumnNames() : ArrayUtils.EMPTY_STRING_ARRAY);

			for (int i = 0; i < sortedLinks.length; i++) {
				final JDBCColumnDesc col = this.tableDescription
						.getColumnByDbColumnName(sortedLinks[i]);

				final String entityFieldName = col.getEntityFieldName();

				final SimpleSQLType type = SimpleSQLType.get(col.getColumnType());

				if (type != null) {
					Object colVal = type.getValue(rs,
							StringUtils.isNotBlank(col.getAlias()) ? col
									.getAlias() : col.getName());

					// Null values are not stored, because Hashtable rejects null values; a missing
					// key therefore means a SQL NULL.
					if (colVal != null) {
						columns.put(entityFieldName, colVal);
					}
				} else if (logger.isTraceEnabled()) {
					logger.warn(
							"Nie udalo sie zidentyfikowac typu SQL dla kolumny {} ({})",
							col.getName(), col.getColumnType());
				}
			}

			if (this.functions != null && !this.functions.isEmpty()) {
				Enumeration<_IFunction> functionListElements = functions
						.elements();
				while (functionListElements.hasMoreElements()) {
					_IFunction function = functionListElements.nextElement();
					SimpleSQLType type = SimpleSQLType.get(function
							.getReturnType());
					String aliasFunctionName = function.getAlias();
					if (type != null) {
						// Function results are stored under their alias, next to the entity field
						// names, so an alias equal to a field name overwrites that field's value.
						Object colVal = type.getValue(rs, aliasFunctionName);

						if (colVal != null) {
							columns.put(aliasFunctionName, colVal);
						}
					} else if (logger.isTraceEnabled()) {
						logger.warn(
								"Nie udalo sie zidentyfikowac typu SQL dla kolumny reprezentujacej funkcyje {} ({})",
								aliasFunctionName, function.getReturnType());
					}
				}
			}

			// Absolute position in the ResultSet: start 11 and the third row read gives 13.
			this.lastRowPosition = startPosition + rowcounter - 1;

			if (logger.isTraceEnabled()) {
				String firstKey = "n/a";
				String firstValue = "n/a";
				if (!columns.isEmpty()) {
					firstKey = columns.keys().nextElement();
					firstValue = columns.get(firstKey).toString();
				}
				logger.trace("Wiersz nr {}: [{} = {}]", this.lastRowPosition,
						firstKey, firstValue);
			}

			// Rows are keyed from 1 relative to the start position, not by absolute position.
			rows.put(rowcounter, new ResultRow(tableDescription, rowcounter,
					columns, createEntityObject));

			rsNext = rs.next();

			++rowcounter;

			// endPosition is an absolute position, like lastRowPosition. Stopping at it or at the
			// window size marks more rows only when the cursor has moved onto another row.
			if (endPosition != null && this.lastRowPosition >= endPosition) {
				this.hasMoreResultRows = rsNext;
				break;
			} else if (rowcounter > resultMaxRowSize) {
				this.hasMoreResultRows = rsNext;
				if (logger.isTraceEnabled()) {
					logger.warn(
							"Przekroczono maksymalna liczbe zwracanych wynikow: {}",
							resultMaxRowSize);
				}
				break;
			}
		}
	}

	/**
	 * Standardowy konstruktor.
	 * 
	 * @param tableDescription
	 *            Encja opisująca docelową strukturę obiektu.
	 * @param rs
	 *            Skrol z danymi
	 * @param startPosition
	 *            Od którego wiersza wyniku ma sie rozpocząć analiza
	 * @param endPosition
	 *            Którym wierszem wyniku ma sie zakończyć analiza
	 * @param pagingParams
	 *            Parametry stronnicowania
	 * @param functions
	 *            Lista bindowanych funkcji
	 * @param columnsToUse
	 *            Rekomendowany zestaw kolumn ktorymi wypelnimy wynikowe dane
	 * @throws SQLException
	 * @throws InstantiationException
	 * @throws SecurityException
	 * @throws NoSuchMethodException
	 * @throws IllegalArgumentException
	 * @throws InvocationTargetException
	 * @throws IllegalAccessException
	 */
	public ResultRowMapper(final JDBCTableDesc tableDescription, ResultSet rs,
			boolean createEntityObject, Integer startPosition,
			Integer endPosition, PagingParams pagingParams,
			Hashtable<String, _IFunction> functions, final String[] columnsToUse)
			throws SQLException, InstantiationException, IllegalAccessException,
			SecurityException, NoSuchMethodException, IllegalArgumentException,
			InvocationTargetException {

		this(tableDescription, rs, createEntityObject, startPosition,
				endPosition, pagingParams, functions, columnsToUse, ResultType.RESTRICTED);
	}

	/**
	 * 
	 * @param tableDescription
	 *            Encja opisująca docelową strukturę obiektu.
	 * @param rs
	 *            Skrol z danymi
	 * @param startPosition
	 *            Od którego wiersza wyniku ma sie rozpocząć analiza
	 * @param endPosition
	 *            Którym wierszem wyniku ma sie zakończyć analiza
	 * @param pagingParams
	 *            Parametry stronnicowania
	 * @throws SQLException
	 * @throws InstantiationException
	 * @throws SecurityException
	 * @throws NoSuchMethodException
	 * @throws IllegalArgumentException
	 * @throws InvocationTargetException
	 * @throws IllegalAccessException
	 */
	public ResultRowMapper(JDBCTableDesc tableDescription, ResultSet rs,
			Integer startPosition, Integer endPosition,
			PagingParams pagingParams) throws SQLException,
			InstantiationException, IllegalAccessException, SecurityException,
			NoSuchMethodException, IllegalArgumentException,
			InvocationTargetException {

		this(tableDescription, rs, false, startPosition, endPosition,
				pagingParams, null, null);
	}

	/**
	 * 
	 * @param tableDescription
	 *            Encja opisująca docelową strukturę obiektu.
	 * @param rs
	 *            Skrol z danymi
	 * @param createEntityObject
	 *            Czy wiersze mają być reprezenowane jako bean'y (POJO)?
	 * @throws SQLException
	 * @throws InstantiationException
	 * @throws SecurityException
	 * @throws IllegalArgumentException
	 * @throws NoSuchMethodException
	 * @throws InvocationTargetException
	 * @throws IllegalAccessException
	 */
	public ResultRowMapper(JDBCTableDesc tableDescription, ResultSet rs,
			boolean createEntityObject) throws SQLException,
			InstantiationException, IllegalAccessException, SecurityException,
			IllegalArgumentException, NoSuchMethodException,
			InvocationTargetException {

		this(tableDescription, rs, createEntityObject, null, null, null, null,
				null);
	}

	/**
	 * Konstruktor bez bindowanych funkcji i bez stronnicowania z generacja
	 * "danych niskiego poziomu".
	 * 
	 * @param tableDescription
	 *            Encja opisująca docelową strukturę obiektu.
	 * @param rs
	 *            Skrol z danymi
	 * @throws SQLException
	 * @throws InstantiationException
	 * @throws SecurityException
	 * @throws IllegalArgumentException
	 * @throws NoSuchMethodException
	 * @throws InvocationTargetException
	 * @throws IllegalAccessException
	 */
	public ResultRowMapper(JDBCTableDesc tableDescription, ResultSet rs)
			throws SQLException, InstantiationException, IllegalAccessException,
			SecurityException, IllegalArgumentException, NoSuchMethodException,
			InvocationTargetException {

		this(tableDescription, rs, false, null, null, null, null, null);
	}

	/**
	 * Konstruktor ze stronnicowaniem i bindowanymi funkcjami z generacja
	 * "danych niskiego poziomu".
	 * 
	 * @param tableDescription
	 *            Encja opisująca docelową strukturę obiektu.
	 * @param rs
	 *            Skrol z danymi
	 * @param startPosition
	 *            Od którego wiersza wyniku ma sie rozpocząć analiza
	 * @param endPosition
	 *            Którym wierszem wyniku ma sie zakończyć analiza
	 * @param pagingParams
	 *            Parametry stronnicowania
	 * @param functions
	 *            Lista bindowanych funkcji
	 * @param columnsToUse
	 *            Rekomendowany zestaw kolumn ktorymi wypelnimy wynikowe dane
	 * @throws SQLException
	 * @throws InstantiationException
	 * @throws SecurityException
	 * @throws NoSuchMethodException
	 * @throws IllegalArgumentException
	 * @throws InvocationTargetException
	 * @throws IllegalAccessException
	 * */
	public ResultRowMapper(JDBCTableDesc tableDescription, ResultSet rs,
			Integer startPosition, Integer endPosition,
			PagingParams pagingParams, Hashtable<String, _IFunction> functions,
			String[] columnsToUse) throws SQLException, InstantiationException,
			IllegalAccessException, SecurityException, NoSuchMethodException,
			IllegalArgumentException, InvocationTargetException {

		this(tableDescription, rs, false, startPosition, endPosition,
				pagingParams, functions, columnsToUse);
	}

	/**
	 * Konstruktor bez paginacji z generacja danych wysokiego badz niskiego
	 * poziomu (w zaleznosci od podanej flagi createEntityObject).
	 * 
	 * @param tableDescription
	 *            Encja opisująca docelową strukturę obiektu.
	 * @param rs
	 *            Skrol z danymi
	 * @param createEntityObject
	 *            Czy wiersze mają być reprezenowane jako bean'y (POJO)?
	 * @throws SQLException
	 * @throws InstantiationException
	 * @throws SecurityException
	 * @throws IllegalArgumentException
	 * @throws NoSuchMethodException
	 * @throws InvocationTargetException
	 * @throws IllegalAccessException
	 */
	public ResultRowMapper(JDBCTableDesc tableDescription, ResultSet rs,
			boolean createEntityObject, Hashtable<String, _IFunction> functions,
			String[] columnsToUse) throws SQLException, InstantiationException,
			IllegalAccessException, SecurityException, IllegalArgumentException,
			NoSuchMethodException, InvocationTargetException {

		this(tableDescription, rs, createEntityObject, null, null, null,
				functions, columnsToUse);
	}

	/**
	 * Konstruktor bez paginacji z generacja "danych niskiego poziomu".
	 * 
	 * @param tableDescription
	 *            Encja opisująca docelową strukturę obiektu.
	 * @param rs
	 *            Skrol z danymi
	 * @param functions
	 *            Lista bindowanych funkcji
	 * @param columnsToUse
	 *            Rekomendowany zestaw kolumn ktorymi wypelnimy wynikowe dane
	 * 
	 * @throws SQLException
	 * @throws InstantiationException
	 * @throws SecurityException
	 * @throws IllegalArgumentException
	 * @throws NoSuchMethodException
	 * @throws InvocationTargetException
	 * @throws IllegalAccessException
	 */
	public ResultRowMapper(JDBCTableDesc tableDescription, ResultSet rs,
			Hashtable<String, _IFunction> functions, String[] columnsToUse)
			throws SQLException, InstantiationException, IllegalAccessException,
			SecurityException, IllegalArgumentException, NoSuchMethodException,
			InvocationTargetException {

		this(tableDescription, rs, false, null, null, null, functions,
				columnsToUse);
	}

	/**
	 * Pusty czy nie?
	 * 
	 * @return
	 */
	public boolean isEmpty() {
		return this.rows.isEmpty();
	}

	/**
	 * Faktyczna ilosc przetworzonych wierszy
	 * 
	 * @return
	 */
	public int size() {
		// Adds the paging offset, so this counts the rows before the window as well as the rows
		// held.
		return pagingParams.getOffset() + this.rows.size();
	}

	/**
	 * Szczegoly struktury danych
	 * 
	 * @return Parametry zbindowanej tabeli
	 */
	public JDBCTableDesc getTableDescription() {
		return this.tableDescription;
	}

	/**
	 * 
	 * @return Lista parametrow zbindowanych kolumn
	 */
	public List<JDBCColumnDesc> getColumns() {
		List<JDBCColumnDesc> columns = new ArrayList<JDBCColumnDesc>();

		Enumeration<String> columnKeys = this.tableDescription.getColumnKeys();
		while (columnKeys.hasMoreElements()) {
			columns.add(this.tableDescription.getColumn(columnKeys
					.nextElement()));
		}

		return columns;
	}

	/**
	 * 
	 * @return Wyznaczona kolekcja wierszy.
	 */
	public Collection<ResultRow> getRows() {
		return this.rows.values();
	}

	/**
	 * Positions are clamped to the mapped window and then shifted by the offset to match the
	 * relative row keys; a start past the end gives no rows.
	 */
	public Collection<ResultRow> getRows(Integer startPosition,
			Integer endPosition) {

		startPosition = setStartPosition(startPosition);
		endPosition = Math.max(setEndPosition(endPosition), startPosition - 1);

		SortedMap<Integer, ResultRow> subMap = this.rows.subMap(
				startPosition - pagingParams.getOffset(),
				endPosition - pagingParams.getOffset() + 1);
		return subMap.values();
	}

	/**
	 * 
	 * @return Pojedynczy wiersz wyniku.
	 */
	public ResultRow getRow(Integer position) {
		// No clamping here: a position outside the mapped range gives null.
		return this.rows.get(position - pagingParams.getOffset());

	}

	/**
	 * Czy przewidziano mozliwosc wiersza jako bean'a?
	 * 
	 * @return
	 */
	public boolean isCreatedEntityObject() {
		return createEntityObject;
	}

	/**
	 * Ilosc przetworzonych wierszy.
	 * 
	 * @return
	 */
	public int getResultSize() {
		return pagingParams.getOffset() + this.rows.size();
	}

	/**
	 * Mapuje wszystkie przetwarzane wiersze w obiekt wynikowy.
	 * 
	 * @return
	 */
	public QueryResult prepareQueryResult(SelectQuery.QueryCacheInfo queryInfo,
			Integer startPosition, Integer endPosition) {

		logger.trace("Tworze obiekt rezultatu");

		final int resultSize = this.getResultSize();

		logger.trace("Rozmiar rezultatu: {}", resultSize);

		if (resultSize > 0) {

			logger.trace("startPosition: {}, endPosition: {}", startPosition,
					endPosition);
			logger.trace("this.startRowPosition: {}, this.lastRowPosition: {}",
					this.startRowPosition, this.lastRowPosition);

			int start = setStartPosition(startPosition);
			int end = setEndPosition(endPosition);

			logger.trace("start: {}, end: {}", start, end);

			// When the requested range covers the whole result, every row is returned and the
			// message depends on whether rows were cut off; otherwise only the subrange is
			// returned.
			if (resultSize == (end - start + 1)) {

				logger.trace("Pobieramm caly zbior rezultatu: ", getRows()
						.size());

				QueryResult out = new QueryResult(queryInfo, start, end,
						this.startRowPosition, resultSize, this.lastRowPosition,
						this.getRows(),
						hasMoreResultRows ? ResultMessage.FRAGMENT
								: ResultMessage.ALL, pagingParams);
				out.setHasMoreResultRows(hasMoreResultRows);
				return out;
			}

			logger.trace("Rozmiar calego zbioru rezultatu: {}", getRows()
					.size());
			logger.trace(
					"Pobieramm fragment zbioru rezultatu (od {} do {}): {}",
					start, end, getRows(start, end).size());

			QueryResult out = new QueryResult(queryInfo, start, end,
					this.startRowPosition, resultSize, this.lastRowPosition,
					this.getRows(start, end), ResultMessage.FRAGMENT,
					pagingParams);
			out.setHasMoreResultRows(hasMoreResultRows);
			return out;
		} else {
			// No data: all positions are 0 and the row collection is null.
			return new QueryResult(queryInfo, 0, 0, 0, 0, 0, null,
					ResultMessage.NO_DATA_FOUND, pagingParams);
		}
	}

	/**
	 * Limits the end to lastRowPosition; a null end means lastRowPosition.
	 */
	private int setEndPosition(Integer endPosition) {
		final int end = (endPosition != null && endPosition < this.lastRowPosition) ? endPosition
				: this.lastRowPosition;
		return end;
	}

	/**
	 * Raises the start to at least startRowPosition; a null start means startRowPosition.
	 */
	private int setStartPosition(Integer startPosition) {
		final int start = (startPosition != null && startPosition > this.startRowPosition) ? startPosition
				: this.startRowPosition;
		return start;
	}

	public boolean hasMoreResultRows() {
		return hasMoreResultRows;
	}

	public Integer getLastRowPosition() {
		return lastRowPosition;
	}

	public ResultType getResultType() {
		return resultType;
	}

	public PagingParams getPagingParams() {
		return pagingParams;
	}
}
