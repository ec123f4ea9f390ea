/*
 * Runs a single-table JDBC select as a read-only javax.persistence.Query with paging. Builder
 * calls (conditions, parameters, sort, grouping, functions, columns) change the inherited
 * SelectQuery and clear two flags, isCreated and isExecuted. execute then rebuilds the SQL with
 * create() when isCreated is false, and reruns it through SelectQuery.executeQuery when isExecuted
 * is false or no mapper exists. Otherwise it only cuts another page from the ResultRowMapper it
 * kept. Each result is wrapped in a PagedResult, and restricted results also refresh their
 * entities in the entity manager's first-level cache. setEm must be called before any execute, and
 * executeUpdate, setWhereClause and every positional setParameter throw
 * UnsupportedOperationException.
 */
package pl.meldetix.scjdbc4jpa.jdbc;

import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.persistence.FlushModeType;
import javax.persistence.Query;
import javax.persistence.TemporalType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.meldetix.entities.IDUtils;
import pl.meldetix.entities.IDUtilsErrorException;
import pl.meldetix.paging.Page;
import pl.meldetix.paging.PagingParams;
import pl.meldetix.paging.ResultMessage;
import pl.meldetix.paging._IPagedQuery;
import pl.meldetix.scjdbc4jpa.jdbc.beans.JDBCColumnDesc;
import pl.meldetix.scjdbc4jpa.jdbc.beans.JDBCTableDesc;
import pl.meldetix.scjdbc4jpa.jdbc.cache.CacheUsage;
import pl.meldetix.scjdbc4jpa.jdbc.cache.managers.QueryCacheManager;
import pl.meldetix.scjdbc4jpa.jdbc.exceptions.CreateSQLQueryException;
import pl.meldetix.scjdbc4jpa.jdbc.exceptions.ExecuteSQLQueryException;
import pl.meldetix.scjdbc4jpa.jdbc.exceptions.IdIsNotEmbeddableException;
import pl.meldetix.scjdbc4jpa.jdbc.exceptions.JDBCEntityParserException;
import pl.meldetix.scjdbc4jpa.jdbc.exceptions.JDBCQueryExecuteException;
import pl.meldetix.scjdbc4jpa.jdbc.exceptions.ObjectIsNotEntityException;
import pl.meldetix.scjdbc4jpa.jdbc.sql.functions._IFunction;
import pl.meldetix.scjdbc4jpa.jdbc.where.ConditionClauseSimple;
import pl.meldetix.scjdbc4jpa.jdbc.where.ConditionClauseSupport;
import pl.meldetix.scjdbc4jpa.jdbc.where.ConditionOperator;

/**
 * Zapytanie do bazy danych oparte na klasie {@link SelectQuery}.
 * Rozszerza podstawowa funkcjonalnosc o zarzadzanie zapytaniem (wykonywanie, reset,
 * stronicowanie) w oparciu o klase {@link PagedResult}. Dodatkowo warunki zapytania moga byc
 * budowane na podstawie klasy {@link ConditionClauseSimple}
 * 
 * @see ConditionClauseSimple
 * @see ConditionClauseSupport
 * @see Query
 * @see PagedResult
 * 
 */
public class JDBCQuery extends SelectQuery implements javax.persistence.Query, _IPagedQuery<ResultRow>, _IFisrtLevelCacheManager {

	private static final long serialVersionUID = -8155029600607865920L;

	private static final Logger logger = LoggerFactory.getLogger(JDBCQuery.class);

	/**
	 * Source of the connection, the transaction state and the first-level cache; execute refuses
	 * to run while it is null.
	 */
	private JDBCEntityManager em;

	/**
	 * Cache mode fixed at construction: NONE when cacheIsAllowed() is false, else the manager's
	 * mode. It is used by execute(Page) and getPagedResult, and for the cache info of every result
	 * built in execute.
	 */
	private final CacheUsage defaultCacheUsage;

	/**
	 * isCreated means the SQL reflects the current conditions and settings; isExecuted means
	 * resultRowMapper holds rows for that SQL. clearQueryStatus clears both together.
	 */
	private boolean isCreated = false;
	private boolean isExecuted = false;

	/**
	 * Rows from the last run; while isExecuted stays true, later pages are cut from it instead of
	 * querying again.
	 */
	private ResultRowMapper resultRowMapper;	
	
	/**
	 * Accumulated WHERE conditions; create() turns them into the where clause, so a change takes
	 * effect only at the next rebuild.
	 */
	private final Vector<ConditionClauseSupport> conditionClauses = new Vector<ConditionClauseSupport>();

	private FlushModeType flushModeType = FlushModeType.AUTO;

	public JDBCQuery(final JDBCTableDesc table, final PagingParams pagingParams, final QueryCacheManager queryCacheManager) {
		super(queryCacheManager, table, pagingParams);
		defaultCacheUsage = !cacheIsAllowed() ? CacheUsage.NONE : queryCacheManager.getCacheUsage(); 
	}

	public JDBCQuery(final JDBCTableDesc table, final PagingParams pagingParams, final QueryCacheManager queryCacheManager, final String baseClause) {
		super(queryCacheManager, table, pagingParams);
		// The base clause replaces the inherited queryClause once the superclass has been set up.
		queryClause = new QueryClause(baseClause);
		defaultCacheUsage = !cacheIsAllowed() ? CacheUsage.NONE : queryCacheManager.getCacheUsage(); 
	}

	public JDBCQuery(final JDBCTableDesc table, final PagingParams pagingParams, final QueryCacheManager queryCacheManager, final SortClause sort,
			final GroupByClause groupBy) {
		super(queryCacheManager, table, pagingParams);
		// The setters called here are the overriding ones, so they also clear the query status,
		// which at construction only resets flags that are already false.
		defaultCacheUsage = !cacheIsAllowed() ? CacheUsage.NONE : queryCacheManager.getCacheUsage();
		setGroupByClause(groupBy);
		setSortClause(sort);
	}

	@Deprecated
	public int executeUpdate() {
		// The query is select-only, so JPA update calls fail at once.
		throw new UnsupportedOperationException("Obiekt nie wspiera operacji modyfikacji danych");
	}

	/**
	 * Metoda uruchamia zapytanie dla biezacej strony wynikow.
	 * 
	 * @return Obiekt klasy {@link PagedResult} zawierajacy wynik zapytania.
	 */
	public PagedResult execute() {
		this.logger.trace("[execute()] Parametry stronicowania: {}", pagingParams.toString());
		return execute(pagingParams.getPage());
	}
	
	public PagedResult execute(final CacheUsage cacheUsage) {
		this.logger.trace("[execute(CacheUsage)] Parametry stronicowania: {}", pagingParams.toString());
		return execute(pagingParams.getPage(), cacheUsage);
	}
	
	public PagedResult execute(final Page page, final CacheUsage cacheUsage) {
		// The page is stored first so the shared execute reads it from this.pagingParams; the
		// flags are untouched, so an already executed query only re-slices its rows.
		this.pagingParams.setPage(page);
		logger.trace("[execute(Page, CacheUsage)] Parametry stronicowania: {}", pagingParams.toString());
		return execute(pagingParams, ResultType.RESTRICTED, cacheUsage);
	}
	
	public PagedResult execute(final Page page) {
		this.pagingParams.setPage(page);
		logger.trace("[execute(Page)] Parametry stronicowania: {}", pagingParams.toString());
		return execute(pagingParams, ResultType.RESTRICTED, defaultCacheUsage);
	}

	public PagedResult createDump() {
		this.logger.trace("[createDump()] Parametry stronicowania: {}", pagingParams.toString());
		return createDump(pagingParams.getPage());
	}
	
	/**
	 * Metoda wykonuje pobranie danych z bazy i stworzenie dumpa danych
	 * 
	 * @param page
	 *        Strona wynikow wykorzystywana podczas wykonywania zapytania
	 * @return Obiekt PagedResult zawierajacy wszystkie wyszukane obiekty
	 */
	public PagedResult createDump(final Page page) {
		this.pagingParams.setPage(page);
		logger.trace("[createDump(Page)] Parametry stronicowania: {}", pagingParams.toString());
		// Like execute but with ResultType.UNLIMITED and no query cache; the first-level cache
		// refresh in execute is also skipped, because it runs only for RESTRICTED results.
		return execute(pagingParams, ResultType.UNLIMITED, CacheUsage.NONE);
	}
	
	public PagedResult execute(PagingParams pagingParams, final ResultType resultType, final CacheUsage cacheUsage) {
		try {
			
			// Connection, transaction and caches all come from em, so setEm must precede any
			// execute.
			if (em == null)
				throw new IllegalArgumentException("Brak ustwionego entity manager-a");
			
			// Lazy rebuild: any builder call since the last run cleared isCreated, so the where
			// clause and SQL are rebuilt here.
			if (!isCreated) {
				create();
			}
			//Sprawdzam wejsciowe parametry stronicowania czy sa rozne, jesli tak, zmieniam dotychczasowe
			if (pagingParams != null) {
				// The argument shadows the field, hence the explicit this. The caller's params
				// replace the held ones only when the held ones are not read-only and differ from
				// them.
				if( !this.pagingParams.isReadOnly()
						&&
						!this.pagingParams.equals(pagingParams) ) {
					
					logger.trace("Zmieniam parametry stronicowania z {} na {}"
							,new Object[]{
								this.pagingParams.toString()
								,pagingParams.toString()
							});
					
					setPagingParams(pagingParams);
				}
				else
					if(logger.isTraceEnabled()) {
						if(this.pagingParams.isReadOnly()) {
							logger.trace("Parametry stronicowania sa tylko do odczytu: {}"
								,this.pagingParams.toString());
						}
					}
			}
			
			//TODO dodac sprawdzanie i wstawianie z cache-a!!!

			String queryId = super.getQueryId();
			
			// SQL runs only when no mapper exists or the flags were cleared; otherwise the
			// requested page is served from rows already read.
			if( resultRowMapper == null
					||
					!isExecuted ) {
				
				logger.trace("Wykonuje zapytanie, bo nie mam resultRowMapper-a, albo zapytanie nie zostalo jeszcze wykonane...");
				// The start position is 1-based, so offset 0 asks for row 1 and offset 20 for row
				// 21.
				resultRowMapper = super.executeQuery(
					em.getConnection()
					,cacheUsage
					,queryId
					,this.pagingParams.getOffset() + 1
					,null
					,resultType);
				
				// Set only after executeQuery returned; if it throws, the flag stays false and the
				// next call tries again.
				isExecuted = true;
			}
			
			// Cuts the current page out of the mapper's rows by the page's first and last row
			// numbers; the cache info is built with defaultCacheUsage, not the cacheUsage
			// argument.
			QueryResult queryResult = resultRowMapper.prepareQueryResult(
				createQueryCacheInfo(
					defaultCacheUsage
					,queryId)
				,this.pagingParams.getPage().getFirstRowNumber()
				,this.pagingParams.getPage().getLastRowNumber());
			
			// Paging params are taken from the mapper, and the page it reports is copied back into
			// this.pagingParams so the next call starts from it.
			final PagedResult pagedResult = new PagedResult(resultRowMapper.getPagingParams(), queryResult, this);
			//uaktualniam wewnetrzny obiekt parametrow stronicowania
			this.pagingParams.setPage(pagedResult.getCurrentPageInfo());
			
			this.logger.trace("KESZ WLACZONY? {}", this.firstLevelCacheIsAllowed());
			
			// Entities are pushed into the first-level cache only for restricted results that
			// found data and only while em allows that cache; dumps and empty results return
			// directly.
			if( !pagedResult.getMessage().equals(ResultMessage.NO_DATA_FOUND)
					&&
					resultType.equals(ResultType.RESTRICTED)
					&&
					this.firstLevelCacheIsAllowed()
					) {
	
				for(ResultRow row : pagedResult.getResult()) {
					
					// A row without an entity ends the loop and returns the page: rows before it
					// have already been refreshed, rows after it are not.
					if(!row.isEntityAvailable()) {
						if(logger.isDebugEnabled())
							logger.warn("Obiekt encji nie jest dostepny");
						return pagedResult;
					}
					
					Object primaryKey = null;
					
					try {
							// A row whose id cannot be read (IDUtilsErrorException) or is null
							// stays out of the cache; the other failures below are only logged, so
							// one row never fails the whole query.
							primaryKey = IDUtils.getObjectId(row.getEntity());
							
							if(primaryKey != null) {
								
								// Looks up the cached copy and its entity id by entity class and
								// primary key, so it can be refreshed with the newly read row
								// entity and this query's cache info.
								final JDBCEntityManager.EntityObjectWithEntityId entityInfo = 
										em.getFromFirstLevelCache(table.getEntityClass(), primaryKey);
								
								final JDBCEntityMetaData metaData =
										em.getMetaData(table.getEntityClass());
								
								// TO_USE_IN_FIRST_LEVEL_CACHE is chosen while em's transaction is
								// active, TO_USE otherwise.
								em.getFirstLevelCache().refreshEntityInFirstLevelCache(
										em.getName()
										,entityInfo.getCachedObject()
										,entityInfo.getEntityId()
										,pagedResult.getQueryInfo()
										,metaData
										,row.getEntity()
										,em.getTransaction().isActive() ?
												CacheUsage.TO_USE_IN_FIRST_LEVEL_CACHE
												: CacheUsage.TO_USE
								);
						}
					} catch (IDUtilsErrorException ignore) {
					} catch (InstantiationException e) {
						if(logger.isTraceEnabled())
							logger.warn(e.getMessage());
					} catch (IllegalAccessException e) {
						if(logger.isTraceEnabled())
							logger.warn(e.getMessage());
					} catch (NoSuchMethodException e) {
						if(logger.isTraceEnabled())
							logger.warn(e.getMessage());
					} catch (InvocationTargetException e) {
						if(logger.isTraceEnabled())
							logger.warn(e.getMessage());
					} catch (SQLException e) {
						if(logger.isTraceEnabled())
							logger.warn(e.getMessage());
					}
				}
				
				return pagedResult;
			}
			else {
				
				return pagedResult;
			}
		} catch (SQLException e) {
			// Checked failures are rethrown as JDBCQueryExecuteException: SQL and execution errors
			// as fetch errors, entity parsing and SQL-building errors as creation errors.
			throw new JDBCQueryExecuteException("Blad pobrania listy wynikow zapytania", e);
		} catch (ExecuteSQLQueryException e) {
			throw new JDBCQueryExecuteException("Blad pobrania listy wynikow zapytania", e);
		} catch (ObjectIsNotEntityException e) {
			throw new JDBCQueryExecuteException("Blad utworzenia zapytania", e);
		} catch (JDBCEntityParserException e) {
			throw new JDBCQueryExecuteException("Blad utworzenia zapytania", e);
		} catch (IdIsNotEmbeddableException e) {
			throw new JDBCQueryExecuteException("Blad utworzenia zapytania", e);
		} catch (CreateSQLQueryException e) {
			throw new JDBCQueryExecuteException("Blad utworzenia zapytania", e);
		}
	}

	/**
	 * Metoda uruchamia zapytanie do bazy
	 * 
	 * @return Obiekt List zawierajacy wynik zapytania, albo null gdy brak wynikow
	 * 
	 */
	@Override
	@Deprecated
	public List<ResultRow> getResultList() {
		
		// Runs the current page and copies its rows into a new list; an empty page yields null,
		// not an empty list.
		final PagedResult pagedResult = execute();
		
		if(pagedResult != null)
			if(pagedResult.getResultSize() != 0) {
				
				final List<ResultRow> resultList = new ArrayList<ResultRow>();
				final Collection<ResultRow> rows = pagedResult.getResult();		
		
				for(ResultRow row : rows) {
					resultList.add(row);
				}
		
				return resultList;
			}
		
		return null;
	}

	@Override
	public ResultRow getSingleResult() {
		
		// Returns the first row of the current page, or null when it is empty; more than one row
		// is not treated as an error.
		final PagedResult pagedResult = execute();
		
		if(pagedResult != null)
			if(pagedResult.getResultSize() != 0) {
		
				return pagedResult.getResult().iterator().next();
			}
		
		return null;
	}

	@Override
	public JDBCQuery setFirstResult(final int startPosition) {
		// The executed flag is cleared, so the next execute reads the rows from the new offset.
		pagingParams.setOffset(startPosition);
		isExecuted = false;
		return this;
	}

	@Override
	public JDBCQuery setFlushMode(FlushModeType flushMode) {
		flushModeType = flushMode;
		return this;
	}

	@Override
	public JDBCQuery setHint(String hintName, Object hintValue) {
		// Only the hint name is used, as the SQL comment; a non-null value is logged and dropped.
		if (hintValue != null)
			logger.warn("Obiekt nie wspiera argumentu Object ({}).", hintValue);

		super.setComment(hintName);
		return this;
	}

	@Override
	public JDBCQuery setMaxResults(int maxResults) {
		pagingParams.setMaxCount(maxResults);
		return this;
	}

	@Override
	public JDBCQuery setParameter(String name, Object value) {
		// do obiektu name dobieram odpowiedni obiekt kolumny z SelectQuery
		final JDBCColumnDesc column = table.getColumn(name);
		// TODO dodac obsluge Parameter class
		final ConditionClauseSupport condition = new ConditionClauseSimple(ConditionOperator.AND, column, value, Boolean.valueOf(true));
		// Each call adds another condition, so setting the same name twice keeps both conditions.
		conditionClauses.add(condition);
		clearQueryStatus();

		return this;
	}

	@Deprecated
	@Override
	public JDBCQuery setParameter(int position, Object value) {
		throw new UnsupportedOperationException("Metoda nie wspierana przez dany obiekt");
	}

	@Deprecated
	@Override
	public JDBCQuery setParameter(String name, Date value, TemporalType temporalType) {
		// The temporal type is ignored for Date values, which are bound like any other object.
		return setParameter(name, value);
	}

	@Deprecated
	@Override
	public JDBCQuery setParameter(String name, Calendar value, TemporalType temporalType) {
		if (temporalType != null)
			logger.warn("Obiekt nie wspiera argumentu TemporalType ({}). Uzyta zostanie metoda setParameter(int, Object)", temporalType);
		// For Calendar the temporal type is only logged, then the value is bound like any other
		// object.
		return setParameter(name, value);
	}

	@Deprecated
	@Override
	public JDBCQuery setParameter(int position, Date value, TemporalType temporalType) {
		throw new UnsupportedOperationException("Metoda nie wspierana przez dany obiekt");
	}

	@Deprecated
	@Override
	public JDBCQuery setParameter(int position, Calendar value, TemporalType temporalType) {
		throw new UnsupportedOperationException("Metoda nie wspierana przez dany obiekt");
	}

	public SelectQuery getQuery() {
		return this;
	}

	public boolean isCreated() {
		return isCreated;
	}

	public JDBCQuery clearConditions() {
		// With no conditions left, the next create() sets a null where clause.
		conditionClauses.clear();
		clearQueryStatus();
		return this;
	}

	public JDBCQuery addCondition(final ConditionClauseSupport condition) {
		// As in clearConditions, the next execute rebuilds the SQL with the new condition.
		conditionClauses.add(condition);
		clearQueryStatus();
		return this;
	}

	public JDBCEntityManager getEm() {
		return em;
	}

	public JDBCQuery setEm(JDBCEntityManager em) {
		this.em = em;
		return this;
	}

	@Override
	public JDBCQuery setGroupByClause(final GroupByClause groupBy) {
		super.setGroupByClause(groupBy);
		clearQueryStatus();
		return this;
	}

	@Override
	public JDBCQuery addFunction(final _IFunction function) throws CreateSQLQueryException {
		super.addFunction(function);
		clearQueryStatus();
		return this;
	}

	/**
	 * A rebuilt SQL always needs a fresh run, so both flags are cleared together and the next
	 * execute calls create() and then executeQuery.
	 */
	private void clearQueryStatus() {
		isCreated = false;
		isExecuted = false;
	}

	@Override
	public JDBCQuery setSortClause(final SortClause sort) {
		super.setSortClause(sort);
		clearQueryStatus();
		return this;
	}
	
	@Override
	public PagedResult getPagedResult() {
		return execute();
	}

	@Override
	public PagedResult getPagedResult(final Page page) {
		return execute(page);
	}

	public void setPage(final Page page) {
		
		logger.trace("Ustawiam strone wynikow: {}",page.toString());
		
		// Only the paging params change and the flags stay, so the next execute cuts this page
		// from the existing rows; a rejected page is only logged.
		if (!pagingParams.setPage(page))
			logger.warn("Nie udane ustawienie strony o parametrach {}",page.toString());
	}
	
	@Override
	public SelectQuery clearFunctions() throws CreateSQLQueryException {
		super.clearFunctions();
		clearQueryStatus();
		return this;
	}

	@Override
	public SelectQuery create() throws ObjectIsNotEntityException, JDBCEntityParserException, IdIsNotEmbeddableException, CreateSQLQueryException {
		// Uzupelniam where clause o condition clauses
		if (conditionClauses != null && !conditionClauses.isEmpty())
			super.setWhereClause(new WhereClause(conditionClauses));
		else
			super.setWhereClause(null);
		// isCreated is set only after super.create() has succeeded, so a failed build is attempted
		// again on the next execute.
		super.create();
		isCreated = true;
		return this;
	}

	@Override
	@Deprecated
	public QueryResult execute(Connection conn, CacheUsage cacheUsage) throws ExecuteSQLQueryException {
		return super.execute(conn, cacheUsage);
	}

	@Deprecated
	@Override
	public QueryResult execute(Connection conn, Integer startPosition, Integer endPosition, CacheUsage cacheUsage) throws ExecuteSQLQueryException {
		return super.execute(conn, startPosition, endPosition, cacheUsage);
	}

	@Override
	public SelectQuery removeFunction(_IFunction function) throws CreateSQLQueryException {
		super.removeFunction(function);
		clearQueryStatus();
		return this;
	}

	@Override
	public SelectQuery removeFunction(String functionKey) throws CreateSQLQueryException {
		super.removeFunction(functionKey);
		clearQueryStatus();
		return this;
	}

	@Override
	public SelectQuery setAfterSelectClause(SelectAfterClause afterSelectClause) {
		super.setAfterSelectClause(afterSelectClause);
		clearQueryStatus();
		return this;
	}

	@Override
	public SelectQuery setColumnsToUse(Set<String> columnsToUseList) {
		super.setColumnsToUse(columnsToUseList);
		clearQueryStatus();
		return this;
	}

	@Override
	public SelectQuery setColumnsToUse(String[] columnsToUse) {
		super.setColumnsToUse(columnsToUse);
		clearQueryStatus();
		return this;
	}

	@Override
	public void setGenerateEntityObject(boolean generateEntityObject) {
		super.setGenerateEntityObject(generateEntityObject);
		clearQueryStatus();
	}

	@Override
	public void setUseFunctionsOnly(boolean useFunctionsOnly) {
		super.setUseFunctionsOnly(useFunctionsOnly);
		clearQueryStatus();
	}

	@Override
	@Deprecated
	public SelectQuery setWhereClause(WhereClause where) {
		// Conditions must go through addCondition or setParameter, because create() overwrites the
		// where clause from them.
		throw new UnsupportedOperationException("Metoda nie wspierana przez dany obiekt");
	}

	@Override
	@Deprecated
	public ResultRow uniqeExecute(Connection conn, CacheUsage cacheUsage) throws ExecuteSQLQueryException {
		return super.uniqeExecute(conn, cacheUsage);
	}	

	/**
	 * Setting false forces the next execute to rerun the SQL without rebuilding it.
	 */
	public void setExecuted(boolean isExecuted) {
		this.isExecuted = isExecuted;
	}

	/**
	 * Metoda zwraca obiekt obecnej strony
	 * 
	 * @return Obiekt klasy {@link Page} reprezentujacy obecna strone
	 */
	public Page getPage() {
		return pagingParams.getPage();
	}

	/**
	 * These are em's switches, not this query's; firstLevelCacheIsAllowed also decides whether
	 * execute refreshes the first-level cache.
	 */
	@Override
	public boolean disableFirstLevelCache() {
		return em.disableFirstLevelCache();
	}

	@Override
	public boolean enableFirstLevelCache() {
		return em.enableFirstLevelCache();
	}

	@Override
	public boolean firstLevelCacheIsAllowed() {
		return em.firstLevelCacheIsAllowed();
	}


}
