/*
 * Forwards every javax.jms.Connection call to a held provider connection, bracketing each call
 * with preInvoke and postInvoke inherited from ContextChangeHelper. The class loader given to the
 * constructor goes to that helper. Through getClassLoader, it is also handed to each
 * WrappedSession made by the createSession overloads, so sessions get the same bracketing.
 * Connection consumers are passed back exactly as the provider returns them. postInvoke sits in a
 * finally block, so it runs whether the delegate returns or throws.
 */
package jeus.bridge.wrapper;

import javax.jms.Connection;
import javax.jms.ConnectionConsumer;
import javax.jms.ConnectionMetaData;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.ServerSessionPool;
import javax.jms.Session;
import javax.jms.Topic;

import jeus.bridge.util.ContextChangeHelper;

public class WrappedConnection extends ContextChangeHelper implements Connection {

	/**
	 * The provider connection that every method delegates to. It is set once in the constructor
	 * and not checked for null, so a null here surfaces as a NullPointerException inside the
	 * bracketed call.
	 */
	private Connection connection;
	
	public WrappedConnection(ClassLoader classLoader, Connection connection) {
		super(classLoader);
		this.connection = connection;
	}
	
	@Override
	public Session createSession(boolean transacted, int acknowledgeMode)
			throws JMSException {
		Session session;
		// preInvoke is inside the try, so postInvoke runs even if preInvoke itself throws. The
		// session is wrapped only after postInvoke, so the wrapper is built outside the bracket
		// and is never built when the delegate throws.
		try {
			preInvoke();
			session = connection.createSession(transacted, acknowledgeMode);
		} finally {
			postInvoke();
		}
		// A null session from the provider would still be wrapped here, since nothing checks it.
		return new WrappedSession(getClassLoader(), session);
	}

	@Override
	public Session createSession(int sessionMode) throws JMSException {
		Session session;
		try {
			preInvoke();
			// Same pattern as the two-argument overload; the single session mode value is passed
			// straight to the provider.
			session = connection.createSession(sessionMode);
		} finally {
			postInvoke();
		}
		return new WrappedSession(getClassLoader(), session);
	}

	@Override
	public Session createSession() throws JMSException {
		Session session;
		try {
			preInvoke();
			session = connection.createSession();
		} finally {
			postInvoke();
		}
		return new WrappedSession(getClassLoader(), session);
	}

	@Override
	public String getClientID() throws JMSException {
		try {
			preInvoke();
			return connection.getClientID();
		} finally {
			postInvoke();
		}
	}

	@Override
	public void setClientID(String clientID) throws JMSException {
		try {
			preInvoke();
			connection.setClientID(clientID);
		} finally {
			postInvoke();
		}
	}

	@Override
	public ConnectionMetaData getMetaData() throws JMSException {
		try {
			preInvoke();
			return connection.getMetaData();
		} finally {
			postInvoke();
		}
	}

	@Override
	public ExceptionListener getExceptionListener() throws JMSException {
		try {
			preInvoke();
			return connection.getExceptionListener();
		} finally {
			postInvoke();
		}
	}

	@Override
	public void setExceptionListener(ExceptionListener listener)
			throws JMSException {
		try {
			preInvoke();
			connection.setExceptionListener(listener);
		} finally {
			postInvoke();
		}
	}

	@Override
	public void start() throws JMSException {
		try {
			preInvoke();
			connection.start();
		} finally {
			postInvoke();
		}
	}

	@Override
	public void stop() throws JMSException {
		try {
			preInvoke();
			connection.stop();
		} finally {
			postInvoke();
		}
	}

	@Override
	public void close() throws JMSException {
		try {
			preInvoke();
			// close runs inside the bracket like any other call. Sessions wrapped earlier hold
			// their own class loader reference and are not tracked or closed by this class.
			connection.close();
		} finally {
			postInvoke();
		}
	}

	@Override
	public ConnectionConsumer createConnectionConsumer(Destination destination,
			String messageSelector, ServerSessionPool sessionPool,
			int maxMessages) throws JMSException {
		try {
			preInvoke();
			// The returned consumer and the given session pool pass through unwrapped, so calls
			// made on them later are not bracketed by this class.
			return connection.createConnectionConsumer(destination, messageSelector, sessionPool, maxMessages);
		} finally {
			postInvoke();
		}
	}

	@Override
	public ConnectionConsumer createSharedConnectionConsumer(Topic topic,
			String subscriptionName, String messageSelector,
			ServerSessionPool sessionPool, int maxMessages)
			throws JMSException {
		try {
			preInvoke();
			return connection.createSharedConnectionConsumer(topic, subscriptionName, messageSelector, sessionPool, maxMessages);
		} finally {
			postInvoke();
		}
	}

	@Override
	public ConnectionConsumer createDurableConnectionConsumer(Topic topic,
			String subscriptionName, String messageSelector,
			ServerSessionPool sessionPool, int maxMessages)
			throws JMSException {
		try {
			preInvoke();
			return connection.createDurableConnectionConsumer(topic, subscriptionName, messageSelector, sessionPool, maxMessages);
		} finally {
			postInvoke();
		}
	}

	@Override
	public ConnectionConsumer createSharedDurableConnectionConsumer(
			Topic topic, String subscriptionName, String messageSelector,
			ServerSessionPool sessionPool, int maxMessages)
			throws JMSException {
		try {
			preInvoke();
			return connection.createSharedDurableConnectionConsumer(topic, subscriptionName, messageSelector, sessionPool, maxMessages);
		} finally {
			postInvoke();
		}
	}
	
}
