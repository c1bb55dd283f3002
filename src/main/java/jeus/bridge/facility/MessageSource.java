/*
 * Receives JMS messages from one bridge destination and turns each into an IntermediateMessage for
 * the bridge. init must run before receive, because it sets the session and the consumer that
 * receive uses. It takes the session from the XA session when the connection supports XA and
 * otherwise asks for a plain session. It then looks up the destination by its name and creates a
 * consumer, filtered by the selector if one was given. receive waits up to the timeout and hands
 * any message to MessageConverter.
 */
package jeus.bridge.facility;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.naming.NamingException;

import jeus.bridge.BridgeDestination;
import jeus.bridge.message.IntermediateMessage;
import jeus.bridge.message.MessageConverter;

/**
 * The Class MessageSource.
 */
public class MessageSource extends AbstractMessageAdaptor implements Source {

    /** The message selector. */
    private final String messageSelector;
    
    /** The timeout. */
    private final long timeout;
    
    /** The message consumer. */
    private MessageConsumer messageConsumer;

    /**
     * Instantiates a new message source.
     *
     * @param bridgeDestination the bridge destination
     * @param messageSelector the message selector
     * @param timeout the timeout
     */
    public MessageSource(BridgeDestination bridgeDestination,String messageSelector,long timeout) {
        super(bridgeDestination);
        this.messageSelector = messageSelector;
        this.timeout = timeout;
    }

    /* (non-Javadoc)
     * @see jeus.bridge.facility.Common#init()
     */
    public void init() throws JMSException, NamingException {
    	// The lock is static in the base class, so init calls from every source and target are
    	// serialized. A repeated call returns early and never creates a second consumer.
    	synchronized(lock){
    		if(initialized){
    			return;
    		}
	        if(bridgeConnection.isXaSupport()){
	            // xaSession must be set here, because getXAResource reads it and commit skips the
	            // session in XA mode.
	            xaSession = bridgeConnection.getXaSession();
	            session = xaSession.getSession();
	        }else{
	            session = bridgeConnection.getSession();
	        }
	        Destination destination = bridgeConnection.getDestination(bridgeDestination.getDestinationName());
	        // A null selector creates a consumer that takes every message on the destination.
	        if(messageSelector != null){
	            messageConsumer = session.createConsumer(destination, messageSelector);
	        }else{
	            messageConsumer = session.createConsumer(destination);
	        }
	        initialized = true;
    	}
    }

    /* (non-Javadoc)
     * @see jeus.bridge.facility.Source#receive()
     */
    public IntermediateMessage receive() throws JMSException {
       IntermediateMessage result = null;
       // Per JMS, this returns null when nothing arrives in time, and a timeout of 0 blocks with
       // no limit. A null is passed to the caller as is.
       Message message = messageConsumer.receive(timeout);
       if (message != null){
           // The caller's context loader becomes the parent loader, and the connection's loader is
           // the one used while the message is read.
           result = MessageConverter.convertMessage(Thread.currentThread().getContextClassLoader(), bridgeConnection.getClassLoader(), message);
       }
       return result;
    }
}
