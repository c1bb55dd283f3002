/*
 * Forwards javax.jms.MessageConsumer calls to a held provider consumer, each inside a
 * preInvoke/postInvoke bracket from ContextChangeHelper, with postInvoke in a finally block.
 * WrappedSession creates these consumers and passes in its own class loader.
 */
package jeus.bridge.wrapper;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;

import jeus.bridge.util.ContextChangeHelper;

public class WrappedMessageConsumer extends ContextChangeHelper implements
		MessageConsumer {

	private MessageConsumer messageConsumer;
	
	public WrappedMessageConsumer(ClassLoader classLoader, MessageConsumer messageConsumer) {
		super(classLoader);
		this.messageConsumer = messageConsumer;
	}

	@Override
	public String getMessageSelector() throws JMSException {
		try {
			preInvoke();
			return messageConsumer.getMessageSelector();
		} finally {
			postInvoke();
		}
	}

	@Override
	public MessageListener getMessageListener() throws JMSException {
		try {
			preInvoke();
			return messageConsumer.getMessageListener();
		} finally {
			postInvoke();
		}
	}

	@Override
	public void setMessageListener(MessageListener listener)
			throws JMSException {
		try {
			preInvoke();
			// The listener is passed through as given, not wrapped, so this bracket covers only
			// the registration call.
			messageConsumer.setMessageListener(listener);
		} finally {
			postInvoke();
		}
	}

	@Override
	public Message receive() throws JMSException {
		try {
			preInvoke();
			// The bracket stays open for as long as receive blocks. postInvoke runs only once a
			// message arrives, the consumer is closed, or an exception is thrown.
			return messageConsumer.receive();
		} finally {
			postInvoke();
		}
	}

	@Override
	public Message receive(long timeout) throws JMSException {
		try {
			preInvoke();
			return messageConsumer.receive(timeout);
		} finally {
			postInvoke();
		}
	}

	@Override
	public Message receiveNoWait() throws JMSException {
		try {
			preInvoke();
			return messageConsumer.receiveNoWait();
		} finally {
			postInvoke();
		}
	}

	@Override
	public void close() throws JMSException {
		try {
			preInvoke();
			messageConsumer.close();
		} finally {
			postInvoke();
		}
	}
}
