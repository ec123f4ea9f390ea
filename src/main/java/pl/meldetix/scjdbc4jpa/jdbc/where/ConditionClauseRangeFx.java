/*
 * Builds a WHERE-clause fragment that keeps rows whose field lies between two SQL-function results
 * computed by the database server. Each constructor passes its inputs to init. init validates
 * them, resolves both functions for the chosen dialect (DEFAULT_DIALECT when none is given), and
 * stores bounds, functions and inclusivity on the ConditionParam owned by ConditionClauseSupport.
 * getClause later reads that param back: it emits a BETWEEN form when both ends are inclusive,
 * otherwise a parenthesised pair of comparisons. getClause relies on init having stored the range
 * operator, so it only works on a fully constructed object.
 */
package pl.meldetix.scjdbc4jpa.jdbc.where;

import pl.meldetix.scjdbc4jpa.dialect.Dialect;
import pl.meldetix.scjdbc4jpa.jdbc.beans.JDBCColumnDesc;
import pl.meldetix.scjdbc4jpa.jdbc.exceptions.SQLFunctionImplementationException;
import pl.meldetix.scjdbc4jpa.jdbc.exceptions.SQLFunctionNotFoundException;
import pl.meldetix.scjdbc4jpa.jdbc.sql.functions.Function;
import pl.meldetix.scjdbc4jpa.jdbc.sql.functions._IFunction;

/**
 * <p>The Clause have 2 bounds, which have to be set by SQL functions.<br>
 * This bounds define the range of value.<br>
 * DB server computes functions and returns records which are in range.
 *
 */
public class ConditionClauseRangeFx extends ConditionClauseSupport {

	private static final long serialVersionUID = 6801361643123612029L;
	
	/**
	 * Default SQL dialect (Oracle)
	 */
	public static final Dialect DEFAULT_DIALECT = Dialect.ORACLE;
	
	/**
	 * SQL Language dialect for connected DB server
	 */
	private Dialect serverDialect;
	
	/**
	 * Single-value form: each bind argument is wrapped in a one-element array, so a null argument
	 * still becomes an array holding null; init receives a null dialect and falls back to
	 * DEFAULT_DIALECT.
	 */
	public ConditionClauseRangeFx(final ConditionOperator conditionOperator
			, final JDBCColumnDesc column
			, final Function lowerFunction, final String[] lowerArguments, final Object lowerBindArgumnet, final boolean inclusiveLower
			, final Function upperFunction, final String[] upperArguments, final Object upperBindArgumnet, final boolean inclusiveUpper
			, final Boolean isBinded
			) { 
		super(column);
		init(conditionOperator,lowerFunction,lowerArguments,new Object[]{lowerBindArgumnet}, inclusiveLower,
								upperFunction,upperArguments,new Object[]{upperBindArgumnet},inclusiveUpper,isBinded, null);
	}
	/**
	 * Same wrapping as above, with an explicit dialect; passing null here still ends in
	 * DEFAULT_DIALECT.
	 */
	public ConditionClauseRangeFx(final ConditionOperator conditionOperator
									, final JDBCColumnDesc column
									, final Function lowerFunction, final String[] lowerArguments, final Object lowerBindArgumnet, final boolean inclusiveLower
									, final Function upperFunction, final String[] upperArguments, final Object upperBindArgumnet, final boolean inclusiveUpper
									, final Boolean isBinded
									, final Dialect serverDialect
									) { 
		super(column);
		init(conditionOperator,lowerFunction,lowerArguments,new Object[]{lowerBindArgumnet}, inclusiveLower,
								upperFunction,upperArguments,new Object[]{upperBindArgumnet},inclusiveUpper,isBinded, serverDialect);
	}
	
	/**
	 * Array form: the bind-argument arrays are handed to init and stored as the lower and upper
	 * bounds by reference.
	 */
	public ConditionClauseRangeFx(final ConditionOperator conditionOperator
									, final JDBCColumnDesc column
									, final Function lowerFunction, final String[] lowerArguments, final Object[] lowerBindArgumnets, final boolean inclusiveLower
									, final Function upperFunction, final String[] upperArguments, final Object[] upperBindArgumnets, final boolean inclusiveUpper
									, final Boolean isBinded
									) { 
		super(column);
		init(conditionOperator,lowerFunction,lowerArguments,lowerBindArgumnets, inclusiveLower,
							upperFunction,upperArguments,upperBindArgumnets,inclusiveUpper,isBinded, null);
	}
	public ConditionClauseRangeFx(final ConditionOperator conditionOperator
			, final JDBCColumnDesc column
			, final Function lowerFunction, final String[] lowerArguments, final Object[] lowerBindArgumnets, final boolean inclusiveLower
			, final Function upperFunction, final String[] upperArguments, final Object[] upperBindArgumnets, final boolean inclusiveUpper
			, final Boolean isBinded
			, final Dialect serverDialect
			) { 
		super(column);
		init(conditionOperator,lowerFunction,lowerArguments,lowerBindArgumnets, inclusiveLower,
							upperFunction,upperArguments,upperBindArgumnets,inclusiveUpper,isBinded, serverDialect);
	}
	
	private void init(final ConditionOperator conditionOperator
							, final Function lowerFunction, final String[] lowerArguments, final Object[] lowerBindArgumnets, final boolean inclusiveLower
							, final Function upperFunction, final String[] upperArguments, final Object[] upperBindArgumnets, final boolean inclusiveUpper
							, final Boolean isBinded
							, final Dialect serverDialect
							) { 
		// The field type becomes the String SQL type, replacing the one the super constructor
		// derived from the column.
		setFieldType(String.class);
		if(serverDialect==null){
			this.serverDialect = DEFAULT_DIALECT;	
		}else{
			this.serverDialect = serverDialect;
		}
		setConditionOperator(conditionOperator);
		setConditionType(ConditionType.RANGEfx);
		// Arguments and functions are checked before any function is resolved; an empty but
		// non-null argument array passes these checks.
		if(lowerArguments==null){
			throw new IllegalArgumentException("Lista argumentow dla funkcji SQL zdefiniowanej jako dolna granica, nie moze byc pusta");
		}
		if(upperArguments==null){
			throw new IllegalArgumentException("Lista argumentow dla funkcji SQL zdefiniowanej jako gorna granica, nie moze byc pusta");
		}
		if(lowerFunction==null || upperFunction==null){
			throw new IllegalArgumentException("Obydwie granice przedzialu nie moga byc puste. Jezeli chcesz ograniczyc wynik tylko z jednej strony uzyj 'pl.meldetix.jdbc.where.ConditionClauseSimple'.");
		}
		// Only an explicit false switches to literal values; null or true keeps the parameter's
		// default of binding.
		if(isBinded!=null && !isBinded){setValueAsLiteral();}
		// Dolna granica przedzialu..
		_IFunction lowerSqlFunction;
		try{
			// Resolves the lower bound's function for the stored dialect; both checked lookup
			// failures are rethrown as IllegalArgumentException, so a bad function or dialect
			// makes construction fail.
			lowerSqlFunction = lowerFunction.get(this.serverDialect, new String(), lowerArguments);
		}catch(SQLFunctionNotFoundException e){
			throw new IllegalArgumentException(e);
		}catch(SQLFunctionImplementationException e){
			throw new IllegalArgumentException(e);
		}
		getParam().setLowerBound(lowerBindArgumnets);
		getParam().setLowerFunction(lowerSqlFunction);
		getParam().setInclusiveLower(inclusiveLower);
		
		// Gorna granica przedzialu..
		_IFunction upperSqlFunction;
		try{
			upperSqlFunction = upperFunction.get(this.serverDialect, new String(), upperArguments);
		}catch(SQLFunctionNotFoundException e){
			throw new IllegalArgumentException(e);
		}catch(SQLFunctionImplementationException e){
			throw new IllegalArgumentException(e);
		}
		getParam().setUpperBound(upperBindArgumnets);
		getParam().setUpperFunction(upperSqlFunction);
		getParam().setInclusiveUpper(inclusiveUpper);
		if(isBinded!=null && !isBinded){setValueAsLiteral();}
		// BETWEEN is chosen only when both ends are inclusive; e.g. inclusiveLower=true with
		// inclusiveUpper=false gives SIMPLE, which getClause renders as two comparisons.
		if(getParam().isInclusiveLower() && getParam().isInclusiveUpper()){
			setParamOperator(ParamOperatorRange.BETWEEN);
		}else{
			setParamOperator(ParamOperatorRange.SIMPLE);
		}		
	}
	
	@Override
	public String getClause() {
		// Under ANDNOT or ORNOT, getOperators has already turned the condition operator into AND
		// or OR and the range operator into its negated text; the output starts with the condition
		// operator's string form.
		final Operators operators = getOperators();
		final String operator = operators.getOperator();
		final ConditionOperator conditionOperator = operators.getConditionOperator();
		final StringBuffer out = new StringBuffer();
		final ConditionParam param = getParam();
		out.append(conditionOperator);
		// The cast relies on init having stored a ParamOperatorRange on this param.
		switch ((ParamOperatorRange)param.getOperator()) {
			// Example: both ends inclusive gives '<cond> <field> <range-op> <lowerClause> AND
			// <upperClause>', where each clause is the resolved function's own text.
			case BETWEEN:{
				out.append(" " + param.getField());
				out.append(" "+operator);
				out.append(" "+param.getLowerFunction().getClause()+" AND "+param.getUpperFunction().getClause());
			}break;
			// Example: lower inclusive and upper exclusive give '<cond> <range-op>(<field>
			// GEQ-text <lowerClause> AND <field> LT-text <upperClause>)'. The parentheses group
			// both comparisons, so the operator text placed before them covers the pair as a
			// whole.
			default:{
				out.append(" "+operator);
				out.append("("+param.getField());
				if(param.isInclusiveLower()){
					out.append(" "+ParamOperatorSimple.GEQ.getOperator()+" ");
				}else{
					out.append(" "+ParamOperatorSimple.GT.getOperator()+" ");
				}
				out.append(param.getLowerFunction().getClause());
				
				out.append(" AND "+param.getField());
				if(param.isInclusiveUpper()){
					out.append(" "+ParamOperatorSimple.LEQ.getOperator()+" ");
				}else{
					out.append(" "+ParamOperatorSimple.LT.getOperator()+" ");
				}
				out.append(param.getUpperFunction().getClause());
				out.append(")");
			}
		}
		return out.toString();
	}
}
