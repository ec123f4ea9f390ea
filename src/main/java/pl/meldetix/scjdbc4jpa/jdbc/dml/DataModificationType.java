/*
 * Statement kinds tagged onto DML queries; LockRow uses SELECT_FOR_UPDATE.
 */
package pl.meldetix.scjdbc4jpa.jdbc.dml;

public enum DataModificationType {
	INSERT,	
	UPDATE,	
	DELETE,	
	SELECT_FOR_UPDATE;
}
