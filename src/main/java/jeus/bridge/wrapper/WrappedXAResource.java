/*
 * Forwards each XAResource operation to a wrapped resource and runs every call between preInvoke
 * and postInvoke, inherited from ContextChangeHelper, which is built with the supplied class
 * loader. postInvoke sits in a finally block, so it runs whether the delegate returns, throws
 * XAException or throws an unchecked exception. Return values and exceptions pass through
 * unchanged.
 */
package jeus.bridge.wrapper;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import jeus.bridge.util.ContextChangeHelper;

public class WrappedXAResource extends ContextChangeHelper implements XAResource {

	/**
	 * The delegate that every method calls; it is set once in the constructor and is not
	 * reassigned in this class.
	 */
	private XAResource xaResource;

	public WrappedXAResource(ClassLoader classLoader, XAResource xaResource) {
		super(classLoader);

		this.xaResource = xaResource;

	}

	@Override
	public void commit(Xid xid, boolean onePhase) throws XAException {
		try {
			preInvoke();
			xaResource.commit(xid, onePhase);
		} finally {
			postInvoke();
		}
	}

	@Override
	public void end(Xid xid, int flags) throws XAException {
		try {
			preInvoke();
			xaResource.end(xid, flags);
		} finally {
			postInvoke();
		}
	}

	@Override
	public void forget(Xid xid) throws XAException {
		try {
			preInvoke();
			xaResource.forget(xid);
		} finally {
			postInvoke();
		}
	}

	@Override
	public int getTransactionTimeout() throws XAException {
		try {
			preInvoke();
			return xaResource.getTransactionTimeout();
		} finally {
			postInvoke();
		}
	}

	@Override
	public boolean isSameRM(XAResource xaResource) throws XAException {
		try {
			preInvoke();
			// The parameter shadows the field, hence this.xaResource. A wrapper argument is
			// unwrapped one level, so two wrappers around resources r1 and r2 compare as
			// r1.isSameRM(r2) rather than against the wrapper object; a plain resource is passed
			// as is.
			return this.xaResource.isSameRM(xaResource instanceof WrappedXAResource ? ((WrappedXAResource) xaResource).xaResource : xaResource);
		} finally {
			postInvoke();
		}
	}

	@Override
	public int prepare(Xid xid) throws XAException {
		try {
			preInvoke();
			return xaResource.prepare(xid);
		} finally {
			postInvoke();
		}

	}

	@Override
	public Xid[] recover(int flag) throws XAException {
		try {
			preInvoke();
			return xaResource.recover(flag);
		} finally {
			postInvoke();
		}
	}

	@Override
	public void rollback(Xid xid) throws XAException {
		try {
			preInvoke();
			xaResource.rollback(xid);
		} finally {
			postInvoke();
		}
	}

	@Override
	public boolean setTransactionTimeout(int timeout) throws XAException {
		try {
			preInvoke();
			return xaResource.setTransactionTimeout(timeout);
		} finally {
			postInvoke();
		}
	}

	@Override
	public void start(Xid xid, int flags) throws XAException {
		try {
			preInvoke();
			xaResource.start(xid, flags);
		} finally {
			postInvoke();
		}
	}

}
