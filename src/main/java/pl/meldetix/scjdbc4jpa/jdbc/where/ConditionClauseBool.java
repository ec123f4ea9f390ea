/*
 * Combines several condition clauses into one bracketed group joined by a logical operator. The
 * constructor gathers each sub-clause's ConditionParam into this clause's own param, in clause
 * order. getClause then renders the sub-clauses in turn inside the brackets.
 */
package pl.meldetix.scjdbc4jpa.jdbc.where;

public class ConditionClauseBool extends ConditionClauseSupport {

	private static final long serialVersionUID = 6801361643123612029L;

	private ConditionClauseSupport[] clauses;
	
	/**	
	 * @param conditionOperator operator logiczny pomiędzy klauzulami
	 * @param clauses klauzule
	 */
	public ConditionClauseBool(ConditionOperator conditionOperator, ConditionClauseSupport[] clauses) {
		super(null,java.lang.Boolean.class);
		init(conditionOperator, clauses);
	}
	
	
	private void init(ConditionOperator conditionOperator, ConditionClauseSupport[] clauses){
		
		setConditionOperator(conditionOperator);
		setConditionType(ConditionType.BOOL);
		setParamOperator(ParamOperatorBool.BOOL);
		// A null or empty array is rejected here, after the operator and type have already been
		// set.
		if(clauses == null || clauses.length == 0){
			throw new IllegalArgumentException("Lista klauzul warunków, nie moze byc pusta");
		}
		this.clauses = clauses;
		ConditionParam[] params = new ConditionParam[clauses.length];
		for(int i=0;i<this.clauses.length;i++){
			params[i] = this.clauses[i].getParam();
		}
		getParam().setParams(params);
	}
	
	@Override
	public String getClause() {
		Operators operators = getOperators();
		String operator = operators.getOperator();
		ConditionOperator conditionOperator = operators.getConditionOperator();
		StringBuffer out = new StringBuffer();
		out.append(conditionOperator);
		out.append(" "+operator);
		out.append("(");
		for(int i=0;i< clauses.length;i++){
			String subClause = clauses[i].getClause();
			// Only the first sub-clause loses its leading connector and the space after it, so the
			// group opens directly with a condition. Later sub-clauses keep their connectors and
			// are separated by one space. A first sub-clause that does not start with AND's text
			// is cut by the length of OR's text plus one.
			if(i == 0){
				if(subClause.startsWith(ConditionOperator.AND.getOperator())){
					subClause = subClause.substring(ConditionOperator.AND.getOperator().length() + 1);
				} else {
					subClause = subClause.substring(ConditionOperator.OR.getOperator().length() + 1);
				}
			} else {
				out.append(" ");
			}
			out.append(subClause);
			
		}
		out.append(")");
		return out.toString();
	}

	/**
	 * @return the clauses
	 */
	public ConditionClauseSupport[] getClauses() {
		return clauses;
	}

	
	
}
