/*
 * Builds a parameterized INSERT covering every column of the table description whose source is
 * MAIN, with one placeholder per column. Each entity field name is mapped to the BindParam that
 * will carry its value.
 */
package pl.meldetix.scjdbc4jpa.jdbc.dml;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.meldetix.scjdbc4jpa.jdbc.beans.JDBCColumnDesc;
import pl.meldetix.scjdbc4jpa.jdbc.beans.JDBCTableDesc;
import pl.meldetix.scjdbc4jpa.jdbc.types.SimpleSQLType;
import pl.meldetix.scjdbc4jpa.jdbc.where.BindParam;

public class Insert extends DmlQuerySupport {
	private static final Logger logger = LoggerFactory.getLogger(Insert.class);
	private static final long serialVersionUID = 1L;

	public Insert(JDBCTableDesc table) {
		super(table, DataModificationType.INSERT);
	}
	
	@Override
	protected StringBuffer init(){
		StringBuffer jdbcInsertSQL = new StringBuffer("INSERT INTO ");
		jdbcInsertSQL.append(table.getName()+" (");
		StringBuffer jdbcInsertParams = new StringBuffer();
	    bindParamsMapper = new Hashtable<String, Vector<BindParam>>();
	    Enumeration<String> columns = table.getColumnKeys();
	    // position counts emitted columns and yields 1-based placeholder indexes. For MAIN columns
	    // A, B and C the text becomes "INSERT INTO T (\n  A\n ,B\n ,C\n ) VALUES (?, ?, ?)" with
	    // params 1, 2 and 3.
	    int position=0;
	    while(columns.hasMoreElements()){
	    	String entityFieldName = columns.nextElement();
	    	JDBCColumnDesc column = table.getColumn(entityFieldName);
	    	logger.trace("Kolumna: {}",column.toString());
	    	// Columns from any other source are skipped, adding neither a column name nor a
	    	// placeholder.
	    	switch(column.getSource()){
	    		case MAIN : {
	    			jdbcInsertSQL.append(
	    					(position==0 ? "\n  " : "\n ," ) + 
	    					column.getName()
	    			);
	    			jdbcInsertParams.append(
	    					( position==0 ? "" : ", " )+
	    					"?"
	    			);
	    			// The value starts as null and is filled per entity by
	    			// DmlQuerySupport.setParam.
	    			BindParam bindParam = new BindParam(
	    					position+1,
	    					SimpleSQLType.get(column.getColumnType()),
	    					null);
	    			if(bindParamsMapper.containsKey(entityFieldName)){
	    				bindParamsMapper.get(entityFieldName).add(bindParam);
	    			} else {
	    				Vector<BindParam> b = new Vector<BindParam>();
	    				b.add(bindParam);
	    				bindParamsMapper.put(entityFieldName, b);
	    			}
	    			position++;
	    			break; 
	    		}
	    	}
	    }
	    jdbcInsertSQL.append(
	    		"\n ) VALUES ("+ jdbcInsertParams +")" 
	    );
	    return jdbcInsertSQL;
	}
	
}
