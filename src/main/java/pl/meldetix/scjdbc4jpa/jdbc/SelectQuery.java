package pl.meldetix.scjdbc4jpa.jdbc;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.meldetix.paging.PagingParams;
import pl.meldetix.scjdbc4jpa.config.LoadJdbcConfiguration;
import pl.meldetix.scjdbc4jpa.jdbc.beans.JDBCColumnDesc;
import pl.meldetix.scjdbc4jpa.jdbc.beans.JDBCKeyDesc;
import pl.meldetix.scjdbc4jpa.jdbc.beans.JDBCTableDesc;
import pl.meldetix.scjdbc4jpa.jdbc.cache.CacheUsage;
import pl.meldetix.scjdbc4jpa.jdbc.cache._IObjectCache;
import pl.meldetix.scjdbc4jpa.jdbc.cache.managers.QueryCacheManager;
import pl.meldetix.scjdbc4jpa.jdbc.cache.managers.QueryCacheType;
import pl.meldetix.scjdbc4jpa.jdbc.exceptions.CreateSQLQueryException;
import pl.meldetix.scjdbc4jpa.jdbc.exceptions.ExecuteSQLQueryException;
import pl.meldetix.scjdbc4jpa.jdbc.exceptions.IdIsNotEmbeddableException;
import pl.meldetix.scjdbc4jpa.jdbc.exceptions.JDBCEntityParserException;
import pl.meldetix.scjdbc4jpa.jdbc.exceptions.ObjectCacheErrorException;
import pl.meldetix.scjdbc4jpa.jdbc.exceptions.ObjectIsNotEntityException;
import pl.meldetix.scjdbc4jpa.jdbc.sql.functions._IFunction;
import pl.meldetix.scjdbc4jpa.jdbc.where.BindParam;

/**
 * Klasa obslugujaca zapytania do bazy danych typu SELECT
 */
public class SelectQuery implements Serializable {
	private static final long serialVersionUID = -8293633552304794460L;
	
	private static final Logger logger = LoggerFactory.getLogger(SelectQuery.class);
	
	private String[] columnsToUse = null;
	private String comment;
	private SelectAfterClause afterSelectClause;
	protected final JDBCTableDesc table;

    /**
     * Parametry stronicowania wyniku zapytania
     */
    protected PagingParams pagingParams;
	private WhereClause whereClause;
	private SortClause sortClause;
	private GroupByClause groupByClause;
	private boolean generateEntityObject = true;
	private boolean useFunctionsOnly = false;
	
	private boolean queryClauseDefinitionIsChanged = false;
	protected QueryClause queryClause;
	
	protected QueryCacheManager queryCacheManager;
	private final Hashtable<String,_IFunction> functions = new Hashtable<String,_IFunction>();
	
	/**
	 * Tworzy zapytanie korzystajac z opisu tabeli
	 * @param cacheUsage dyrektywa uzycia kesza
	 * @param table opis tabeli
	 * @param pagingParams obiekt parametrow stronicowania wyniku zapytania lub wartosc <i>Null</i> (uzyte zostana wartosci globalne z konfiguracji)
	 */
	public SelectQuery(CacheUsage cacheUsage, JDBCTableDesc table, PagingParams pagingParams) {
		// The public constructor always builds its own cache manager of type OVER for this table.
		this(new QueryCacheManager(cacheUsage, table, QueryCacheType.OVER),table,pagingParams);
	}
	
	/**
	 * Tworzy zapytanie korzystajac z opisu tabeli
	 * @param queryCacheManager kesz zapytan
	 * @param table opis tabeli
	 * @param pagingParams obiekt parametrow stronicowania wyniku zapytania lub wartosc <i>Null</i> (uzyte zostana wartosci globalne z konfiguracji)
	 */
	protected SelectQuery(QueryCacheManager queryCacheManager, JDBCTableDesc table, PagingParams pagingParams) {
		this.queryCacheManager = queryCacheManager;
		this.table = table;
        // A null argument falls back to the global paging settings from configuration, so
        // pagingParams is never null after construction.
        this.pagingParams = pagingParams==null ? LoadJdbcConfiguration.getPagingParams(null) : pagingParams;
	}
	
	/**
	 * Zwraca tablice kolumn, ktore maja byc zwrocone w wyniku<br>
	 * <i>Wartosc null lub pusta tablica oznacza wszystkie kolumny tabeli</i>
	 * @return tablica kolumn
	 */
	public String[] getColumnsToUse() {
		return columnsToUse;
	}
	
	/**
	 * Ustawia kolumny (nazwy kolumn w bazie danych), ktore maja byc zwrocone w wyniku
	 * @param columnsToUse tablica kolumn
	 * @return referencja klasy dla kolejneg wywolania
	 */
	public SelectQuery setColumnsToUse(String[] columnsToUse) {
		this.columnsToUse = columnsToUse;
		queryClauseDefinitionIsChanged = true;
		return this;
	}
	
	/**
	 * Ustawia kolumny (nazwy kolumn w bazie danych), ktore maja byc zwrocone w wyniku
	 * @param columnsToUseList zbior kolumn
	 * @return referencja klasy dla kolejnego wywolania
	 */
	public SelectQuery setColumnsToUse(Set<String> columnsToUseList) {
		// The array follows the iteration order of the given set.
		columnsToUse = new String[columnsToUseList.size()];
		int i = 0;
		for (String usedColumnKey : columnsToUseList) {
			columnsToUse[i] = usedColumnKey;
			i++;
		}
		queryClauseDefinitionIsChanged = true;
		return this;
	}
	
	/**
	 * Zwraca komentarz <i>SQL</i> klauzuli zapytania
	 * @return komentarz
	 */
	public String getComment() {
		return comment;
	}
	
	/**
	 * Ustawia komentarz <i>SQL</i> klauzuli zapytania
	 * <i><b>UWAGA:</b> komentarz musi zaczynac sie od /* i konczyc na *&#47;, inaczej zostanie pominiety</i>
	 * @param comment komentarz
	 * @return referencja klasy dla kolejnego wywolania
	 */
	public SelectQuery setComment(String comment) {
		this.comment = comment;
		queryClauseDefinitionIsChanged = true;
		return this;
	}
	
	/**
	 * Zwraca klauzule umieszczana za SELECT
	 * @return klauzula umieszczana za SELECT
	 */
	public SelectAfterClause getAfterSelectClause() {
		return afterSelectClause;
	}
	
	/**
	 * Ustawia klauzule, która będzie uzyta za SELECTem
	 * @param afterSelectClause klauzula umieszczana za SELECT
	 * <i><b>UWAGA:</b> brak walidacji. Sprawdz poprawnosc składni ręcznie</i>
	 * @return referencja klasy dla kolejnego wywolania
	 */
	public SelectQuery setAfterSelectClause(SelectAfterClause afterSelectClause) {
		this.afterSelectClause = afterSelectClause;
		queryClauseDefinitionIsChanged = true;
		return this;
	}
	
	/**
	 * Zwraca klauzulę <i>WHERE</i>
	 * @return klauzula <i>WHERE</i>
	 */
	public WhereClause getWhereClause() {
		return whereClause;
	}
	
	/**
	 * Ustawia klauzulę <i>WHERE</i>
	 * @param where klauzula <i>WHERE</i>
	 * @return referencja klasy dla kolejnego wywolania
	 */
	public SelectQuery setWhereClause(WhereClause where) {
		// WHERE, ORDER BY and GROUP BY setters do not set the changed flag, because create appends
		// them on every call.
		this.whereClause = where;
		return this;
	}
	
	/**
	 * Zwraca dane tablicy
	 * @return dane tablicy
	 */
	public JDBCTableDesc getTable() {
		return table;
	}
	
	/**
	 * Wygeneruj zapytanie
	 * @return referencja klasy dla kolejnego wywolania
	 * @throws ObjectIsNotEntityException 
	 * @throws JDBCEntityParserException 
	 * @throws IdIsNotEmbeddableException 
	 * @throws CreateSQLQueryException 
	 */
	public SelectQuery create() throws ObjectIsNotEntityException, JDBCEntityParserException, IdIsNotEmbeddableException, CreateSQLQueryException {
		// The base SELECT ... FROM ... JOIN text is rebuilt only on first use or after a setter
		// marked the definition as changed; WHERE, GROUP BY and ORDER BY are appended below on
		// every call, so changing them needs no flag.
		if (queryClause==null || queryClauseDefinitionIsChanged) {
			//Budujemy klauzule bazowa zawierajaca w sobie JOINy i pola
			StringBuffer queryClause = new StringBuffer("SELECT ");
			if (afterSelectClause!=null) {
				queryClause.append(afterSelectClause.toString()+" ");
			}
			if (StringUtils.isNotBlank(comment) && comment.startsWith("/*") && comment.endsWith("*/")) {
				queryClause.append(comment+" ");
			}
			boolean funcitonsAreDefined = false;
			
			if (functions!=null && !functions.isEmpty()) {
				// Wygeneruj funkcje
				Enumeration<_IFunction> functionList = functions.elements();
				int functionCounter = 0;
				while (functionList.hasMoreElements()) {
					_IFunction function = functionList.nextElement();
					String  columnClause = "";
					// Items come from a Hashtable, so their order in the SELECT list is not the
					// order in which they were added; only the first one gets a leading space
					// instead of a comma.
					columnClause = (functionCounter!=0 ? "," : " ") + function.getClause() + " as " + function.getAlias();
					queryClause.append("\n  "+columnClause);
					logger.trace("Dodalem klauzule funkcji: {}",columnClause);
					functionCounter++;
				}
				funcitonsAreDefined = (functionCounter!=0);
			}

			//Dodaj pola z wybranej tabeli
			String[] sortedLinks = (columnsToUse!=null && columnsToUse.length>0)
					? columnsToUse
					: (funcitonsAreDefined && this.isUseFunctionsOnly())
								? ArrayUtils.EMPTY_STRING_ARRAY
								: table.getSortedDbColumnNames();
				
			for (int i=0; i<sortedLinks.length; i++) {
				JDBCColumnDesc column = table.getColumnByDbColumnName(sortedLinks[i]);
				//Pomijaj wszystko co nie jest kolumna
				String columnClause = "";
				// When functions were already written, even the first column needs a comma, since
				// it continues the function list.
				String prefix = (i==0 && !funcitonsAreDefined) ? " " : ",";
				// Columns whose source is neither FOREIGN nor MAIN add nothing to the SELECT list,
				// but the trace below still runs with an empty clause.
				switch (column.getSource()) {
					case FOREIGN:
						// FOREIGN columns are written without a table alias prefix, unlike MAIN
						// columns below.
						columnClause = prefix+column.getName()+(StringUtils.isNotBlank(column.getAlias()) ? " as "+column.getAlias() : "");
						queryClause.append("\n  "+columnClause);
						break;
					case MAIN:
						columnClause =  prefix + (StringUtils.isNotBlank(column.getTable().getAlias()) ? column.getTable().getAlias()+"." : "") + 
								column.getName() + (StringUtils.isNotBlank(column.getAlias()) ? " as "+column.getAlias() : "");
						queryClause.append("\n  "+columnClause);
						break;
					default:
						break;
				}
				logger.trace("Dodalem klauzule kolumny: {}",columnClause);
			}
			queryClause.append("\n FROM "+table.getName()+(StringUtils.isNotBlank(table.getAlias()) ? " "+table.getAlias() : ""));
			// Doajemy informacje o tabelach dolaczonych
			List<JDBCKeyDesc> foreignKeys = table.getSortedForeignKeys();
			if (!foreignKeys.isEmpty()) {
				for (JDBCKeyDesc foreignKey : foreignKeys) {
					JDBCTableDesc joinedTable = table.getJoinedTable(foreignKey);
					StringBuffer onClause = new StringBuffer();
					// The foreign key columns are paired by position with the primary key columns
					// of the joined table, so both keys must list their columns in matching order
					// and with equal counts.
					for (int position=0; position<foreignKey.getColumns().size(); position++) {
						JDBCColumnDesc mainColumn = foreignKey.getColumn(position);
						JDBCColumnDesc dbReferencedColumn = joinedTable.getPrimaryKey().getColumn(position);
						String onClauseStr = "";
						switch (foreignKey.getType()) {
							case FK:
								// For FK the main table alias prefixes the local column; for FFK
								// the column name is used as is, with no alias prefix.
								onClauseStr = table.getAlias()+"."+mainColumn.getName() + " = " + joinedTable.getAlias()+"."+dbReferencedColumn.getName();
								break;
							case FFK:
								onClauseStr = mainColumn.getName() + " = " + joinedTable.getAlias()+"."+dbReferencedColumn.getName();
								break;
						}
						// Several column pairs are combined with AND, e.g. two pairs give "a.x =
						// b.x AND a.y = b.y".
						onClause.append(((position!=0) ? " AND " : "") + onClauseStr);
						logger.trace("Dodalem klauzule on: {}",onClauseStr);
					}
					queryClause.append("\n  LEFT JOIN "+joinedTable.getName()+" "+joinedTable.getAlias()+" ON (" + onClause.toString() + ")");
				}
			}
			
			// Replaces the previous clause object, which also drops any extend clauses and bound
			// params attached to it.
			this.queryClause = new QueryClause(queryClause.toString());
			//Klauzula zapytania przygotowana
			queryClauseDefinitionIsChanged = false;
		} 
		
		if (this.queryClause==null)
			throw new CreateSQLQueryException("Niepowodzenie utworzenia zapytania podstawowego");
		
		// The WHERE, GROUP BY and ORDER BY of an earlier call are dropped with their bound params.
		if (this.queryClause.isExtendedClause())
			this.queryClause = new QueryClause(this.queryClause.getBaseClause());
		boolean extendClauseIsAdded = false;
		Vector<BindParam> bindParams = null;
		if (whereClause!=null) {
			// The first extra clause is added with addExtendClause and each later one with
			// addNextExtendClause, so the order is always WHERE, GROUP BY, ORDER BY.
			this.queryClause.addExtendClause("\n "+whereClause.getClause());
			bindParams = whereClause.getBindParams();
			extendClauseIsAdded = true;
		}
		if (groupByClause!=null) {
			if (extendClauseIsAdded)
				this.queryClause.addNextExtendClause("\n "+groupByClause.getClause());
			else {
				this.queryClause.addExtendClause("\n "+groupByClause.getClause());
				extendClauseIsAdded = true;
			}
		}
		if (sortClause!=null) {
			if (extendClauseIsAdded)
				this.queryClause.addNextExtendClause("\n "+sortClause.getClause());
			else {
				this.queryClause.addExtendClause("\n "+sortClause.getClause());
				extendClauseIsAdded = true;
			}
		}
		// Bound params are replaced only when the WHERE clause supplies some; with no WHERE or no
		// params the clause keeps those bound to its base clause.
		if (bindParams!=null && !bindParams.isEmpty()) {
			this.queryClause.clearBindedParams();
			for (BindParam bindParam : bindParams) {
				this.queryClause.addBindParam(bindParam);
			}
		}
		return this;
	}
	
	/**
	 * UNLIMITED results skip the cache completely; other types may read or fill the cache
	 * depending on the cache directive.
	 */
	protected ResultRowMapper executeQuery(Connection conn, CacheUsage cacheUsage, String queryId, Integer startPosition, Integer endPosition, ResultType resultType) throws ExecuteSQLQueryException {
		ResultRowMapper rowMapper = null;
		//Dodajemy do kesza i uzywamy
		logger.trace("Wykonywanie zapytania z dyrektywa uzycia kesza: {}",cacheUsage);
		logger.debug("KESZ DOSTEPNY?: {}",cacheIsAllowed());
		boolean addResultRowMapperToCache = false;
		boolean executeQuery = true;
		switch (resultType) {
			case UNLIMITED:
				rowMapper = executeQuery(conn,startPosition,endPosition,ResultType.UNLIMITED);
				break;
			default:
				switch (cacheUsage) {
				case REFRESH:
					//Pobieramy wynik z bazy i aktualizujemy kesz
					addResultRowMapperToCache = cacheIsAllowed();
					// REFRESH always goes to the database, and afterwards behaves like TO_USE for
					// the rest of this call.
					cacheUsage = CacheUsage.TO_USE; // Nie uzywaj juz REFRESH
					break;
				case TO_USE:
					if (cacheIsAllowed()) {
						try {
							//Najpierw spróbujmy wyciagnac obiekt z kesza i jesli sie uda mamy problemm z glowy;)
							rowMapper = (ResultRowMapper) queryCacheManager.getCache().get(queryId);
							if (rowMapper!=null) {
								logger.trace("Wynik zapytania pobrano z kesza (Region: {})",queryCacheManager.getCacheRegionName());
								executeQuery = false;
								break;
							}
							//Mialem pecha;( Bedziemy musieli wykonac zapytanie i dodac do kesza
							//Poniewaz obiekt zostal pobrany z bazy danych to tez dodajemy go do kesza
							addResultRowMapperToCache = true;
						} catch (ObjectCacheErrorException e) {
							// A cache read error is only logged; the query then runs against the
							// database and its result is not stored in the cache.
							logger.warn("{}",e.getMessage());
						}
					}
					break;
				default:
					break;
				}
				if (executeQuery) {
					rowMapper = executeQuery(conn,startPosition,endPosition,ResultType.RESTRICTED);
				}
				// Empty results are never put into the cache, so a repeated query with no rows
				// always reaches the database again.
				if (rowMapper.getResultSize()>0 && addResultRowMapperToCache) {
					try {
						queryCacheManager.getCache().put(queryId,rowMapper);
						logger.trace("Wynik zapytania dodano do kesza (Region: {})",queryCacheManager.getCacheRegionName());
					} catch (ObjectCacheErrorException e) {
						logger.warn("{}",e.getMessage());
					}
				}
				break;
		}
		return rowMapper;
	}
	
	protected boolean cacheIsAllowed() {
		return queryCacheManager!=null && queryCacheManager.cacheIsAllowed();
	}
	
	private ResultRowMapper executeQuery(Connection conn, Integer startPosition, Integer endPosition, ResultType resultType) throws ExecuteSQLQueryException {
		ResultSet rs = null;
		Statement stmt = null;
		PreparedStatement pstmt = null;
		ResultRowMapper rowMapper = null;
		logger.trace("Zapytanie do bazy danych: {}",this.queryClause.toString());
		try {
			// Czy zapytanie ma parametry do zbindowania?
			if (this.queryClause.getBindedParams().isEmpty()) {
				stmt = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
				rs = stmt.executeQuery(this.queryClause.getClause());
				//Jesli klauzula pobrala rekordy mapuj rekord na obiekt i dodajmy je do kesza
				switch (resultType) {
					case UNLIMITED:
						rowMapper = new DumpRowMapper(this.table,rs,this.isGenerateEntityObject(),startPosition,endPosition,this.pagingParams,functions,columnsToUse);
						break;
					case RESTRICTED:
						rowMapper = new ResultRowMapper(this.table,rs,this.isGenerateEntityObject(),startPosition,endPosition,this.pagingParams,functions,columnsToUse);
						break;
				}
			} else {
				//Dla PrepareStatement
				pstmt = conn.prepareStatement(this.queryClause.getClause(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
				
				for (BindParam bindParam : this.queryClause.getBindedParams()) {
					// Each param is bound by its own parameter index, so the loop order does not
					// matter.
					bindParam.getType().bindValue(pstmt, bindParam.getParameterIndex(), bindParam.getParamValue());
				}
				
				rs = pstmt.executeQuery();
				//Jesli klauzula pobrala rekordy mapuj rekord na obiekt i dodajmy je do kesza
				switch (resultType) {
					case UNLIMITED:
						rowMapper = new DumpRowMapper(this.table,rs,this.isGenerateEntityObject(),startPosition,endPosition,this.pagingParams,functions,columnsToUse);
						break;
					case RESTRICTED:
						rowMapper = new ResultRowMapper(this.table,rs,this.isGenerateEntityObject(),startPosition,endPosition,this.pagingParams,functions,columnsToUse);
						break;
				}
			}
		} catch (SQLException e) {
			throw new ExecuteSQLQueryException(e);
		} catch (SecurityException e) {
			throw new ExecuteSQLQueryException(e);
		} catch (IllegalArgumentException e) {
			throw new ExecuteSQLQueryException(e);
		} catch (InstantiationException e) {
			throw new ExecuteSQLQueryException(e);
		} catch (IllegalAccessException e) {
			throw new ExecuteSQLQueryException(e);
		} catch (NoSuchMethodException e) {
			throw new ExecuteSQLQueryException(e);
		} catch (InvocationTargetException e) {
			throw new ExecuteSQLQueryException(e);
		} finally {
			// Closing happens after the row mapper has been built, so the mapper must read all it
			// needs from the result set inside its constructor.
			if (pstmt!=null) {
				try { pstmt.close(); } catch (SQLException e) {}
			}
			if (stmt!=null) {
				try { stmt.close(); } catch (SQLException e) {}
			}
			if (rs!=null) {
				try { rs.close(); } catch (SQLException e) {}
			}
		}
		
		return rowMapper;
	}
	
	/**
	 * Wykonuje zapytanie i zwraca rezultat ograniczony do wartości parametrow stronicowania (dostępnych przez PagingParams)
	 * @see pl.meldetix.paging.PagingParams
	 * @param conn referencja do aktualnego polaczenia do bazy danych
	 * @param cacheUsage dyrektywa uzycia kesza
	 * @return wynik zapytania
	 * @throws ExecuteSQLQueryException 
	 */
	public QueryResult execute(Connection conn, CacheUsage cacheUsage) throws ExecuteSQLQueryException {
		return execute(conn, (Integer)null, (Integer)null, cacheUsage);
	}
	
	/**
	 * Wykonuje zapytanie i zwraca rezultat ograniczony do wybranych wartosci parametrow stronicowania (dostepnych przez PagingParams)
	 * @see pl.meldetix.paging.PagingParams
	 * @param conn referencja do aktualnego polaczenia do bazy danych
	 * @param startPosition Poczatek zakresu wyniku zapytania;
	 * @param endPosition Koniec zakresu wyniku zapytania;
	 * @param cacheUsage dyrektywa uzycia kesza
	 * @return wynik zapytania
	 * @throws ExecuteSQLQueryException 
	 */
	public QueryResult execute(Connection conn, Integer startPosition, Integer endPosition, CacheUsage cacheUsage) throws ExecuteSQLQueryException {
		// execute never builds the clause itself; create or getQueryClause must run first or this
		// exception is thrown.
		if (queryClause==null || StringUtils.isBlank(queryClause.getClause()))
			throw new ExecuteSQLQueryException("Klauzula zapytania jest null. Sprawdz czy wczesniej uruchomiles z sukcesem metode SelectQuery.create().");
		
		String queryId = getQueryId();
		ResultRowMapper rowMapper = executeQuery(conn, cacheUsage, queryId, startPosition, endPosition, ResultType.RESTRICTED);
		// The cache info carries the directive as passed by the caller, even when executeQuery
		// treated REFRESH as TO_USE.
		return rowMapper.prepareQueryResult(createQueryCacheInfo(cacheUsage,queryId),startPosition,endPosition);
	}
	
	/**
	 * Return QueryCacheInfo for cached result
	 * @param cacheUsage Type of cache usage
	 * @param queryId Query identifier
	 * 
	 * @return QueryCacheInfo
	 */
	protected QueryCacheInfo createQueryCacheInfo(CacheUsage cacheUsage, String queryId) {
		return new QueryCacheInfo(queryId, cacheUsage, queryCacheManager.getCache());
	}
	
	/**
	 * Wykonuje zapytanie i zwraca tylko pierwszy obiekt w rezultacie 
	 * @see pl.meldetix.paging.PagingParams
	 * @param conn referencja do aktualnego polaczenia do bazy danych
	 * @param cacheUsage dyrektywa uzycia kesza
	 * @return pierwszy wiersz wyniku lub null
	 * @throws ExecuteSQLQueryException 
	 */
	public ResultRow uniqeExecute(Connection conn, CacheUsage cacheUsage) throws ExecuteSQLQueryException {
		// Takes only the first row of the paged result; the remaining rows are ignored and no
		// uniqueness check is made.
		Collection<ResultRow> result = execute(conn, cacheUsage).getResult();
		if (result!=null && !result.isEmpty()) {
			return result.iterator().next();
		}
		return null;
	}
	
	/**
	 * Zwraca klauzulę zapytania, generujac ja, jesli jeszcze nie istnieje.
	 * @return klauzula zapytania <i>QueryClause</i>
	 * @throws ObjectIsNotEntityException 
	 * @throws JDBCEntityParserException 
	 * @throws IdIsNotEmbeddableException 
	 * @throws CreateSQLQueryException 
	 */
	public QueryClause getQueryClause() throws ObjectIsNotEntityException, JDBCEntityParserException, IdIsNotEmbeddableException, CreateSQLQueryException {
		// Only a missing or blank clause triggers create here; a clause made stale by a setter is
		// returned without being rebuilt.
		if (queryClause==null || StringUtils.isBlank(queryClause.getClause())) {
			//Wygeneruj klauzule, jesli jeszcze nie istnieje
			this.create();
		}
		return queryClause;
	}
	
	/**
	 * Zwraca klauzulę <i>ORDER BY</i>
	 * @return klauzula <i>ORDER BY</i>
	 */
	public SortClause getSortClause() {
		return sortClause;
	}
	
	/**
	 * Ustawia klauzulę <i>ORDER BY</i>
	 * @param sortClause klauzula <i>ORDER BY</i>
	 * @return referencja klasy dla kolejnego wywolania
	 */
	public SelectQuery setSortClause(SortClause sortClause) {
		this.sortClause = sortClause;
		return this;
	}
	
	/**
	 * Zwraca klauzulę <i>GROUP BY</i>
	 * @return klauzula <i>GROUP BY</i>
	 */
	public GroupByClause getGroupByClause() {
		return groupByClause;
	}
	
	/**
	 * Ustawia klauzulę <i>GROUP BY</i>
	 * @param groupByClause klauzula <i>GROUP BY</i>
	 * @return referencja klasy dla kolejnego wywolania
	 */
	public SelectQuery setGroupByClause(GroupByClause groupByClause) {
		this.groupByClause = groupByClause;
		return this;
	}
	
	/**
	 * Czy klasa ma umieszczac pobranie rekordu w obiekcie (encji) JPA
	 * @see DumpRowMapper
	 * @return true - domyslna wartosc
	 */
	public boolean isGenerateEntityObject() {
		return generateEntityObject;
	}
	
	/**
	 * Czy klasa ma umieszczac pobranie rekordu w obiekcie (encji) JPA
	 * @see DumpRowMapper
	 * @param generateEntityObject true - ustawienie wartosci domyslnej
	 */
	public void setGenerateEntityObject(boolean generateEntityObject) {
		this.generateEntityObject = generateEntityObject;
		queryClauseDefinitionIsChanged = true;
	}
	
	/**
	 * Dodaje funkcję. 
	 * @param function definicja funkcji
	 * @return referencja klasy dla kolejneg wywolania
	 * @throws CreateSQLQueryException 
	 */
	public SelectQuery addFunction(_IFunction function) throws CreateSQLQueryException {
		String functionKey = function.getAlias();
		// A function alias must not match a column key or any column alias, compared without case
		// for aliases, because results are keyed by these names.
		if (table.columnExists(functionKey)) throw new CreateSQLQueryException("Alias funkcji '"+functionKey+"' jest w konflikcie z kluczem istniejacej kolumny");
		for (Enumeration<String> columnKeys = table.getColumnKeys(); columnKeys.hasMoreElements();) {
			JDBCColumnDesc columnDesc = table.getColumn(columnKeys.nextElement());
			if (columnDesc.getAlias().equalsIgnoreCase(functionKey)) throw new CreateSQLQueryException("Alias funkcji '"+functionKey+"' jest w konflikcie z aliasem istniejacej kolumny");
		}
		// A function with an alias already present replaces the earlier one.
		functions.put(functionKey,function);
		queryClauseDefinitionIsChanged = true;
		return this;
	}
	
	/**
	 * Usuwa funkcję o podanym aliasie
	 * @param functionKey klucz funkcji
	 * @return referencja klasy dla kolejneg wywolania
	 * @throws CreateSQLQueryException 
	 */
	public SelectQuery removeFunction(String functionKey) throws CreateSQLQueryException {
		functions.remove(functionKey);
		queryClauseDefinitionIsChanged = true;
		return this;
	}
	
	/**
	 * Usuwa funkcję. 
	 * @param function klasa funkcji do usuniecia
	 * @return referencja klasy dla kolejneg wywolania
	 * @throws CreateSQLQueryException 
	 */
	public SelectQuery removeFunction(_IFunction function) throws CreateSQLQueryException {
		String functionKey = function.getAlias();
		functions.remove(functionKey);
		queryClauseDefinitionIsChanged = true;
		return this;
	}
    
    /**
     * Usuwa wszystkie funkcje
     * @return referencja klasy dla kolejneg wywolania
     * @throws CreateSQLQueryException 
     */
    public SelectQuery clearFunctions() throws CreateSQLQueryException {
        functions.clear();
        queryClauseDefinitionIsChanged = true;
        return this;
    }
	
	/**
	 * Czy zapytanie ma wyprodukowac tylko rezultat z generowanych funkcji
	 * @return true jesli klauzula SQL bedzie zawierala jedynie definicje funkcji
	 */
	public boolean isUseFunctionsOnly() {
		return useFunctionsOnly;
	}
	
	/**
	 * Ustawia tryb generowania zapytania SQL.
	 * <i>Gdy ustawiony na true to klauzula SQL bedzie zawierala jedynie definicje funkcji!</i>
	 * @param useFunctionsOnly jesli <i>false</i> to zapytanie bedzie zawierac wybrane kolumny
	 */
	public void setUseFunctionsOnly(boolean useFunctionsOnly) {
		// Functions-only mode also turns off entity generation, since there are no table columns
		// to fill an entity; turning the mode off does not switch entity generation back on.
		if (useFunctionsOnly) this.generateEntityObject = false;
		this.useFunctionsOnly = useFunctionsOnly;
		queryClauseDefinitionIsChanged = true;
	}
	
	/**
	 * Zwraca nazwe kolumny do zastosowania w klauzuli <i>WHERE</i>, <i>GROUP BY</i> lub <i>ORDER BY</i>
	 * @param column kolumna
	 * @return nazwa kolumny
	 */
	public static String getFieldName(JDBCColumnDesc column) {
		if (column==null) throw new IllegalArgumentException("Definicja kolumny nie moze byc pusta");
		String fieldName;
		switch (column.getSource()) {
			case MAIN:
				// MAIN columns get the table alias prefix when it is set; all other sources use
				// the bare column name, matching how create writes them.
				fieldName = (StringUtils.isNotBlank(column.getTable().getAlias()) ? column.getTable().getAlias()+"." : "") +
					column.getName();
				break;
			default:
				fieldName = column.getName();
		}
		
		return fieldName;
	}
	
	
	/**
	 * ID zapytania - skrot MD5 z parametrow stronicowania i klauzuli zapytania
	 * @return ID zapytania
	 */
	public String getQueryId() {
		final int prime = 31;
        int pagingCode = 1;
			// Folds the four paging values into one int with the usual 31-multiplier scheme; int
			// overflow simply wraps, which is harmless here because the value only feeds the hash
			// input.
			pagingCode = prime * pagingCode + pagingParams.getMaxCount();
			pagingCode = prime * pagingCode + pagingParams.getMaxPageSize();
			pagingCode = prime * pagingCode + pagingParams.getOffset();
			pagingCode = prime * pagingCode + pagingParams.getPageSize();
        
        StringBuffer idCodeBase = new StringBuffer(Integer.toBinaryString(pagingCode));
        byte[] hash;
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			idCodeBase.append(this.queryClause.toString());
			// The digest input is the binary form of the paging code followed by the full query
			// text, so two queries differ in id when either their SQL or any of the four paging
			// values differ.
			digest.update(idCodeBase.toString().getBytes());
			hash = digest.digest();
		} catch (NoSuchAlgorithmException e) {
			// Used only when the MD5 algorithm is unavailable; the id then becomes the paging code
			// plus the clause hash code as plain bytes, with no digest.
			idCodeBase.append(Integer.toBinaryString(this.queryClause.hashCode()));
			hash = idCodeBase.toString().getBytes();
		}
        
        // The id is the raw digest bytes turned into a string with the platform charset, not a hex
        // text; it is used only as a cache key.
        return new String(hash);
	}
	
	/**
	 * Informacje o kontekscie kesza zapytania.
	 */
	public static class QueryCacheInfo implements Serializable {
		private static final long serialVersionUID = -7125338842450591769L;
		private final String queryId;
		private final CacheUsage cacheUsage;
		/**
		 * The cache is transient, so after deserialization it is null and cacheIsAllowed reports
		 * false.
		 */
		private final transient _IObjectCache cache;
		/**
		 * Inicjalizuje obiekt dodatkowych informacji o zapytaniu.
		 * @param queryId Id zapytania
		 * @param cacheUsage dyrektywa uzycia kesza
		 * @param cache kesz, w ktorym trzymany jest wynik (o ile wykorzystywany)
		 */
		private QueryCacheInfo(String queryId, CacheUsage cacheUsage, _IObjectCache cache) {
			this.queryId = queryId;
			this.cacheUsage = cacheUsage;
			this.cache = cache;
		}
		public String getQueryId() {
			return queryId;
		}
		public CacheUsage getCacheUsage() {
			return cacheUsage;
		}
		public _IObjectCache getCache() {
			return cache;
		}
		public boolean cacheIsAllowed() {
			return cache!=null;
		}
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			// Equality and hashing use the cache region name rather than the cache object, so two
			// infos for the same region and query are equal.
			result = prime * result + ((cache == null) ? 0 : cache.getRegionName().hashCode());
			result = prime * result + ((cacheUsage == null) ? 0 : cacheUsage.hashCode());
			result = prime * result + ((queryId == null) ? 0 : queryId.hashCode());
			return result;
		}
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			QueryCacheInfo other = (QueryCacheInfo) obj;
			if (cache == null) {
				if (other.cache != null)
					return false;
			} else if (other.cache == null || !cache.getRegionName().equals(other.cache.getRegionName()))
				return false;
			if (cacheUsage == null) {
				if (other.cacheUsage != null)
					return false;
			} else if (!cacheUsage.equals(other.cacheUsage))
				return false;
			if (queryId == null) {
				if (other.queryId != null)
					return false;
			} else if (!queryId.equals(other.queryId))
				return false;
			return true;
		}
		@Override
		public String toString() {
			return "QueryCacheInfo [cacheUsage="
					+ cacheUsage
					+ ","
					+ (cache != null ? "cacheRegionName="
							+ cache.getRegionName() + "," : "") + "queryId="
					+ queryId + "]";
		}
	}

	/**
	 * Zmienia kesz zapytan.
	 * @param queryCacheManager referencja do kesza
	 */
	public void setQueryCacheManager(QueryCacheManager queryCacheManager) {
		this.queryCacheManager = queryCacheManager;
	}

	/**
	 * @param pagingParams Parametry stronicowania wyniku zapytania
	 */
	public void setPagingParams(PagingParams pagingParams) {
		// The values are copied into the existing paging object rather than replacing it, so the
		// object shared from construction keeps its identity.
		this.pagingParams.copy(pagingParams);
	}
}
