/*
 * Builds a DELETE that removes the row of the described table matched by a WHERE clause derived
 * from its primary key. It also records which entity field feeds each placeholder, so
 * DmlQuerySupport can bind values read from an entity.
 */
package pl.meldetix.scjdbc4jpa.jdbc.dml;

import java.util.Hashtable;
import java.util.Vector;

import pl.meldetix.scjdbc4jpa.jdbc.WhereClause;
import pl.meldetix.scjdbc4jpa.jdbc.beans.JDBCTableDesc;
import pl.meldetix.scjdbc4jpa.jdbc.where.BindParam;
import pl.meldetix.scjdbc4jpa.jdbc.where.ConditionClauseSupport;

public class Delete extends DmlQuerySupport {
	private static final long serialVersionUID = 1L;

	public Delete(JDBCTableDesc table) {
		super(table, DataModificationType.DELETE);
	}
	
	@Override
	protected StringBuffer init(){
		StringBuffer jdbcDeleteSQL = new StringBuffer("DELETE FROM ");
		jdbcDeleteSQL.append(table.getName());
		/* KLAUZULA WHERE POPRZEZ KLUCZ GLOWNY*/
		bindParamsMapper = new Hashtable<String, Vector<BindParam>>();
		WhereClause where = new WhereClause(table.getPrimaryKey());
		jdbcDeleteSQL.append("\n "+where.getClause());
		Vector<BindParam> whereParams = where.getBindParams();
		ConditionClauseSupport[] conditionsArray = where.getConditionsArray();
		// Parameter index i belongs to condition i-1, whose column name is mapped back to its
		// entity field. The WHERE params are stored as they come because no placeholders precede
		// them in the statement.
		for(BindParam whereParam : whereParams){
			int position = whereParam.getParameterIndex();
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
		return jdbcDeleteSQL;
	}
	
}
