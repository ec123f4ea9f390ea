/*
 * Row mapper that differs from ResultRowMapper only by fixing the result type. Every other
 * argument passes straight to the superclass constructor, so the mapping of rows from the result
 * set happens there.
 */
package pl.meldetix.scjdbc4jpa.jdbc;

import java.lang.reflect.InvocationTargetException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;

import pl.meldetix.paging.PagingParams;
import pl.meldetix.scjdbc4jpa.jdbc.beans.JDBCTableDesc;
import pl.meldetix.scjdbc4jpa.jdbc.sql.functions._IFunction;

/**
 * Package-private, so only code in the jdbc package can create it.
 */
class DumpRowMapper extends ResultRowMapper {

    private static final long serialVersionUID = 6878543440362484173L;

    public DumpRowMapper(
	    JDBCTableDesc tableDescription, 
	    ResultSet rs, 
	    boolean createEntityObject, 
	    Integer startPosition,
	    Integer endPosition,
	    PagingParams pagingParams,
	    Hashtable<String, _IFunction> functions,
	    String[] columnsToUse
	    ) 
	    throws SQLException, InstantiationException, IllegalAccessException, SecurityException, NoSuchMethodException, IllegalArgumentException, InvocationTargetException {
	// Callers cannot choose a result type here; ResultType.UNLIMITED is always passed.
	super(tableDescription, rs, createEntityObject, startPosition, endPosition, pagingParams, functions, columnsToUse, ResultType.UNLIMITED);
    }

}
