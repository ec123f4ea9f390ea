/*
 * Rebuilds a database table from a JDBCTableDesc. It first drops the table, and on Oracle adds
 * CASCADE CONSTRAINTS PURGE so dependent constraints go too and the table skips the recycle bin.
 * It then assembles and runs a CREATE TABLE holding every MAIN-sourced column with its
 * dialect-specific type, plus a PRIMARY KEY constraint when the description has one. A failed drop
 * is only logged; a failed create propagates as SQLException after its statement is closed.
 */
package pl.meldetix.scjdbc4jpa.jdbc.ddl;

import java.io.Serializable;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Enumeration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.meldetix.scjdbc4jpa.dialect.Dialect;
import pl.meldetix.scjdbc4jpa.jdbc.beans.JDBCColumnDesc;
import pl.meldetix.scjdbc4jpa.jdbc.beans.JDBCColumnSourceType;
import pl.meldetix.scjdbc4jpa.jdbc.beans.JDBCKeyDesc;
import pl.meldetix.scjdbc4jpa.jdbc.beans.JDBCTableDesc;
import pl.meldetix.scjdbc4jpa.jdbc.types.SimpleSQLType;

public class TableCreator implements Serializable {
	private static final long serialVersionUID = -2060989233114114637L;
	private static final Logger logger = LoggerFactory.getLogger(TableCreator.class);

	private final Dialect dialect;
	
	public TableCreator(Dialect dialect) {
		this.dialect = dialect;
	}
	
	public void createDataStore(Connection conn, JDBCTableDesc table) throws SQLException {
		logger.debug("Tworzenie tabeli {}", table.getName());
		CallableStatement call=null;	
		call = conn.prepareCall("DROP TABLE " + table.getName() +
				(dialect.equals(Dialect.ORACLE) ? 
				" CASCADE CONSTRAINTS PURGE" : 
				""));
		// Failure here, typically because the table does not exist yet, is logged and ignored so
		// the create still runs.
		try{
			call.execute();
		} catch (SQLException e) {
			logger.error("Operacja usuniecia tabeli zakonczona niepowodzeniem.\n Przyczyna: {}", e.getMessage());
		}
		call.close();
		StringBuffer createClause = new StringBuffer("CREATE TABLE "+table.getName()+"(");
		Enumeration<String> keys = table.getColumnKeys();
		// i counts emitted columns: the first gets a two-space indent and later ones a leading
		// comma, giving "(\n  A <type>\n ,B <type>".
		int i=0;
		while (keys.hasMoreElements()) {
			JDBCColumnDesc column = table.getColumn(keys.nextElement());
			if(column.getSource().equals(JDBCColumnSourceType.MAIN) ) {
				SimpleSQLType type = SimpleSQLType.get(column.getColumnType());
				createClause.append((i!=0 ? "\n ," : "\n  ") + 
						column.getName() + " " + 
						type.getCreationType(dialect));
				i++;
			}	
		}
		
		JDBCKeyDesc pk = table.getPrimaryKey();
		// The key clause follows the same separator rule, so with no MAIN columns it is written
		// without a leading comma. Key columns are listed in the order the key's column map
		// enumerates them.
		if(pk!=null) {
			Enumeration<Integer> pkKeyPositions = pk.getColumns().keys();
			createClause.append((i!=0 ? "\n ," : "\n  ") + "PRIMARY KEY (");
			int pkPos=0;
			while (pkKeyPositions.hasMoreElements()) {
				JDBCColumnDesc column = pk.getColumns().get( pkKeyPositions.nextElement() );
				createClause.append((pkPos!=0 ? ", " : "") + column.getName() );
				pkPos++;
			}
			createClause.append(")");
		}
       createClause.append("\n)");
       logger.debug("\nOperacja DDL tworzenia tabeli: \n----\n{}\n----", createClause.toString());
       call = conn.prepareCall(createClause.toString());
       try {
           call.execute();
       } finally {
           call.close();
       }
       logger.debug("Zostala utworzona tabela : {}",table);
	}
}
