/*
 * DEPT entity with a Long id and a name. The tests seed it as department rows and reach it through
 * Person's join.
 */
package pl.meldetix.scjdbc4jpa.model;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "DEPT")
public class Dept {
	@Id
	private Long id;
	private String name;

	/**
	 * Gives the entity a no-argument constructor, as JPA requires.
	 */
	public Dept() {
	}

	public Dept(Long id, String name) {
		this.id = id;
		this.name = name;
	}

	public Long getId() { return id; }
	public void setId(Long id) { this.id = id; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
}
