/*
 * Plain JPA entity mapped to table BOOK with a Long key and two value fields; the example below
 * persists, pages, updates and removes instances of it.
 */
package example;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "BOOK")
public class Book {
	@Id
	private Long id;
	private String title;
	private Integer year;

	public Book() {
	}

	/**
	 * Takes the key from the caller, because nothing here generates ids; each persisted book needs
	 * its own unique id.
	 */
	public Book(Long id, String title, Integer year) {
		this.id = id;
		this.title = title;
		this.year = year;
	}

	public Long getId() { return id; }
	public void setId(Long id) { this.id = id; }
	public String getTitle() { return title; }
	public void setTitle(String title) { this.title = title; }
	public Integer getYear() { return year; }
	public void setYear(Integer year) { this.year = year; }

	@Override
	public String toString() {
		return "Book[" + id + ", " + title + ", " + year + "]";
	}
}
