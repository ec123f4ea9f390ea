/*
 * Wraps a single ScEntityManager that is fixed at construction, and releasing it calls the
 * manager's own release method.
 */
package pl.meldetix.scjdbc4jpa.core;

import java.sql.SQLException;

public class ScEntityManagerHandleBean implements ScEntityManagerHandle {

	private ScEntityManager aemObject;

	public ScEntityManagerHandleBean(ScEntityManager aem) {
		this.aemObject = aem;
	}

	public ScEntityManager getEntityManagerObject() {
		return aemObject;
	}

	/**
	 * If the constructor was given a null manager, this call fails with a NullPointerException.
	 */
	public void releaseEntityManager() throws SQLException {
		this.aemObject.release();
	}

}
