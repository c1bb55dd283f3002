/*
 * Holds the process-wide journal store, its bridge connection and the message store built on them.
 * init must be called with a base directory before start, because start uses the store that init
 * creates; init also registers the message store as the connection's recovery listener. shutdown
 * closes the connection and then the store, logging their failures rather than throwing them, and
 * drops the singleton so the next getInstance builds a fresh, uninitialized manager.
 */
package jeus.bridge.store;

import jeus.store.StoreConnection;
import jeus.store.StoreException;
import jeus.store.StoreFactory;
import jeus.store.journal.JournalStore;
import jeus.store.journal.JournalStoreConfig;
import jeus.store.journal.JournalStoreFactory;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessage_JMSBridge;

public class StoreManager {
	private static final JeusLogger logger = JeusLogger.getLogger(StoreManager.class);

	private static StoreManager instance;

	/**
	 * Store(journal)
	 */
	private JournalStore journalStore;

	private StoreConnection journalConnection;

	/**
	 * Intermediate message store.
	 */
	private IntermediateMessageStore store;

	private StoreManager() {}

	public synchronized static StoreManager getInstance() {
		if (instance == null) {
			instance = new StoreManager();
		}
		return instance;
	}

	public void start() throws Exception {
		journalStore.start();
	}

	public void init(String baseDir) throws Exception {
		JournalStoreFactory storeFactory = (JournalStoreFactory) StoreFactory.getStoreFactory("journal");
		JournalStoreConfig config = storeFactory.createStoreConfig(baseDir);
		journalStore = storeFactory.createStore(config);
		// The connection name is fixed, so every manager opens the same named connection on its
		// journal store.
		journalConnection = journalStore.createConnection("bridge");

		store = new JournalIntermediateMessageStore(this);
		journalConnection.registerRecoveryListener(store);
		if (logger.isLoggable(JeusMessage_JMSBridge._1304_LEVEL)) {
			logger.log(JeusMessage_JMSBridge._1304_LEVEL, JeusMessage_JMSBridge._1304);
		}
	}

	public synchronized void shutdown(Throwable t) {
		// A null cause means an orderly shutdown and is not logged.
		if (t != null && logger.isLoggable(JeusMessage_JMSBridge._1305_LEVEL)) {
			logger.log(JeusMessage_JMSBridge._1305_LEVEL, JeusMessage_JMSBridge._1305, t);
		}
		if (journalConnection != null) {
			try {
				journalConnection.close();
			} catch (StoreException e) {
				if (logger.isLoggable(JeusMessage_JMSBridge._1306_LEVEL)) {
					logger.log(JeusMessage_JMSBridge._1306_LEVEL, JeusMessage_JMSBridge._1306, e);
				}
			}
		}
		if (journalStore != null) {
			try {
				journalStore.close();
			} catch (StoreException e) {
				if (logger.isLoggable(JeusMessage_JMSBridge._1307_LEVEL)) {
					logger.log(JeusMessage_JMSBridge._1307_LEVEL, JeusMessage_JMSBridge._1307, e);
				}
			}
		}
		// Clearing the singleton lets a later getInstance build a new manager; references already
		// held still point at this closed one.
		instance = null;
	}

	/**
	 * Gets intermediate message store.
	 *
	 * @return intermediate message store
	 */
	public IntermediateMessageStore getStore() {
		// Null until init has run.
		return store;
	}

	public StoreConnection getJournalConnection() {
		return journalConnection;
	}
}
