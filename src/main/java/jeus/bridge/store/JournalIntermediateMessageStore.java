/*
 * Persists bridge messages through a journal store connection and replays them after a restart.
 * insert serializes a message and records the returned rid on it, and delete removes the record by
 * that rid. recovered collects each readable record the journal hands back into a list, which
 * start then drives through the named bridge processors. Store failures in insert or delete are
 * passed to the manager, which shuts the store down.
 */
package jeus.bridge.store;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jeus.bridge.MessageBridgeServer;
import jeus.bridge.facility.BridgeProcessor;
import jeus.bridge.message.IntermediateMessage;
import jeus.store.InvalidRidException;
import jeus.store.StoreConnection;
import jeus.store.StoreException;
import jeus.store.StoreRid;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessage_JMSBridge;

/**
 * Journal store implementation of {@link IntermediateMessageStore}.
 */
public class JournalIntermediateMessageStore implements IntermediateMessageStore {
	private static final JeusLogger logger =
			JeusLogger.getLogger(JournalIntermediateMessageStore.class);

	/**
	 * Intermediate message from journal store.
	 * It is cleared after start is issued.
	 */
	private final List<IntermediateMessage> recovered = new ArrayList<IntermediateMessage>();

	/**
	 * Journal store connection for intermediate messages
	 */
	protected final StoreConnection journalConnection;

	/**
	 * Store manager
	 */
	private final StoreManager manager;

	public JournalIntermediateMessageStore(StoreManager manager) {
		this.manager = manager;
		// The connection is taken from the manager once, so the manager must have opened it before
		// this store is built.
		journalConnection = manager.getJournalConnection();
	}

	@Override
	public synchronized void start() {
		if (logger.isLoggable(JeusMessage_JMSBridge._1301_LEVEL)) {
			logger.log(JeusMessage_JMSBridge._1301_LEVEL, JeusMessage_JMSBridge._1301);
		}
		// retry recovered messages until every one has been processed
		while (!recovered.isEmpty()) {
			// Each pass tries every remaining message. A message whose processor reports success
			// is deleted from the journal and dropped from the list; the others wait for the next
			// pass.
			for (Iterator<IntermediateMessage> messages = recovered.iterator(); messages.hasNext();) {
				IntermediateMessage message = messages.next();
				BridgeProcessor bridgeProcessor = MessageBridgeServer.getInstance()
						.getBridgeProcessor(message.getProcessorName());
				if (bridgeProcessor.process(message)) {
					delete(message);
					messages.remove();
				}
			}
			if (!recovered.isEmpty()) {
				try {
					// wait releases this store's lock for the interval, so other synchronized
					// callers can run between passes.
					wait(MessageBridgeServer.RECONNECT_INTERVAL); // a processor not yet connected is tried again later
				} catch (InterruptedException e) {
					// On interrupt the flag is restored and start returns, leaving the unprocessed
					// messages in the list and in the journal.
					Thread.currentThread().interrupt();
					return;
				}
			}
		}
	}

	/**
	 * Handles exception by shutting down the store manager.
	 *
	 * @param t exception to handle
	 */
	public void handleException(Throwable t) {
		manager.shutdown(t);
	}

	@Override
	public void insert(IntermediateMessage message) {
		try {
			ByteBuffer data = message.getContentForStore();
			// The record is inserted as a single buffer, and the rid the journal returns becomes
			// the message's reference, which delete uses later.
			StoreRid rid = journalConnection.insert(new ByteBuffer[]{data});
			message.setStoreReference(new StoreReference(rid));
		} catch (IOException | StoreException e) {
			handleException(e);
		}
	}

	@Override
	public boolean delete(IntermediateMessage message) {
		StoreReference storeRef = message.getStoreReference();
		// A message with no reference was never stored or was already deleted, so there is nothing
		// to remove and the call counts as success.
		if (storeRef == null) {
			return true;
		}
		try {
			journalConnection.delete(storeRef.getId());
			// Clearing the reference makes a repeated delete return true without touching the
			// journal.
			message.setStoreReference(null);
			return true;
		} catch (InvalidRidException e) {
			if (logger.isLoggable(JeusMessage_JMSBridge._1302_LEVEL)) {
				logger.log(JeusMessage_JMSBridge._1302_LEVEL, JeusMessage_JMSBridge._1302, storeRef, e);
			}
		} catch (StoreException e) {
			handleException(e);
		}
		// Reached only when the journal rejects the rid, which is logged, or when a store failure
		// has shut the manager down.
		return false;
	}

	@Override
	public void recovered(StoreRid storeRid, ByteBuffer byteBuffer) {
		IntermediateMessage message;
		try {
			message = new IntermediateMessage(new StoreReference(storeRid), byteBuffer);
		} catch (IllegalArgumentException e) {
			if (logger.isLoggable(JeusMessage_JMSBridge._1308_LEVEL)) {
				logger.log(JeusMessage_JMSBridge._1308_LEVEL, JeusMessage_JMSBridge._1308, storeRid, e);
			}
			return;
		}
		recovered.add(message);
	}

}
