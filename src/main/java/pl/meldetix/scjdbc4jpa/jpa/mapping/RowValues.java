/*
 * Holds one row as an array of Column objects, plus the subset that forms the identifier, which
 * the constructor picks out by index.
 */
package pl.meldetix.scjdbc4jpa.jpa.mapping;

import java.io.Serializable;

public class RowValues implements Serializable {
	
	private static final long serialVersionUID = 6932776330481786894L;
	
	private Column[] columnValues;
	private Column[] identifierValues;
	
	public RowValues(Column[] columnValues, int[] identifierPositions) {
		this.columnValues = columnValues;
		this.identifierValues = new Column[identifierPositions.length];
		int j = 0;
		// Each index must be valid in columnValues, and identifierValues keeps the order of
		// identifierPositions.
		for(int i : identifierPositions){
			this.identifierValues[j] = columnValues[i];
			j++;
		}
	}

	public Column[] getColumnValues() {
		return columnValues;
	}

	public Column[] getIdentifierValues() {
		return identifierValues;
	}
}
