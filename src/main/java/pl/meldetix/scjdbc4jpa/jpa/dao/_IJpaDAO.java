package pl.meldetix.scjdbc4jpa.jpa.dao;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import pl.meldetix.scjdbc4jpa.core.ScEntityManager;
import pl.meldetix.scjdbc4jpa.core.ScObjectFactory;
import pl.meldetix.scjdbc4jpa.jpa.mapping.RowValues;
import pl.meldetix.scjdbc4jpa.jpa.mapping.Table;

/**
 * Generic data access contract for one entity type, with single and bulk insert, update and
 * remove.
 */
public interface _IJpaDAO<Obj> {
	
	public void joinTransaction() throws SQLException;
	
	/**
	 * @return klasa obiektow encji
	 */
	public Class<Obj> getPersistentClass();

	public Obj find(Object id) throws SQLException;

	/**
	 * @return List of Object
	 */
	public List<Obj> findAll() throws SQLException;
	
	public List<Obj> find(String namedQuery, Map sqlParams) throws SQLException;

	public List<Obj> findByNativeQuery(String nativeQuery) throws SQLException;

	public boolean createFullTextIndex() throws SQLException;
	
	/**
	 * @param searchText
	 * @param indexedFieldList - lista pol 
	 * @return List of Object
	 */
	public List<Obj> search(String searchText, String[] indexedFieldList) throws SQLException;

	public void insert(Obj entityObject) throws SQLException;

	/**
	 * 
	 * @param entityObjects
	 * @param autoCommit
	 * @return - ilosc wstawionych obiektow	
	 */
	public int insertList(List<Obj> entityObjects, boolean autoCommit) throws SQLException;

	public void update(Obj entityObject) throws SQLException;

	/**
	 * 
	 * @param entityObjects
	 * @param autoCommit
	 * @return - ilosc zmienionych obiektow	
	 */
	public int updateList(List<Obj> entityObjects, boolean autoCommit) throws SQLException;

	public void remove(Obj entityObject) throws SQLException;

	/**
	 * 
	 * @param entityObjects
	 * @param autoCommit
	 * @return - ilosc usunietych obiektow	
	 */
	public int removeList(List<Obj> entityObjects, boolean autoCommit) throws SQLException;

	/**
	 * 
	 * @return Table z informacjami o schemacie
	 */
	public Table getTableInfo() throws SQLException;

	/**
	 * @param entityObject
	 * @return RowValues zawiera wartosci zawarte w entityObject
	 */
	public RowValues fetchValues(Obj entityObject) throws SQLException;

	public ScEntityManager getEntityManager();
	public void setEntityManager(ScEntityManager entityManager);
	public void setScObjectFactory(ScObjectFactory factory);
}
