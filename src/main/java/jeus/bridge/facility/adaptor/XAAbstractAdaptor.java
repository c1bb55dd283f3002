/*
 * Base for XA-capable adaptors: it marks XA support, builds the session as an XASession and
 * exposes that session's XAResource.
 */
package jeus.bridge.facility.adaptor;

import javax.jms.JMSException;
import javax.jms.XAConnection;
import javax.jms.XASession;
import javax.transaction.xa.XAResource;

import jeus.bridge.facility.BridgeDestinationInfo;
import jeus.bridge.facility.BridgeProcessor;

public abstract class XAAbstractAdaptor extends AbstractAdaptor {
    
    public XAAbstractAdaptor(BridgeProcessor bridgeProcessor, BridgeDestinationInfo bridgeDestinationInfo) {
        super(bridgeProcessor, bridgeDestinationInfo);
        setXaSupport(true);
    }
    
    protected void initJMSFacility() throws JMSException {
        // The bridge connection must be an XAConnection, or this cast throws ClassCastException.
        session = ((XAConnection) connection).createXASession();
    }
    
    public XAResource getXAResource() {
        // Usable only after initialize; until then session is null.
        return ((XASession) session).getXAResource();
    }
}
