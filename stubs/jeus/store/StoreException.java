package jeus.store;

/**
 * Stand-in for the JEUS server's store exception (jeus.store.StoreException).
 */
public class StoreException extends Exception {

	public StoreException(String message, Throwable cause) {
		super(message, cause);
	}
}
