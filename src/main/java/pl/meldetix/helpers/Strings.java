package pl.meldetix.helpers;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Operacje na napisach.
 */
public final class Strings {

	private Strings() {
	}

	/** Sortuje tablice w miejscu; wartosci null trafiaja na koniec. */
	public static void sort(String[] values) {
		Arrays.sort(values, Comparator.nullsLast(Comparator.<String>naturalOrder()));
	}

	/** Dopelnia wartosc z lewej powtorzeniami pad do dlugosci length. */
	public static String lpad(String value, String pad, int length) {
		return padding(value, pad, length) + value;
	}

	/** Dopelnia wartosc z prawej powtorzeniami pad do dlugosci length. */
	public static String rpad(String value, String pad, int length) {
		return value + padding(value, pad, length);
	}

	private static String padding(String value, String pad, int length) {
		StringBuilder out = new StringBuilder();
		int missing = length - value.length();
		while (out.length() < missing) {
			out.append(pad);
		}
		out.setLength(Math.max(0, missing));
		return out.toString();
	}
}
