package jeus.bridge.facility;

import javax.jms.JMSException;
import javax.jms.Session;
import javax.jms.XASession;
import javax.transaction.xa.XAResource;

import jeus.bridge.BridgeConnection;
import jeus.bridge.BridgeDestination;

/**
 * The Class AbstractMessageAdaptor.
 */
public abstract class AbstractMessageAdaptor implements Common {
    
    /** The bridge connection. */
    protected final BridgeConnection bridgeConnection;
    
    /** The bridge destination. */
    protected final BridgeDestination bridgeDestination;
    
    /** The xa session. */
    protected XASession xaSession;
    
    /** The session. */
    protected Session session;
    
    /** The initialized. */
    protected boolean initialized;
    
    /** The Constant lock. */
    protected static final Object lock = new Object();

    /**
     * Instantiates a new abstract message adaptor.
     *
     * @param bridgeDestination the bridge destination
     */
    public AbstractMessageAdaptor(BridgeDestination bridgeDestination) {
        // The connection comes from the destination, so a null destination throws
        // NullPointerException here.
        bridgeConnection = bridgeDestination.getBridgeConnection();
        this.bridgeDestination = bridgeDestination;
    }

    /* (non-Javadoc)
     * @see jeus.bridge.facility.Common#getConnection()
     */
    public BridgeConnection getConnection() {
        return bridgeConnection;
    }

    /* (non-Javadoc)
     * @see jeus.bridge.facility.Common#getDestination()
     */
    public BridgeDestination getDestination() {
        return bridgeDestination;
    }


    /* (non-Javadoc)
     * @see jeus.bridge.facility.Common#commit()
     */
    public void commit() throws JMSException {
        // Only a local transacted session is committed here; with XA support this does nothing,
        // and completion belongs to whoever enlists the resource from getXAResource.
        if(!bridgeConnection.isXaSupport()){
            session.commit();
        }
    }
    
    /* (non-Javadoc)
     * @see jeus.bridge.facility.Common#invalidate()
     */
    public void invalidate() {
    	// Clearing the flag makes the next init() build a new session and consumer or producer
    	// instead of returning early.
    	initialized = false;
    	bridgeConnection.reportConnectionFailure();
    }

    /* (non-Javadoc)
     * @see jeus.bridge.facility.Common#getXAResource()
     */
    public XAResource getXAResource() throws JMSException {
        // Throws the unchecked java.lang IllegalStateException, not a JMSException, so callers
        // check XA support first.
        if(!bridgeConnection.isXaSupport()){
            throw new IllegalStateException("This connection doesn't support XA");
        }
        return xaSession.getXAResource();
    }
}
