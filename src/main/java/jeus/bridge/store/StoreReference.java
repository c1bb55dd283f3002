/*
 * Wraps a journal rid so a bridge message can carry it; equality and the string form both delegate
 * to that rid.
 */
package jeus.bridge.store;

import jeus.store.StoreRid;

public class StoreReference {
	protected final StoreRid rid;

	public StoreReference(StoreRid rid) {
		this.rid = rid;
	}

	public StoreRid getId() {
		return rid;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof StoreReference && rid.equals(((StoreReference) obj).rid);
	}

	@Override
	public String toString() {
		return rid.toString();
	}
}
