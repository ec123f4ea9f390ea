/*
 * Describes one entity element of the jdbc-settings entities list, with the entity name, its cache
 * usage, its cache region and its query cache usage, none of which can change after construction.
 */
package pl.meldetix.scjdbc4jpa.config;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import pl.meldetix.scjdbc4jpa.jdbc.cache.CacheUsage;

@XmlRootElement(name = "entity" )
@XmlType(propOrder = {"entityName", "cacheUsage", "cacheRegionName", "queryCacheUsage"})
public class JdbcConfigEntityMetadata implements Serializable {
	private static final long serialVersionUID = 1L;
	@XmlElement(name="entity-name")
	private String entityName;
	@XmlElement(name="cache-usage")
	private CacheUsage cacheUsage;
	@XmlElement(name="cache-region-name")
	private String cacheRegionName;
	@XmlElement(name="query-cache-usage")
	private CacheUsage queryCacheUsage;
	
	// JAXB needs this constructor, because it creates the object empty and then sets the annotated
	// fields directly.
	public JdbcConfigEntityMetadata() {
	}
	
	// Assigns all four fields for code that builds metadata without XML, and null arguments are
	// stored as given.
	public JdbcConfigEntityMetadata(String entityName, CacheUsage cacheUsage, String cacheRegionName, CacheUsage queryCacheUsage) {
		super();
		this.entityName = entityName;
		this.cacheRegionName = cacheRegionName;
		this.cacheUsage = cacheUsage;
		this.queryCacheUsage = queryCacheUsage;
	}
	
	public String getEntityName() {
		return entityName;
	}
	public String getCacheRegionName() {
		return cacheRegionName;
	}
	public CacheUsage getCacheUsage() {
		return cacheUsage;
	}
	public CacheUsage getQueryCacheUsage() {
		return queryCacheUsage;
	}
}
