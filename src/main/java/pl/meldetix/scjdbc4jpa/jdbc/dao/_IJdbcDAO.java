/*
 * Contract of a per-entity DAO: lookups by key and by page, single and bulk writes, and the
 * factory, manager and metadata accessors the implementation uses. Bulk writes take an autoCommit
 * flag and return an int count.
 */
package pl.meldetix.scjdbc4jpa.jdbc.dao;

import java.util.List;

import pl.meldetix.paging.Page;
import pl.meldetix.scjdbc4jpa.core.ScObjectFactory;
import pl.meldetix.scjdbc4jpa.jdbc.JDBCEntityManager;
import pl.meldetix.scjdbc4jpa.jdbc.JDBCEntityMetaData;
import pl.meldetix.scjdbc4jpa.jdbc.PagedResult;
import pl.meldetix.scjdbc4jpa.jdbc.SortClause;
import pl.meldetix.scjdbc4jpa.jdbc.where.ConditionClauseSupport;

/**
 * Interfejs DAO encji, implementowany przez klase JdbcDAOSupport.
 */
public interface _IJdbcDAO<Obj> {

	public Class<Obj> getPersistentClass();

	public Obj find(Object id);

	public PagedResult find(Page page,
			ConditionClauseSupport[] conditions, SortClause sort);

	public PagedResult dump(Page page,
			ConditionClauseSupport[] conditions, SortClause sort);

	/**
	 * In JdbcDAOSupport, the id list may not be longer than the default paging max count.
	 */
	public PagedResult findByIdList(Object[] idList, SortClause sort);

	/**
	 * @see JdbcDAOSupport#getEntityManager()
	 */
	public JDBCEntityManager getEntityManager();

	/**
	 * @see JdbcDAOSupport#setEntityManager(JDBCEntityManager)
	 */
	public void setEntityManager(JDBCEntityManager em);

	public void insert(Obj entityObject);

	/**
	 * In JdbcDAOSupport, the result is the sum of committed update counts, and 0 when autoCommit
	 * is false; the same holds for updateList and removeList.
	 */
	public int insertList(List<Obj> entityObjects, boolean autoCommit);

	public void update(Obj entityObject);

	public int updateList(List<Obj> entityObjects, boolean autoCommit);

	public void remove(Obj entityObject);

	public int removeList(List<Obj> entityObjects, boolean autoCommit);
	
	/**
	 * Ustawienie fabryki obiektow aplikacyjnych, z ktorej pobierany jest EntityManager.
	 * @param aof
	 */
	public void setScObjectFactory(ScObjectFactory aof);
	

	/**
	 * @see JdbcDAOSupport#getMetaData()
	 */
	public JDBCEntityMetaData getMetaData();

}
