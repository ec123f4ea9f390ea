package pl.meldetix.paging;

/**
 * Rodzaj zwroconego wyniku.
 */
public enum ResultMessage {
	/** Zwrocono wszystkie pobrane wiersze. */
	ALL,
	/** Zwrocono czesc wierszy albo wynik zostal obciety. */
	FRAGMENT,
	/** Brak danych. */
	NO_DATA_FOUND
}
