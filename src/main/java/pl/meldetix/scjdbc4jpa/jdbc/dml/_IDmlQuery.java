/*
 * Contract for a prepared data-modification statement: it is prepared against a DataSource or a
 * Connection, given values through setParam or the single-value addBatch and executeUpdate
 * overloads, then run once or in batches and closed. The prepare methods return an _IDmlQuery, so
 * preparation can be chained with further calls.
 */
package pl.meldetix.scjdbc4jpa.jdbc.dml;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import pl.meldetix.scjdbc4jpa.jdbc.exceptions.ExecuteSQLQueryException;

public interface _IDmlQuery
{

    public _IDmlQuery prepareStatement(DataSource dataSource) throws SQLException;

    public _IDmlQuery prepareStatement(Connection connection)
            throws SQLException;

    public void setParam(Object value);

    public void setBatchSize(int count) throws ExecuteSQLQueryException;

    public int addBatch() throws ExecuteSQLQueryException;

    public int addBatch(Object value) throws ExecuteSQLQueryException;

    public int executeBatch() throws ExecuteSQLQueryException;

    public int executeUpdate() throws ExecuteSQLQueryException;

    public int executeUpdate(Object value) throws ExecuteSQLQueryException;

    public void close();

    public boolean isOracleStatement() throws ExecuteSQLQueryException;

    public DataModificationType getType();
}
