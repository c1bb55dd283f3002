/*
 * Adaptor that also pulls one converted message, waiting up to a timeout.
 */
package jeus.bridge.facility.adaptor;

import javax.jms.JMSException;

import jeus.bridge.message.IntermediateMessage;

public interface SourceAdaptor extends Adaptor {
    IntermediateMessage receive(long timeout) throws JMSException;
}
