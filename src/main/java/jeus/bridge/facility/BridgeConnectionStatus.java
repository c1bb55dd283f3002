package jeus.bridge.facility;

/**
 * Status of BridgeConnection
 */
public enum BridgeConnectionStatus {
	/**
	 * Set by BridgeConnection: CONNECTED after connecting, NOT_CONNECTED when the connection
	 * reports an exception.
	 */
	NOT_CONNECTED, CONNECTED;
}
