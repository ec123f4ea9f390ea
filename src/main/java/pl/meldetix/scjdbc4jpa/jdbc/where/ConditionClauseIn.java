/*
 * Builds a single-column IN condition from up to 500 values. The values are rendered either as one
 * bind placeholder per value or written into the SQL text. Constructors without a case-sensitivity
 * flag pass true, and a missing dialect falls back to ORACLE. The dialect matters only when
 * case-insensitive matching wraps the column and each value in the dialect's upper-case function.
 */
package pl.meldetix.scjdbc4jpa.jdbc.where;

import pl.meldetix.scjdbc4jpa.dialect.Dialect;
import pl.meldetix.scjdbc4jpa.jdbc.beans.JDBCColumnDesc;
import pl.meldetix.scjdbc4jpa.jdbc.exceptions.SQLFunctionImplementationException;
import pl.meldetix.scjdbc4jpa.jdbc.exceptions.SQLFunctionNotFoundException;
import pl.meldetix.scjdbc4jpa.jdbc.sql.functions.Function;
import pl.meldetix.scjdbc4jpa.jdbc.sql.functions._IFunction;

public class ConditionClauseIn extends ConditionClauseSupport {

	private static final long serialVersionUID = 6801361643123612029L;

	/**
	 * Upper limit on the number of values; ConditionClauseEmbededIn applies it to its count of
	 * single values too.
	 */
	public static final int MAX_IN_VALUES = 500;
	public static final Dialect DEFAULT_DIALECT = Dialect.ORACLE;


	/**
	 * Chosen in init and used only to look up the upper-case function.
	 */
	private Dialect serverDialect;	
	
	/**
	 * operator 'IN'
	 * Domyslna wartosc serverDialect zostanie ustawiona na Dialect.ORACLE
	 * 
	 * @param conditionOperator
	 * @param column
	 * @param value
	 * @param isBinded
	 */
	public ConditionClauseIn(ConditionOperator conditionOperator, JDBCColumnDesc column, Object[] value, Boolean isBinded){
		super(column);
		init(conditionOperator, value, isBinded, true, null);
	}	
	
	/**
	 * operator 'IN'
	 * 
	 * @param conditionOperator
	 * @param column
	 * @param values
	 * @param isBinded
	 * @param serverDialect - jezeli nie ustalimy, ustawiamy domyslnie Dialect.ORACLE 
	 */
	public ConditionClauseIn(ConditionOperator conditionOperator, JDBCColumnDesc column, Object[] values, Boolean isBinded, Dialect serverDialect){
		super(column);
		init(conditionOperator, values, isBinded, true, serverDialect);
	}		
	
	/**
	 * operator 'IN'
	 * 
	 * @param conditionOperator
	 * @param column
	 * @param values
	 * @param isCaseSensitive
	 * @param isBinded
	 * @param serverDialect - jezeli nie ustalimy, ustawiamy domyslnie Dialect.ORACLE
	 */
	public ConditionClauseIn(ConditionOperator conditionOperator, JDBCColumnDesc column, Object[] values, boolean isCaseSensitive, Boolean isBinded, Dialect serverDialect){
		super(column);
		init(conditionOperator, values, isBinded, isCaseSensitive, serverDialect);
	}	
	
	/**
	 * 
	 * @param conditionOperator
	 * @param column
	 * @param value
	 * @param isCaseSensitive
	 * @param isBinded
	 */
	public ConditionClauseIn(ConditionOperator conditionOperator, JDBCColumnDesc column, Object[] value, boolean isCaseSensitive, Boolean isBinded){
		super(column);
		init(conditionOperator, value, isBinded, isCaseSensitive, null);
	}
		
	private void init(ConditionOperator conditionOperator,Object[] value, Boolean isBinded, boolean isCaseSensitive, Dialect serverDialect){
		// Resolved first, so a constructed object always has a non-null dialect.
		if(serverDialect == null){
			this.serverDialect = DEFAULT_DIALECT; 
		} else {
			this.serverDialect = serverDialect;
		}
		setConditionOperator(conditionOperator);
		setConditionType(ConditionType.IN);
		if(value == null || value.length == 0){
			throw new IllegalArgumentException("Lista wartosci kryterium nie moze byc pusta");
		}
		if(value.length > MAX_IN_VALUES){
			throw new IllegalArgumentException("Lista wartosci kryterium nie moze byc dluzsza od zalozonej wartoci granicznej: "+MAX_IN_VALUES);
		}
		
		setConditionValue(value);
		// Only an explicit false switches to literals; null, like true, keeps bind placeholders.
		if(isBinded != null && !isBinded){
			setValueAsLiteral();
		}
		setParamOperator(ParamOperatorIn.IN);
		
		getParam().setCaseSensitive(isCaseSensitive);
	}

	@Override
	public String getClause() {
		Operators operators = getOperators();
		String operator = operators.getOperator();
		ConditionOperator conditionOperator = operators.getConditionOperator();
		StringBuffer out = new StringBuffer();
		try{
			ConditionParam param = getParam();
			
			out.append(conditionOperator);
			out.append(" "+getCaseSensitivity(param, param.getField()));
			out.append(" "+operator);
			
			// The cast expects the condition value to be the array passed to init.
			Object[] values = (Object[])param.getValue();
			if(param.isBindedValue()){			
				out.append(" (");
				for(int i=0;i< values.length;i++){
					// One placeholder per value, in array order, so values must be bound in that
					// order. When case-insensitive each placeholder is wrapped as well; for
					// example, three values give (U(?),U(?),U(?)), where U is the dialect's
					// upper-case rendering.
					out.append((0 == i?"":",")+getCaseSensitivity(param, "?"));
				}
				out.append(")");
			} else {
				//zakladam, ze modyfikacja zapytan dotyczy jedynie obiektow typu String
				out.append(" (");
				for(int i=0;i< values.length;i++){
					// Literal values go into the SQL as given, so quoting is the caller's task;
					// the first non-String value stops rendering with an IllegalArgumentException.
					if(! (values[i] instanceof String)){
						throw new IllegalArgumentException("Jezeli uzywamy literalow to wartosc parametru musi byc obiektem klasy "+new String[]{}.getClass().getName() + " ");
					} else {
						out.append((0 == i?"":",")+getCaseSensitivity(param, (String)values[i]));
					}
				}
				out.append(")");
			}
		} catch (SQLFunctionNotFoundException e){
			throw new IllegalArgumentException(e);
		} catch (SQLFunctionImplementationException e){
			throw new IllegalArgumentException(e);
		}
		return out.toString();
	}

	
	private String getCaseSensitivity(ConditionParam param, String value) throws SQLFunctionNotFoundException,
			SQLFunctionImplementationException {
		// Returns the text unchanged for case-sensitive matching. Otherwise it passes the text as
		// the single argument of the dialect's ToUpperCase function and returns that function's
		// clause.
		if(param.isCaseSensitive()){			
			return value;
		} else {
			//wlaczamy tryb UPPER
			_IFunction concatFunction = Function.ToUpperCase.get(serverDialect, null, new String[]{value});
			return concatFunction.getClause();
		}
	}


	/**
	 * @return the serverDialect
	 */
	public Dialect getServerDialect() {
		return serverDialect;
	}

}
