/*
 * Enumerates a Vector through an index that starts at zero and only moves forward. The vector
 * passed in is kept by reference. Elements added later, through add or through the caller's
 * vector, are still reached if the cursor has not yet passed their position.
 */
package pl.meldetix.support;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * Wyliczenie elementow wektora z wlasnym kursorem; nowa instancja na tych samych elementach
 * zaczyna od poczatku.
 */
public class EnumerationSupport<T> implements Enumeration<T>, Serializable {

	private static final long serialVersionUID = 1L;

	protected Vector<T> elements;
	private int position;

	public EnumerationSupport() {
		this(new Vector<T>());
	}

	public EnumerationSupport(Vector<T> elements) {
		this.elements = elements;
	}

	public EnumerationSupport<T> add(T element) {
		elements.add(element);
		return this;
	}

	@Override
	public boolean hasMoreElements() {
		return position < elements.size();
	}

	@Override
	public T nextElement() {
		if (!hasMoreElements()) {
			throw new NoSuchElementException();
		}
		return elements.get(position++);
	}
}
