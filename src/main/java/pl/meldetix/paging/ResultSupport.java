/*
 * Holds one page's rows with their positions, message and page counts. The constructor copies the
 * given collection into its own list, so later changes to the caller's collection do not show
 * here. Only hasMoreResultRows can change after construction.
 */
package pl.meldetix.paging;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Wynik zapytania dla jednej strony. Numery wierszy sa bezwzgledne i liczone od 1.
 */
public abstract class ResultSupport<T> implements Serializable {

	private static final long serialVersionUID = 1L;

	private final int startPosition;
	private final int endPosition;
	private final Integer firstRowPosition;
	private final int resultSize;
	private final Integer lastRowPosition;
	private final Collection<T> result;
	private final ResultMessage message;
	private final int currentPage;
	private final int maxPages;
	private boolean hasMoreResultRows;

	protected ResultSupport(int startPosition, int endPosition, Integer firstRowPosition, int resultSize,
			Integer lastRowPosition, Collection<T> result, ResultMessage message, int currentPage, int maxPages) {
		this.startPosition = startPosition;
		this.endPosition = endPosition;
		this.firstRowPosition = firstRowPosition;
		// A null result forces resultSize to 0 whatever was passed, and getResult then returns
		// null rather than an empty list.
		this.resultSize = result == null ? 0 : resultSize;
		this.lastRowPosition = lastRowPosition;
		this.result = result == null ? null : new ArrayList<T>(result);
		this.message = message;
		this.currentPage = currentPage;
		this.maxPages = maxPages;
	}

	public int getStartPosition() {
		return startPosition;
	}

	public int getResultSize() {
		return resultSize;
	}

	public Collection<T> getResult() {
		return result;
	}

	public ResultMessage getMessage() {
		return message;
	}

	/** Pierwszy wiersz wyniku albo null. */
	public T getUniqueResult() {
		// Returns the first element only; additional rows are not treated as an error.
		return result == null || result.isEmpty() ? null : result.iterator().next();
	}

	public void setHasMoreResultRows(boolean hasMoreResultRows) {
		this.hasMoreResultRows = hasMoreResultRows;
	}
}
