/*
 * Holds one page of a JDBCQuery result as ResultRow items for the shared paging support, and
 * exposes the cache info carried by the QueryResult behind it.
 */
package pl.meldetix.scjdbc4jpa.jdbc;

import pl.meldetix.paging.PagedResultSupport;
import pl.meldetix.paging.PagingParams;

/**
 * Klasa odpowiedzialna za zarzadzanie stronicowaniem wynikow
 * 
 * 
 */
public class PagedResult extends PagedResultSupport<ResultRow> {

	private static final long serialVersionUID = -5210221106589109534L;

	public PagedResult(
		final PagingParams pagingParams,
		final QueryResult result,
		final JDBCQuery query) {

		super(
			pagingParams,
			result,
			query,
			false
		);
	}

	public SelectQuery.QueryCacheInfo getQueryInfo() {
		return ((QueryResult)result).getQueryCacheInfo();
	}
}
