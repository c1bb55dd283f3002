/*
 * Extends the session wrapper for XA sessions, so that getSession and getXAResource run under the
 * fixed loader and also return wrapped objects that keep switching it on later calls.
 */
package jeus.bridge.context;

import javax.jms.JMSException;
import javax.jms.Session;
import javax.jms.XASession;
import javax.transaction.xa.XAResource;

public class WrappedXASession extends WrappedSession implements XASession {

	private XASession xaSession;

    public WrappedXASession(ClassLoader classLoader, XASession xaSession) {
        super(classLoader, xaSession);
        this.xaSession = xaSession;
    }

    @Override
    public Session getSession() throws JMSException {
        Session session;
        try {
            preInvoke();
            session = xaSession.getSession();
        } finally {
            postInvoke();
        }
        // Wrapped after the loader is restored, giving the plain session the same loader as this
        // XA session.
        return new WrappedSession(getClassLoader(), session);
    }

    @Override
    public XAResource getXAResource() {
        XAResource xaResource;
        try {
            preInvoke();
            xaResource = xaSession.getXAResource();
        } finally {
            postInvoke();
        }
        // The returned resource switches the loader on each later commit, prepare or rollback
        // call.
        return new WrappedXAResource(getClassLoader(), xaResource);
    }

}
