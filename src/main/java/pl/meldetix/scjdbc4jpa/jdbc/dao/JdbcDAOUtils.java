/*
 * Builds the WHERE condition that selects entities by a list of primary-key values. It uses a
 * plain IN on the column when the key has one column, and an embedded IN over all key columns when
 * the key is composite.
 */
package pl.meldetix.scjdbc4jpa.jdbc.dao;

import java.lang.reflect.InvocationTargetException;
import java.util.Hashtable;

import pl.meldetix.scjdbc4jpa.jdbc.JDBCEntityMetaData;
import pl.meldetix.scjdbc4jpa.jdbc.beans.JDBCColumnDesc;
import pl.meldetix.scjdbc4jpa.jdbc.beans.JDBCKeyDesc;
import pl.meldetix.scjdbc4jpa.jdbc.beans.JDBCTableDesc;
import pl.meldetix.scjdbc4jpa.jdbc.exceptions.JDBCDaoTemplateException;
import pl.meldetix.scjdbc4jpa.jdbc.utils.JDBCEntityParserLevel;
import pl.meldetix.scjdbc4jpa.jdbc.utils.JDBCEntityValueParser;
import pl.meldetix.scjdbc4jpa.jdbc.where.ConditionClauseEmbededIn;
import pl.meldetix.scjdbc4jpa.jdbc.where.ConditionClauseIn;
import pl.meldetix.scjdbc4jpa.jdbc.where.ConditionClauseSupport;
import pl.meldetix.scjdbc4jpa.jdbc.where.ConditionOperator;

public class JdbcDAOUtils {

	
	public static ConditionClauseSupport createINConditionForIdList(JDBCEntityMetaData metadata, Object[] idList){
		JDBCTableDesc tableDesc = metadata.getTableDefinition(JDBCEntityParserLevel.THIRD);
		JDBCKeyDesc pk = tableDesc.getPrimaryKey();
		ConditionClauseSupport condition = null;
		// Composite keys are flattened id by id. For key columns (A, B) and two ids, values has
		// length 4 and holds id0.A, id0.B, id1.A, id1.B, in the order of pkColumns.
		if (pk.getColumns().size() > 1){
			Object[] values = new Object[pk.getColumns().size() * idList.length];
			JDBCColumnDesc[] pkColumns = pk.getColumnsArray();
			int valuesCounter = 0;
			for (int i=0; i<idList.length; i++){
				try{
					@SuppressWarnings("unchecked")
					Hashtable<JDBCColumnDesc, Object> map = JDBCEntityValueParser.readKeyObject(pk, idList[i]);
					for (int jj=0; jj < pkColumns.length; jj++){
						values[valuesCounter] = map.get(pkColumns[jj]);
						valuesCounter++;
					}
				}catch (IllegalArgumentException e) {
					// Reflection failures while reading a key are rethrown as
					// JDBCDaoTemplateException, with the cause kept.
					throw new JDBCDaoTemplateException("Blad parsowania wartosci klucza z listy", e);
				} catch (IllegalAccessException e) {
					throw new JDBCDaoTemplateException("Blad parsowania wartosci klucza z listy", e);
				} catch (InvocationTargetException e) {
					throw new JDBCDaoTemplateException("Blad parsowania wartosci klucza z listy", e);
				}
			}
			condition = new ConditionClauseEmbededIn(ConditionOperator.AND, pkColumns, values, true);
		}else{
			// A single-column key uses the ids as given, so each id must already be that column's
			// value.
			condition = new ConditionClauseIn(ConditionOperator.AND, pk.getColumns().get(0), idList, true);
		}
		return condition;
	}

}
