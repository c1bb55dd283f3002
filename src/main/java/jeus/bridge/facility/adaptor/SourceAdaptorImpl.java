/*
 * Consumes from the source destination on a transacted session, either pushing each arriving
 * message through the BridgeProcessor as a listener or handing back one converted message from
 * receive.
 */
package jeus.bridge.facility.adaptor;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.Session;

import jeus.bridge.facility.BridgeDestinationInfo;
import jeus.bridge.facility.BridgeProcessor;
import jeus.bridge.message.IntermediateMessage;
import jeus.bridge.util.MessageConverter;

public class SourceAdaptorImpl extends AbstractAdaptor implements SourceAdaptor, MessageListener {
    
    private final String messageSelector;
    
    private MessageConsumer messageConsumer;

    public SourceAdaptorImpl(BridgeProcessor bridgeProcessor, BridgeDestinationInfo sourceDestination, String messageSelector) {
        super(bridgeProcessor, sourceDestination);
        
        this.messageSelector = messageSelector;
    }

    protected void initJMSFacility() throws JMSException {
        // Transacted, so received messages stay unacknowledged until commit is called on this
        // adaptor.
        session = connection.createSession(true, Session.SESSION_TRANSACTED);
        
        if (messageSelector != null) {
            messageConsumer = session.createConsumer(destination, messageSelector);
        } else {
            messageConsumer = session.createConsumer(destination);
        }
        
        // Registering this adaptor as the listener makes the provider call onMessage for each
        // arriving message.
        messageConsumer.setMessageListener(this);
    }

    public void onMessage(Message orgMessage) {
        // A null result from preProcess drops the message; postProcess runs only when process
        // reports success.
        IntermediateMessage message = bridgeProcessor.preProcess(orgMessage);

        if (message != null && bridgeProcessor.process(message)) {
            bridgeProcessor.postProcess(message);
        }
    }

    public IntermediateMessage receive(long timeout) throws JMSException {
        IntermediateMessage result = null;
        
        // Under the JMS API a timeout of 0 blocks until a message arrives; null means none came in
        // time and is returned as is.
        Message orgMessage = messageConsumer.receive(timeout);
        if (orgMessage != null) {
            result = MessageConverter.convertMessage(Thread.currentThread().getContextClassLoader(), getClassLoader(), orgMessage);
        }
        
        return result;
    }
}
