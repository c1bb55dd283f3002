package jeus.bridge.store;

import jeus.bridge.message.IntermediateMessage;
import jeus.store.StoreRecoveryListener;

/**
 * Store for intermediate messages.
 *
 * You use {@link StoreManager} to get instance of {@link IntermediateMessageStore}
 * at run time.
 */
public interface IntermediateMessageStore extends StoreRecoveryListener {
	/**
	 * Inserts intermediate message into store.
	 *
	 * @param message message to insert
	 */
	public void insert(IntermediateMessage message);

	/**
	 * Deletes intermediate message from store.
	 *
	 * @param message message to delete
	 * @return returns <code>true</code> if delete is successful
	 */
	public boolean delete(IntermediateMessage message);

	/**
	 * Starts IntermediateMessageStore.
	 */
	public void start();
}
