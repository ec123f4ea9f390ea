package pl.meldetix.helpers;

import java.util.Arrays;
import java.util.Comparator;

import org.apache.commons.lang.StringUtils;

/**
 * Operacje na napisach.
 */
public final class Strings {

	private Strings() {
	}

	/** Sortuje tablice w miejscu; wartosci null trafiaja na koniec. */
	public static void sort(String[] values) {
		// nullsLast avoids the NullPointerException that natural order throws on null.
		Arrays.sort(values, Comparator.nullsLast(Comparator.<String>naturalOrder()));
	}

	/** Dopelnia wartosc z lewej powtorzeniami pad do dlugosci length. */
	public static String lpad(String value, String pad, int length) {
		// A value already at least length long comes back unchanged; lpad("7", "0", 3) gives
		// "007".
		return StringUtils.leftPad(value, length, pad);
	}

	/** Dopelnia wartosc z prawej powtorzeniami pad do dlugosci length. */
	public static String rpad(String value, String pad, int length) {
		return StringUtils.rightPad(value, length, pad);
	}
}
