/*
 * Creating an instance loads JpaConfig from the given path, unless a JpaConfig instance already
 * exists.
 */
package pl.meldetix.scjdbc4jpa.config;

public class LoadJpaConfiguration {
	public LoadJpaConfiguration(String path2fileConfiguration) {

		JpaConfig.getInstance(path2fileConfiguration);

	}

}
