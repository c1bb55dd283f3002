package jeus.store;

/**
 * Stand-in for the JEUS server's jeus.store.InvalidRidException: no record has that id.
 */
public class InvalidRidException extends StoreException {

	public InvalidRidException(StoreRid rid, Throwable cause) {
		super("no record " + rid, cause);
	}
}
