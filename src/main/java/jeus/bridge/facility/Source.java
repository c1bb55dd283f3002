package jeus.bridge.facility;

import javax.jms.JMSException;

import jeus.bridge.message.IntermediateMessage;

/**
 * The Interface Source.
 */
public interface Source extends Common {
    
    /**
     * Receive.
     *
     * @return the intermediate message
     * @throws JMSException the jMS exception
     */
    IntermediateMessage receive() throws JMSException;
}
