package jeus.store.journal;

import jeus.store.StoreFactory;

/**
 * Stand-in for the JEUS server's jeus.store.journal.JournalStoreFactory.
 */
public class JournalStoreFactory extends StoreFactory {

	public JournalStoreConfig createStoreConfig(String baseDir) {
		return new JournalStoreConfig(baseDir);
	}

	public JournalStore createStore(JournalStoreConfig config) {
		return new JournalStore(config);
	}
}
