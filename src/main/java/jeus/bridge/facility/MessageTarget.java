/*
 * Sends IntermediateMessage objects to one bridge destination by rebuilding each as a JMS message
 * of the matching kind. init must run first. Like the source side, it chooses the XA-derived or
 * plain session, resolves the destination by name and creates a producer. send builds the JMS
 * message with createMessage, which copies the body by type code and then the headers and custom
 * properties. A type code outside 1 to 5 yields no message, and nothing is sent.
 */
package jeus.bridge.facility;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.StreamMessage;
import javax.naming.NamingException;

import jeus.bridge.BridgeDestination;
import jeus.bridge.message.IntermediateMessage;
import jeus.bridge.message.IntermediateMessageProperties;

/**
 * The Class MessageTarget.
 */
public class MessageTarget extends AbstractMessageAdaptor implements Target {
    
    /** The message producer. */
    private MessageProducer messageProducer;

    /**
     * Instantiates a new message target.
     *
     * @param bridgeDestination the bridge destination
     */
    public MessageTarget(BridgeDestination bridgeDestination) {
        super(bridgeDestination);
    }

    /* (non-Javadoc)
     * @see jeus.bridge.facility.Common#init()
     */
    public void init() throws JMSException, NamingException {
        // The shared static lock orders this against every other adaptor's init, and the
        // initialized check makes repeat calls return at once.
        synchronized(lock){
        	if(initialized){
        		return;
        	}
	        if(bridgeConnection.isXaSupport()){
	            xaSession = bridgeConnection.getXaSession();
	            session = xaSession.getSession();
	        }else{
	            session = bridgeConnection.getSession();
	        }
	        Destination destination = bridgeConnection.getDestination(bridgeDestination.getDestinationName());
	        // The producer is bound to the destination, so send needs no destination argument.
	        messageProducer = session.createProducer(destination);
	        initialized = true;
        }
    }

    /* (non-Javadoc)
     * @see jeus.bridge.facility.Target#send(jeus.bridge.message.IntermediateMessage)
     */
    public void send(IntermediateMessage message) throws JMSException {
        Message newMessage = createMessage(message);
        // A null means the type code had no match, and the message is dropped without an
        // exception.
        if(newMessage != null){
            messageProducer.send(newMessage);
        }
    }

    /**
     * Construct message.
     *
     * @param tempMessage the temp message
     * @return the message
     * @throws JMSException the jMS exception
     */
    @SuppressWarnings("unchecked")
    private Message createMessage( IntermediateMessage tempMessage ) throws JMSException {
        Object jmsMessage;
        // The type code alone picks the JMS kind, and the content is cast to match it. Content of
        // another class throws ClassCastException instead of sending.
        byte type = tempMessage.getType();
        switch( type ) {
            case 1: // text
            	jmsMessage = session.createTextMessage((String)tempMessage.getMessageContent());
                break;

            case 2: // map
            	jmsMessage = session.createMapMessage();
            	// For example, content {"a"=1} under code 2 gives a MapMessage whose entry "a" is
            	// set through setObject to the Integer 1.
            	Map<String, Object> mapContent = (Map<String, Object>)tempMessage.getMessageContent(); 
            	for(Map.Entry<String, Object> entry : mapContent.entrySet()) {
            		((MapMessage)jmsMessage).setObject(entry.getKey(), entry.getValue());
            	}
                break;

            case 3: // bytes
                jmsMessage = session.createBytesMessage();
                // writeBytes appends the whole array, so the body length equals the array length.
                byte[] bytesContent = (byte[])tempMessage.getMessageContent();
                ((BytesMessage)jmsMessage).writeBytes(bytesContent);
                break;

            case 4: // stream
            	jmsMessage = session.createStreamMessage();
            	// Elements are written in list order, so a reader of the stream gets them back in
            	// that order.
            	List<Object> streamContent = (List<Object>)tempMessage.getMessageContent();
            	for(Object obj : streamContent) {
            		((StreamMessage)jmsMessage).writeObject(obj);
            	}
                break;

            case 5: // object
            	// The content must be Serializable, or the cast fails here.
            	jmsMessage = session.createObjectMessage((Serializable)tempMessage.getMessageContent());
                break;
            default:
            	jmsMessage = null;
                break;
        }

        if(jmsMessage != null){
            // The headers are copied first and the custom properties after them, only for a
            // message that was built.
            IntermediateMessageProperties properties = tempMessage.getMessageProperties();
            ((Message)jmsMessage).setJMSCorrelationID(properties.getJMSCorrelationID());
            ((Message)jmsMessage).setJMSDeliveryMode(properties.getJMSDeliveryMode());
            ((Message)jmsMessage).setJMSExpiration(properties.getJMSExpiration());
            ((Message)jmsMessage).setJMSPriority(properties.getJMSPriority());
            ((Message)jmsMessage).setJMSRedelivered(properties.getJMSRedelivered());
            ((Message)jmsMessage).setJMSTimestamp(properties.getJMSTimestamp());
            ((Message)jmsMessage).setJMSType(properties.getJMSType());
            // Per JMS, setObjectProperty takes only primitive wrappers and String, and any other
            // value throws MessageFormatException.
            for(Map.Entry<String, Object> entry : properties.entrySet()) {
            		String key = (String)entry.getKey();
            		Object value = entry.getValue();
            		((Message)jmsMessage).setObjectProperty( key, value);
            }
        }

        // Null is returned for an unknown type code, and send checks for it.
        return (Message)jmsMessage;
    }
}
