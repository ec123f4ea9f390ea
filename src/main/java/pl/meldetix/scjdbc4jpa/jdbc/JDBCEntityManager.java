package pl.meldetix.scjdbc4jpa.jdbc;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;
import javax.persistence.FlushModeType;
import javax.persistence.LockModeType;
import javax.persistence.Query;

import org.apache.commons.lang.StringUtils;
import org.hibernate.cfg.Configuration;
import org.hibernate.engine.Mapping;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.meldetix.entities.IDUtils;
import pl.meldetix.entities.IDUtilsErrorException;
import pl.meldetix.paging.Page;
import pl.meldetix.paging.PagingParams;
import pl.meldetix.paging.PagingParamsReadOnly;
import pl.meldetix.paging.ResultMessage;
import pl.meldetix.scjdbc4jpa.config.LoadJdbcConfiguration;
import pl.meldetix.scjdbc4jpa.core.ScDefaults;
import pl.meldetix.scjdbc4jpa.core.ScEntityManager;
import pl.meldetix.scjdbc4jpa.dialect.Dialect;
import pl.meldetix.scjdbc4jpa.jdbc.beans.JDBCTableDesc;
import pl.meldetix.scjdbc4jpa.jdbc.cache.CacheUsage;
import pl.meldetix.scjdbc4jpa.jdbc.cache.managers.EntityCacheUtils;
import pl.meldetix.scjdbc4jpa.jdbc.cache.managers.EntityFirstLevelCacheManager;
import pl.meldetix.scjdbc4jpa.jdbc.cache.managers.EntitySecondLevelCacheManager;
import pl.meldetix.scjdbc4jpa.jdbc.cache.managers.QueryCacheFirstLevelManager;
import pl.meldetix.scjdbc4jpa.jdbc.cache.managers.QueryCacheManager;
import pl.meldetix.scjdbc4jpa.jdbc.dml.DmlQuerySupport;
import pl.meldetix.scjdbc4jpa.jdbc.dml.LockRow;
import pl.meldetix.scjdbc4jpa.jdbc.dml._IDmlQuery;
import pl.meldetix.scjdbc4jpa.jdbc.exceptions.CreateSQLQueryException;
import pl.meldetix.scjdbc4jpa.jdbc.exceptions.EntityNotJetSavedIdDbException;
import pl.meldetix.scjdbc4jpa.jdbc.exceptions.ExecuteSQLQueryException;
import pl.meldetix.scjdbc4jpa.jdbc.exceptions.IdIsNotEmbeddableException;
import pl.meldetix.scjdbc4jpa.jdbc.exceptions.JDBCEntityManagerException;
import pl.meldetix.scjdbc4jpa.jdbc.exceptions.JDBCEntityParserException;
import pl.meldetix.scjdbc4jpa.jdbc.exceptions.ObjectCacheErrorException;
import pl.meldetix.scjdbc4jpa.jdbc.exceptions.ObjectIsNotEntityException;
import pl.meldetix.scjdbc4jpa.jdbc.generators.ValueGenerator;
import pl.meldetix.scjdbc4jpa.jdbc.utils.JDBCEntityParserLevel;
import pl.meldetix.scjdbc4jpa.jdbc.utils.JDBCEntityValueParser;
import pl.meldetix.scjdbc4jpa.jdbc.where.BindParams;
import pl.meldetix.scjdbc4jpa.jdbc.where.ConditionClauseSupport;
import pl.meldetix.scjdbc4jpa.jpa.mapping.Table;

/**
 * <p>
 * <b>JDBCEntityManager</b> implementuje {@link javax.persistence.EntityManager}
 * </p>
 * <p>
 * Klasa korzysta ze zdefiniowanych klas encji w celu wykonywania operacji DML
 * dla bazy danych przez natywne zapytania SQL.
 * Poprzez fakt, ze implementuje interface {@link javax.persistence.EntityManager} 
 * pozwala rowniez na przegladanie danych zawartych w bazie danych.
 * </p>
 * <h3>Sposób wykonywania wstawiania danych do bazy danych</h3>
 * <p>
 * Operacja wstawiania danych do bazy danych jest wykonywana przez metode {@link #persist(java.lang.Object) }.
 * Jako parametr metoda przyjmuje juz utworzony obiekt klasy encji, ktory nalezy 
 * zapisac w bazie danych.
 * </p>
 * <p>
 * Do wysylania danych do bazy danych sluzy metoda {@link #flush()},
 * natomiast podczas roboczego wykonywania kazda operacja zostaje umieszczona
 * w kolejce oczekujacych polecen zmieniajacych dane zawarte w bazie danych
 * jako obiekt {@link JDBCEntityManager.DmlOperation}. Gdy operacja dotyczy
 * wielu encji, dane sa wysylane metoda batch-owa (Java Batch Execute).
 * </p>
 */
public class JDBCEntityManager implements ScEntityManager, _IFisrtLevelCacheManager, Serializable {

	/**
	 * Standardowe id serii
	 */
	private static final long serialVersionUID = 6049437632156464706L;
	/**
	 * Obiekt do obslugi logów
	 */
	private static final Logger logger = LoggerFactory.getLogger(JDBCEntityManager.class);
	/**
	 * Obiekt zawierajacy definicje do fabryki JDBC manager-ow
	 * sluzacy do pobierania np. polaczen
	 */
	private final JDBCEntityManagerFactory emf;
	/**
	 * Obiekt zawierajacy aktualne polaczenie
	 */
	private final Connection conn;
	/**
	 * Kolekcja komend DML, ktore moga byc wykonane metoda
	 * <code>{@link JDBCEntityManager#flush() }</code>.
	 * Dane w tej kolejce zawierane sa jako obiekty klasy
	 * <code>{@link JDBCEntityManager.DmlOperation }</code>
	 */
	private final Vector<DmlOperation> dmlCommands = new Vector<DmlOperation>();
	/**
	 * Obiekt transakcji
	 */
	private JDBCTransaction transaction;
	/*
	 * Definicja kesza
	 */
	/**
	 * <p>
	 * Obiekt trzymajacy zarzadce kesza pierwszego poziomu.
	 * </p>
	 */
	private final EntityFirstLevelCacheManager firstLevelCache;
	/* Warstwa lokalna kesz-a zapytan */
	/**
	 * <p>
	 * Lokalny dla EM obiekt zarzadcy kesza zapytan.
	 * </p>
	 */
	private final QueryCacheFirstLevelManager localQueryCacheManager;
	/**
	 * Definicja poziomu parsera
	 */
	private JDBCEntityParserLevel level = JDBCEntityParserLevel.THIRD;
	/**
	 * Tryb wysylania komend DML do bazy danych
	 */
	private FlushModeType flushModeType = FlushModeType.COMMIT;
	/**
	 * Definicja wielkosci komit-ow 
	 * podczas wykonywania commitowania transakcji
	 */
	private Integer batchCommitSize = ScDefaults.DefaultBatchCommitSize;
	/**
	 * Definicja wielkosci paczki (batch) zapytan DML
	 */
	private Integer batchSize = ScDefaults.DefaultBatchSize;
	/**
	 * Dodatkowa definicja parametrow pagingu
	 * definiujaca domyslne wartosci stronnicowania
	 */
	private final PagingParams defaultPagingParams;
	/**
	 * Definicja nazwy managera encji
	 */
	private final String name;

	/**
	 * Konstruktor biorący pod uwagę dane dostępu do bazy danych
	 * <p>Jezeli zdefiniowano obie wartosci <code>dbUser</code> i <code>dbPassword</code>,
	 * to sa one uzywane do logowania. W przeciwnym razie uzywane sa dane logowania
	 * z obiektu <code>{@link JDBCEntityManagerFactory}</code>, a gdy i tych brak,
	 * polaczenie pobierane jest bez podawania danych logowania.
	 * </p>
	 * <p>W przypadku kiedy nie przekazano obiektu parametrów stronicowania
	 * to wczytywane sa domyslne parametry z konfiguracji. Przechowywana jest
	 * kopia obiektu <i>PagingParams</i> tylko do odczytu.
	 * </p>
	 *
	 * @param pagingParams Definicja parametrow pagingu. Kopia tego obiektu
	 * bedzie wykorzystywana
	 * @param dbUser User do logowania do bazy danych
	 * @param dbPassword Haslo uzytkowika do logowania do bazy danych
	 * @param emf Definicja sposobu tworzenia obiektow <i>JDBCEntityManager</i>.
	 * @param level Poziom parsera dla uzyskania definicji encji
	 */
	JDBCEntityManager(PagingParams pagingParams, String dbUser, String dbPassword, JDBCEntityManagerFactory emf, JDBCEntityParserLevel level) {
		String user = emf.getDbUser();
		String password = null;

		try {
			password = emf.getDbPassword();
		}
		catch (InvalidKeyException e) {
			throw new JDBCEntityManagerException(e);
		}
		catch (NoSuchPaddingException e) {
			throw new JDBCEntityManagerException(e);
		}
		catch (NoSuchAlgorithmException e) {
			throw new JDBCEntityManagerException(e);
		}
		catch (BadPaddingException e) {
			throw new JDBCEntityManagerException(e);
		}
		catch (IllegalBlockSizeException e) {
			throw new JDBCEntityManagerException(e);
		}

		// Explicit credentials replace the factory's credentials only when both are non-blank. A
		// single value on its own is ignored.
		if (!StringUtils.isBlank(dbUser) && !StringUtils.isBlank(dbPassword)) {
			user = dbUser;
			password = dbPassword;
		}
		// With no usable credentials, the data source's default connection is used.
		if (!StringUtils.isBlank(user) && !StringUtils.isBlank(password)) {
			try {
				conn = emf.getDataSource().getConnection(user, password);
				// Auto-commit is turned off, so nothing reaches the database permanently until the
				// transaction commits.
				conn.setAutoCommit(false);
			}
			catch (SQLException e) {
				throw new JDBCEntityManagerException(e);
			}
		}
		else {
			try {
				conn = emf.getDataSource().getConnection();
				conn.setAutoCommit(false);
			}
			catch (SQLException e) {
				throw new JDBCEntityManagerException(e);
			}
		}
		/*
		Pobierz licznik w celu ustalenia nazwy kesza
		 */
		long seqValue = emf.getEntityManagerSequenceNextValue();
		/*
		Obiekt zarzadcy kesza pierwszego poziomu
		 */
		name = "JDBCEM.FirstLevelCache." + Long.toString(seqValue);
		firstLevelCache = new EntityFirstLevelCacheManager(name);
		/* Definicja kesza zapytan */
		String localQueryCacheRegionName = "JDBCQR.FirstLevelCache." + Long.toString(seqValue);
		localQueryCacheManager = new QueryCacheFirstLevelManager(localQueryCacheRegionName);

		this.emf = emf;
		// The transaction is created here, before the remaining fields are set. This is fine as
		// long as it does not read them during construction.
		transaction = new JDBCTransaction(this);
		batchCommitSize = emf.getBatchCommitSize();
		batchSize = emf.getBatchSize();
		this.level = level;
		if (pagingParams == null) {
			pagingParams = LoadJdbcConfiguration.getPagingParams(null);
		}
		// Ustawiamy domyslna strone
		pagingParams.setPage(pagingParams.getFirstPage());
		defaultPagingParams = new PagingParamsReadOnly(pagingParams);
	}

	/**
	 * <p>Konstruktor z domyslnymi uprawnieniami dostepu do bazy danych</p>
	 *
	 * @param pagingParams Parametry stronnicowania
	 * @param emf Obiekt klasy <i>JDBCEntityManagerFactory</i> 
	 */
	public JDBCEntityManager(PagingParams pagingParams, JDBCEntityManagerFactory emf) {
		this(pagingParams, null, null, emf, JDBCEntityParserLevel.THIRD);
	}

	/**
	 * <p>Konstruktor z domyslnymi uprawnieniami dostepu do bazy danych</p>
	 *
	 * @param pagingParams Parametry stronnicowania
	 * @param emf Obiekt klasy <i>JDBCEntityManagerFactory</i> 
	 * @param level Poziom parsera dla obiektów elementów analizy 
	 */
	public JDBCEntityManager(PagingParams pagingParams, JDBCEntityManagerFactory emf, JDBCEntityParserLevel level) {
		this(pagingParams, null, null, emf, level);
	}

	/**
	 * <p>Metoda sprawdzajaca czy obiekt manager-a encji jest aktywny</p>
	 *
	 * @throws JDBCEntityManagerException Zgloszony blad gdy manager nie
	 * jest aktywny 
	 */
	void checkEntityManagerIsOpen() throws JDBCEntityManagerException {
		if (!isOpen()) throw new JDBCEntityManagerException("Manager encji nie jest otwarty.");
	}

	/**
	 * <p>Metoda sprawdzajca czy manager encji jest gotowy do wykonywania transakcji</p>
	 *
	 * @throws JDBCEntityManagerException Zgloszony blad gdy manager nie
	 * jest aktywny lub transakcja nie jest aktywna
	 */
	void checkTransactionIsActive() throws JDBCEntityManagerException {
		checkEntityManagerIsOpen();
		if (!getTransaction().isActive()) throw new JDBCEntityManagerException("Transakcja nie jest aktywna. Nie mozna dokonywac modyfikacji danych.");
	}

	/**
	 * <p>Metoda pobrania wielkosci commit-u</p>
	 *
	 * @return Wielkosc commit-u
	 */
	@Override
	public int getBatchCommitSize() {
		return batchCommitSize;
	}

	/**
	 * <p>Metoda pobrania wielkosci batch-a</p>
	 *
	 * @return Wielkosc batch-a
	 */
	@Override
	public int getBatchSize() {
		return batchSize;
	}

	/**
	 * <p>Metoda ustawienia wielkosci commit-u</p>
	 *
	 * @param batchCommitSize Wielkosc commit-u
	 */
	void setBatchCommitSize(Integer batchCommitSize) {
		this.batchCommitSize = batchCommitSize;
	}

	/**
	 * <p>Metoda ustawienia wielkosci batch-a</p>
	 *
	 * @param batchSize Wielkosc batch-a
	 */
	void setBatchSize(Integer batchSize) {
		this.batchSize = batchSize;
	}

	/**
	 * <p>Metoda pobrania definicji domyslnej strony stronnika</p>
	 *
	 * @return Obiekt zawierajacy definicje strony
	 */
	public Page getFirstPageDefinition() {
		return defaultPagingParams.getFirstPage();
	}

	/**
	 * <p>Metoda pobrania definicji poziomu definicji parsowania</p>
	 *
	 * @return Poziom parsera encji
	 */
	public JDBCEntityParserLevel getLevel() {
		return level;
	}

	/**
	 * <p>Metoda pobierajaca nazwe EM</p>
	 *
	 * @return Nazwa EM
	 */
	public String getName() {
		return name;
	}

	/**
	 * <p>
	 * Metoda zwracajaca konfiguracje z fabryki managerow.
	 * </p>
	 *
	 * @return Aktualny obiekt konfiguracji
	 */
	@Override
	@Deprecated
	public Configuration getConfiguration() {
		return emf.getConfiguration();
	}


	/**
	 * <p>Metoda pobierajaca obiekt klasy Connection powiazany z obiektem
	 * biezacej instancji.</p>
	 *
	 * @return Obiekt obslugi polaczenia z baza danych.
	 * @throws SQLException
	 */
	@Override
	public Connection getConnection() throws SQLException {
		checkEntityManagerIsOpen();
		return conn;
	}

	/**
	 * <p>
	 * Metoda sluzaca do pobrania obiektu zawierajacego obsluge wykonywania
	 * metod JPA. W tym przypadku zwracana jest instancja biezacego obiektu
	 * </p>
	 *
	 * @return Obiekt do wykonywania metod JPA.
	 */
	@Override
	public EntityManager getJpaEntityManager() {
		checkEntityManagerIsOpen();
		return this;
	}

	/**
	 * <p>Metoda sluzaca do pobrania interface-u zawierajacy definicje mapowania
	 * obiektów i elementów powiazanych z hibernate.</p>
	 *
	 * @return Obiekt zawierajacy definicje mapowania
	 */
	@Override
	@Deprecated
	public Mapping getMapping() {
		return emf.getMapping();
	}

	/**
	 * <p>
	 * Metoda sprawdzajaca czy w obiekcie jest dopuszczalne ustawienie nowej definicji konfiguracji, czyli
	 * typu i wersji bazy danych.
	 * </p>
	 *
	 * @return Definicja czy jest dozwolona zmiana wersji bazy danych
	 */
	@Override
	public boolean isAllowedConfiguration() {
		return false;
	}

	/**
	 * Metoda sprawdzajaca czy w obiekcie jest dopuszczalne ustawienie nowej definicji mapowania.
	 * Dla obiektów typu <i>JDBCEntityManager</i> taka operacji jest niezasadna poniewaz definicja
	 * obiektow jest dokonywana w obiekcie klasy encji.
	 *
	 * @return Definicja czy jes dopuszczalne ustawienie nowego mapowania
	 */
	@Override
	public boolean isAllowedMapping() {
		return false;
	}

	/**
	 * <p>Metoda zwalniajaca wszystkie zasoby, ktore sa uzywane przez entity manager.</p>
	 * <p>Wywolanie metody <code>release()</code> jest rownowazne z wywolaniem metody
	 * <code>{@link #close()}</code>.</p>
	 */
	@Override
	public void release() {
		close();
	}

	/**
	 * <p>
	 * Operacja nie jest wspierana - zawsze zglaszany jest wyjatek
	 * <code>{@link UnsupportedOperationException}</code>.
	 * </p>
	 *
	 * @param table Tabela
	 */
	@Override
	public void setTable(Table table) {
		throw new UnsupportedOperationException("Entity manager nie wspiera obslugi obiektow pl.meldetix.scjdbc4jpa.jpa.mapping.Table.");
	}


	/**
	 * <p>
	 * Metoda czysci kesz pierwszego poziomu i kolejke komend DML
	 * </p>
	 */
	@Override
	public void clear() {
		/*
		Oczysc kesz pierwszego poziomu
		 */
		if (firstLevelCache.cacheIsAllowed())
			try {
				firstLevelCache.getCache().clear();
			} catch (ObjectCacheErrorException ignore) {
			}

		dmlCommands.clear();

	}

	/**
	 * <p>
	 * Metoda zamykajaca EM. Wycofuje aktywna transakcje, zamyka polaczenie
	 * oraz kesze pierwszego poziomu.
	 * </p>
	 */
	@Override
	public void close() {

		// The queue and the first-level cache are cleared even when the connection is already
		// closed, so pending DML is discarded and never sent.
		clear();

		try {
			if (isOpen()) {

				if (transaction != null) {
					if (transaction.isActive()) {
						// An active transaction is rolled back before the connection is closed, so
						// uncommitted work is not left to the driver's close behaviour.
						transaction.rollback();
						transaction = null;
					}
				}

				conn.close();

			}
			/*
			 * Zamykamy kesze pierwszego poziomu
			 */
			firstLevelCache.close();
			localQueryCacheManager.close();
		} catch (SQLException ignore) {
		}
	}


	/**
	 * <p>
	 * Metoda sprawdzajaca czy w managerze obiektów istnieje obiekt
	 * przekazywany w parametrze <i>entity</i>. Mozliwe jest
	 * to tylko w sytuacji kiedy zachowany jest obiekt w pierwszym
	 * poziomie kesza EM-a.
	 * </p>
	 *
	 * @param entity Obiekt encji
	 * @return Definicja istnienia obiektu.
	 */
	@Override
	public boolean contains(Object entity) {
		Object primaryKey = null;

		try {
			primaryKey = IDUtils.getObjectId(entity);
		} catch (IDUtilsErrorException ignore) {
		}

		if (primaryKey != null) {
			EntityObjectWithEntityId entityInfo = getFromFirstLevelCache(entity.getClass(), primaryKey);
			// A cached entry counts only if it can be used. The key read failing or the cache
			// being off both give false.
			return entityInfo.getCachedObject() != null;
		}

		return false;
	}

	/**
	 * <p>
	 * Metoda tworzaca obiekt klasy {@link JDBCQuery} w ktorym
	 * jest definiowane zapytanie dla zdefiniowanych encji
	 * </p>
	 *
	 * @param entityClass Klasa encji
	 * @param conditions  Warunki zapytania, przekazywane jako tablica obiektow
	 *                    klasy <code>{@link ConditionClauseSupport}</code>
	 * @param sort        Klasa warunków sortowania wierszy. W przypadku kiedy nie
	 *                    zdefiniowano obiektu sortowania wiersze moga wystepowac
	 *                    w dowolnej kolejnosci. 
	 * @return Obiekt klasy {@link JDBCQuery}.
	 */
	public JDBCQuery createQuery(Class<?> entityClass, ConditionClauseSupport[] conditions, SortClause sort) {
		JDBCQuery query = createQuery(entityClass);

		if (sort != null) query.setSortClause(sort);
		if (conditions != null && conditions.length != 0) {
			for (ConditionClauseSupport con : conditions) {
				query.addCondition(con);
			}
		}
		return query;
	}

	/**
	 * <p>
	 * Metoda tworzaca obiekt klasy {@link JDBCQuery} w ktorym
	 * jest definiowane zapytanie dla zdefiniowanych encji
	 * </p>
	 *
	 * @param entityClass Klasa encji
	 * @param conditions  Warunki zapytania, przekazywane jako kolekcja obiektow
	 *                    klasy <code>{@link ConditionClauseSupport}</code>
	 * @param sort        Klasa warunków sortowania wierszy. W przypadku kiedy nie
	 *                    zdefiniowano obiektu sortowania wiersze moga wystepowac
	 *                    w dowolnej kolejnosci. 
	 * @return Obiekt klasy {@link JDBCQuery}.
	 */
	public JDBCQuery createQuery(Class<?> entityClass, Vector<ConditionClauseSupport> conditions, SortClause sort) {
		JDBCQuery query = createQuery(entityClass);

		if (sort != null) query.setSortClause(sort);
		if (conditions != null && !conditions.isEmpty()) {
			for (ConditionClauseSupport con : conditions) {
				query.addCondition(con);
			}
		}
		return query;
	}

	/**
	 * <p>
	 * Metoda zwracaja obiekt metadanych dla obiektu klasy encji.
	 * </p> 
	 *
	 * @param entityClass Klasa encji, dla ktorej uzyskiwana
	 *        jest definicja metadanych.
	 * @return Obiekt metadanych dla klasy encji
	 */
	public JDBCEntityMetaData getMetaData(Class<?> entityClass) {

		String entityClassName = entityClass.getName();
		/*
		Pobierz meta dane dla obiektu
		 */
		JDBCEntityMetaData metaData = emf.getMetaData(entityClassName);

		/*
		Gdybysmy nie uzyskali nic z danej klasy 
		podnosimy wyjatek
		 */
		if (metaData == null) {
			throw new JDBCEntityManagerException("Klasa " + entityClassName
				+ " nie jest zarejestrowana klasa encji.");
		}

		return metaData;

	}

	/**
	 * <p>
	 * Metoda zwracajaca obiekt opisujacy tabele dla klasy encji
	 * </p>
	 *
	 * @param entityClass Klasa encji, dla ktorej uzyskiwana
	 *        jest definicja tabeli
	 * @return Obiekt informacji o tabeli
	 */
	public JDBCTableDesc getTableDefinition(Class<?> entityClass) {
		return getMetaData(entityClass).getTableDefinition(level);
	}


	/**
	 * <p>
	 * Metoda tworzaca obiekt klasy {@link JDBCQuery} w ktorym
	 * jest definiowane zapytanie dla zdefiniowanych encji
	 * </p>
	 *
	 * @param entityClass Klasa encji
	 * @return Obiekt klasy {@link JDBCQuery}.
	 */
	public JDBCQuery createQuery(Class<?> entityClass) {

		checkEntityManagerIsOpen();

		try {

			JDBCEntityMetaData metaData = getMetaData(entityClass);

			JDBCTableDesc table = metaData.getTableDefinition(level);
			JDBCQuery findAllQuery = metaData.getFindAllQuery(level);
			/*
			W transakcji uzywamy lokalnego kesza zapytan,
			w innym razie korzystamy z kesza nad-zapytan
			 */
			QueryCacheManager queryCacheManager =
				(transaction.isActive()) ? localQueryCacheManager : metaData.getOverQueryCacheManager();

			// Every query gets its own copy of the default paging parameters, so changing a
			// query's page does not change the manager's defaults.
			return new JDBCQuery(table, defaultPagingParams.copy(), queryCacheManager, findAllQuery.getQueryClause().getBaseClause()).setEm(this);

		} catch (ObjectIsNotEntityException e) {
			throw new JDBCEntityManagerException(e);
		} catch (JDBCEntityParserException e) {
			throw new JDBCEntityManagerException(e);
		} catch (IdIsNotEmbeddableException e) {
			throw new JDBCEntityManagerException(e);
		} catch (CreateSQLQueryException e) {
			throw new JDBCEntityManagerException(e);
		}
	}

	/**
	 * <p>
	 * Metoda pobierajaca obiekt encji z kesza pierwszego poziomu
	 * </p>
	 *
	 * @param entityClass Klasa encji
	 * @param primaryKey  Klucz glówny szukanej encji
	 * @return Obiekt encji wraz z identyfikatorem i obiektem kesza
	 */
	@SuppressWarnings("unchecked")
	<T> EntityObjectWithEntityId getFromFirstLevelCache(Class<T> entityClass, Object primaryKey) {

		T entity = null;
		String entityId = null;
		String entityClassName = entityClass.getName();

		EntityFirstLevelCacheManager.FirstLevelCacheObject cachedObject = null;

		/*
		Czy w ogole mamy korzystac z kesza pierwszego poziomu
		 */
		if (firstLevelCache.cacheIsAllowed()) {
			/* Pobieramy klucz encji */
			entityId = EntityCacheUtils.getEntityId(primaryKey, entityClassName);
			/*
			Pobierz obiekt z kesza pierwszego poziomu
			 */
			cachedObject = firstLevelCache.getFirstLevelCacheObject(entityId);

			try {
				// An entry is returned only when its status allows reuse. An entry marked
				// TO_REMOVE is evicted here, so the caller sees no cached object and falls back to
				// the database.
				if (EntityCacheUtils.cachedObjectCanBeUsed(cachedObject)) {

					if (logger.isTraceEnabled()) {
						logger.trace("[{}] Pobieram obiekt z kesz-a", getName(), entityId);
					}
				}
				else if (cachedObject != null) {

					if (cachedObject.getObjectCacheStatus().equals(CacheUsage.TO_REMOVE)) {
						/* Usuwamy go z kesza */
						firstLevelCache.removeFirstLevelCacheObject(entityId, false);
						cachedObject = null;
					}

				}
			} catch (EntityNotJetSavedIdDbException e) {

				if (logger.isWarnEnabled()) {
					String message = "Pobieram nie zatwierdzony w bazie danych obiekt";
					if (!cachedObject.isFlushedAfterDML()) {
						message = "Pobieram nie wyslany do bazy danych obiekt";
					}
					logger.warn("[{}] {} z kesz-a", getName(), message);
				}
			}

		}

		// Entity and entity id stay null when the first-level cache is disabled. Callers must
		// handle a null id, which in turn skips the cache refresh after a database load.
		if (cachedObject != null) entity = (T) cachedObject.getEntity();

		EntityObjectWithEntityId obj = new EntityObjectWithEntityId(entity, entityId);
		obj.setCachedObject(cachedObject);
		return obj;
	}

	/**
	 * <p>
	 * Metoda pobierajaca obiekt encji z kesza pierwszego poziomu lub
	 * z bazy danych za pomoca zapytania
	 * </p>
	 *
	 * @param entityClass Klasa encji
	 * @param primaryKey  Parametr wyszukiwania
	 * @return Obiekt encji
	 */
	@SuppressWarnings("unchecked")
	@Override
	public <T> T find(Class<T> entityClass, Object primaryKey) {
		checkEntityManagerIsOpen();

		/*
		Wykonaj szukanie rekordu klasy encji wg. kryterium primary key
		 */
		EntityObjectWithEntityId entityInfo = getFromFirstLevelCache(entityClass, primaryKey);

		/*
		Gdybysmy mogli uzywac tego co jest w pierwszym poziomie kesza
		 */
		if (entityInfo.getEntityObject() != null) {
			/*
			 * Jesli mozemy uzywac obiektu z pierwszego poziomu kesza i
			 * obiekt nie zawiera niezatwierdzonych zmian w transakcji
			 * to zwroc rekord pobrany z kesza
			 */
			if (!entityInfo.getCachedObject().isFlushedAfterDML())
				return (T) entityInfo.getEntityObject();

		}

		/* Pobierz obiekt z bazy danych */
		return loadResultForPrimaryKeyFromDb(entityClass, primaryKey, entityInfo.getCachedObject(), entityInfo.getEntityId(), null);

	}


	/**
	 * <p>Pobierz obiekt z bazy danych</p>
	 *
	 * @param entityClass  Klasa encji
	 * @param <T>          Klasa obiektu encji
	 * @param primaryKey   Parametr wyszukiwania
	 * @param cachedObject Dane dla kesza encji zawierajace obiekt encji
	 * @param entityId     Identyfikator encji w keszu
	 * @param cacheUsage   Dyrektywa uzycia kesza zapytan, null dla domyslnej
	 * @return Obiekt encji
	 */
	@SuppressWarnings("unchecked")
	private <T> T loadResultForPrimaryKeyFromDb(Class<T> entityClass, Object primaryKey,
	                                            EntityFirstLevelCacheManager.FirstLevelCacheObject cachedObject, String entityId, CacheUsage cacheUsage) {
		/*
		Pobieramy wlasciwe dane dla obiektu encji
		 */
		JDBCEntityMetaData metaData = getMetaData(entityClass);
		/*
		Pobierz obiekt kwerendy
		 */
		JDBCQuery query = metaData.getFindByIdQuery(level);
		/*
		Pobierz definicje tabeli do wyszukania
		 */
		JDBCTableDesc table = metaData.getTableDefinition(level);
		/*
		primaryKey jest ustawiany od pierwszego
		elementu tabeli bindParams
		 */
		BindParams bindParams = WhereClause.createBindParams(1, table.getPrimaryKey(), primaryKey);

		SelectQuery sQuery = query.getQuery();
		sQuery.getWhereClause().setBindParams(bindParams.getBindParams());

		/*
		W transakcji uzywamy lokalnego kesza zapytan,
		w innym razie korzystamy z kesza unikalnych zapytan
		 */
		QueryCacheManager queryCacheManager =
			(transaction.isActive()) ? localQueryCacheManager : metaData.getUniqueQueryCacheManager();
		query.setQueryCacheManager(queryCacheManager);

		// The find-by-id query object comes from the metadata and is reused between calls, so its
		// executed flag is reset to force a fresh run with the new key.
		query.setExecuted(false);
		PagedResult qR = (cacheUsage == null) ? query.setEm(this).execute() : query.setEm(this).execute(cacheUsage);

		if (logger.isTraceEnabled()) {
			logger.trace("[{}] loadResultForPrimaryKeyFromDb(): Komunikat {}", getName(), qR.getMessage());
		}

		// Anything other than NO_DATA_FOUND is treated as exactly one row. A row that does not
		// yield an entity means the query definition does not match the entity class.
		if (!qR.getMessage().equals(ResultMessage.NO_DATA_FOUND)) {

			ResultRow row = qR.getUniqueResult();
			if (row.isEntityAvailable()) {
				try {
					T newEntityValue = (T) row.getEntity();
					/*
					Uaktualnij element w keszu pierwszego poziomu lub dodaj ale powiaz z biezaca transakcja
					 */
					if (firstLevelCache.cacheIsAllowed() && (entityId != null)) {
						// A copy loaded inside a transaction is restricted to the first-level
						// cache, because it may reflect uncommitted writes. Outside a transaction
						// it is marked as freely usable.
						firstLevelCache.refreshEntityInFirstLevelCache(getName(), cachedObject, entityId,
							qR.getQueryInfo(), metaData, newEntityValue,
							transaction.isActive() ? CacheUsage.TO_USE_IN_FIRST_LEVEL_CACHE : CacheUsage.TO_USE);
					}
					return newEntityValue;
				} catch (InstantiationException e) {
					throw new JDBCEntityManagerException(e);
				} catch (IllegalAccessException e) {
					throw new JDBCEntityManagerException(e);
				} catch (NoSuchMethodException e) {
					throw new JDBCEntityManagerException(e);
				} catch (InvocationTargetException e) {
					throw new JDBCEntityManagerException(e);
				} catch (SQLException e) {
					throw new JDBCEntityManagerException(e);
				}
			}
			throw new JDBCEntityManagerException("Zla definicja zapytania. Obiekt encji nie jest dostępny");

		}

		// W przeciwnym wypadku wracamy null
		return null;

	}


	/**
	 * <p>
	 * Metoda pobierajaca obiekt zrzutu wynikow zapytania
	 * </p>
	 *
	 * @param entityClass Klasa encji
	 * @param page        Definicja strony
	 * @param conditions  Warunki wyszukiwania
	 * @param sort        Kolejnosc sortowania
	 * @return Obiekt klasy <i>PagedResult</i>
	 */
	public PagedResult dump(Class<?> entityClass, Page page, ConditionClauseSupport[] conditions, SortClause sort) {
		checkEntityManagerIsOpen();

		JDBCQuery query = null;
		query = createQuery(entityClass, conditions, sort);

		// A null page falls back to the first page of the default paging parameters.
		query.setPage(page == null ? defaultPagingParams.getFirstPage() : page);

		PagedResult pagedResult = query.setEm(this).createDump();

		return pagedResult;
	}

	/**
	 * <p>
	 * Metoda pobierajaca obiekt listy wynikow zapytania
	 * </p>
	 *
	 * @param entityClass Klasa encji
	 * @param page        Definicja strony
	 * @param conditions  Warunki wyszukiwania
	 * @param sort        Kolejnosc sortowania
	 * @return Obiekt klasy <i>PagedResult</i>
	 */
	public PagedResult find(Class<?> entityClass, Page page, ConditionClauseSupport[] conditions, SortClause sort) {
		checkEntityManagerIsOpen();

		JDBCQuery query = null;
		query = createQuery(entityClass, conditions, sort);

		query.setPage(page == null ? defaultPagingParams.getFirstPage() : page);

		PagedResult pagedResult = query.setEm(this).execute();

		return pagedResult;
	}

	/**
	 * <p>
	 * Metoda ta wykonuje zapytania dml zgromadzone w managerze
	 * </p>
	 * <p>
	 * Operacje dotyczace wielu encji wykonywane sa w trybie batch,
	 * pojedyncze operacje wykonywane sa bez batch-u.
	 * </p>
	 */
	@Override
	public void flush() {

		checkTransactionIsActive();

		int updateCounts = 0;

		logger.trace("[{}] flush()", getName());

		/*
		Flaga czy nalezy wyczyscic lokalny kesz zapytan
		 */
		boolean clearLocalQueryCacheManager = false;

		// Each queued operation runs in insertion order, so an insert queued before an update or
		// delete of the same row reaches the database first. Any exception marks the transaction
		// rollback-only and rethrows, which leaves the remaining commands queued, because the
		// queue is only cleared after the loop finishes.
		for (DmlOperation command : dmlCommands) {
			try {
				_IDmlQuery query = command.query;

				logger.trace("[{}] Wysylam {} dla {} encji {}...",
					new Object[]{getName(), query.getType(), command.params.size(),
					command.metaData.getTableDefinition(JDBCEntityParserLevel.FIRST).getEntityName()}
				);
				/*
				Podlacz obiekt zapytania do odpowiedniego polaczenia
				 */
				query.prepareStatement(conn);
				/*
				 * Dla wielu parametrow wykonujemy zapytanie w trybie batch.
				 * Dla zapytan Oracle'a executeBatch() wykonywany jest automatycznie
				 * po osiagnieciu ustawionej wielkosci batch-a.
				 */
				if (command.params.size() > 1) {
					boolean isOracleStatement = query.isOracleStatement();
					if (isOracleStatement) {
						/*
						Dla Oracle ustaw liczbe parametrow 
						uruchamiajacych komende executeBatch()
						 */
						query.setBatchSize(batchSize);
					}
					int i = 1;
					for (Iterator<EntityObjectWithEntityId> it = command.params.iterator(); it.hasNext(); i++) {
						EntityObjectWithEntityId param = it.next();
						query.addBatch(param.getEntityObject());
						/*
						Wykonuj odpowiednio batch do wielkosci czesci
						 */
						if (!isOracleStatement && i >= batchSize) {
							i = 0;
							updateCounts += query.executeBatch();
						}
					}
					/*
					Wykonaj reszte batche
					 */
					updateCounts += query.executeBatch();

					/*
					Informacja ze mamy wyczyscic kesze dla modyfikowalnych obiektow
					w sensie baz danych
					 */
					QueryCacheManager cacheToClear;
					// An insert can change the results of multi-row queries but not the result of
					// a lookup by an existing key, so only the over-query cache is scheduled for
					// it. Updates and deletes also schedule the unique-key query cache.
					switch (query.getType()) {
						case INSERT:
							cacheToClear = command.metaData.getOverQueryCacheManager();
							if (cacheToClear.cacheIsAllowed()) {
								transaction.addCacheToClear(cacheToClear);
							}
							break;
						default:
							cacheToClear = command.metaData.getOverQueryCacheManager();
							if (cacheToClear.cacheIsAllowed()) {
								transaction.addCacheToClear(cacheToClear);
							}
							cacheToClear = command.metaData.getUniqueQueryCacheManager();
							if (cacheToClear.cacheIsAllowed()) {
								transaction.addCacheToClear(cacheToClear);
							}
							break;
					}

					clearLocalQueryCacheManager = true;

					// The local query cache was used for reads inside this transaction, so after
					// any batch DML it is both scheduled on the transaction and cleared right
					// after the loop.
					cacheToClear = localQueryCacheManager;
					if (cacheToClear.cacheIsAllowed()) {
						transaction.addCacheToClear(cacheToClear);
					}

				}
				else {

					EntityObjectWithEntityId entityObject = command.params.get(0);
					updateCounts += query.executeUpdate(entityObject.getEntityObject());

					/*
					Dodaj zaleznie od typu
					 */
					switch (query.getType()) {
						case INSERT: {
							QueryCacheManager cacheToClear = command.metaData.getOverQueryCacheManager();
							if (cacheToClear.cacheIsAllowed()) {
								transaction.addCacheToClear(cacheToClear);
							}

							clearLocalQueryCacheManager = true;
						}
						case UPDATE: {

							if (StringUtils.isNotBlank(entityObject.getEntityId())) {

								// Recording the id lets the transaction act on this object when it
								// commits or rolls back. The flushed flag makes find() go back to
								// the database for this entity, instead of returning the cached
								// copy, until that happens.
								transaction.addChangedObject(entityObject.entityId);
								if (entityObject.getCachedObject() != null)
									entityObject.getCachedObject().setIsFlushedAfterDML();
							}

						}
						break;
						case DELETE:

							// A delete is registered with the second-level cache manager taken
							// from the cached object, so that level can be updated when the
							// transaction ends. Without a cached object, nothing is registered.
							if (StringUtils.isNotBlank(entityObject.getEntityId()) && entityObject.getCachedObject() != null) {

								EntitySecondLevelCacheManager sc = entityObject.getCachedObject().getSecondLevelCacheManager();
								transaction.addRemovedObject(entityObject.entityId, sc);
								/*
								Usuwamy obiekt z kesza pierwszego poziomu
								 */
								firstLevelCache.removeFirstLevelCacheObject(entityObject.getEntityId(), false);
							}

					}

				}

			} catch (ExecuteSQLQueryException e) {
				transaction.setRollbackOnly();
				throw new JDBCEntityManagerException(e);
			} catch (SQLException e) {
				transaction.setRollbackOnly();
				throw new JDBCEntityManagerException(e);
			}

		}
		/* Wyczyść kesz lokalnie */

		if (clearLocalQueryCacheManager && localQueryCacheManager.cacheIsAllowed()) {
			logger.trace("[{}] Czyszcze lokalny kesz zapytan bo bylo wstawianie...", getName(), updateCounts);
			localQueryCacheManager.clear();
		}

		logger.trace("[{}] Zmienilem {} wierszy", getName(), updateCounts);

		// The number of rows changed in this flush is added to the transaction's running total,
		// not returned to the caller.
		transaction.sumUpdateCounts(updateCounts);

		// The queue is cleared only after every command succeeded, so a later flush never resends
		// operations that already reached the database.
		dmlCommands.clear();

	}

	/**
	 * <p>Metoda zwracajaca tryb aktualizowania encji do bazy danych</p>
	 *
	 * @return Tryb aktualizowania encji do bazy danych
	 */
	@Override
	public FlushModeType getFlushMode() {
		return flushModeType;
	}

	/**
	 * <p>
	 * Metoda szukajaca encji w kesz-u pierwszego poziomu
	 * i zwraca rezultat szukania lub null
	 * </p>
	 * <p>
	 * UWAGA: Metoda nie wykorzystuje kesza drugiego poziomu do pobrania wartosci
	 * </p>
	 *
	 * @param entityClass Klasa encji, ktora ma byc pobrana
	 * @param primaryKey  Primary key encji
	 * @return Obiekt encji klasy
	 */
	@SuppressWarnings("unchecked")
	@Override
	public <T> T getReference(Class<T> entityClass, Object primaryKey) {

		checkEntityManagerIsOpen();
		/*
		Czy w ogole mamy korzystac z kesza pierwszego poziomu
		 */
		if (firstLevelCache.cacheIsAllowed()) {
			/* Pobieramy klucz encji */
			String entityId = EntityCacheUtils.getEntityId(primaryKey, entityClass.getName());
			/*
			Pobierz obiekt z kesza pierwszego poziomu
			 */
			EntityFirstLevelCacheManager.FirstLevelCacheObject cachedObject = firstLevelCache.getFirstLevelCacheObject(entityId);

			// Only the first-level cache is consulted. A miss returns null rather than loading
			// from the database.
			if (EntityCacheUtils.cachedObjectCanBeUsed(cachedObject)) {
				return (T) cachedObject.getEntity();
			}

			if (cachedObject != null) {
				if (cachedObject.getObjectCacheStatus().equals(CacheUsage.TO_REMOVE)) {
					/* Usuwamy go z kesza */
					firstLevelCache.removeFirstLevelCacheObject(entityId, false);
					cachedObject = null;
				}
			}
		}

		return null;
	}

	/**
	 * <p>Metoda zwracaja biezaca transakcje dla managera encji</p>
	 *
	 * @return Biezaca transakcja
	 */
	@Override
	public EntityTransaction getTransaction() {
		checkEntityManagerIsOpen();
		return transaction;
	}

	/**
	 * <p>
	 * Metoda sprawdzajaca czy dane polaczenie do bazy danych jest otwarte
	 * </p>
	 *
	 * @return Definicja czy biezace polaczenie do bazy jest otwarte
	 */
	@Override
	public boolean isOpen() {
		try {
			// A connection that cannot report its state is treated as closed.
			return !conn.isClosed();
		} catch (SQLException e) {
			return false;
		}
	}

	/**
	 * <p>
	 * Metoda, ktora nie wspiera obslugi transakcji JTA.
	 * </p>
	 */
	@Override
	public void joinTransaction() {
		throw new UnsupportedOperationException("Entity manager nie wspiera podlaczenia sie do transakcji JTA.");
	}

	/**
	 * <p>
	 * Metoda mergujaca rekordy zawarte w obiekcie encji <code>entity</code>
	 * instancji. Wysylanie rekordow do bazy danych oczekuje
	 * do wykonania <code>flush()</code>
	 * </p>
	 *
	 * @param entity Obiekt encji ktory ma byc zachowany
	 * @return Przekazany obiekt encji
	 */
	@Override
	public <T> T merge(T entity) {

		checkTransactionIsActive();

		JDBCEntityMetaData metaData = getMetaData(entity.getClass());
		/*
		Zarejestruj obiekt encji w keszu encji
		na potrzeby operacji flush()
		 */
		EntityObjectWithEntityId entityObjectWithEntityId = createEntityObjectWithEntityId(entity);
		EntityFirstLevelCacheManager.FirstLevelCacheObject firstLevelCacheObject = null;

		if (entityObjectWithEntityId.getEntityId() != null) {

			// Any previous entry for this id is dropped before the new one is added, so the cache
			// holds the instance passed to merge, not an older copy.
			firstLevelCacheObject = firstLevelCache.getFirstLevelCacheObject(entityObjectWithEntityId.getEntityId());
			if (firstLevelCacheObject != null) {
				firstLevelCache.removeFirstLevelCacheObject(entityObjectWithEntityId.getEntityId(), false);
			}
			firstLevelCacheObject = firstLevelCache.addEntity2FirstLevelCache(getName(), entityObjectWithEntityId.getEntityId(),
				metaData, entity, CacheUsage.TO_USE_IN_FIRST_LEVEL_CACHE);
			// Marking the entry as not flushed makes find() return this pending state from the
			// cache until flush() sends it.
			firstLevelCacheObject.setIsNotFlushedAfterDML();

		}
		entityObjectWithEntityId.setCachedObject(firstLevelCacheObject);

		DmlQuerySupport query = metaData.getUpdateClause();
		dmlCommands.add(new DmlOperation(metaData, query, entityObjectWithEntityId));

		if (flushModeType.equals(FlushModeType.AUTO)) {
			flush();
		}

		return entity;
	}

	/**
	 * <p>
	 * Metoda persistujaca rekordy zawarte w obiekcie encji <code>entity</code>
	 * instancji. Wysylanie rekordow do bazy danych oczekuje
	 * do wykonania <code>flush()</code>
	 * </p>
	 *
	 * @param entity Obiekt encji ktory ma byc zachowany
	 */
	@Override
	public void persist(Object entity) {
		checkTransactionIsActive();

		JDBCEntityMetaData metaData = getMetaData(entity.getClass());

		/*
		Gdy nie jest ustawiona wartosc klucza glównego encji,
		a dialekt bazy danych pozwala na generatory wartosci,
		to pobierz wartosc klucza z generatora
		 */

		try {

			Object primaryKey = IDUtils.getObjectId(entity);

			// A key is generated only when the entity has none and the dialect supports value
			// generators. An entity that already has a key keeps it.
			if (null == primaryKey && ValueGenerator.valueGeneratorsAreAvalaible(getDialect())) {
				ValueGenerator vg = metaData.getValueGenerator();
				if (vg.primaryKeyCanBeGenerated()) {
					primaryKey = vg.getNext();
				}
				if (primaryKey != null)
					IDUtils.setObjectId(entity, primaryKey);
			}
		} catch (IDUtilsErrorException warn) {

			if (logger.isTraceEnabled()) {
				logger.warn("Blad podczas obslugi wartosci klucza glownego dla encji {}: {}",
					entity.getClass().getName(), warn.getMessage());
			}

		}
		/*
		Zarejestruj obiekt encji w keszu encji
		na potrzeby operacji flush()
		 */
		EntityObjectWithEntityId entityObjectWithEntityId = createEntityObjectWithEntityId(entity);
		EntityFirstLevelCacheManager.FirstLevelCacheObject firstLevelCacheObject = null;
		if (entityObjectWithEntityId.getEntityId() != null) {

			firstLevelCacheObject = firstLevelCache.addEntity2FirstLevelCache(getName(), entityObjectWithEntityId.getEntityId(),
				metaData, entity, CacheUsage.TO_USE_IN_FIRST_LEVEL_CACHE);
			/*Ustaw, ze obiekt oczekuje na wyslanie do bazy danych*/
			firstLevelCacheObject.setIsNotFlushedAfterDML();

		}
		entityObjectWithEntityId.setCachedObject(firstLevelCacheObject);

		DmlQuerySupport query = metaData.getInsertClause();
		dmlCommands.add(new DmlOperation(metaData, query, entityObjectWithEntityId));

		if (flushModeType.equals(FlushModeType.AUTO)) {
			flush();
		}

	}

	/**
	 * <p>
	 * Metoda oznaczajaca, ze obiekt encji jest do usuniecia
	 * </p>
	 * <p>
	 * Metoda uaktywnia wykonanie zaparkowanych zadan uaktualniania
	 * dla encji poprzez wywolanie metody <code>flush()</code> tylko
	 * w sytuacji, kiedy tryb flush jest ustawiony na
	 * <code>FlushModeType.AUTO</code>.</p>
	 *
	 * @param entity Obiekt encji, ktory ma byc usuniety
	 */
	@Override
	public void remove(Object entity) {

		checkTransactionIsActive();

		JDBCEntityMetaData metaData = getMetaData(entity.getClass());
		/*
		Zarejestruj obiekt encji w keszu encji
		na potrzeby operacji flush()
		 */
		EntityObjectWithEntityId entityObjectWithEntityId = createEntityObjectWithEntityId(entity);
		EntityFirstLevelCacheManager.FirstLevelCacheObject firstLevelCacheObject = null;
		if (entityObjectWithEntityId.getEntityId() != null) {
			firstLevelCacheObject = firstLevelCache.getFirstLevelCacheObject(entityObjectWithEntityId.getEntityId());

			// An entry that already exists is reused, so other holders of this cache entry see the
			// pending-delete state.
			if (firstLevelCacheObject == null) {
				firstLevelCacheObject = firstLevelCache.addEntity2FirstLevelCache(getName(), entityObjectWithEntityId.getEntityId(),
					metaData, entity, CacheUsage.TO_USE_IN_FIRST_LEVEL_CACHE);
			}
			/*Ustaw, ze obiekt oczekuje na wyslanie do bazy danych*/
			firstLevelCacheObject.setIsNotFlushedAfterDML();

		}
		entityObjectWithEntityId.setCachedObject(firstLevelCacheObject);

		DmlQuerySupport query = metaData.getDeleteClause();
		dmlCommands.add(new DmlOperation(metaData, query, entityObjectWithEntityId));

		if (flushModeType.equals(FlushModeType.AUTO)) {
			flush();
		}
	}

	/**
	 * <p>
	 * Metoda tworzy obiekt encji wraz z jej identyfikatorem w keszu dla wykonywanej
	 * operacji DML, czyli dla <code>persist()</code>, <code>merge()</code> i <code>remove()</code>.
	 * </p>
	 *
	 * @param entity Obiekt encji
	 * @return Obiekt encji wraz z identyfikatorem
	 */
	private EntityObjectWithEntityId createEntityObjectWithEntityId(Object entity) {
		// The id is computed only when the first-level cache is on. When it is off, or the entity
		// has no key, the id stays null and flush() skips all per-entity cache bookkeeping.
		String entityId = null;
		/*
		Identyfikator wyliczamy tylko gdy kesz pierwszego poziomu jest wlaczony
		 */
		if (firstLevelCache.cacheIsAllowed()) {
			try {

				Object primaryKey = null;
				primaryKey = IDUtils.getObjectId(entity);
				if (primaryKey != null)
					entityId = EntityCacheUtils.getEntityId(primaryKey, entity.getClass().getName());

			} catch (IDUtilsErrorException ignore) {
			}
		}
		return new EntityObjectWithEntityId(entity, entityId);
	}

	@Override
	public void lock(Object entity, LockModeType lockMode) {

		checkEntityManagerIsOpen();

		if (lockMode != null) {
			logger.warn("Obiekt w tej implementacji nie wspiera argumentu LockModeType ({}).", lockMode);
		}

		// Locking is done by executing a lock statement on this connection, so it only holds while
		// the current transaction is open.
		if (getTransaction().isActive()) {

			JDBCEntityMetaData metaData = getMetaData(entity.getClass());
			LockRow lock = metaData.getLockClause();

			try {
				lock.prepareStatement(conn);
				lock.executeUpdate(entity);
			} catch (SQLException e) {
				throw new JDBCEntityManagerException(e);
			} catch (ExecuteSQLQueryException e) {
				throw new JDBCEntityManagerException(e);
			}

		}
		else {
			throw new UnsupportedOperationException("Nie mozna blokowac do aktualizacji wiersza encji gdy nie zostala uaktywniona transakcja");
		}

	}

	/**
	 * <p>
	 * Metoda sluzaca do ponownego pobrania z bazy danych wartosci dla obiektu encji
	 * </p>
	 *
	 * @param entity Obiekt, ktorego wartosc ma byc pobrana
	 */
	@Override
	public void refresh(Object entity) {

		checkEntityManagerIsOpen();

		String entityClassName = entity.getClass().getName();

		try {

			/*
			Pobierz klucz glowny encji
			 */
			Object primaryKey = IDUtils.getObjectId(entity);
			EntityFirstLevelCacheManager.FirstLevelCacheObject cachedObject = null;
			String entityId = null;

			if (firstLevelCache.cacheIsAllowed()) {
				entityId = EntityCacheUtils.getEntityId(primaryKey, entityClassName);
				cachedObject = firstLevelCache.getFirstLevelCacheObject(entityId);
			}

			// The row is read past the query cache, and its values are copied into the given object.
			Object fresh = loadResultForPrimaryKeyFromDb(entity.getClass(), primaryKey, cachedObject, entityId, CacheUsage.REFRESH);
			if (fresh != null)
				JDBCEntityValueParser.copyEntity(getMetaData(entity.getClass()).getTableDefinition(level), entity, fresh);

		} catch (IDUtilsErrorException e1) {
			throw new JDBCEntityManagerException("Blad pobrania wartosci primary key.", e1);
		} catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException | SQLException | InstantiationException e) {
			throw new JDBCEntityManagerException(e);
		}
	}


	/**
	 * <p>
	 * Metoda mergujaca rekordy zawarte w obiektach encji z listy
	 * <code>entities</code>. Wysylanie rekordow do bazy danych oczekuje
	 * do wykonania <code>flush()</code>
	 * </p>
	 * <p>
	 * Wszystkie obiekty zaliczanych do batch-a musza byc jednej klasy
	 * </p>
	 *
	 * @param entities Lista obiektów updatowanych
	 * @return Ilosc aktualizowanych wierszy. W tej metodzie jest zawsze zwracane 0.
	 */
	@SuppressWarnings("unchecked")
	public <T> int merge(List<T> entities) {

		checkTransactionIsActive();

		// The empty and null checks are needed because metadata and the DML statement are taken
		// from the first element. Every element must be of that same class, since one statement is
		// bound for all of them.
		if (entities == null || entities.isEmpty())
			throw new IllegalArgumentException("Lista aktualizowanych encji nie moze byc pusta");

		T firstEntity = entities.get(0);
		/*
		Pobierz definicje metadanych dla klasy encji
		 */
		JDBCEntityMetaData metaData = getMetaData(firstEntity.getClass());
		/*
		Pobierz definicje zapytania aktualizujacego
		 */
		DmlQuerySupport query = metaData.getUpdateClause();
		/*
		Zarejestruj komende dla managera
		 */
		DmlOperation operation = new DmlOperation(metaData, query);
		/*
		Dodaj wszystkie parametry zapytania
		 */
		for (T entity : entities) {
			// A null entity id means batch operations bypass the first-level cache entirely.
			// Cached copies of these entities are not marked or evicted.
			operation.addParam(new EntityObjectWithEntityId(entity, null));
		}
		dmlCommands.add(operation);

		if (flushModeType.equals(FlushModeType.AUTO)) {
			flush();
		}

		// Rows are only counted when flush() runs, so this method always returns 0, even in AUTO
		// mode.
		return 0;
	}


	/**
	 * <p>
	 * Metoda persistujaca rekordy zawarte w obiektach encji z listy
	 * <code>entities</code>. Wysylanie rekordow do bazy danych oczekuje
	 * do wykonania <code>flush()</code>
	 * </p>
	 * <p>
	 * Wszystkie obiekty zaliczanych do batch-a musza byc jednej klasy
	 * </p>
	 *
	 * @param entities Lista obiektów insertowanych
	 * @return Ilosc wstawionych wierszy. W tej metodzie jest zawsze zwracane 0.
	 */
	@SuppressWarnings("unchecked")
	public <T> int persist(List<T> entities) {
		checkTransactionIsActive();

		if (entities == null || entities.isEmpty()) throw new IllegalArgumentException("Lista wstawianych encji nie moze byc pusta");

		T firstEntity = entities.get(0);

		JDBCEntityMetaData metaData = getMetaData(firstEntity.getClass());
		/*
		Pobierz definicje zapytania wstawiajacego
		 */
		DmlQuerySupport query = metaData.getInsertClause();
		/*
		Zarejestruj komende dla managera
		 */
		DmlOperation operation = new DmlOperation(metaData, query);
		/*
		Dodaj wszystkie parametry zapytania
		 */
		for (T entity : entities) {
			operation.addParam(new EntityObjectWithEntityId(entity, null));
		}
		dmlCommands.add(operation);

		if (flushModeType.equals(FlushModeType.AUTO)) {
			flush();
		}

		return 0;
	}


	/**
	 * <p>
	 * Metoda oznaczajaca, ze obiekty encji zawarte w liscie sa do usuniecia
	 * </p>
	 * <p>
	 * Metoda uaktywnia wykonanie zaparkowanych zadan uaktualniania
	 * dla encji poprzez wywolanie metody <code>flush()</code> tylko
	 * w sytuacji, kiedy tryb flush jest ustawiony na
	 * <code>FlushModeType.AUTO</code>.</p>
	 *
	 * @param entities Lista obiektów encji, ktore maja byc usuniete
	 * @return Ilosc usuwanych wierszy. W tej metodzie jest zawsze zwracane 0.
	 */
	@SuppressWarnings("unchecked")
	public <T> int remove(List<T> entities) {

		checkTransactionIsActive();

		if (entities == null || entities.isEmpty()) throw new IllegalArgumentException("Lista usuwanych encji nie moze byc pusta");

		T firstEntity = entities.get(0);

		JDBCEntityMetaData metaData = getMetaData(firstEntity.getClass());
		/*
		Pobierz definicje zapytania usuwajacego
		 */
		DmlQuerySupport query = metaData.getDeleteClause();
		/*
		Zarejestruj komende dla managera
		 */
		DmlOperation operation = new DmlOperation(metaData, query);
		/*
		Dodaj wszystkie parametry zapytania
		 */
		for (T entity : entities) {
			operation.addParam(new EntityObjectWithEntityId(entity, null));
		}
		dmlCommands.add(operation);

		if (flushModeType.equals(FlushModeType.AUTO)) {
			flush();
		}

		return 0;
	}

	/**
	 * <p>
	 * Metoda ustawienia trybu flush dla managera.
	 * </p>
	 *
	 * @param flushMode Tryb flush-u
	 */
	@Override
	public void setFlushMode(FlushModeType flushMode) {

		flushModeType = flushMode;

	}

	/**
	 * <p>
	 * Metoda dostepu do pobrania klasy dialektu bazy danych
	 * </p>
	 *
	 * @return Obiekt dialektu
	 */
	public Dialect getDialect() {
		return emf.getDbDialect();
	}

	@Override
	protected void finalize() throws Throwable {
		try {
			// Closing on finalization rolls back an active transaction and returns the connection
			// if the manager was never closed explicitly.
			close();
		} finally {
			super.finalize();
		}
	}

	/**
	 * <p>
	 * Ta prywatna klasa przechowuje dane dotyczace
	 * polecen DML ktore czekaja do wykonania
	 * </p>
	 */
	private class DmlOperation implements Serializable {

		private static final long serialVersionUID = 7030879279120317286L;
		/*
		Metadane dla obslugiwanego obiektu
		 */
		final JDBCEntityMetaData metaData;
		/*
		Obiekt zawierajacy definicje zapytania dla encji
		 */
		final _IDmlQuery query;
		/*
		Parametry zapytania, istotne w przypadku batchow
		 */
		final Vector<EntityObjectWithEntityId> params;

		DmlOperation(JDBCEntityMetaData metaData, _IDmlQuery query, EntityObjectWithEntityId param) {
			this.metaData = metaData;
			this.query = query;
			// Every operation has its own parameter list. The single-entity constructor adds
			// exactly one element, which flush() reads as index 0.
			params = new Vector<EntityObjectWithEntityId>();
			params.add(param);
		}

		DmlOperation(JDBCEntityMetaData metaData, _IDmlQuery query) {
			this.metaData = metaData;
			this.query = query;
			params = new Vector<EntityObjectWithEntityId>();
		}

		/**
		 * <p>Metoda dodawania parametrow uaktualnianej encji</p>
		 * @param param Parametr encji
		 */
		void addParam(EntityObjectWithEntityId param) {
			params.add(param);
		}
	}

	/**
	 * <p>
	 * Ta klasa przechowuje obiekt klasy encji
	 * wraz z id encji oraz obiektem kesza pierwszego poziomu
	 * </p>
	 */
	class EntityObjectWithEntityId implements Serializable {


		private static final long serialVersionUID = -3282713197106844112L;
		/**
		 * Obiekt encji
		 */
		private final Object entityObject;
		/**
		 * Identyfikator encji
		 */
		private final String entityId;
		/**
		 * Obiekt zawierajacy dane obiektu z kesza
		 */
		private EntityFirstLevelCacheManager.FirstLevelCacheObject cachedObject = null;

		EntityObjectWithEntityId(Object entityObject, String entityId) {
			this.entityObject = entityObject;
			this.entityId = entityId;
		}

		Object getEntityObject() {
			return entityObject;
		}

		String getEntityId() {
			return entityId;
		}

		EntityFirstLevelCacheManager.FirstLevelCacheObject getCachedObject() {
			return cachedObject;
		}

		void setCachedObject(EntityFirstLevelCacheManager.FirstLevelCacheObject cachedObject) {
			this.cachedObject = cachedObject;
		}
	}


	/****************************Nie implementowane metody*******************/

	/**
	 * <p>
	 * Metoda do tworzenia kwerend bazujacych na nazwanych zapytaniach.
	 * </p>
	 * <p>
	 * W tej metodzie zglaszany jest zawsze wyjatek <code>{@link UnsupportedOperationException}</code>.
	 * </p>
	 *
	 * @param name Nazwa kwerendy
	 * @return nigdy nie zwraca wartosci
	 */
	@Override
	@Deprecated
	public Query createNamedQuery(String name) {
		checkEntityManagerIsOpen();
		throw new UnsupportedOperationException("Metoda jeszcze nie zaimplementowana");
	}

	/**
	 * <p>
	 * Metoda do tworzenia kwerend SQL.
	 * </p>
	 * <p>
	 * W tej metodzie zglaszany jest zawsze wyjatek <code>{@link UnsupportedOperationException}</code>.
	 * </p>
	 *
	 * @param sqlString Zapytanie SQL
	 * @return nigdy nie zwraca wartosci
	 */
	@Override
	@Deprecated
	public Query createNativeQuery(String sqlString) {
		checkEntityManagerIsOpen();
		throw new UnsupportedOperationException("Metoda jeszcze nie zaimplementowana");
	}

	/**
	 * <p>
	 * Metoda do tworzenia kwerend SQL.
	 * </p>
	 * <p>
	 * W tej metodzie zglaszany jest zawsze wyjatek <code>{@link UnsupportedOperationException}</code>.
	 * </p>
	 *
	 * @param sqlString   Zapytanie SQL
	 * @param resultClass Klasa wyniku
	 * @return nigdy nie zwraca wartosci
	 */
	@Override
	@Deprecated
	public Query createNativeQuery(String sqlString, Class resultClass) {
		checkEntityManagerIsOpen();
		throw new UnsupportedOperationException("Metoda jeszcze nie zaimplementowana");
	}

	/**
	 * <p>
	 * Metoda do tworzenia kwerend SQL.
	 * </p>
	 * <p>
	 * W tej metodzie zglaszany jest zawsze wyjatek <code>{@link UnsupportedOperationException}</code>.
	 * </p>
	 *
	 * @param sqlString        Zapytanie SQL
	 * @param resultSetMapping Nazwa definicji mapowania rekordu
	 * @return nigdy nie zwraca wartosci
	 */
	@Override
	@Deprecated
	public Query createNativeQuery(String sqlString, String resultSetMapping) {
		checkEntityManagerIsOpen();
		throw new UnsupportedOperationException("Metoda jeszcze nie zaimplementowana");
	}


	/**
	 * <p>
	 * Metoda do tworzenia zapytan QL.
	 * </p>
	 * <p>
	 * W tej metodzie zglaszany jest zawsze wyjatek <code>{@link UnsupportedOperationException}</code>.
	 * </p>
	 *
	 * @param qlString Zapytanie QL
	 * @return nigdy nie zwraca wartosci
	 */
	@Override
	@Deprecated
	public Query createQuery(String qlString) {
		checkEntityManagerIsOpen();
		throw new UnsupportedOperationException("Metoda jeszcze nie zaimplementowana");
	}

	/**
	 * <p>
	 * Metoda do uzyskania dostepu do warstwy bazowej dla EM
	 * </p><p>
	 * W tej metodzie zglaszany jest zawsze wyjatek <code>{@link UnsupportedOperationException}</code>.
	 * </p>
	 *
	 * @return nigdy nie zwraca wartosci
	 */
	@Override
	@Deprecated
	public Object getDelegate() {
		throw new UnsupportedOperationException("Metoda jeszcze nie zaimplementowana");
	}

	/**
	 * <p>
	 * Wylaczanie korzystania z kesza pierwszego poziomu przez operacje EM.
	 * </p>
	 *
	 * @return Wynik operacji wylaczenia czyli czy kesz/e sa wylaczone
	 */
	@Override
	public boolean disableFirstLevelCache() {

		firstLevelCache.setCacheUsage(CacheUsage.NONE);
		localQueryCacheManager.setCacheUsage(CacheUsage.NONE);

		// Returns true when at least one of the two caches is disabled.
		return (!firstLevelCache.cacheIsAllowed() || !localQueryCacheManager.cacheIsAllowed());

	}

	/**
	 * <p>
	 * Wlaczanie korzystania z kesza pierwszego poziomu przez operacje EM.
	 * </p>
	 *
	 * @return Wynik operacji wlaczenia czyli czy kesze sa wlaczone
	 */
	@Override
	public boolean enableFirstLevelCache() {

		firstLevelCache.setCacheUsage(CacheUsage.TO_USE);
		localQueryCacheManager.setCacheUsage(CacheUsage.TO_USE);

		// Returns true only when both caches are enabled.
		return (firstLevelCache.cacheIsAllowed() && localQueryCacheManager.cacheIsAllowed());

	}

	/**
	 * <p>
	 * Sprawdzanie czy jest wlaczone korzystanie z kesza pierwszego poziomu przez operacje EM.
	 * </p>
	 *
	 * @return Wynik operacji sprawdzenia wlaczenia
	 */
	@Override
	public boolean firstLevelCacheIsAllowed() {
		return (firstLevelCache.cacheIsAllowed() && localQueryCacheManager.cacheIsAllowed());
	}

	/**
	 * <p>Metoda zwracajaca definicje
	 * parametrów stronicowania dla instancji obiektu</p>
	 *
	 * @return Obiekt zawierajacy definicje parametrów stronicowania
	 */
	public PagingParams getDefaultPagingParams() {
		return defaultPagingParams;
	}

	/**
	 * <p>Metoda zwracajaca obiekt zarzadcy kesza pierwszego poziomu</p>
	 *
	 * @return Obiekt zarzadcy kesza pierwszego poziomu
	 */
	EntityFirstLevelCacheManager getFirstLevelCache() {
		return firstLevelCache;
	}
}
