/*
 * Builds a condition that compares a field with the result of one SQL function computed by the
 * database server. The constructors differ only in whether a single bind value or an array is
 * given, and whether an operator and a dialect are supplied. All of them funnel into init, which
 * resolves the function for the dialect (DEFAULT_DIALECT when none is given). init records
 * function, value, binding mode and operator on the inherited ConditionParam. getClause then emits
 * the condition operator, the field, the comparison operator and the function's own clause text.
 */
package pl.meldetix.scjdbc4jpa.jdbc.where;

import pl.meldetix.scjdbc4jpa.dialect.Dialect;
import pl.meldetix.scjdbc4jpa.jdbc.beans.JDBCColumnDesc;
import pl.meldetix.scjdbc4jpa.jdbc.exceptions.SQLFunctionImplementationException;
import pl.meldetix.scjdbc4jpa.jdbc.exceptions.SQLFunctionNotFoundException;
import pl.meldetix.scjdbc4jpa.jdbc.sql.functions.Function;
import pl.meldetix.scjdbc4jpa.jdbc.sql.functions._IFunction;

/**
 * <p>Warunek zawiera parametr, ktory jest definiowany w roznego rodzaju funkcje.
 * <p>Domyslnie stosowane jest domyslne narzedzie obslugi roznych dialektow SQL. Dla potrzeb roznych Baz danych rozne SQL'e.
 *
 */
public class ConditionClauseSimpleFx extends ConditionClauseSupport {

	private static final long serialVersionUID = 6801361643123612029L;
	
	/**
	 * Default SQL dialect (Oracle)
	 */
	public static final Dialect DEFAULT_DIALECT = Dialect.ORACLE;
	
	/**
	 * Default simple operator 
	 */
	public static final ParamOperatorSimple DEFAULT_SIMPLE_OPERATOR = ParamOperatorSimple.EQ;
	
	/**
	 * SQL Language dialect for connected DB server
	 */
	private Dialect serverDialect;
	
	
	/**
	 * A single bind value is wrapped in a one-element array, which init treats as non-empty, so
	 * this form always stays in bind mode even when the value is null.
	 */
	public ConditionClauseSimpleFx(final ConditionOperator conditionOperator
									, final JDBCColumnDesc column
									, final Function function, final String[] arguments, final Object bindArgumnet
									, final Dialect serverDialect
									) { 
		super(column);
		init(serverDialect, conditionOperator, function, arguments, new Object[]{bindArgumnet},null);
	}
	
	public ConditionClauseSimpleFx(final ConditionOperator conditionOperator
									, final JDBCColumnDesc column
									, final Function function, final String[] arguments, final Object bindArgumnet
									, final ParamOperatorSimple operator
									, final Dialect serverDialect
									) { 
		super(column);
		init(serverDialect, conditionOperator, function, arguments, new Object[]{bindArgumnet},operator);
	}

	public ConditionClauseSimpleFx(final ConditionOperator conditionOperator
									, final JDBCColumnDesc column
									, final Function function, final String[] arguments, final Object[] bindArgumnets
									, final Dialect serverDialect
									) { 
		super(column);
		init(serverDialect, conditionOperator, function, arguments, bindArgumnets, null);
	}
	public ConditionClauseSimpleFx(final ConditionOperator conditionOperator
									, final JDBCColumnDesc column
									, final Function function, final String[] arguments, final Object[] bindArgumnets
									, final ParamOperatorSimple operator
									, final Dialect serverDialect
									) { 
		super(column);
		init(serverDialect, conditionOperator, function, arguments, bindArgumnets, operator);
	}
	/**
	 * Without a dialect argument, init receives null and selects DEFAULT_DIALECT.
	 */
	public ConditionClauseSimpleFx(final ConditionOperator conditionOperator
			, final JDBCColumnDesc column
			, final Function function, final String[] arguments, final Object[] bindArgumnets
			) { 
		super(column);
		init(null, conditionOperator, function, arguments, bindArgumnets, null);
	}
	public ConditionClauseSimpleFx(final ConditionOperator conditionOperator
			, final JDBCColumnDesc column
			, final Function function, final String[] arguments, final Object[] bindArgumnets
			, final ParamOperatorSimple operator
			) { 
		super(column);
		init(null, conditionOperator, function, arguments, bindArgumnets, operator);
	}

	private void init(final Dialect serverDialect, final ConditionOperator conditionOperator
						, final Function function, final String[] arguments, final Object[] bindArgumnets 
						, ParamOperatorSimple operator
						) { 
		// The field type becomes the String SQL type, replacing the one the super constructor took
		// from the column.
		setFieldType(String.class);
		if(serverDialect==null){
			this.serverDialect = DEFAULT_DIALECT;	
		}else{
			this.serverDialect = serverDialect;
		}
		setConditionOperator(conditionOperator);
		setConditionType(ConditionType.SIMPLEfx);
		if(arguments==null){
			throw new IllegalArgumentException("Lista argumentow funkcji SQL nie moze byc pusta");
		}
		// The function arguments are stored as the value first; they remain the value only when no
		// bind arguments are given, because those replace it below.
		setConditionValue(arguments);
		if(function==null){
			throw new IllegalArgumentException("Klauzula funkcji SQL nie moze byc pusta");
		}
		_IFunction sqlFunction;
		try{
			// Either checked lookup failure becomes an IllegalArgumentException, so construction
			// fails instead of leaving the param without a function.
			sqlFunction = function.get(this.serverDialect, new String(), arguments);
		}catch(SQLFunctionNotFoundException e){
			throw new IllegalArgumentException(e);
		}catch(SQLFunctionImplementationException e){
			throw new IllegalArgumentException(e);
		}
		
		getParam().setFunction(sqlFunction);
		// Null or zero-length bind arguments switch the condition to literal mode; e.g. new
		// Object[0] leaves the argument array as the value and turns binding off.
		if(bindArgumnets==null || bindArgumnets.length==0){
			setValueAsLiteral();
		}else{
			setConditionValue(bindArgumnets);
		}
		if(operator==null){
			operator = DEFAULT_SIMPLE_OPERATOR;
		}
		setParamOperator(operator);
	}
	
	/**
	 * Returns the resolved dialect, which is never null after construction because init
	 * substitutes the default.
	 */
	public Dialect getServerDialect(){
		return this.serverDialect;
	}

	@Override
	public String getClause() {
		final Operators operators = getOperators();
		final String operator = operators.getOperator();
		final ConditionOperator conditionOperator = operators.getConditionOperator();
		final StringBuffer out = new StringBuffer();
		final ConditionParam param = getParam();
		// Unlike the base getClause, no '?' or literal value is appended; the function's clause
		// text takes the value's place in both binding modes.
		out.append(conditionOperator);
		out.append(" "+param.getField());
		out.append(" "+operator);
		out.append(" "+param.getFunction().getClause());
		return out.toString();
	}
}
