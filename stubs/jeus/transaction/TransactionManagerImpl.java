package jeus.transaction;

import javax.transaction.TransactionManager;
import javax.transaction.xa.XAException;

/**
 * Stand-in for the JEUS server's JTA transaction manager (jeus.transaction.TransactionManagerImpl):
 * {@link #txManager} is Apache Geronimo's transaction manager.
 */
public class TransactionManagerImpl {
	public static final TransactionManager txManager = create();

	private static TransactionManager create() {
		try {
			return new org.apache.geronimo.transaction.manager.TransactionManagerImpl();
		} catch (XAException e) {
			throw new ExceptionInInitializerError(e);
		}
	}
}
