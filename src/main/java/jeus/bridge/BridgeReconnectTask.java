/*
 * Reconnects a failed BridgeConnection and restarts its processors.
 */
package jeus.bridge;

public class BridgeReconnectTask implements Runnable {
	private BridgeConnection connection;

	public BridgeReconnectTask(BridgeConnection connection) {
		this.connection = connection;
	}

	@Override
	public void run() {
		// Holding the state lock keeps concurrent tasks from reconnecting twice; invalidation
		// comes before waiting so that processor loops can exit.
		synchronized (this.connection.getStateLock()){
			if(this.connection.checkState(BridgeConnection.STATE_INITIALIZED)){
				return;
			}
			this.connection.invalidateAllProcessors();
			this.connection.connect();
			this.connection.waitProcessors();
			this.connection.rescheduleProcessors();
			return;
		}
	}
}
