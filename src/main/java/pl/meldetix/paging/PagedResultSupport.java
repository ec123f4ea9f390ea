/*
 * Holds one page of a paged query's result together with the paging parameters used for it,
 * delegating all result access to its ResultSupport.
 */
package pl.meldetix.paging;

import java.io.Serializable;
import java.util.Collection;

/**
 * Wynik jednej strony zapytania stronicowanego wraz z parametrami stronicowania.
 */
public abstract class PagedResultSupport<T> implements Serializable {

	private static final long serialVersionUID = 1L;

	private final PagingParams pagingParams;
	/**
	 * Protected and not final, so subclasses may replace the result after construction.
	 */
	protected ResultSupport<T> result;
	private final transient _IPagedQuery<T> query;
	private final boolean executeQuery;

	protected PagedResultSupport(PagingParams pagingParams, ResultSupport<T> result, _IPagedQuery<T> query,
			boolean executeQuery) {
		this.pagingParams = pagingParams;
		this.result = result;
		this.query = query;
		this.executeQuery = executeQuery;
	}

	/** Strona faktycznie dostarczona w tym wyniku. */
	public Page getCurrentPageInfo() {
		int pageSize = pagingParams.getPageSize();
		// Falls back to the requested page when the result has no valid start row or the page size
		// is not positive.
		if (result.getStartPosition() < 1 || pageSize < 1) {
			return pagingParams.getPage();
		}
		// Derives the page from the first returned row. For example, start 7 with size 5 gives (7
		// - 1) / 5 + 1 = 2.
		return new Page((result.getStartPosition() - 1) / pageSize + 1, pageSize);
	}

	public Collection<T> getResult() {
		return result.getResult();
	}

	public int getResultSize() {
		return result.getResultSize();
	}

	public ResultMessage getMessage() {
		return result.getMessage();
	}

	public T getUniqueResult() {
		return result.getUniqueResult();
	}
}
