package jeus.bridge.facility;

import javax.jms.JMSException;
import javax.naming.NamingException;
import javax.transaction.xa.XAResource;

import jeus.bridge.BridgeConnection;
import jeus.bridge.BridgeDestination;

/**
 * The Interface Common.
 */
public interface Common {
    
    /**
     * Initializes the adaptor.
     *
     * @throws JMSException the jMS exception
     * @throws NamingException the naming exception
     */
    void init() throws JMSException, NamingException;

    /**
     * Commit.
     *
     * @throws JMSException the jMS exception
     */
    void commit() throws JMSException;
    
    /**
     * Invalidate.
     */
    void invalidate();

    /**
     * Gets the connection.
     *
     * @return the connection
     */
    BridgeConnection getConnection();
    
    /**
     * Gets the destination.
     *
     * @return the destination
     */
    BridgeDestination getDestination();

    /**
     * Gets the xA resource.
     *
     * @return the xA resource
     * @throws JMSException the jMS exception
     */
    XAResource getXAResource() throws JMSException;
}
