/*
 * Gives access to an ScEntityManager and a way to release it.
 */
package pl.meldetix.scjdbc4jpa.core;

import java.sql.SQLException;

public interface ScEntityManagerHandle {
	public ScEntityManager getEntityManagerObject();

	public void releaseEntityManager() throws SQLException;
}
