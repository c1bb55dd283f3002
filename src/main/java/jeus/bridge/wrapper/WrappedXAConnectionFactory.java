/*
 * Wraps an XA connection factory so that each call into it runs between preInvoke and postInvoke
 * from ContextChangeHelper, which is set up with the given class loader. Connections it creates
 * are returned inside WrappedXAConnection with that same loader, while XA contexts are returned
 * just as the delegate produced them.
 */
package jeus.bridge.wrapper;

import javax.jms.JMSException;
import javax.jms.XAConnection;
import javax.jms.XAConnectionFactory;
import javax.jms.XAJMSContext;

import jeus.bridge.util.ContextChangeHelper;

public class WrappedXAConnectionFactory extends ContextChangeHelper implements XAConnectionFactory {

	private XAConnectionFactory xaConnectionFactory;
	
	public WrappedXAConnectionFactory(ClassLoader classLoader, XAConnectionFactory xaConnectionFactory) {
		super(classLoader);
		
		this.xaConnectionFactory = xaConnectionFactory;
	}

	@Override
	public XAConnection createXAConnection() throws JMSException {
		XAConnection xaConnection = null;
		try {
			preInvoke();
			xaConnection = xaConnectionFactory.createXAConnection();
		} finally {
			postInvoke();
		}

		// The wrapper is built only after postInvoke has run; if creation throws, the exception
		// propagates and no wrapper is made.
		return new WrappedXAConnection(getClassLoader(), xaConnection);
	}

	@Override
	public XAConnection createXAConnection(String userName, String password) throws JMSException {
		XAConnection xaConnection = null;
		try {
			preInvoke();
			xaConnection = xaConnectionFactory.createXAConnection(userName, password);
		} finally {
			postInvoke();
		}

		return new WrappedXAConnection(getClassLoader(), xaConnection);
	}

	@Override
	public XAJMSContext createXAContext() {
		try {
			preInvoke();
			return xaConnectionFactory.createXAContext();
		} finally {
			postInvoke();
		}
	}

	@Override
	public XAJMSContext createXAContext(String userName, String password) {
		try {
			preInvoke();
			return xaConnectionFactory.createXAContext(userName, password);
		} finally {
			postInvoke();
		}
	}

}
