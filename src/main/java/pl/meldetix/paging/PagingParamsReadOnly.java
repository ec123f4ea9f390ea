package pl.meldetix.paging;

/**
 * Kopia parametrow stronicowania tylko do odczytu: zmiany sa odrzucane bez wyjatku,
 * a copy() zwraca kopie modyfikowalna.
 */
public class PagingParamsReadOnly extends PagingParams {

	private static final long serialVersionUID = 1L;

	public PagingParamsReadOnly(PagingParams source) {
		super(source.getPageSize(), source.getOffset(), source.getMaxPageSize(), source.getMaxCount());
		// Brings over the source's page, which the constructor would have replaced with the
		// minimal page. super is needed because copy is a no-op in this class.
		super.copy(source);
	}

	@Override
	public boolean setPage(Page page) {
		return false;
	}

	@Override
	public void setOffset(int offset) {
	}

	@Override
	public void setMaxCount(int maxCount) {
	}

	@Override
	public void copy(PagingParams src) {
	}

	@Override
	public boolean isReadOnly() {
		return true;
	}
}
