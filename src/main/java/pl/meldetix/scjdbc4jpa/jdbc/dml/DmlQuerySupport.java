/*
 * Shared machinery for the generated INSERT, UPDATE, DELETE and row-lock statements. The
 * constructor asks the subclass's init for the SQL text and for a map from entity field name to
 * BindParams, and registers those params with a QueryClause. A caller then prepares the statement
 * on a DataSource or a given Connection and fills the params from an entity via setParam. It
 * either executes once, or queues rows with addBatch and flushes them with executeBatch. Oracle
 * statements use the driver's own update batching and other drivers standard JDBC batches; close
 * releases the statement and any connection this object opened.
 */
package pl.meldetix.scjdbc4jpa.jdbc.dml;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.sql.DataSource;

import oracle.jdbc.OraclePreparedStatement;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.meldetix.scjdbc4jpa.jdbc.QueryClause;
import pl.meldetix.scjdbc4jpa.jdbc.beans.JDBCTableDesc;
import pl.meldetix.scjdbc4jpa.jdbc.exceptions.BindParamException;
import pl.meldetix.scjdbc4jpa.jdbc.exceptions.CreateDmlQueryException;
import pl.meldetix.scjdbc4jpa.jdbc.exceptions.ExecuteSQLQueryException;
import pl.meldetix.scjdbc4jpa.jdbc.utils.JDBCEntityParserLevel;
import pl.meldetix.scjdbc4jpa.jdbc.utils.JDBCEntityValueParser;
import pl.meldetix.scjdbc4jpa.jdbc.where.BindParam;

public abstract class DmlQuerySupport implements Serializable, _IDmlQuery {
	private static final Logger logger = LoggerFactory.getLogger(DmlQuerySupport.class);
	
	/**
	 * Must be at JDBCEntityParserLevel.FIRST, or construction fails.
	 */
	protected JDBCTableDesc table;
	protected QueryClause queryClause;
	/**
	 * Filled by init; a field may own several params, for example a key column used in both the
	 * SET and the WHERE of an update.
	 */
	protected Hashtable<String, Vector<BindParam>> bindParamsMapper;
	protected PreparedStatement pstmt = null;
	protected Connection conn = null;
	/**
	 * True only when conn came from a DataSource; it decides whether close may close the
	 * connection.
	 */
	protected boolean isMyPrivateConnection = false;
	protected final DataModificationType type;
	
	public DmlQuerySupport(JDBCTableDesc table, DataModificationType type) {
		this.table=table;
	    JDBCEntityParserLevel level = this.table.getLevel();
	    
	    // init runs inside this constructor, before any subclass field initialisers. It must
	    // assign bindParamsMapper, which is read right after it.
	    if(level!=null && level.equals(JDBCEntityParserLevel.FIRST)){
	    	StringBuffer jdbcSQL = init();
			queryClause = new QueryClause(jdbcSQL.toString());
			// The very BindParam objects held by the mapper are registered with queryClause, so
			// setParam later fills the objects queryClause was given.
			Enumeration<Vector<BindParam>> bindParamsMapperElements = bindParamsMapper.elements();
			while(bindParamsMapperElements.hasMoreElements()){
				for(BindParam param : bindParamsMapperElements.nextElement()){
					queryClause.addBindParam(param);
				}
			}
			this.type = type;
	    } else {
	    	throw new CreateDmlQueryException(
	    			"Aby utworzyc zapytanie DML opis tabeli musi byc na poziomie JDBCEntityParserLevel#FIRST."
	    	);
	    }
	}
	
	protected abstract StringBuffer init();
	
	/**
	 * Reads the entity into a field-name-to-value map and copies each value into every BindParam
	 * mapped to that field; a field absent from the map yields null. Reflection failures are
	 * rethrown as BindParamException.
	 */
	@Override
	public void setParam(Object param){
		try {
			Hashtable<String, Object> fields = JDBCEntityValueParser.readEntityObjectAsSimpleMap(table, param);
			Enumeration<String> bindMapperKeys = bindParamsMapper.keys();
			while(bindMapperKeys.hasMoreElements()) {
				String entityFieldName = bindMapperKeys.nextElement();
				Vector<BindParam> vector = bindParamsMapper.get(entityFieldName);
				for(BindParam item : vector){
					item.setParamValue( fields.get(entityFieldName) );
				}
			}
		} catch (IllegalArgumentException e) {
			throw new BindParamException("["+getClass().getSimpleName()+"] Problem bindowania zmiennych",e);
		} catch (IllegalAccessException e) {
			throw new BindParamException("["+getClass().getSimpleName()+"] Problem bindowania zmiennych",e);
		} catch (InvocationTargetException e) {
			throw new BindParamException("["+getClass().getSimpleName()+"] Problem bindowania zmiennych",e);
		}
	}
	
	public QueryClause getQueryClause() {
		return queryClause;
	}
	
	@Override
	public String toString(){
		return getClass().getSimpleName()+" ["+queryClause.toString()+"]";
	}
	
	@Override
	public int executeUpdate(Object param) throws ExecuteSQLQueryException {
		setParam(param);
		return executeUpdate();
	}

	@Override
	public int executeUpdate() throws ExecuteSQLQueryException {
		return executeUpdate(false);
	}

	/**
	 * Fills the params from the entity, then queues the row instead of executing it; the result is
	 * 0.
	 */
	@Override
	public int addBatch(Object param) throws ExecuteSQLQueryException {
		setParam(param);
		return executeUpdate(true);
	}

	@Override
	public int addBatch() throws ExecuteSQLQueryException {
		return executeUpdate(true);
	}
	
	/**
	 * Shared path for single and batched execution. It requires a non-blank clause and a prepared
	 * statement, binds every param queryClause holds by its index and type, then either queues the
	 * row or executes. Batched calls always return 0; single calls return the update count.
	 */
	protected int executeUpdate(boolean addToBatch) throws ExecuteSQLQueryException {
		if(	queryClause!=null &&
				!StringUtils.isBlank(queryClause.getClause())
		) {
			/* sprawdz czy udalo sie utworzyc poprawnie polaczenie / pstmt */
			if(pstmt==null){
				throw new ExecuteSQLQueryException("Zapytanie nie zostalo przygotowane. Przed wywolaniem tej metody musisz uruchomic jedn\u0105 z implementacji metody pl.meldetix.jdbc.dml._IDmlQuery#prepareStatement().");
			}
			int rs=0;
			try {
				/* zbinduj parametry do zapytania jeśli istnieją */
				if(queryClause.getBindedParams().isEmpty()) {
					// bez parametrów
				} else {
					/* z parametrami */
	    			for(BindParam bindParam : queryClause.getBindedParams()){
	    				// Each param's type performs the setter call for its 1-based index.
	    				bindParam.getType().bindValue(pstmt, bindParam.getParameterIndex(), bindParam.getParamValue());
	    			}
				}
				
				/* uruchom zapytanie do bazy danych*/
    			if(addToBatch) {
    				// Oracle statements are sent through executeUpdate, which under the driver's
    				// update batching (see setBatchSize) queues the row until the batch size is
    				// reached or sendBatch is called.
    				if(pstmt instanceof OraclePreparedStatement) {
    					logger.trace("[OraclePreparedStatement] Add batch: {}", queryClause.toString());
    		    		((OraclePreparedStatement)pstmt).executeUpdate();
    				} else {
    					logger.trace("[PreparedStatement] Add batch: {}", queryClause.toString());
    					pstmt.addBatch();
    				}
    			} else {
    				logger.trace("Zapytanie do bazy danych: {}", queryClause.toString());
    				// execute() also runs the SELECT ... FOR UPDATE of LockRow, which executeUpdate()
    				// refuses on drivers other than Oracle's; a query counts 0 rows.
    				rs = pstmt.execute() ? 0 : pstmt.getUpdateCount();
    			}
				return rs;
			} catch (SQLException e) {
				throw new ExecuteSQLQueryException( e );
			} catch (SecurityException e) {
				throw new ExecuteSQLQueryException( e );
			} catch (IllegalArgumentException e) {
				throw new ExecuteSQLQueryException( e );
			}
		} else { 
			throw new ExecuteSQLQueryException(
					"Klauzula zapytania jest null. Zle zaimplentowana abstrakcja operacji DML."
			);
		}  
	}

	@Override
	public void close(){
		try{
			// Closes the statement, and the connection only when this object obtained it from a
			// DataSource; a connection passed in by the caller stays open. SQLExceptions are
			// swallowed.
			if(pstmt!=null)pstmt.close();
			if(conn!=null && isMyPrivateConnection && !conn.isClosed()) conn.close();
			conn=null; pstmt=null;
		}catch(java.sql.SQLException e){}
	}
	
	@Override
	public _IDmlQuery prepareStatement(javax.sql.DataSource dataSource) throws java.sql.SQLException {
		if(queryClause!=null &&
				!StringUtils.isBlank(queryClause.getClause())
		){
			/* jezeli istnieje wlasne, niezamkniete polaczenie pobrane wczesniej
			 * ze zrodla danych, to je zamknij przed pobraniem nowego */
			if(conn!=null && isMyPrivateConnection && !conn.isClosed()) this.close();
			conn = dataSource.getConnection();
			if(conn!=null) {
				isMyPrivateConnection = true;
				pstmt = conn.prepareStatement(queryClause.getClause());
				return this;
			} else {
				throw new java.sql.SQLException("Nie udalo sie pobrac polaczenia ze zrodla danych");
			}
		} else {
			throw new IllegalArgumentException(
					"Klauzula zapytania jest null. Zle zaimplentowana abstrakcja operacji DML."
			);
		}
	}

	@Override
	public _IDmlQuery prepareStatement(java.sql.Connection conn) throws java.sql.SQLException {
		if(queryClause!=null &&
				!StringUtils.isBlank(queryClause.getClause())
		) {
			/* jak wyzej: wlasne, niezamkniete polaczenie zamknij przed przyjeciem cudzego */
			if(this.conn!=null && isMyPrivateConnection && !this.conn.isClosed()) this.close();
			this.conn=conn;
			if(this.conn!=null) {
				// Marks the connection as the caller's so close leaves it open.
				isMyPrivateConnection=false;
				pstmt = conn.prepareStatement(queryClause.getClause());
				return this;
			} else {
				throw new java.sql.SQLException("Obiekt polaczenia nie moze byc pusty");
			}
		} else {
			throw new IllegalArgumentException(
					"Klauzula zapytania jest null. Zle zaimplentowana abstrakcja operacji DML."
			);
		}
	}
	
	/**
	 * Last-resort cleanup if close was never called.
	 */
	@Override
	protected void finalize() throws Throwable {
		try{
			this.close();
		}finally{
			super.finalize();
		}
	}

	@Override
	public int executeBatch() throws ExecuteSQLQueryException {
		if(pstmt==null){
			throw new ExecuteSQLQueryException("Zapytanie nie zostalo przygotowane. Przed wywolaniem tej metody musisz uruchomic jedn\u0105 z implementacji metody pl.meldetix.jdbc.dml._IDmlQuery#prepareStatement().");
		}
		try {
			// sendBatch flushes Oracle's pending rows and returns their update count. The standard
			// path sums the per-statement counts, so {1, 1, 0} gives 2.
			if(pstmt instanceof OraclePreparedStatement) {
				logger.trace("[OraclePreparedStatement] Send batch.");
				return ((OraclePreparedStatement)pstmt).sendBatch();
			} else {
				int[] result = pstmt.executeBatch();
				int sum=0;
				for(int i : result)
					sum+=i;
				return sum;
			}
		} catch (SQLException e) {
			throw new ExecuteSQLQueryException( e );
		}
	}
	
	/**
	 * Sets the Oracle driver's batch size, after which queued rows go out automatically; other
	 * drivers get UnsupportedOperationException.
	 */
	@Override
	public void setBatchSize(int batchSize) throws ExecuteSQLQueryException {
		if(pstmt==null){
			throw new ExecuteSQLQueryException("Zapytanie nie zostalo przygotowane. Przed wywolaniem tej metody musisz uruchomic jedn\u0105 z implementacji metody pl.meldetix.jdbc.dml._IDmlQuery#prepareStatement().");
		}
		try {
			if(pstmt instanceof OraclePreparedStatement) {
				((OraclePreparedStatement)pstmt).setExecuteBatch(batchSize);
			} else {
				throw new UnsupportedOperationException("Opreacja wspierana tylko i wylacznie dla polaczen Oracle");
			}
		} catch (SQLException e) {
			throw new ExecuteSQLQueryException( e );
		}
	}
	
	/**
	 * Callers can check this before setBatchSize, which only Oracle statements accept.
	 */
	@Override
	public boolean isOracleStatement() throws ExecuteSQLQueryException {
		if(pstmt==null){
			throw new ExecuteSQLQueryException("Zapytanie nie zostalo przygotowane. Przed wywolaniem tej metody musisz uruchomic jedn\u0105 z implementacji metody pl.meldetix.jdbc.dml._IDmlQuery#prepareStatement().");
		}
		return pstmt instanceof OraclePreparedStatement;	
	}

	@Override
	public DataModificationType getType(){
		return this.type;
	}
}
