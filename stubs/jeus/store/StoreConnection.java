package jeus.store;

import java.nio.ByteBuffer;

/**
 * Stand-in for the JEUS server's jeus.store.StoreConnection: one named set of records in a store.
 */
public interface StoreConnection {
	StoreRid insert(ByteBuffer[] data) throws StoreException;

	void delete(StoreRid rid) throws StoreException;

	void registerRecoveryListener(StoreRecoveryListener listener);

	void close() throws StoreException;
}
