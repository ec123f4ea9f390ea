package pl.meldetix.scjdbc4jpa.jdbc;

import java.io.Serializable;
import java.util.Vector;

import pl.meldetix.scjdbc4jpa.jdbc.sort.SortCondition;

/**
 * Implementacja klauli SQL ORDER BY
 */
public class SortClause implements _IClause, Serializable {


	private static final long serialVersionUID = -7307968594304256779L;

	private final Vector<SortCondition> sortConditionsList;
	private final SortCondition[] sortConditionsArray;

	/**
	 * Tworzy klauzulę sortowania na podstawie listy warunków.<br>
	 * Warunki zastosowane zostaną w kolejnosci takiej jak ujęte w <tt>sortConditions</tt>
	 * @param sortConditions lista obiektów sortowania
	 */
	public SortClause(Vector<SortCondition> sortConditions) {
		// Null or empty input is rejected, so getClause always has at least one condition after
		// ORDER BY.
		if (sortConditions == null || sortConditions.isEmpty())
			throw new IllegalArgumentException("Lista warunkow sortowania nie moze byc pusta");

		// The given vector is stored as is, so later changes to it show in the list but not in the
		// array built below.
		this.sortConditionsList = sortConditions;
		// The array is filled once, in the vector's order. It fixes the order of the conditions in
		// the generated clause.
		this.sortConditionsArray = new SortCondition[this.sortConditionsList.size()];
		int i = 0;
		for (SortCondition cond : this.sortConditionsList) {
			this.sortConditionsArray[i] = cond;
			i++;
		}
	}
	
	/**
	 * Tworzy klauzulę sortowania na podstawie listy warunków.<br>
	 * Warunki zastosowane zostaną w kolejnosci takiej jak ujęte w <tt>sortConditions</tt>
	 * @param sortConditions tablica obiektów sortowania
	 */
	public SortClause(SortCondition[] sortConditions) {
		if ( (sortConditions == null) || (sortConditions.length == 0) )
			throw new IllegalArgumentException("Lista warunkow sortowania nie moze byc pusta");
		
		// The given array is stored as is, so the caller and this object share the same elements.
		this.sortConditionsArray = sortConditions;
		this.sortConditionsList = new Vector<>(this.sortConditionsArray.length);
		for (SortCondition cond : this.sortConditionsArray) {
			this.sortConditionsList.add(cond);
		}	
	}
	
	/** 
	 * @return a Vector of SortCondition objects
	 */
	public Vector<SortCondition> getSortConditionsList() {
		return sortConditionsList;
	}


	/**
	 * @return a array of SortCondition objects
	 */
	public SortCondition[] getSortConditionsArray() {
		return sortConditionsArray;
	}

	
	/**
	 * @return klauzula NATIVE SQL
	 */
	@Override
	public String getClause() {
		// The first condition follows a space and the others follow a comma with no space. For
		// example, two conditions give "ORDER BY a,b".
		StringBuffer out = new StringBuffer("ORDER BY");
		for (int i=0; i<this.sortConditionsArray.length; i++) {
			out.append(((0 == i) ? " " : ",") + this.sortConditionsArray[i].getClause());
		}
		return out.toString();
	}
}
