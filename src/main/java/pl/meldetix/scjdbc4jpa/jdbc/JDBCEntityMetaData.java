/*
 * Precomputes, for one entity class, what the JDBC layer reuses on each operation. For each parser
 * level FIRST, SECOND and THIRD it stores a table description, a find-all query and a find-by-id
 * query. It also holds DML clause builders, a value generator and three cache managers. The
 * constructor parses the FIRST level table once and builds the level-independent parts from it. It
 * then calls initMataData for each level, which reuses the given table when its level matches and
 * otherwise parses a new one. Find-by-id queries start from the same level's find-all base clause
 * and add primary-key conditions. The level maps are filled only during construction.
 */
package pl.meldetix.scjdbc4jpa.jdbc;

import java.io.Serializable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import pl.meldetix.paging.PagingParams;
import pl.meldetix.paging.PagingParamsReadOnly;
import pl.meldetix.scjdbc4jpa.dialect.Dialect;
import pl.meldetix.scjdbc4jpa.jdbc.beans.JDBCTableDesc;
import pl.meldetix.scjdbc4jpa.jdbc.cache.CacheUsage;
import pl.meldetix.scjdbc4jpa.jdbc.cache.managers.EntitySecondLevelCacheManager;
import pl.meldetix.scjdbc4jpa.jdbc.cache.managers.QueryCacheManager;
import pl.meldetix.scjdbc4jpa.jdbc.cache.managers.QueryCacheType;
import pl.meldetix.scjdbc4jpa.jdbc.dml.Delete;
import pl.meldetix.scjdbc4jpa.jdbc.dml.Insert;
import pl.meldetix.scjdbc4jpa.jdbc.dml.LockRow;
import pl.meldetix.scjdbc4jpa.jdbc.dml.Update;
import pl.meldetix.scjdbc4jpa.jdbc.exceptions.CreateSQLQueryException;
import pl.meldetix.scjdbc4jpa.jdbc.exceptions.IdIsNotEmbeddableException;
import pl.meldetix.scjdbc4jpa.jdbc.exceptions.JDBCEntityParserException;
import pl.meldetix.scjdbc4jpa.jdbc.exceptions.ObjectIsNotEntityException;
import pl.meldetix.scjdbc4jpa.jdbc.generators.ValueGenerator;
import pl.meldetix.scjdbc4jpa.jdbc.utils.JDBCEntityParserLevel;
import pl.meldetix.scjdbc4jpa.jdbc.utils.JDBCPersistenceEntityParser;
import pl.meldetix.scjdbc4jpa.jdbc.where.ConditionClauseSupport;

public class JDBCEntityMetaData implements Serializable {

    private static final long serialVersionUID = -9176254511465791871L;
    /**
     * Each of these three maps holds one entry per parser level, sized to the number of enum
     * constants.
     */
    private ConcurrentMap<JDBCEntityParserLevel, JDBCTableDesc> tableDefinitions = new ConcurrentHashMap<JDBCEntityParserLevel, JDBCTableDesc>(JDBCEntityParserLevel.values().length);
    private ConcurrentMap<JDBCEntityParserLevel, JDBCQuery> findAllQueries = new ConcurrentHashMap<JDBCEntityParserLevel, JDBCQuery>(JDBCEntityParserLevel.values().length);
    private ConcurrentMap<JDBCEntityParserLevel, JDBCQuery> findByIdQueries = new ConcurrentHashMap<JDBCEntityParserLevel, JDBCQuery>(JDBCEntityParserLevel.values().length);
    private final ValueGenerator valueGenerator;
    private final Insert insertClause;
    private final Update updateClause;
    private final Delete deleteClause;
    private final LockRow lockClause;
    private final EntitySecondLevelCacheManager entitySecondLevelCacheManager;
    /**
     * The unique manager backs find-by-id queries and uses cacheUsage; the over manager backs
     * find-all queries and uses queryCacheUsage.
     */
    private final QueryCacheManager uniqueQueryCacheManager, overQueryCacheManager;
    private final CacheUsage cacheUsage;
    private final CacheUsage queryCacheUsage;

    public JDBCEntityMetaData(Dialect dialect, Class<?> entityClass, PagingParams pagingParams,
            CacheUsage defaultCacheUsage, String customCacheRegionName, CacheUsage queryCacheUsage)
            throws SecurityException, NoSuchMethodException, ObjectIsNotEntityException, JDBCEntityParserException, IdIsNotEmbeddableException, CreateSQLQueryException {
        // Moves the passed params to their first page, changing the caller's object; the factory
        // passes the result of copy().
        pagingParams.setPage(pagingParams.getFirstPage());
        // A null cache usage defaults to TO_USE, and a null query cache usage falls back to that
        // resolved value, so (null, null) gives TO_USE for both.
        cacheUsage = (defaultCacheUsage == null ? CacheUsage.TO_USE : defaultCacheUsage);
        this.queryCacheUsage = (queryCacheUsage == null ? cacheUsage : queryCacheUsage);

        // DML clauses, the generator and the cache managers are all built from this FIRST level
        // description, so they do not vary by level.
        JDBCTableDesc tableDefinition = JDBCPersistenceEntityParser.getTable(entityClass, JDBCEntityParserLevel.FIRST);
        tableDefinition.setCacheRegionName(customCacheRegionName);

        valueGenerator = new ValueGenerator(dialect, entityClass);
        insertClause = new Insert(tableDefinition);
        updateClause = new Update(tableDefinition);
        deleteClause = new Delete(tableDefinition);
        lockClause = new LockRow(tableDefinition);
        entitySecondLevelCacheManager = new EntitySecondLevelCacheManager(cacheUsage, tableDefinition);
        uniqueQueryCacheManager = new QueryCacheManager(cacheUsage, tableDefinition, QueryCacheType.UNIQUE);
        overQueryCacheManager = new QueryCacheManager(this.queryCacheUsage, tableDefinition, QueryCacheType.OVER);

        // FIRST receives the table already parsed so it is not parsed twice; SECOND and THIRD pass
        // null and are parsed inside.
        initMataData(JDBCEntityParserLevel.FIRST, entityClass, pagingParams, customCacheRegionName, tableDefinition);
        initMataData(JDBCEntityParserLevel.SECOND, entityClass, pagingParams, customCacheRegionName, null);
        initMataData(JDBCEntityParserLevel.THIRD, entityClass, pagingParams, customCacheRegionName, null);
    }

    private JDBCTableDesc initMataData(JDBCEntityParserLevel level, Class<?> entityClass, PagingParams pagingParams, String customCacheRegionName, JDBCTableDesc tableDefinition) throws SecurityException, NoSuchMethodException, ObjectIsNotEntityException, JDBCEntityParserException, IdIsNotEmbeddableException, CreateSQLQueryException {

        // Parses again when no table was given or its level differs, and sets the custom region
        // name on each new parse.
        if (tableDefinition == null
                || !tableDefinition.getLevel().equals(level)) {
            tableDefinition = JDBCPersistenceEntityParser.getTable(entityClass, level);
            tableDefinition.setCacheRegionName(customCacheRegionName);
        }
        tableDefinitions.put(level, tableDefinition);

        // Queries see the paging settings only through PagingParamsReadOnly wrappers.
        JDBCQuery findAllquery = new JDBCQuery(tableDefinition, new PagingParamsReadOnly(pagingParams), overQueryCacheManager);
        findAllquery.create();
        findAllQueries.put(level, findAllquery);

        // create() has already run on the find-all query before its base clause is read here.
        String baseQueryClause = findAllquery.getQueryClause().getBaseClause();

        // The id query starts from the find-all base clause, gets one condition per element of the
        // primary-key WhereClause, and is created only after all of them are added.
        JDBCQuery findByIdquery = new JDBCQuery(tableDefinition, new PagingParamsReadOnly(pagingParams), uniqueQueryCacheManager, baseQueryClause);
        WhereClause where = new WhereClause(tableDefinition.getPrimaryKey());
        for (ConditionClauseSupport c : where.getConditionsArray()) {
            findByIdquery.addCondition(c);
        }
        findByIdquery.create();
        findByIdQueries.put(level, findByIdquery);

        return tableDefinition;
    }

    public JDBCTableDesc getTableDefinition(JDBCEntityParserLevel level) {
        return tableDefinitions.get(level);
    }

    public JDBCQuery getFindAllQuery(JDBCEntityParserLevel level) {
        return findAllQueries.get(level);
    }

    public JDBCQuery getFindByIdQuery(JDBCEntityParserLevel level) {
        return findByIdQueries.get(level);
    }

    /**
     * The region name comes from the FIRST level table, where the constructor set
     * customCacheRegionName.
     */
    public String getCacheRegionName() {
        return getTableDefinition(JDBCEntityParserLevel.FIRST).getCacheRegionName();
    }

    public CacheUsage getCacheUsage() {
        return cacheUsage;
    }

    public Insert getInsertClause() {
        return insertClause;
    }

    public Update getUpdateClause() {
        return updateClause;
    }

    public Delete getDeleteClause() {
        return deleteClause;
    }

    public LockRow getLockClause() {
        return lockClause;
    }

    /**
     * Prints the cache settings and the THIRD level table description.
     */
    @Override
    public String toString() {
        return "JDBCEntityMetaData [cacheRegionName="
                + getCacheRegionName() + ", cacheUsage=" + cacheUsage
                + ", tableDefinition="
                + getTableDefinition(JDBCEntityParserLevel.THIRD) + "]";
    }

    public EntitySecondLevelCacheManager getEntitySecondLevelCacheManager() {
        return entitySecondLevelCacheManager;
    }

    public QueryCacheManager getUniqueQueryCacheManager() {
        return uniqueQueryCacheManager;
    }

    public QueryCacheManager getOverQueryCacheManager() {
        return overQueryCacheManager;
    }

    public CacheUsage getQueryCacheUsage() {
        return queryCacheUsage;
    }

    public ValueGenerator getValueGenerator() {
        return valueGenerator;
    }
}
