/*
 * Entry point of the wrapper chain: forwards javax.jms.ConnectionFactory calls to a held provider
 * factory inside preInvoke and postInvoke brackets from ContextChangeHelper. Both createConnection
 * overloads wrap their result in a WrappedConnection that carries this factory's class loader, so
 * sessions, producers and consumers made from it are bracketed too. The four createContext
 * overloads hand back the provider's JMSContext unwrapped.
 */
package jeus.bridge.wrapper;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSContext;
import javax.jms.JMSException;

import jeus.bridge.util.ContextChangeHelper;

public class WrappedConnectionFactory extends ContextChangeHelper implements ConnectionFactory {

	private ConnectionFactory connectionFactory;
	
	public WrappedConnectionFactory(ClassLoader classLoader, ConnectionFactory connectionFactory) {
		super(classLoader);
		this.connectionFactory = connectionFactory;
	}
	
	@Override
	public Connection createConnection() throws JMSException {
		Connection connection;
		// The connection is wrapped after postInvoke, so no wrapper is made when the provider
		// throws.
		try {
			preInvoke();
			connection = connectionFactory.createConnection();
		} finally {
			postInvoke();
		}
		return new WrappedConnection(getClassLoader(), connection);
	}

	@Override
	public Connection createConnection(String userName, String password)
			throws JMSException {
		Connection connection;
		try {
			preInvoke();
			// Credentials pass through unchanged; nothing here stores or checks them.
			connection = connectionFactory.createConnection(userName, password);
		} finally {
			postInvoke();
		}
		return new WrappedConnection(getClassLoader(), connection);
	}

	@Override
	public JMSContext createContext() {
		try {
			preInvoke();
			// Returned as the provider made it, so calls on the context are not bracketed by this
			// class.
			return connectionFactory.createContext();
		} finally {
			postInvoke();
		}
	}

	@Override
	public JMSContext createContext(String userName, String password) {
		try {
			preInvoke();
			return connectionFactory.createContext(userName, password);
		} finally {
			postInvoke();
		}
	}

	@Override
	public JMSContext createContext(String userName, String password,
			int sessionMode) {
		try {
			preInvoke();
			return connectionFactory.createContext(userName, password, sessionMode);
		} finally {
			postInvoke();
		}
	}

	@Override
	public JMSContext createContext(int sessionMode) {
		try {
			preInvoke();
			return connectionFactory.createContext(sessionMode);
		} finally {
			postInvoke();
		}
	}

}
