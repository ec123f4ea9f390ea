package pl.meldetix.scjdbc4jpa.jdbc.sort;

/**
 * Sort direction; SortCondition.getClause writes the constant's name into its clause.
 */
public enum SortParam
{
	ASC, DESC;
}
