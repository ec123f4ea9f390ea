package pl.meldetix.scjdbc4jpa.jdbc;

import java.io.Serializable;
import java.util.Vector;

/**
 * Klasa GroupByClause reprezentuje obiekt klauzuli GROUP BY zapytania SQL
 *
 */
public class GroupByClause implements Serializable, _IClause {
    private static final long serialVersionUID = -7307968594304256779L;
    private final Vector<String> groupByFieldList;
    private final String[] groupByFieldArray;

    /**
     * Konstruktor
     * @param groupConditions Vector z listą pól wchodzących w skład grupowania
     * @throws IllegalArgumentException Jeśli wyrażenie null lub pusty Vector
     */
    public GroupByClause(Vector<String> groupConditions) {
	// An empty list would produce a bare "GROUP BY" with no columns, so it is rejected.
	if (groupConditions == null || groupConditions.isEmpty())
	    throw new IllegalArgumentException("Lista warunkow grupowania nie moze byc pusta");
	// The caller's Vector is kept, not copied, so later changes to it show in getGroupByFieldList
	// but not in the array or in getClause.
	groupByFieldList = groupConditions;
	groupByFieldArray = new String[groupByFieldList.size()];
	int i = 0;
	for (String cond : groupByFieldList) {
	    groupByFieldArray[i++] = cond;
	}
    }

    /**
     * Konstruktor
     * @param groupConditions Tablica z listą pól wchodzących w skład grupowania
     * @throws IllegalArgumentException Jeśli wyrażenie null lub pusta tablica
     */
    public GroupByClause(String[] groupConditions) {
	if (groupConditions == null || groupConditions.length == 0)
	    throw new IllegalArgumentException("Lista warunkow grupowania nie moze byc pusta");
	// The caller's array is kept, not copied, so changes to it alter getClause output but not the
	// Vector.
	groupByFieldArray = groupConditions;
	groupByFieldList = new Vector<String>(groupByFieldArray.length);
	for (String cond : groupByFieldArray) {
	    groupByFieldList.add(cond);
	}
    }

    /**
     * @return the groupByFieldList
     */
    public Vector<String> getGroupByFieldList() {
	// Returns the stored Vector itself, so changes made through it affect this clause.
	return groupByFieldList;
    }

    /**
     * @return the groupByFieldArray
     */
    public String[] getGroupByFieldArray() {
	return groupByFieldArray;
    }

    @Override
    public String getClause() {
	// Fields are joined with commas and no spaces, for example {"a","b"} gives "GROUP BY a,b".
	// Entries are appended as they are, without quoting, and a null entry appears as "null".
	StringBuffer out = new StringBuffer("GROUP BY");
	for (int i = 0; i < groupByFieldArray.length; i++) {
	    out.append((0 == i ? " " : ",") + groupByFieldArray[i]);
	}
	return out.toString();
    }
}
