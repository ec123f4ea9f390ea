/*
 * Builds a multi-column IN condition that compares a tuple of columns against a list of value
 * tuples. The constructor joins the column names into one field string on the parent param. It
 * also creates one child ConditionParam per value, each tied to its column. getClause later splits
 * that field string to learn the tuple width, and groups the placeholders or literals into
 * bracketed tuples.
 */
package pl.meldetix.scjdbc4jpa.jdbc.where;

import pl.meldetix.scjdbc4jpa.jdbc.SelectQuery;
import pl.meldetix.scjdbc4jpa.jdbc.beans.JDBCColumnDesc;
import pl.meldetix.scjdbc4jpa.jdbc.types.SimpleSQLType;

/**
 * 
 * Klauzula w postaci IN na zestawie pol, z warunkiem na kazdy i-ty element
 * Przykład: SELECT * FROM X WHERE (IMIE, IMIE2) IN ( ('Jan','Stach'), ('Fanfik','Pirat') )
 */
public class ConditionClauseEmbededIn extends ConditionClauseSupport {

	private static final long serialVersionUID = 6801361643123612029L;


	/**
	 * @param conditionOperator
	 * @param columns
	 * @param value
	 * @param isBinded
	 */
	public ConditionClauseEmbededIn(ConditionOperator conditionOperator, JDBCColumnDesc[] columns, Object[] value, Boolean isBinded){
		super(null,java.lang.Boolean.class);
		init(conditionOperator, columns, value, isBinded);
	}
	
	
	private void init(ConditionOperator conditionOperator, JDBCColumnDesc[] columns, Object[] value, Boolean isBinded){
		
		setConditionOperator(conditionOperator);
		setConditionType(ConditionType.BOOL);
		setParamOperator(ParamOperatorIn.IN);
		if(value == null || value.length == 0){
			throw new IllegalArgumentException("Lista wartosci kryterium nie moze byc pusta");
		}	
		// The limit counts single values, not tuples. With three columns at most 500 values pass,
		// and because 500 is not a multiple of three the largest accepted list is 498 values, or
		// 166 tuples.
		if(value.length > ConditionClauseIn.MAX_IN_VALUES){
			throw new IllegalArgumentException("Lista wartosci kryterium nie moze byc dluzsza od zalozonej wartoci granicznej: "+ConditionClauseIn.MAX_IN_VALUES);
		}
		
		setConditionValue(value);
		if(isBinded != null && !isBinded){
			setValueAsLiteral();
		}
		
		int conditionsSize = value.length;
		
		// Values are laid out row by row, one column after another. With two columns, six values
		// make three tuples, while five values are rejected.
		if(conditionsSize % columns.length != 0){
			throw new IllegalArgumentException("Lista wartosci musi byc wielokrotnoscia liczby kolumn uczestniczacych w warynku zapytania");
		}
		
		StringBuffer embededFieldName = new StringBuffer();
		
		for(int i=0;i<columns.length;i++){
			embededFieldName.append((i==0?"":", ")+SelectQuery.getFieldName(columns[i%columns.length]));
		}
		
		getParam().setField(embededFieldName.toString());
		
		// Value i goes to column i modulo the column count, so for columns A and B the values
		// v0..v3 pair as (A=v0, B=v1), (A=v2, B=v3). Each child takes its SimpleSQLType from its
		// column, and a column type with no match stops construction.
		ConditionParam[] params = new ConditionParam[conditionsSize];
		for(int i=0;i< conditionsSize;i++){
			ConditionParam param = new ConditionParam();
			param.setOperator(ParamOperatorIn.IN);
			param.setType(ConditionType.IN);
			param.setField(SelectQuery.getFieldName(columns[i%columns.length]));
			
			SimpleSQLType type = SimpleSQLType.get(columns[i%columns.length].getColumnType());
			if(type == null){
				throw new IllegalArgumentException("Niepoprawny typ pola");
			} else {
				param.setFieldType(type);
			}
			param.setValue(value[i]);
			// The literal mode is set on each child as well as on the parent; getClause reads it
			// from the parent.
			if(isBinded != null && !isBinded){
				param.setValueAsLiteral();
			}
			
			params[i] = param;
		}
		getParam().setParams(params);
	}

	@Override
	public String getClause() {
		Operators operators = getOperators();
		String operator = operators.getOperator();
		ConditionOperator conditionOperator = operators.getConditionOperator();
		StringBuffer out = new StringBuffer();		
		
		ConditionParam param = getParam();//jeden za wszystkie params
		
		out.append(conditionOperator);
		out.append(" (" + param.getField() + ")");
		out.append(" " + operator);
		
		ConditionParam[] params = param.getParams();
		// The tuple width comes from splitting the joined field string on commas, so a column name
		// containing a comma would change how values are grouped.
		String[] fields = param.getField().split("\\,");
		
		if(param.isBindedValue()){			
			out.append(" (");
			for(int i=0;i< params.length;i++){
				boolean isFirstArg = (i%fields.length) == 0;
				boolean isLastArg = (i%fields.length) == (fields.length-1);
				// The bracket opens at each tuple's first position and closes at its last, so two
				// columns and four values give ((?,?),(?,?)).
				out.append((0 == i?"":",") + (isFirstArg?"(":"")+"?" + (isLastArg?")":""));
			}
			out.append(")");
		} else {
			//zakladam, ze modyfikacja zapytan dotyczy jedynie obiektow typu String
			out.append(" (");
			for(int i=0;i< params.length;i++){
				if(! (params[i].getValue() instanceof String)){
					throw new IllegalArgumentException("Jezeli uzywamy literalow to wartosc parametru musi byc obiektem klasy "+new String[]{}.getClass().getName() + " ");
				} else {
					boolean isFirstArg = (i%fields.length) == 0;
					boolean isLastArg = (i%fields.length) == (fields.length-1);
					// Literal values are inserted as given, so quoting is the caller's task; the
					// first non-String value stops rendering.
					out.append((0 == i?"":",") + (isFirstArg?"(":"")+(String)params[i].getValue() + (isLastArg?")":""));
				}
			}
			out.append(")");
		}
		return out.toString();
	}

}
