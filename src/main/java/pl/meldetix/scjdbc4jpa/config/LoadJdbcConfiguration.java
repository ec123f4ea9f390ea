package pl.meldetix.scjdbc4jpa.config;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.meldetix.helpers.ConfigJAXBFactory;
import pl.meldetix.paging.Page;
import pl.meldetix.paging.PagingParams;

public class LoadJdbcConfiguration extends ConfigJAXBFactory<JdbcConfig> {
	private static final Logger logger = LoggerFactory.getLogger(LoadJdbcConfiguration.class);
	
	/**
	 * liczba stron, które można traktować stronicowo, czyli pobierać jednorazowo z bazy tylko przewidzianą temi liczbe stron. 
	 * Ogranicza to wykorzystanie zasobów serwera w sytuacji, gdy użytkownik zapytaniem zażąda pobrania całej tabeli.    
	 */
	public static int RESULT_MAX_PAGES = JpaConfig.getInstance().get(JpaProperties.JDBC_RESULT_MAX_PAGES) == null ? Page.DEFAULT_MAX_PAGES
				: Integer.valueOf(JpaConfig.getInstance().get(JpaProperties.JDBC_RESULT_MAX_PAGES)).intValue();
	
	public static final int FIRST_ROW_POSITION = 1;
	/**
	 * Tworzenie parametrów stronicowania
	 * @param pageSize ilość wierszy na stronę
	 * @return parametry stronicowania
	 */
	public static PagingParams getPagingParams(Integer pageSize){
		// Null falls back to 60 rows, the same value as the JdbcConfig default page size.
		if(pageSize == null){ pageSize = 60; } 
		// The last argument caps total rows at max pages times page size; for example, 10 pages of
		// 60 rows gives 600. A large product can overflow int.
		PagingParams pp = new PagingParams(pageSize, 0, pageSize, RESULT_MAX_PAGES * pageSize);		
		logger.trace("Parametry stronicowania: {}", pp.toString());
		return pp;
	}

	public LoadJdbcConfiguration(String url, boolean readConfigFromJar) {
		super(url, readConfigFromJar);
	}

}
