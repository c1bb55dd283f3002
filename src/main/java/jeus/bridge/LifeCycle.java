/*
 * Keeps a single bit-flag state that subclasses test and change under the shared state lock.
 */
package jeus.bridge;

public abstract class LifeCycle {
	protected static final short STATE_NOT_INITIALIZED 	= 1;
	protected static final short STATE_INITIALIZING 	= 2;
	protected static final short STATE_INITIALIZED 		= 4;
	protected static final short STATE_FAILED 			= 8;
	// setting either initialize being skipped or very unsafe state
	protected static final short STATE_UNAVAILABLE		= 256;

	// lock lies on changing state
	private final Object stateLock = new Object();
	private volatile short state = STATE_NOT_INITIALIZED;

	protected void commitState(int checkState, short newState) {
		if (!checkState(checkState))
			throw new IllegalStateException ("Expected state is '" + checkState + ", but " + state);
		state = newState;
	}
	
	protected boolean checkState(int checkState) {
		// True when the current state's bit is in the mask: mask 9 (NOT_INITIALIZED|FAILED) with
		// state 8 gives 8, true; with state 4 it gives 0, false.
		return ((checkState & state) == state);
	}
	
	protected Object getStateLock() {
		return stateLock;
	}
}
