/*
 * Pairs a sort expression with a direction and renders them as one clause fragment. The expression
 * is a field name, a column's name from SelectQuery.getFieldName, or a function's getClause text;
 * constructors without a direction use ASC.
 */
package pl.meldetix.scjdbc4jpa.jdbc.sort;

import java.io.Serializable;

import pl.meldetix.scjdbc4jpa.jdbc.SelectQuery;
import pl.meldetix.scjdbc4jpa.jdbc.beans.JDBCColumnDesc;
import pl.meldetix.scjdbc4jpa.jdbc.sql.functions._IFunction;

public class SortCondition implements Serializable
{

	private static final long	serialVersionUID	= 7964517652654345913L;
	protected SortParam		sortParam;
	protected String			fieldName;

	public SortCondition()
	{
	}

	public SortCondition(String fieldName, SortParam sortParam)
	{
		this.fieldName = fieldName;
		this.sortParam = sortParam;
	}

	public SortCondition(JDBCColumnDesc column, SortParam sortParam)
	{
		this.fieldName = SelectQuery.getFieldName(column);
		this.sortParam = sortParam;
	}

	public SortCondition(JDBCColumnDesc column)
	{
		this.sortParam = SortParam.ASC;
		this.fieldName = SelectQuery.getFieldName(column);
	}

	
	public SortCondition(_IFunction function, SortParam sortParam)
	{
		this.fieldName =  function.getClause();
		this.sortParam = sortParam;
	}

	public SortCondition(_IFunction function)
	{
		this.sortParam = SortParam.ASC;
		this.fieldName = function.getClause();
	}
	
	@Override
	public String toString()
	{
		return "SortCondition [fieldName=" + this.fieldName + ", sortParam=" + this.sortParam + "]";
	}
	
	/**
	 * Joins expression and enum name with a space, so "price" with DESC gives "price DESC"; after
	 * the no-argument constructor both fields are null, giving "null null".
	 */
	public String getClause()
	{
		return this.fieldName+" "+this.sortParam;
	}

}
