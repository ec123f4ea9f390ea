/*
 * Base for transaction objects that expose savepoint permission and flush through the entity
 * manager of the holder supplied by the subclass.
 */
package pl.meldetix.scjdbc4jpa.core;

import org.springframework.transaction.SavepointManager;
import org.springframework.transaction.support.SmartTransactionObject;

/**
 * Baza obiektu transakcji ScPlatformTransactionManager: punkty zapisu i znacznik rollback-only
 * widoczny dla Spring-a.
 */
public abstract class ScTransactionObjectSupport implements SavepointManager, SmartTransactionObject {

	/**
	 * Savepoints stay disallowed until setSavepointAllowed(true) is called.
	 */
	private boolean savepointAllowed = false;

	public abstract ScEntityManagerHolder getScEntityManagerHolder();

	public boolean isSavepointAllowed() {
		return savepointAllowed;
	}

	public void setSavepointAllowed(boolean savepointAllowed) {
		this.savepointAllowed = savepointAllowed;
	}

	public void flush() {
		// Requires a holder with an entity manager; the flush goes straight to that manager.
		getScEntityManagerHolder().getScEntityManager().flush();
	}
}
