package pl.meldetix.scjdbc4jpa.core;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Savepoint;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.transaction.SavepointManager;
import org.springframework.transaction.support.ResourceHolderSupport;
import org.springframework.util.Assert;

/**
 * Spring transaction resource holder around one ScEntityManager. It caches the manager, its
 * connection and savepoint support until released.
 */
public class ScEntityManagerHolder extends ResourceHolderSupport {

	protected final Log log = LogFactory.getLog(getClass());

	/**
	 * Prefiks nazw savepointów.
	 */
	public static final String SAVEPOINT_NAME_PREFIX = "ScSAVEPOINT_";

	private ScEntityManagerHandle entityHandle;

	private SavepointManager savepointManager;

	private boolean transactionActive = false;

	private Boolean savepointsSupported;

	/**
	 * Numbers savepoints as prefix plus 1, 2 and so on. It is never reset, so names stay unique
	 * for the life of the holder.
	 */
	private int savepointCounter = 0;
	
	private ScEntityManager currentEntityManager; // for optimalization
	
	private Connection currentConnection; // for optimalization

	/**
	 * Tworzy nowy obiekt <code>ResourceHolder</code> dla przekazanego <code>ScEntityManagerObject</code>.
	 * 
	 * @param entityManagerObject
	 *            <code>ScEntityManagerObject</code> do przechowania
	 */
	public ScEntityManagerHolder(final ScEntityManager entityManagerObject) {
		Assert.notNull(entityManagerObject, "ScEntityManagerObject must not be null");
		this.entityHandle = new ScEntityManagerHandleBean(entityManagerObject);
	}

	/**
	 * Tworzy nowy obiekt <code>ResourceHolder</code> dla przekazanego <code>ScEntityManagerHandle</code>.
	 * 
	 * @param aemh
	 *            <code>ScEntityManagerHandle</code> do przechowania
	 */
	public ScEntityManagerHolder(final ScEntityManagerHandle aemh) {
		Assert.notNull(aemh, "ScEntityManagerHandle must not be null");
		this.entityHandle = aemh;
	}

	/**
	 * Ustawia czy ten holder reprezentuje aktywną, właścicielską transakcję JPA.
	 * 
	 * @see javax.persistence.EntityManager#clear()
	 */
	protected void setTransactionActive(boolean transactionActive) {
		this.transactionActive = transactionActive;
	}

	/**
	 * Zwraca informację, czy ten holder reprezentuje aktywną, właścicielską transakcję JPA.
	 */
	protected boolean isTransactionActive() {
		return this.transactionActive;
	}

	/**
	 * Określa savepoint manager aktualnie dostępny dla transakcji odnoszącej się do tego obiektu.
	 */
	protected void setSavepointManager(SavepointManager savepointManager) {
		this.savepointManager = savepointManager;
	}

	/**
	 * Zwraca savepoint manager ustawiony dla bieżącej transakcji tego holdera.
	 */
	protected SavepointManager getSavepointManager() {
		return this.savepointManager;
	}

	/**
	 * Zwraca przechowywany <code>ScEntityManagerObject</code>.
	 * 
	 * @return <code>ScEntityManagerObject</code>
	 */
	public ScEntityManager getScEntityManager() {
		// Caches the first manager obtained; released() clears the cache so the next call asks the
		// handle again.
		Assert.notNull(this.entityHandle, "Active ScEntityManagerHandle is required");
		if(currentEntityManager == null){
			currentEntityManager = entityHandle.getEntityManagerObject();
		}
		return currentEntityManager;
	}

	/**
	 * Zwraca obiekt <code>Connection</code> dla przechowywanego obiektu <code>ScEntityManagerObject</code>.
	 * 
	 * @return <code>Connection</code> (nie może być <code>null</code>)
	 * @throws SQLException
	 *             Gdy nie udało się uzyskać połączenia.
	 */
	public Connection getConnection() throws SQLException {
		// The cached connection is reused until released(); it is null only if the manager
		// returned none, in which case SQLException is thrown.
		if (currentConnection == null) {
			currentConnection = (getScEntityManager() != null) ? currentEntityManager.getConnection() : null;
		}
		if (currentConnection == null) {
			throw new SQLException("Can't get connection");
		}
		return currentConnection;
	}

	/**
	 * Sprawdza, czy savepointy są wspierane przez połączenie odwołujące się do <code>EntityManagerObject'a</code> holdera.
	 * 
	 * @return <code>true</code> - wsparcie savepointów, <code>false</code> - żadnego wsparcia nie ma :)
	 * @throws SQLException
	 *             Gdy połączenie jakimś cudem zawiedzie.
	 */
	public boolean supportsSavepoints() throws SQLException {
		if (savepointsSupported == null) {
			// Asked once from connection metadata and cached for the life of the holder, even
			// across release.
			savepointsSupported = new Boolean(getConnection().getMetaData().supportsSavepoints());
		}
		return savepointsSupported;
	}

	/**
	 * Tworzy nowy savepoint dla połączenia odwołującego się do tego holdera.
	 * 
	 * @return Nowy obiekt <code>Savepoint</code>
	 * @throws SQLException
	 *             Gdy połączenie zawiedzie.
	 */
	public Savepoint createSavepoint() throws SQLException {
		++savepointCounter;
		return getConnection().setSavepoint(SAVEPOINT_NAME_PREFIX + savepointCounter);
	}

	/**
	 * Calls <code>ScEntityManagerHandle.releaseEntityManager</code> and forgets the cached entity manager and connection.
	 * 
	 * @see pl.meldetix.scjdbc4jpa.core.ScEntityManagerHandle#releaseEntityManager
	 */
	@Override
	public void released() {
		// Cached references are dropped even when releasing the manager fails, so the holder never
		// hands out a released connection.
		super.released();
		try {
			entityHandle.releaseEntityManager();
		} catch (SQLException ex) {
			log.error("Can't release ScEntityManager", ex);
		}
		this.currentConnection = null;
		this.currentEntityManager = null;
	}

	@Override
	public void clear() {
		super.clear();
		this.transactionActive = false;
		this.savepointManager = null;
		// Calls getScEntityManager, which may fetch a manager again from the handle after release.
		getScEntityManager().clear();
	}

}
