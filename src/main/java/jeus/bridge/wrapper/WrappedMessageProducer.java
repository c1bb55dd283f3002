/*
 * Forwards javax.jms.MessageProducer calls to a held provider producer, each inside a
 * preInvoke/postInvoke bracket inherited from ContextChangeHelper. WrappedSession creates these
 * producers with its own class loader, so setters, getters and the eight send overloads all run
 * under the same bracketing as the session. Messages, destinations and completion listeners pass
 * through as given; nothing here copies or checks them. postInvoke sits in a finally block, so it
 * runs whether the delegate returns or throws.
 */
package jeus.bridge.wrapper;

import javax.jms.CompletionListener;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;

import jeus.bridge.util.ContextChangeHelper;

public class WrappedMessageProducer extends ContextChangeHelper implements
		MessageProducer {

	/**
	 * The provider producer; assigned once in the constructor and used by every method.
	 */
	private MessageProducer messageProducer;
	
	public WrappedMessageProducer(ClassLoader classLoader, MessageProducer messageProducer) {
		super(classLoader);
		this.messageProducer = messageProducer;
	}

	@Override
	public void setDisableMessageID(boolean value) throws JMSException {
		// preInvoke is inside the try, so postInvoke also runs if preInvoke throws. Every method
		// below repeats this shape.
		try {
			preInvoke();
			messageProducer.setDisableMessageID(value);
		} finally {
			postInvoke();
		}
	}

	@Override
	public boolean getDisableMessageID() throws JMSException {
		try {
			preInvoke();
			return messageProducer.getDisableMessageID();
		} finally {
			postInvoke();
		}
	}

	@Override
	public void setDisableMessageTimestamp(boolean value) throws JMSException {
		try {
			preInvoke();
			messageProducer.setDisableMessageTimestamp(value);
		} finally {
			postInvoke();
		}
	}

	@Override
	public boolean getDisableMessageTimestamp() throws JMSException {
		try {
			preInvoke();
			return messageProducer.getDisableMessageTimestamp();
		} finally {
			postInvoke();
		}
	}

	@Override
	public void setDeliveryMode(int deliveryMode) throws JMSException {
		try {
			preInvoke();
			// Delivery mode, priority and time to live are not range-checked here. Any rejection
			// comes from the provider as a JMSException, after which postInvoke still runs.
			messageProducer.setDeliveryMode(deliveryMode);
		} finally {
			postInvoke();
		}
	}

	@Override
	public int getDeliveryMode() throws JMSException {
		try {
			preInvoke();
			return messageProducer.getDeliveryMode();
		} finally {
			postInvoke();
		}
	}

	@Override
	public void setPriority(int defaultPriority) throws JMSException {
		try {
			preInvoke();
			messageProducer.setPriority(defaultPriority);
		} finally {
			postInvoke();
		}
	}

	@Override
	public int getPriority() throws JMSException {
		try {
			preInvoke();
			return messageProducer.getPriority();
		} finally {
			postInvoke();
		}
	}

	@Override
	public void setTimeToLive(long timeToLive) throws JMSException {
		try {
			preInvoke();
			messageProducer.setTimeToLive(timeToLive);
		} finally {
			postInvoke();
		}
	}

	@Override
	public long getTimeToLive() throws JMSException {
		try {
			preInvoke();
			return messageProducer.getTimeToLive();
		} finally {
			postInvoke();
		}
	}

	@Override
	public Destination getDestination() throws JMSException {
		try {
			preInvoke();
			return messageProducer.getDestination();
		} finally {
			postInvoke();
		}
	}

	@Override
	public void close() throws JMSException {
		try {
			preInvoke();
			messageProducer.close();
		} finally {
			postInvoke();
		}
	}

	@Override
	public void send(Message message) throws JMSException {
		try {
			preInvoke();
			// Uses the defaults set through the setters above. Those defaults are held by the
			// provider producer, not by this wrapper.
			messageProducer.send(message);
		} finally {
			postInvoke();
		}
	}

	@Override
	public void send(Message message, int deliveryMode, int priority,
			long timeToLive) throws JMSException {
		try {
			preInvoke();
			// Per-call values override the producer defaults for this send only and are forwarded
			// unchanged.
			messageProducer.send(message, deliveryMode, priority, timeToLive);
		} finally {
			postInvoke();
		}
	}

	@Override
	public void send(Destination destination, Message message)
			throws JMSException {
		try {
			preInvoke();
			// The explicit destination goes straight to the provider, which decides whether it is
			// allowed for how this producer was created.
			messageProducer.send(destination, message);
		} finally {
			postInvoke();
		}
	}

	@Override
	public void send(Destination destination, Message message,
			int deliveryMode, int priority, long timeToLive)
			throws JMSException {
		try {
			preInvoke();
			messageProducer.send(destination, message, deliveryMode, priority, timeToLive);
		} finally {
			postInvoke();
		}
	}

	@Override
	public void setDeliveryDelay(long deliveryDelay) throws JMSException {
		try {
			preInvoke();
			// The delay is in milliseconds, as the JMS API defines it, and is held by the provider
			// producer.
			messageProducer.setDeliveryDelay(deliveryDelay);
		} finally {
			postInvoke();
		}
	}

	@Override
	public long getDeliveryDelay() throws JMSException {
		try {
			preInvoke();
			return messageProducer.getDeliveryDelay();
		} finally {
			postInvoke();
		}
	}

	@Override
	public void send(Message message, CompletionListener completionListener)
			throws JMSException {
		try {
			preInvoke();
			// With a completion listener the send may return before it completes, so the provider
			// may call the listener after postInvoke has run. The listener is passed unwrapped.
			messageProducer.send(message, completionListener);
		} finally {
			postInvoke();
		}
	}

	@Override
	public void send(Message message, int deliveryMode, int priority,
			long timeToLive, CompletionListener completionListener)
			throws JMSException {
		try {
			preInvoke();
			messageProducer.send(message, deliveryMode, priority, timeToLive, completionListener);
		} finally {
			postInvoke();
		}
	}

	@Override
	public void send(Destination destination, Message message,
			CompletionListener completionListener) throws JMSException {
		try {
			preInvoke();
			messageProducer.send(destination, message, completionListener);
		} finally {
			postInvoke();
		}
	}

	@Override
	public void send(Destination destination, Message message,
			int deliveryMode, int priority, long timeToLive,
			CompletionListener completionListener) throws JMSException {
		try {
			preInvoke();
			messageProducer.send(destination, message, deliveryMode, priority, timeToLive, completionListener);
		} finally {
			postInvoke();
		}
	}
}
