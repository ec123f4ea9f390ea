/*
 * Recreates an Oracle sequence over a caller-supplied JDBC connection. It drops any sequence of
 * that name, logging a failed drop instead of propagating it, then issues CREATE SEQUENCE with
 * default options. Other dialects are rejected with an SQLException before any statement is
 * prepared.
 */
package pl.meldetix.scjdbc4jpa.jdbc.ddl;

import java.io.Serializable;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.meldetix.scjdbc4jpa.dialect.Dialect;

public class SequenceCreator implements Serializable {
	private static final long serialVersionUID = -2060989233114114637L;
	private static final Logger logger = LoggerFactory.getLogger(SequenceCreator.class);

	/**
	 * Fixed at construction; only Dialect.ORACLE lets createSequence run.
	 */
	private final Dialect dialect;
	
	public SequenceCreator(Dialect dialect) {
		this.dialect = dialect;
	}
	
	public void createSequence(Connection conn, String sequenceName) throws SQLException {
		if(dialect.equals(Dialect.ORACLE)) {
			logger.debug("Tworzenie sekwencji {}", sequenceName);
			CallableStatement call=null;	
			call = conn.prepareCall("DROP SEQUENCE " + sequenceName);
			// A failed drop, for instance when the sequence does not exist yet, is only logged so
			// creation still proceeds.
			try{
				call.execute();
			} catch (SQLException e) {
				logger.error("Operacja usuniecia sekwencji zakonczona niepowodzeniem.\n Przyczyna: {}", e.getMessage());
			}
			call.close();
			StringBuffer createClause = new StringBuffer("CREATE SEQUENCE "+sequenceName);
			call = conn.prepareCall(createClause.toString());
			try {
				call.execute();
			} finally {
				call.close();
			}
			logger.debug("Sekwencja {} zostala utworzona",sequenceName);
		} else {
			throw new SQLException("Tworzenie sekwencji supportowane jest tylko dla dialektu ORACLE");
		}
	}
}
