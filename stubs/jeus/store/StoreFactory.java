package jeus.store;

import jeus.store.journal.JournalStoreFactory;

/**
 * Stand-in for the JEUS server's jeus.store.StoreFactory: the factory of a store kind ("journal").
 */
public abstract class StoreFactory {

	public static StoreFactory getStoreFactory(String kind) {
		if ("journal".equals(kind)) {
			return new JournalStoreFactory();
		}
		throw new IllegalArgumentException("no store of kind " + kind);
	}
}
