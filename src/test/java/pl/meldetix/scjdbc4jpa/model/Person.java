/*
 * JPA entity for the PERSON table, holding an id, name, age and active flag, plus a many-to-one
 * link to Dept through the DEPT_ID foreign key column; note is kept in memory only.
 */
package pl.meldetix.scjdbc4jpa.model;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Transient;

@Entity
@Table(name = "PERSON")
public class Person {
	@Id
	private Long id;
	private String name;
	private Integer age;
	private Boolean active;
	@ManyToOne
	@JoinColumn(name = "DEPT_ID")
	private Dept dept;
	/**
	 * Not persisted, so it is lost when the entity is reloaded.
	 */
	@Transient
	private String note;

	/**
	 * The JPA provider needs this no-argument constructor; instances built through it start with
	 * active null.
	 */
	public Person() {
	}

	public Person(Long id, String name, Integer age, Dept dept) {
		this.id = id;
		this.name = name;
		this.age = age;
		this.dept = dept;
		// Only this constructor defaults active to TRUE.
		this.active = Boolean.TRUE;
	}

	public Long getId() { return id; }
	public void setId(Long id) { this.id = id; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public Integer getAge() { return age; }
	public void setAge(Integer age) { this.age = age; }
	public Boolean getActive() { return active; }
	public void setActive(Boolean active) { this.active = active; }
	public Dept getDept() { return dept; }
	public void setDept(Dept dept) { this.dept = dept; }
	public String getNote() { return note; }
	public void setNote(String note) { this.note = note; }
}
