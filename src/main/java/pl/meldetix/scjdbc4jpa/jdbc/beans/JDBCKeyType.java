package pl.meldetix.scjdbc4jpa.jdbc.beans;

public enum JDBCKeyType {
	PK, //Klucze wlasne danej encji (W tym klucze podstawowe Id)  (Primary Key)
	FK, //Klucze zewnetrzne z danej encji (Foreign Key)
	/**
	 * Created by JDBCTableDesc.addJoinedTable for keys lifted up from a joined table.
	 */
	FFK // Obca kolumna o kluczu obcym
}
