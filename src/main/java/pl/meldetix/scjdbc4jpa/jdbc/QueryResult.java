/*
 * Carries a page of mapped result rows plus the cache info of the query that produced it;
 * ResultRowMapper.prepareQueryResult builds it and ResultSupport keeps the paging fields.
 */
package pl.meldetix.scjdbc4jpa.jdbc;

import java.util.Collection;

import pl.meldetix.paging.PagingParams;
import pl.meldetix.paging.ResultMessage;
import pl.meldetix.paging.ResultSupport;

public class QueryResult extends ResultSupport<ResultRow>  {

	private static final long serialVersionUID = 8586577008473662383L;

	private final SelectQuery.QueryCacheInfo queryCacheInfo;
	
	QueryResult(SelectQuery.QueryCacheInfo queryCacheInfo, int startPosition, int endPosition, Integer firstRowPosition, int resultSize, Integer lastRowPosition, Collection<ResultRow> result, ResultMessage message, PagingParams pagingParams) {
		// pagingParams must not be null, since its maximum page count is read here and passed to
		// the superclass.
		super(startPosition, endPosition, firstRowPosition, resultSize, lastRowPosition, result, message, 1, pagingParams.getMaxPages());
		this.queryCacheInfo = queryCacheInfo;
	}

	public SelectQuery.QueryCacheInfo getQueryCacheInfo() {
		return queryCacheInfo;
	}
}
