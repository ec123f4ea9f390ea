/*
 * Groups an array of BindParam objects with a lastParameterIndexValue; both are fixed at
 * construction and are only read back through getters.
 */
package pl.meldetix.scjdbc4jpa.jdbc.where;

import java.io.Serializable;

public class BindParams implements Serializable {

	private static final long serialVersionUID = -8811148023156230935L;

	private final int lastParameterIndexValue;
	private final BindParam[] bindParams;
	
	

	/**
	 * @param lastParameterIndexValue
	 * @param bindParams
	 */
	public BindParams(int lastParameterIndexValue, BindParam[] bindParams) {
		super();
		this.lastParameterIndexValue = lastParameterIndexValue;
		// The array is kept and returned as the same reference, so changes to its elements made
		// through any holder are visible to all of them.
		this.bindParams = bindParams;
	}

	/**
	 * @return the lastParameterIndexValue
	 */
	public int getLastParameterIndexValue() {
		return lastParameterIndexValue;
	}

	/**
	 * @return the bindParams
	 */
	public BindParam[] getBindParams() {
		return bindParams;
	}

		
}
