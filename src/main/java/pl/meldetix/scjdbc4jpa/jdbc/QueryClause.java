package pl.meldetix.scjdbc4jpa.jdbc;

import java.io.Serializable;
import java.util.Vector;

import pl.meldetix.scjdbc4jpa.jdbc.where.BindParam;

/**
 * Pomocnicza klas przechowujaca wykonane juz zapytanie oraz ewentualne
 * przekazane parametry.
 * 
 */
public class QueryClause implements _IClause, Serializable {

	private static final long serialVersionUID = -7161942965900209875L;

	/**
	 * Oryginalna klauzula
	 */
	private final String baseClause;

	/**
	 * Wynikowa klauzula z doklejonymi ewentualnymi zapytaniami definiujacymi
	 * podstawowe wystapienie funkcji lub warunkow
	 */
	private StringBuffer queryClause;

	/**
	 * Ewentualne parametry zbindowane do bierzacego warunku WHERE
	 */
	private final Vector<BindParam> bindedParams = new Vector<BindParam>();

	/**
	 * Flaga okresla, czy mamy do czynienia tylko z podstawowa klauzula, czy z
	 * rozszerzona
	 */
	private boolean isExtendedClause = false;

	/**
	 * Kostruktor POJO z koniecznoscia podania kompletnego warunku WHERE
	 * 
	 * @param baseClause
	 *            Kompletny warunek WHERE
	 */
	public QueryClause(String baseClause) {
		this.baseClause = baseClause;
		this.queryClause = new StringBuffer(this.baseClause);
	}

	/**
	 * Replaces any earlier extension: the first call appends to the base clause, and each later
	 * call rebuilds the buffer from baseClause before appending, so only the last extension is
	 * kept.
	 */
	public QueryClause addExtendClause(String extendClause) {
		if (!isExtendedClause) {
			isExtendedClause = true;
		} else {
			queryClause = new StringBuffer(baseClause);
		}
		queryClause.append(extendClause);
		return this;
	}

	@Override
	public String getClause() {
		return queryClause.toString();
	}

	public void clearBindedParams() {
		bindedParams.clear();
	}

	/**
	 * Returns the live vector, not a copy, so changes made by the caller alter this clause and its
	 * equals and hashCode.
	 */
	public Vector<BindParam> getBindedParams() {
		return this.bindedParams;
	}

	/**
	 * Unlike addExtendClause this never resets the buffer, so each call appends after whatever
	 * extensions are already present.
	 */
	public QueryClause addNextExtendClause(String extendClause) {
		if (!isExtendedClause) {
			isExtendedClause = true;
		}
		queryClause.append(extendClause);
		return this;
	}

	public QueryClause addBindParam(BindParam bindParam) {
		bindedParams.add(bindParam);
		return this;
	}

	@Override
	public String toString() {
		StringBuffer binds = new StringBuffer();
		if (this.bindedParams != null && !this.bindedParams.isEmpty()) {
			for (BindParam bind : this.bindedParams) {
				binds.append("\n\t" + bind.toString());
			}
		} else {
			binds.append("\n\tnull");
		}
		return "QueryClause [\n queryClause:\n " + this.queryClause.toString()
				+ "\n bindedParams:" + binds.toString() + "\n]";
	}

	/**
	 * Hashes the text of queryClause rather than the StringBuffer, because StringBuffer uses
	 * identity hashing; this keeps hashCode consistent with equals.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((bindedParams == null) ? 0 : bindedParams.hashCode());
		result = prime
				* result
				+ ((queryClause == null) ? 0 : queryClause.toString()
						.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		QueryClause other = (QueryClause) obj;
		if (bindedParams == null) {
			if (other.bindedParams != null)
				return false;
		} else if (!bindedParams.equals(other.bindedParams))
			return false;
		// StringBuffer does not override equals, so the built text is compared as a String.
		if (queryClause == null) {
			if (other.queryClause != null)
				return false;
		} else if (!queryClause.toString()
				.equals(other.queryClause.toString()))
			return false;
		return true;
	}

	/**
	 * Czy to rozszerzona klauzula?
	 * 
	 * @return
	 */
	boolean isExtendedClause() {
		return this.isExtendedClause;
	}

	public String getBaseClause() {
		return this.baseClause;
	}
}
