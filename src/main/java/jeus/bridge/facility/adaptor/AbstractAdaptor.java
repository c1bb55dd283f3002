/*
 * Shared base for the bridge's JMS endpoints: it resolves a named BridgeConnection from the
 * MessageBridgeServer singleton, looks up a destination through JNDI, and leaves subclasses to
 * build the session plus a consumer or producer. initialize must succeed before commit, send or
 * receive, because connection, destination and session stay null until then. A failure in either
 * setup step calls invalidate, which clears the valid flag and closes the session, so a later
 * initialize call rebuilds everything. createMessage turns an IntermediateMessage back into a JMS
 * message on the current session for the target subclasses.
 */
package jeus.bridge.facility.adaptor;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.transaction.xa.XAResource;

import jeus.bridge.MessageBridgeServer;
import jeus.bridge.facility.BridgeConnection;
import jeus.bridge.facility.BridgeDestinationInfo;
import jeus.bridge.facility.BridgeProcessor;
import jeus.bridge.message.IntermediateMessage;
import jeus.bridge.message.IntermediateMessageProperties;
import jeus.bridge.util.ContextChangeHelper;

public abstract class AbstractAdaptor extends ContextChangeHelper implements Adaptor {
    
    /**
     * Set by the constructor; SourceAdaptorImpl's listener runs each received message through it.
     */
    protected BridgeProcessor bridgeProcessor;
    
    /*
    *  bridge connection index name
    * */
    private final String connectionName;
    
    /* jndi name of source or target destination */
    private final String destinationName;
    
    /* provider URL which is identity of jms server */
    private final String providerUrl;
    
    /* jms object use for sending or receiving */
    protected Destination destination;
    /**
     * Taken from the BridgeConnection on each initialize call that finds the adaptor invalid;
     * close never closes it, only the session.
     */
    protected Connection connection;
    /**
     * Created by each subclass's initJMSFacility and the only JMS object close releases; closing
     * it also closes the consumer or producer made from it.
     */
    protected Session session;
    
    /**
     * False until both setup steps of initialize succeed; initialize returns early while it is
     * true.
     */
    private boolean valid;
    
    /**
     * Stays false here; XAAbstractAdaptor sets it to true in its constructor.
     */
    private boolean xaSupport = false;
    
    public AbstractAdaptor(BridgeProcessor bridgeProcessor, BridgeDestinationInfo bridgeDestinationInfo) {
        // The name must resolve to a non-null BridgeConnection, since both this call and the
        // providerUrl line dereference the result; its class loader is passed to the superclass.
        super(MessageBridgeServer.getInstance().getBridgeConnection(bridgeDestinationInfo.getConnectionName()).getClassLoader());
        
        this.bridgeProcessor = bridgeProcessor;
        
        this.valid = false;
        this.connectionName = bridgeDestinationInfo.getConnectionName();
        this.destinationName = bridgeDestinationInfo.getDestinationName();
        this.providerUrl = getBridgeConnection(connectionName).getProviderUrl();
    }
    
    protected BridgeConnection getBridgeConnection(String name) {
        return MessageBridgeServer.getInstance().getBridgeConnection(name);
    }
    
    /**
     * Returns true at once if already valid. Otherwise it fetches the connection, then looks up
     * the destination before initJMSFacility, because subclasses create consumers and producers on
     * that destination. A NamingException or JMSException invalidates the adaptor and yields false
     * instead of propagating.
     */
    public boolean initialize() {
        if (valid) {
            return true;
        }
        connection = getBridgeConnection(connectionName).getConnection();
        
        try {
            initDestination();
            initJMSFacility();
        } catch (NamingException | JMSException e) {
            this.invalidate(e);
            return false;
        }
        
        setValid(true);
        
        return true;
    }
    
    /* perform the initialization of destination */
    private void initDestination() throws NamingException {
        // preInvoke runs before the InitialContext is built, and the finally block makes
        // postInvoke run even when the lookup throws.
        preInvoke();
        Context initialContext = null;
        try {
            // The JNDI environment comes from the same BridgeConnection, so the destination is
            // resolved with that connection's settings.
            initialContext = new InitialContext(getBridgeConnection(connectionName).getEnv());
            destination = (Destination) initialContext.lookup(destinationName);
        } finally {
            // An error while closing the context is ignored so it cannot hide a lookup failure or
            // skip postInvoke.
            try {
                if (initialContext != null) {
                    initialContext.close();
                }
            } catch (NamingException e) {
            }
            postInvoke();
        }
    }
    
    /* initialize jms object related to transport message through message queue */
    protected abstract void initJMSFacility() throws JMSException;
    
    /**
     * Commits the session's local transaction; SourceAdaptorImpl's session is transacted, so the
     * messages it received are acknowledged only on this call.
     */
    public void commit() throws JMSException {
        session.commit();
    }
    
    /**
     * Close errors are swallowed so invalidate never throws.
     */
    private void close() {
        try {
            if (session != null) {
                session.close();
            }
        } catch (JMSException e) {
        }
    }
    
    /**
     * Builds a message of the JMS type matching the intermediate type code, copies header values
     * and user properties, and returns null for an unknown code. For example, a MAP_MAGIC message
     * holding {a=1, b="x"} becomes a MapMessage built with setObject("a", 1) and setObject("b",
     * "x").
     */
    protected Message createMessage(IntermediateMessage tempMessage) throws JMSException {
        Message newMessage;

        switch (tempMessage.getType()) {
            case IntermediateMessage.TEXT_MAGIC: {
                newMessage = session.createTextMessage((String) tempMessage.getMessageContent());
                break;
            }
            case IntermediateMessage.MAP_MAGIC: {
                newMessage = session.createMapMessage();
                
                @SuppressWarnings("unchecked")
                Map<String, Object> mapContent = (Map<String, Object>) tempMessage.getMessageContent();
                for (Map.Entry<String, Object> entry : mapContent.entrySet()) {
                    ((MapMessage) newMessage).setObject(entry.getKey(), entry.getValue());
                }
                
                break;
            }
            
            case IntermediateMessage.BYTES_MAGIC: {
                newMessage = session.createBytesMessage();
                
                ((BytesMessage) newMessage).writeBytes((byte[]) tempMessage.getMessageContent());
                break;
            }
            case IntermediateMessage.STREAM_MAGIC: {
                newMessage = session.createStreamMessage();
                
                @SuppressWarnings("unchecked")
                List<Object> streamContent = (List<Object>) tempMessage.getMessageContent();
                // Items are written in list order, so a reader of the StreamMessage gets them back
                // in the same sequence.
                for (Object obj : streamContent) {
                    ((StreamMessage) newMessage).writeObject(obj);
                }
                
                break;
            }
            case IntermediateMessage.OBJECT_MAGIC: {
                newMessage = session.createObjectMessage((Serializable) tempMessage.getMessageContent());
                break;
            }
            case IntermediateMessage.EMPTY_MAGIC: {
                newMessage = session.createMessage();
                break;
            }
            // An unrecognised type code leaves the message null; the send methods then skip it
            // without error.
            default:
                newMessage = null;
        }
        
        /* set message's properties */
        if (newMessage != null) {
            IntermediateMessageProperties properties = tempMessage.getMessageProperties();
            
            newMessage.setJMSCorrelationID(properties.getJMSCorrelationID());
            newMessage.setJMSDeliveryMode(properties.getJMSDeliveryMode());
            newMessage.setJMSExpiration(properties.getJMSExpiration());
            newMessage.setJMSPriority(properties.getJMSPriority());
            newMessage.setJMSRedelivered(properties.getJMSRedelivered());
            newMessage.setJMSTimestamp(properties.getJMSTimestamp());
            newMessage.setJMSType(properties.getJMSType());
            
            // setObjectProperty accepts only the value types JMS allows for properties, so any
            // other value raises a JMSException here.
            for (Map.Entry<String, Object> entry : properties.entrySet()) {
                newMessage.setObjectProperty(entry.getKey(), entry.getValue());
            }
        }
        
        return newMessage;
    }
    
    /**
     * The exception argument is not used; the flag is cleared before close, so a later initialize
     * rebuilds the session even if close fails.
     */
    public void invalidate(@SuppressWarnings("unused") Exception e) {
        setValid(false);
        close();
    }
    
    /**
     * Non-XA adaptors have no XA resource; XAAbstractAdaptor overrides this.
     */
    public XAResource getXAResource() {
        return null;
    }
    
    public boolean isXaSupport() {
        return xaSupport;
    }
    
    public void setXaSupport(boolean xaSupport) {
        this.xaSupport = xaSupport;
    }
    
    public boolean isValid() {
        return valid;
    }
    
    public void setValid(boolean newValid) {
        valid = newValid;
    }
    
    public String getConnectionName() {
        return connectionName;
    }
    
    public String getProviderUrl() {
        return providerUrl;
    }
    
    public BridgeProcessor getBridgeProcessor() {
        return bridgeProcessor;
    }
}
