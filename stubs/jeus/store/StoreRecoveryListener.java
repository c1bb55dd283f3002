package jeus.store;

import java.nio.ByteBuffer;

/**
 * Stand-in for the JEUS server's jeus.store.StoreRecoveryListener: is handed each record still stored
 * when the store starts.
 */
public interface StoreRecoveryListener {
	void recovered(StoreRid storeRid, ByteBuffer byteBuffer);
}
