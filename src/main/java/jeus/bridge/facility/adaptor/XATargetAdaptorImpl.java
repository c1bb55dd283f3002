/*
 * Sends intermediate messages through a producer created on the XA session that XAAbstractAdaptor
 * builds.
 */
package jeus.bridge.facility.adaptor;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;

import jeus.bridge.facility.BridgeDestinationInfo;
import jeus.bridge.facility.BridgeProcessor;
import jeus.bridge.message.IntermediateMessage;

public class XATargetAdaptorImpl extends XAAbstractAdaptor implements TargetAdaptor {
    
    private MessageProducer messageProducer;
    
    public XATargetAdaptorImpl(BridgeProcessor bridgeProcessor, BridgeDestinationInfo bridgeDestination) {
        super(bridgeProcessor, bridgeDestination);
    }

    protected void initJMSFacility() throws JMSException {
        // Creates the XA session first, since the producer is made from it.
        super.initJMSFacility();
        
        messageProducer = session.createProducer(destination);
    }

    public void send(IntermediateMessage message) throws JMSException {
        Message newMessage = createMessage(message);
        // Messages of an unrecognised type yield null and are skipped.
        if (newMessage != null) {
            messageProducer.send(newMessage);
        }
    }
}
