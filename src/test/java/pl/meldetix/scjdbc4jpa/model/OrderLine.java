/*
 * ORDER_LINE entity keyed by the composite OrderLinePK and linked to the Person who bought it
 * through the PERSON_ID column. The tests use it for conditions on composite keys and for the
 * two-hop join from line to buyer to department.
 */
package pl.meldetix.scjdbc4jpa.model;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "ORDER_LINE")
public class OrderLine {
	/**
	 * The key's parts map to ORDER_NO and LINE_NO, and are reached as id.orderNo and id.lineNo.
	 */
	@EmbeddedId
	private OrderLinePK id;
	private String product;
	/**
	 * The join path from this field is named 'buyer', as in buyer.dept.name.
	 */
	@ManyToOne
	@JoinColumn(name = "PERSON_ID")
	private Person buyer;

	public OrderLine() {
	}

	public OrderLine(OrderLinePK id, String product, Person buyer) {
		this.id = id;
		this.product = product;
		this.buyer = buyer;
	}

	public OrderLinePK getId() { return id; }
	public void setId(OrderLinePK id) { this.id = id; }
	public String getProduct() { return product; }
	public void setProduct(String product) { this.product = product; }
	public Person getBuyer() { return buyer; }
	public void setBuyer(Person buyer) { this.buyer = buyer; }
}
