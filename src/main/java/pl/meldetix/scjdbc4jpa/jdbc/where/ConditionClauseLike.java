/*
 * Builds a LIKE condition on one column, whose pattern comes from the dialect's concatenation
 * function with a '%' wildcard before the value, after it, or both. Here the inclusiveLower and
 * inclusiveUpper flags choose those wildcards rather than range bounds. The value is either one
 * bind placeholder or a String written into the SQL. With case-insensitive matching, both the
 * column and the whole pattern are wrapped in the dialect's upper-case function, and a null
 * dialect falls back to ORACLE.
 */
package pl.meldetix.scjdbc4jpa.jdbc.where;

import java.util.Vector;

import pl.meldetix.scjdbc4jpa.dialect.Dialect;
import pl.meldetix.scjdbc4jpa.jdbc.beans.JDBCColumnDesc;
import pl.meldetix.scjdbc4jpa.jdbc.exceptions.SQLFunctionImplementationException;
import pl.meldetix.scjdbc4jpa.jdbc.exceptions.SQLFunctionNotFoundException;
import pl.meldetix.scjdbc4jpa.jdbc.sql.functions.Function;
import pl.meldetix.scjdbc4jpa.jdbc.sql.functions._IFunction;

public class ConditionClauseLike extends ConditionClauseSupport {

	private static final long serialVersionUID = 6801361643123612029L;

	public static final Dialect DEFAULT_DIALECT = Dialect.ORACLE;
	

	private Dialect serverDialect;

	/**
	 * operator 'LIKE'
	 * 
	 * 
	 * @param conditionOperator
	 * @param column
	 * @param value
	 * @param inclusiveLower
	 * @param inclusiveUpper
	 * @param isCaseSensitive
	 * @param isBinded
	 * @param serverDialect - jezeli nie ustalimy, ustawiamy domyslnie Dialect.ORACLE
	 */	
	public ConditionClauseLike(ConditionOperator conditionOperator, JDBCColumnDesc column, Object value, boolean inclusiveLower, boolean inclusiveUpper, boolean isCaseSensitive, Boolean isBinded, Dialect serverDialect){
		super(column);
		init(conditionOperator, value, isBinded,  inclusiveLower, inclusiveUpper, isCaseSensitive, serverDialect);
	}	
	
	/**
	 * 
	 * @param conditionOperator
	 * @param column
	 * @param value
	 * @param inclusiveLower
	 * @param inclusiveUpper
	 * @param isCaseSensitive
	 * @param isBinded - jezeli jawnie nie ustawimy, przyjmuje sie domyslnie true jesli jawnie ustawiony na false, nie uzywana wiazanie zmiennych tylko wstawiana wartosc
	 * 
	 */
	public ConditionClauseLike(ConditionOperator conditionOperator, JDBCColumnDesc column, Object value, boolean inclusiveLower, boolean inclusiveUpper, boolean isCaseSensitive, Boolean isBinded){
		super(column);
		init(conditionOperator, value, isBinded,  inclusiveLower, inclusiveUpper, isCaseSensitive, null);
	}	
	
	private void init(ConditionOperator conditionOperator, Object value, Boolean isBinded, boolean inclusiveLower, boolean inclusiveUpper, boolean isCaseSensitive, Dialect serverDialect){
		if(serverDialect == null){
			this.serverDialect = DEFAULT_DIALECT; 
		} else {
			this.serverDialect = serverDialect;
		}
		
		setConditionOperator(conditionOperator);
		setConditionType(ConditionType.LIKE);
		// Null is rejected, so a pattern always has a value part; with no wildcard flags the
		// pattern is just that value.
		if(value == null){
			throw new IllegalArgumentException("Wartosc nie moze byc pusta");
		}
		setConditionValue(value);
		if(isBinded != null && !isBinded){
			setValueAsLiteral();
		}
		setParamOperator(ParamOperatorLike.LIKE);
		getParam().setInclusiveLower(inclusiveLower);
		getParam().setInclusiveUpper(inclusiveUpper);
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
			
			if(param.isBindedValue()){
				// Bound mode always uses exactly one placeholder. The wildcards are literal
				// arguments of the concatenation, so the bound value itself needs no '%'.
				out.append(" "+getCaseSensitivity(param, getConcatFunction("?").getClause()));
			} else {
				//zakladam, ze modyfikacja zapytan dotyczy jedynie obiektow typu String
				if(! (param.getValue() instanceof String)){
					throw new IllegalArgumentException("Jezeli uzywamy literalow to wartosc parametru musi byc obiektem klasy "+String.class.getName() + " ");
				} else {
					out.append(" "+getCaseSensitivity(param, getConcatFunction((String)param.getValue()).getClause()));
				}
			}
		} catch (SQLFunctionNotFoundException e){
			throw new IllegalArgumentException(e);
		} catch (SQLFunctionImplementationException e){
			throw new IllegalArgumentException(e);
		}
		return out.toString();
	}
	
	/**
	 * Builds the arguments in the order lower wildcard, value, upper wildcard. With both flags and
	 * a bound value they are '%', ?, '%'. With only inclusiveUpper they are ?, '%', which gives a
	 * prefix match. With neither flag the concatenation still receives the value alone.
	 */
	private _IFunction getConcatFunction(String value) throws SQLFunctionNotFoundException,	SQLFunctionImplementationException{
		Vector<String> args = new Vector<String>();
		if(getParam().isInclusiveLower()){
			args.add("'%'");
		}
		args.add(value);
		if(getParam().isInclusiveUpper()){
			args.add("'%'");
		}		
		String[] argsArray = args.toArray(new String[args.size()]);
		return Function.Concat.get(serverDialect, null, argsArray);
	}

	/**
	 * Returns the text unchanged when case-sensitive, otherwise wraps it in the dialect's
	 * ToUpperCase function. getClause applies it to the column and to the whole concatenated
	 * pattern.
	 */
	private String getCaseSensitivity(ConditionParam param, String value) throws SQLFunctionNotFoundException,
			SQLFunctionImplementationException {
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
