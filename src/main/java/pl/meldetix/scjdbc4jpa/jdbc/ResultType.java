package pl.meldetix.scjdbc4jpa.jdbc;

/**
 * Słownik typów wyników. Okreslaja dopuszczalna liczbe wierszy.
 * 
 */
public enum ResultType {
	/** Liczba wierszy w wyniku ograniczona parametrami stronnicowania. */
	RESTRICTED,

	/** Bez ograniczenia liczby wierszy w wyniku. */
	UNLIMITED;

	/**
	 * Used as the row limit for UNLIMITED; adding a start position to it in int arithmetic
	 * overflows.
	 */
	public static final Integer UNLIMITED_RESULT_SIZE = Integer.MAX_VALUE;

}
