/*
 * Builds an UPDATE that sets every MAIN-sourced column of the table and restricts it by a
 * primary-key WHERE clause, then maps each entity field to all the placeholders it feeds. A key
 * field that is also a MAIN column therefore gets two BindParams, one in SET and one in WHERE, and
 * setParam writes the same entity value into both.
 */
package pl.meldetix.scjdbc4jpa.jdbc.dml;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.meldetix.scjdbc4jpa.jdbc.WhereClause;
import pl.meldetix.scjdbc4jpa.jdbc.beans.JDBCColumnDesc;
import pl.meldetix.scjdbc4jpa.jdbc.beans.JDBCTableDesc;
import pl.meldetix.scjdbc4jpa.jdbc.types.SimpleSQLType;
import pl.meldetix.scjdbc4jpa.jdbc.where.BindParam;
import pl.meldetix.scjdbc4jpa.jdbc.where.ConditionClauseSupport;

public class Update extends DmlQuerySupport {
	private static final Logger logger = LoggerFactory.getLogger(Update.class);
	private static final long serialVersionUID = 1L;

	public Update(JDBCTableDesc table) {
		super(table, DataModificationType.UPDATE);
	}
	
	@Override
	protected StringBuffer init(){
		StringBuffer jdbcUpdateSQL = new StringBuffer("UPDATE ");
		jdbcUpdateSQL.append(table.getName()+" SET");
	    bindParamsMapper = new Hashtable<String, Vector<BindParam>>();
	    Enumeration<String> columns = table.getColumnKeys();
	    // After the loop, position equals the number of SET placeholders, which offsets the WHERE
	    // indexes below.
	    int position=0;
	    while(columns.hasMoreElements()){
	    	String entityFieldName = columns.nextElement();
	    	JDBCColumnDesc column = table.getColumn(entityFieldName);
	    	logger.trace("Kolumna: {}",column.toString());
	    	// Only MAIN columns are written; other columns add no SET item and do not advance
	    	// position.
	    	switch(column.getSource()){
	    		case MAIN : {
	    			jdbcUpdateSQL.append(
	    					(position==0 ? "\n  " : "\n ," ) +
	    					column.getName() +
	    					" = ?"
	    			);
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
		/* KLAUZULA WHERE POPRZEZ KLUCZ GLOWNY*/
		WhereClause where = new WhereClause(table.getPrimaryKey());
		jdbcUpdateSQL.append("\n "+where.getClause());
		Vector<BindParam> whereParams = where.getBindParams();
		ConditionClauseSupport[] conditionsArray = where.getConditionsArray();
		/* uzupelnij binder */
		for(BindParam whereParam : whereParams){
			int whereposition = whereParam.getParameterIndex();
			// WHERE params are copied with shifted indexes rather than reused. With two SET
			// placeholders, key condition 1 becomes placeholder 3.
			BindParam bindParam = new BindParam(
					position+whereposition,
					whereParam.getType(),
					null);
			// The column name comes from the original condition at whereposition-1, not from the
			// shifted index.
			String entityFieldName = table.getColumnByDbColumnName(
	    			conditionsArray[whereposition-1].getParam().getField()
	    	).getEntityFieldName();
			if(bindParamsMapper.containsKey(entityFieldName)){
				bindParamsMapper.get(entityFieldName).add(bindParam);
			} else {
				Vector<BindParam> b = new Vector<BindParam>();
				b.add(bindParam);
				bindParamsMapper.put(entityFieldName, b);
			}
		}
	    return jdbcUpdateSQL;
	}
}
