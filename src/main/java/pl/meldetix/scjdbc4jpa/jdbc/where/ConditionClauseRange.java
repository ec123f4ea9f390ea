/*
 * Builds a condition bounded on both sides for one field, given either as a column description or
 * as a name and Java type. init stores both bounds and their inclusiveness on the param, and picks
 * BETWEEN when both ends are inclusive, otherwise SIMPLE. getClause switches on that choice,
 * rendering BETWEEN directly or delegating to createRange for a pair of comparisons. Values are
 * either two bind placeholders, lower before upper, or Strings written into the SQL.
 */
package pl.meldetix.scjdbc4jpa.jdbc.where;

import pl.meldetix.scjdbc4jpa.jdbc.beans.JDBCColumnDesc;

public class ConditionClauseRange extends ConditionClauseSupport {

	private static final long serialVersionUID = 6801361643123612029L;
	
	/**
	 * Konstruktor klasy reprezentującej pole ograniczone z obu stron (z jednej strony: ConditionClauseSimple)
	 * Jezeli obie granice sa wlaczone (inclusiveLower oraz inclusiveUpper) to wynikowa operacja do sql'a zostanie zastąpiona operatorem BETWEEN
	 * @param conditionOperator
	 * @param column
	 * @param lowerBound
	 * @param inclusiveLower
	 * @param upperBound
	 * @param inclusiveUpper
	 * @param isBinded - jesli jawnie ustawiony na false, wartosci sa wstawiane jako literaly
	 */
	public ConditionClauseRange(ConditionOperator conditionOperator, JDBCColumnDesc column, Object lowerBound, boolean inclusiveLower, Object upperBound, boolean inclusiveUpper, Boolean isBinded){
		super(column);
		init(conditionOperator, lowerBound, inclusiveLower, upperBound, inclusiveUpper, isBinded);
	}
	
	public ConditionClauseRange(ConditionOperator conditionOperator, String fieldName, Class<?> fieldType, Object lowerBound, boolean inclusiveLower, Object upperBound, boolean inclusiveUpper, Boolean isBinded){
		super(fieldName, fieldType);
		init(conditionOperator, lowerBound, inclusiveLower, upperBound, inclusiveUpper, isBinded);
	}	
	
	private void init(ConditionOperator conditionOperator, Object lowerBound, boolean inclusiveLower, Object upperBound, boolean inclusiveUpper, Boolean isBinded){		
		setConditionOperator(conditionOperator);
		setConditionType(ConditionType.RANGE);
		// Both bounds are required; a null bound is rejected rather than turned into a one-sided
		// range.
		if(lowerBound == null || upperBound == null){
			throw new IllegalArgumentException("Obydwie granice przedzialu nie moga byc puste. Jezeli chcesz ograniczyc wynik tylko z jednej strony uzyj 'pl.meldetix.jdbc.where.ConditionClauseSimple'.");
		}
		
		getParam().setLowerBound(lowerBound);
		getParam().setInclusiveLower(inclusiveLower);
		
		getParam().setUpperBound(upperBound);
		getParam().setInclusiveUpper(inclusiveUpper);
		
		if(isBinded != null && !isBinded){
			setValueAsLiteral();
		}
		
		// For example, inclusiveLower true with inclusiveUpper false picks SIMPLE, so the range is
		// rendered as two comparisons instead of BETWEEN.
		if(getParam().isInclusiveLower() && getParam().isInclusiveUpper()){
			setParamOperator(ParamOperatorRange.BETWEEN);
		} else {
			setParamOperator(ParamOperatorRange.SIMPLE);
		}
		
	}

	@Override
	public String getClause() {
		Operators operators = getOperators();
		String operator = operators.getOperator();
		ConditionOperator conditionOperator = operators.getConditionOperator();
		StringBuffer out = new StringBuffer();
		
		ConditionParam param = getParam();
		out.append(conditionOperator);
		
		// The cast expects the operator set in init to be a ParamOperatorRange value.
		switch((ParamOperatorRange) param.getOperator()){
			case BETWEEN:
			{
				out.append(" "+param.getField());
				out.append(" "+operator);
				if(param.isBindedValue()){
					out.append(" ? AND ?");
				} else {
					//zakladam, ze modyfikacja zapytan dotyczy jedynie obiektow typu String
					if(! (param.getLowerBound() instanceof String) || ! (param.getUpperBound() instanceof String)){
						throw new IllegalArgumentException("Jezeli uzywamy literalow to wartosci parametrow musza byc obiektami klasy "+String.class.getName() + " ");
					} else {
						// Literal bounds go in as given, so quoting is the caller's task.
						out.append(" "+(String)param.getLowerBound() + " AND "+(String)param.getUpperBound());
					}
				}
				break;
			}
			default:
			{					
				// Unlike BETWEEN, the field is not written before the operator; createRange
				// repeats it inside the brackets for each comparison.
				out.append(" " +operator);
				if(param.isBindedValue()){
					
					createRange(out, param, true);
					
				} else {
					//zakladam, ze modyfikacja zapytan dotyczy jedynie obiektow typu String
					if(! (param.getLowerBound() instanceof String) || ! (param.getUpperBound() instanceof String)){
						throw new IllegalArgumentException("Jezeli uzywamy literalow to wartosci parametrow musza byc obiektami klasy "+String.class.getName() + " ");
					} else {
						
						createRange(out, param, false);
					}
				}

				break;
			}
		}
		return out.toString();
	}

	/**
	 * Writes (field op lower AND field op upper). The lower side uses GEQ or GT and the upper side
	 * LEQ or LT, according to the inclusiveness flags. For example, PRICE with inclusiveLower true
	 * and inclusiveUpper false yields PRICE, GEQ's text, ? and then PRICE, LT's text, ?, inside
	 * brackets.
	 */
	private static void createRange(StringBuffer out, ConditionParam param, boolean binded){
		out.append("("+ param.getField());
		if(param.isInclusiveLower()){
			out.append(" "+ParamOperatorSimple.GEQ.getOperator()+" ");
		} else {
			out.append(" "+ParamOperatorSimple.GT.getOperator()+" ");
		}
		// In literal mode the bounds are cast to String; getClause checks their type before
		// calling here.
		out.append((binded?"?":(String)param.getLowerBound()));
		out.append(" AND "+param.getField());
		if(param.isInclusiveUpper()){
			out.append(" "+ParamOperatorSimple.LEQ.getOperator()+" ");
		} else {
			out.append(" "+ParamOperatorSimple.LT.getOperator()+" ");
		}
		out.append((binded?"?":(String)param.getUpperBound()));
		out.append(")");		
	}
	
}
