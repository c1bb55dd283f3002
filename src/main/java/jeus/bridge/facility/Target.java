package jeus.bridge.facility;

import javax.jms.JMSException;

import jeus.bridge.message.IntermediateMessage;

/**
 * The Interface Target.
 */
public interface Target extends Common {
    
    /**
     * Send.
     *
     * @param message the message
     * @throws JMSException the jMS exception
     */
    void send(IntermediateMessage message) throws JMSException;
}
