package jeus.store;

/**
 * Stand-in for the JEUS server's record id of a store (jeus.store.StoreRid).
 */
public final class StoreRid {
	private final long id;

	public StoreRid(long id) {
		this.id = id;
	}

	public long getId() {
		return id;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof StoreRid && ((StoreRid) obj).id == id;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(id);
	}

	@Override
	public String toString() {
		return "StoreRid[" + id + "]";
	}
}
