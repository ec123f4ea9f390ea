/*
 * Embeddable composite key for an order line, pairing an order number and a line number stored in
 * the ORDER_NO and LINE_NO columns. Equality and hashing both use the two parts.
 */
package pl.meldetix.scjdbc4jpa.model;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;

@Embeddable
public class OrderLinePK implements Serializable {
	private static final long serialVersionUID = 1L;
	@Column(name = "ORDER_NO")
	private Integer orderNo;
	@Column(name = "LINE_NO")
	private Integer lineNo;

	public OrderLinePK() {
	}

	public OrderLinePK(Integer orderNo, Integer lineNo) {
		this.orderNo = orderNo;
		this.lineNo = lineNo;
	}

	public Integer getOrderNo() { return orderNo; }
	public void setOrderNo(Integer orderNo) { this.orderNo = orderNo; }
	public Integer getLineNo() { return lineNo; }
	public void setLineNo(Integer lineNo) { this.lineNo = lineNo; }

	@Override
	public boolean equals(Object o) {
		// Both fields of this key must be non-null, because the equals calls on them would
		// otherwise throw.
		return o instanceof OrderLinePK && orderNo.equals(((OrderLinePK) o).orderNo) && lineNo.equals(((OrderLinePK) o).lineNo);
	}

	@Override
	public int hashCode() {
		return orderNo * 1000 + lineNo;
	}
}
