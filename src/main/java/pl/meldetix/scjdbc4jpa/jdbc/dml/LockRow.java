/*
 * Builds a SELECT ... FOR UPDATE on the row identified by the table's primary key, so executing it
 * locks that row for the current transaction. The per-field bind mapping is built as for a delete.
 */
package pl.meldetix.scjdbc4jpa.jdbc.dml;

import java.util.Hashtable;
import java.util.Vector;

import pl.meldetix.scjdbc4jpa.jdbc.WhereClause;
import pl.meldetix.scjdbc4jpa.jdbc.beans.JDBCTableDesc;
import pl.meldetix.scjdbc4jpa.jdbc.where.BindParam;
import pl.meldetix.scjdbc4jpa.jdbc.where.ConditionClauseSupport;

public class LockRow extends DmlQuerySupport {
	private static final long serialVersionUID = 1L;

	public LockRow(JDBCTableDesc table) {
		super(table, DataModificationType.SELECT_FOR_UPDATE);
	}
	
	@Override
	protected StringBuffer init(){
		StringBuffer jdbcLockSQL = new StringBuffer("SELECT 1 AS LOCK_ROW FROM ");
		jdbcLockSQL.append(table.getName());
		/* KLAUZULA WHERE POPRZEZ KLUCZ GLOWNY*/
		bindParamsMapper = new Hashtable<String, Vector<BindParam>>();
		WhereClause where = new WhereClause(table.getPrimaryKey());
		// WHERE params are kept as they come because the select list has no placeholders, so their
		// indexes need no shift.
		jdbcLockSQL.append("\n "+where.getClause() + "\n FOR UPDATE");
		Vector<BindParam> whereParams = where.getBindParams();
		ConditionClauseSupport[] conditionsArray = where.getConditionsArray();
		for(BindParam whereParam : whereParams){
			int position = whereParam.getParameterIndex();
			// Index i maps to condition i-1, whose column name is translated back to an entity
			// field name.
			String entityFieldName = table.getColumnByDbColumnName(
	    			conditionsArray[position-1].getParam().getField()
	    	).getEntityFieldName();
			
			if(bindParamsMapper.containsKey(entityFieldName)){
				bindParamsMapper.get(entityFieldName).add(whereParam);
			} else {
				Vector<BindParam> b = new Vector<BindParam>();
				b.add(whereParam);
				bindParamsMapper.put(entityFieldName, b);
			}
			
		}
		return jdbcLockSQL;
	}
}
