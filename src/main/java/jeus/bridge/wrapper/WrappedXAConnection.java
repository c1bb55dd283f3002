/*
 * Adds createXASession to WrappedConnection for XA connections, wrapping the result in a
 * WrappedXASession with the same class loader under the same bracketing.
 */
package jeus.bridge.wrapper;

import javax.jms.JMSException;
import javax.jms.Session;
import javax.jms.XAConnection;
import javax.jms.XASession;

public class WrappedXAConnection extends WrappedConnection implements
		XAConnection {

	/**
	 * The same object the superclass holds as its connection, kept under its XA type so
	 * createXASession can be called without a cast.
	 */
	private XAConnection xaConnection;
	
	public WrappedXAConnection(ClassLoader classLoader, XAConnection xaConnection) {
		super(classLoader, xaConnection);
		this.xaConnection = xaConnection;
	}

	@Override
	public XASession createXASession() throws JMSException {
		XASession xaSession;
		try {
			preInvoke();
			xaSession = xaConnection.createXASession();
		} finally {
			postInvoke();
		}
		return new WrappedXASession(getClassLoader(), xaSession);
	}
	
	@Override
	public Session createSession(boolean transacted, int acknowledgeMode)
			throws JMSException {
		Session session;
		try {
			preInvoke();
			// Calls the XA-typed reference, which is the same provider object the inherited method
			// would use, so the result matches the superclass overload.
			session = xaConnection.createSession(transacted, acknowledgeMode);
		} finally {
			postInvoke();
		}
		return new WrappedSession(getClassLoader(), session);
	}
}
