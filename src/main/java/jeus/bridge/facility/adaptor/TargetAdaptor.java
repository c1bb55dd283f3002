/*
 * Adaptor that delivers one intermediate message to its destination.
 */
package jeus.bridge.facility.adaptor;

import javax.jms.JMSException;

import jeus.bridge.message.IntermediateMessage;

public interface TargetAdaptor extends Adaptor {
    
    void send(IntermediateMessage message) throws JMSException;
}
