/*
 * Turns a received JMS message into an IntermediateMessage with a copy of its standard headers,
 * custom properties and body. The type code is chosen by which JMS message interface the message
 * implements. The thread's context class loader is switched to the specific loader while the
 * message is read, and to the parent loader while the result is built. The loader active on entry
 * is put back in a finally block, even when reading throws. A message of no recognized kind yields
 * null content with the empty type code.
 */
package jeus.bridge.message;

import java.io.ByteArrayOutputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;

/**
 * Utility methods for creating IntermediateMessage objects from JMS generated message objects
 */
public class MessageConverter {

    /**
     * Converts JMS generated JMS message into Intermediate message.
     * 
     * @param parentClassLoader class loader used while creating the intermediate message
     * @param specificClassLoader class loader used while reading the JMS message
     * @param message JMS generated JMS message
     * @return Intermediate message
     * @throws javax.jms.JMSException
     */
    public static IntermediateMessage convertMessage(ClassLoader parentClassLoader, ClassLoader specificClassLoader, Message message) throws JMSException {
    	Thread thread = Thread.currentThread();
        // Saved so that the finally block can restore the caller's loader on every exit.
        ClassLoader saved = thread.getContextClassLoader();
        thread.setContextClassLoader(parentClassLoader);

        IntermediateMessage result = null;
        IntermediateMessageProperties messageProperties = new IntermediateMessageProperties();
        try {
        	// All header, property and body reads run under the specific loader, which covers
        	// class lookups such as the ones getObject makes when it deserializes a body.
        	thread.setContextClassLoader(specificClassLoader);
            
            /*
             * Gets properties
             */
            messageProperties.setJMSCorrelationID(message.getJMSCorrelationID());
            messageProperties.setJMSDeliveryMode(message.getJMSDeliveryMode());
            messageProperties.setJMSExpiration(message.getJMSExpiration());
            messageProperties.setJMSPriority(message.getJMSPriority());
            messageProperties.setJMSRedelivered(message.getJMSRedelivered());
            messageProperties.setJMSTimestamp(message.getJMSTimestamp());
            messageProperties.setJMSType(message.getJMSType());
            // Each custom property is stored under its name as the object that getObjectProperty
            // returns.
            Enumeration properties = message.getPropertyNames();
            while(properties.hasMoreElements()){
            	String propertyName = (String)properties.nextElement();
            	messageProperties.put(propertyName, message.getObjectProperty(propertyName));
            }

            /*
             * Gets content
             */
            Object messageContent;
            byte type;
            // The checks run in a fixed order, so a message that implements more than one
            // interface takes the first match.
            if(message instanceof TextMessage){
                messageContent = ((TextMessage) message).getText();
                type = IntermediateMessage.TEXT_MAGIC;
            }
            else if(message instanceof BytesMessage){
            	// The buffer starts at the body length. Per JMS, readBytes returns -1 at the end
            	// of the body, which ends the loop. For example, a body of 2500 bytes is read as
            	// 1024, 1024 and 452 bytes, then -1, and gives a 2500-byte array.
            	ByteArrayOutputStream outputStream = new ByteArrayOutputStream((int)((BytesMessage)message).getBodyLength());
            	byte[] buffer = new byte[1024];
            	int readBytes = ((BytesMessage)message).readBytes(buffer);
            	while(readBytes > 0){
            		outputStream.write(buffer,0,readBytes);
            		readBytes = ((BytesMessage)message).readBytes(buffer);
            	}
                messageContent = outputStream.toByteArray();
                type = IntermediateMessage.BYTES_MAGIC;
            }
            else if(message instanceof MapMessage){
                // Each map entry is copied by name into a new HashMap, so the result is detached
                // from the JMS message.
                Map<String, Object>  newMap = new HashMap<String,Object>();
                Enumeration enumeration = ((MapMessage) message).getMapNames();
                while(enumeration.hasMoreElements()){
                    String item = (String) enumeration.nextElement();
                    newMap.put(item, ((MapMessage) message).getObject(item));
                }
                messageContent = newMap;
                type = IntermediateMessage.MAP_MAGIC;
            }
            else if(message instanceof ObjectMessage){
                // getObject deserializes the body while the specific loader is active.
                messageContent = ((ObjectMessage) message).getObject();
                type = IntermediateMessage.OBJECT_MAGIC;
            }
            else if(message instanceof StreamMessage){
                // reset puts the stream back at its first element, so every element is read from
                // the start.
                List<Object> objectList = new LinkedList<Object>();
                ((StreamMessage) message).reset();
                // reads until the stream signals its end with an exception
                try{
                    while(true) objectList.add(((StreamMessage) message).readObject());
                }
                catch( Exception ignore ){
                }
                messageContent = objectList;
                type = IntermediateMessage.STREAM_MAGIC;
            }
            else
            {
            	messageContent = null;
            	type = IntermediateMessage.EMPTY_MAGIC;
            }
            
            // The result is built under the parent loader.
            thread.setContextClassLoader(parentClassLoader);
            result = new IntermediateMessage(messageProperties, messageContent, type);
        } finally {
            // Runs whether or not the reads throw, so the thread never keeps either loader set
            // here.
            thread.setContextClassLoader(saved);
        }
        // Non-null on every normal return, because any failure in the try propagates as an
        // exception.
        return result;
    }
}
