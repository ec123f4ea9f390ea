package pl.meldetix.paging;

import java.io.Serializable;

/**
 * Strona wyniku: numer strony (od 1) i liczba wierszy na strone.
 */
public class Page implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final int DEFAULT_MAX_PAGES = 10;

	private final int number;
	private final int size;

	public Page(int number, int size) {
		this.number = number;
		this.size = size;
	}

	public int getNumber() {
		return number;
	}

	public int getSize() {
		return size;
	}

	/** Bezwzgledny numer pierwszego wiersza strony, liczony od 1. */
	public int getFirstRowNumber() {
		// Long arithmetic with a cap keeps huge pages from overflowing int; Page(3, 2) covers rows
		// 5 to 6.
		return (int) Math.min(Integer.MAX_VALUE, (long) (number - 1) * size + 1);
	}

	/** Bezwzgledny numer ostatniego wiersza strony. */
	public int getLastRowNumber() {
		return (int) Math.min(Integer.MAX_VALUE, (long) number * size);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Page)) {
			return false;
		}
		Page other = (Page) obj;
		return number == other.number && size == other.size;
	}

	@Override
	public int hashCode() {
		// Uses the same two fields as equals, so equal pages hash alike.
		return 31 * number + size;
	}

	@Override
	public String toString() {
		return "Page[number=" + number + ", size=" + size + "]";
	}
}
