/*
 * Builds a NULL test on one column. The condition value is the text NULL, marked literal and
 * paired with the IS operator, and rendering is inherited from ConditionClauseSupport.
 */
package pl.meldetix.scjdbc4jpa.jdbc.where;

import pl.meldetix.scjdbc4jpa.jdbc.beans.JDBCColumnDesc;

public class ConditionClauseNull extends ConditionClauseSupport {

	private static final long serialVersionUID = 6801361643123612029L;

	
	/**
	 * 
	 * @param conditionOperator
	 * @param column
	 * operator 'IS'
	 */
	public ConditionClauseNull(ConditionOperator conditionOperator, JDBCColumnDesc column){
		super(column);
		init(conditionOperator);
	}	
			
	private void init(ConditionOperator conditionOperator){
		
		setConditionOperator(conditionOperator);
		setConditionType(ConditionType.NULL);
		setConditionValue("NULL");
		setValueAsLiteral();
		setParamOperator(ParamOperatorNull.IS);	
	}

}
