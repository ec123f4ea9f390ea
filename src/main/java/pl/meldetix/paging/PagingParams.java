/*
 * Mutable paging state: page size, an offset of rows to skip, the largest allowed page size, the
 * last row that may be fetched, and the current page. The constructor and setOffset move the
 * current page to the one holding row offset + 1 whenever it would end at or before the offset.
 * setPage accepts only pages that overlap rows offset + 1 through maxCount.
 */
package pl.meldetix.paging;

import java.io.Serializable;

/**
 * Parametry stronicowania: rozmiar strony, przesuniecie, najwiekszy rozmiar strony,
 * bezwzgledny numer ostatniego wiersza, ktory mozna pobrac, oraz biezaca strona.
 */
public class PagingParams implements Serializable {

	private static final long serialVersionUID = 1L;

	private int pageSize;
	private int offset;
	private int maxPageSize;
	private int maxCount;
	private Page page;

	public PagingParams(int pageSize, int offset, int maxPageSize, int maxCount) {
		this.pageSize = pageSize;
		this.offset = offset;
		this.maxPageSize = maxPageSize;
		this.maxCount = maxCount;
		this.page = getMinimalPage();
	}

	public Page getPage() {
		return page;
	}

	/**
	 * Ustawia biezaca strone. Strona spoza zakresu offset..maxCount albo o niedozwolonym
	 * rozmiarze jest odrzucana: zwraca false i niczego nie zmienia.
	 */
	public boolean setPage(Page page) {
		// Example with offset 10, maxCount 50 and maxPageSize 20: Page(1, 10) covers rows 1-10 and
		// is rejected because 10 <= 10. Page(5, 10) covers rows 41-50 and is accepted. Page(6, 10)
		// starts at row 51 and is rejected.
		if (page == null || page.getSize() < 1 || page.getSize() > maxPageSize
				|| page.getLastRowNumber() <= offset || page.getFirstRowNumber() > maxCount) {
			return false;
		}
		this.page = page;
		// Accepting a page also changes pageSize, which getFirstPage, getMinimalPage and
		// getMaxPages then use.
		this.pageSize = page.getSize();
		return true;
	}

	public Page getFirstPage() {
		return new Page(1, pageSize);
	}

	/** Najnizsza strona, ktora zawiera wiersz offset + 1. */
	public Page getMinimalPage() {
		// Offset 25 with size 10 gives page 25 / 10 + 1 = 3, covering rows 21-30, the first page
		// holding row 26. A size of zero or less skips the division and yields page 1.
		return pageSize > 0 ? new Page(offset / pageSize + 1, pageSize) : new Page(1, pageSize);
	}

	public int getOffset() {
		return offset;
	}

	public void setOffset(int offset) {
		this.offset = offset;
		// The current page is replaced only when it ends at or before the new offset; a page still
		// reaching past it is kept.
		if (page == null || page.getLastRowNumber() <= offset) {
			page = getMinimalPage();
		}
	}

	public int getMaxCount() {
		return maxCount;
	}

	public void setMaxCount(int maxCount) {
		this.maxCount = maxCount;
	}

	public int getPageSize() {
		return pageSize;
	}

	public int getMaxPageSize() {
		return maxPageSize;
	}

	public int getMaxPages() {
		// Ceiling of maxCount / pageSize, computed in long to avoid overflow; maxCount 95 with
		// size 10 gives 10 pages.
		return pageSize > 0 ? (int) (((long) maxCount + pageSize - 1) / pageSize) : 0;
	}

	public boolean isReadOnly() {
		return false;
	}

	/** Zawsze zwraca nowa, modyfikowalna kopie. */
	public PagingParams copy() {
		PagingParams out = new PagingParams(pageSize, offset, maxPageSize, maxCount);
		// Page has only final fields, so sharing the reference is enough.
		out.page = page;
		return out;
	}

	/** Przepisuje wszystkie wartosci z src do tego obiektu. */
	public void copy(PagingParams src) {
		this.pageSize = src.pageSize;
		this.offset = src.offset;
		this.maxPageSize = src.maxPageSize;
		this.maxCount = src.maxCount;
		this.page = src.page;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof PagingParams)) {
			return false;
		}
		PagingParams o = (PagingParams) obj;
		return pageSize == o.pageSize && offset == o.offset && maxPageSize == o.maxPageSize
				&& maxCount == o.maxCount && (page == null ? o.page == null : page.equals(o.page));
	}

	@Override
	public int hashCode() {
		int h = pageSize;
		h = 31 * h + offset;
		h = 31 * h + maxPageSize;
		h = 31 * h + maxCount;
		return 31 * h + (page == null ? 0 : page.hashCode());
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[pageSize=" + pageSize + ", offset=" + offset + ", maxPageSize="
				+ maxPageSize + ", maxCount=" + maxCount + ", page=" + page + "]";
	}
}
