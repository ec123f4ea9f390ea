package pl.meldetix.paging;

/**
 * Zapytanie zwracajace wyniki stronami.
 */
public interface _IPagedQuery<T> {

	/**
	 * Both methods return one page together with its paging parameters.
	 */
	PagedResultSupport<T> getPagedResult();

	PagedResultSupport<T> getPagedResult(Page page);
}
