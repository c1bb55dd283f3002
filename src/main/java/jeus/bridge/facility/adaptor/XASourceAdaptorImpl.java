/*
 * Consumes from the source destination on an XA session. No listener is registered, so messages
 * arrive only when receive is polled, which converts each one as the non-XA source does.
 */
package jeus.bridge.facility.adaptor;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;

import jeus.bridge.facility.BridgeDestinationInfo;
import jeus.bridge.facility.BridgeProcessor;
import jeus.bridge.message.IntermediateMessage;
import jeus.bridge.util.MessageConverter;

public class XASourceAdaptorImpl extends XAAbstractAdaptor implements SourceAdaptor {
    
    private final String messageSelector;
    private MessageConsumer messageConsumer;

    public XASourceAdaptorImpl(BridgeProcessor bridgeProcessor, BridgeDestinationInfo sourceDestination, String messageSelector) {
        super(bridgeProcessor, sourceDestination);
        
        this.messageSelector = messageSelector;
    }

    protected void initJMSFacility() throws JMSException {
        // The XA session must exist before the consumer can be created on it.
        super.initJMSFacility();
        
        // A null selector creates a consumer that gets every message on the destination.
        if (messageSelector != null) {
            messageConsumer = session.createConsumer(destination, messageSelector);
        } else {
            messageConsumer = session.createConsumer(destination);
        }
    }

    public IntermediateMessage receive(long timeout) throws JMSException {
        IntermediateMessage result = null;
        
        // Returns null when nothing arrives within the timeout; a timeout of 0 waits with no
        // limit.
        Message orgMessage = messageConsumer.receive(timeout);

        if (orgMessage != null) {
            result = MessageConverter.convertMessage(Thread.currentThread().getContextClassLoader(), getClassLoader(), orgMessage);
        }
        
        return result;
    }
}
