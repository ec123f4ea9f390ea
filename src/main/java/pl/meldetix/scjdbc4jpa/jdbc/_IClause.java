package pl.meldetix.scjdbc4jpa.jdbc;

/**
 * Abstrakcyjna definicja dowolnej klauzuli zapytania.<br>
 * Definiuje podstawowe metody i parametry.
  */
public interface _IClause {
	
	/**
	 * Zwraca "natywną" formę polecenia, wiązaną z tym obiektem.
	 * @return klauzula w formie natywnej
	 */
	public abstract String getClause();
	
}
