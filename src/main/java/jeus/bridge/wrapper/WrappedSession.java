/*
 * Forwards every javax.jms.Session call to a held provider session, wrapping each call in
 * preInvoke and postInvoke from ContextChangeHelper, with postInvoke in a finally block.
 * WrappedConnection and WrappedXAConnection create these sessions and pass their class loader in.
 * createProducer and the three createConsumer overloads wrap their results in
 * WrappedMessageProducer and WrappedMessageConsumer with that same loader, so work done through
 * them is bracketed too. Messages, destinations, browsers, temporary destinations, topic
 * subscribers and the shared and durable consumers are handed back exactly as the provider returns
 * them.
 */
package jeus.bridge.wrapper;

import java.io.Serializable;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicSubscriber;

import jeus.bridge.util.ContextChangeHelper;

public class WrappedSession extends ContextChangeHelper implements Session {

	/**
	 * The provider session; set once by the constructor and used by every method.
	 */
	private Session session;
	
	public WrappedSession(ClassLoader classLoader, Session session) {
		super(classLoader);
		this.session = session;
	}

	@Override
	public BytesMessage createBytesMessage() throws JMSException {
		// Message factories return provider message objects unwrapped. Only the creation call is
		// bracketed, not later setters on the message.
		try {
			preInvoke();
			return session.createBytesMessage();
		} finally {
			postInvoke();
		}
	}

	@Override
	public MapMessage createMapMessage() throws JMSException {
		try {
			preInvoke();
			return session.createMapMessage();
		} finally {
			postInvoke();
		}
	}

	@Override
	public Message createMessage() throws JMSException {
		try {
			preInvoke();
			return session.createMessage();
		} finally {
			postInvoke();
		}
	}

	@Override
	public ObjectMessage createObjectMessage() throws JMSException {
		try {
			preInvoke();
			return session.createObjectMessage();
		} finally {
			postInvoke();
		}
	}

	@Override
	public ObjectMessage createObjectMessage(Serializable object)
			throws JMSException {
		try {
			preInvoke();
			// The payload is passed by reference to the provider inside the bracket; whether and
			// when it is copied is up to the provider.
			return session.createObjectMessage(object);
		} finally {
			postInvoke();
		}
	}

	@Override
	public StreamMessage createStreamMessage() throws JMSException {
		try {
			preInvoke();
			return session.createStreamMessage();
		} finally {
			postInvoke();
		}
	}

	@Override
	public TextMessage createTextMessage() throws JMSException {
		try {
			preInvoke();
			return session.createTextMessage();
		} finally {
			postInvoke();
		}
	}

	@Override
	public TextMessage createTextMessage(String text) throws JMSException {
		try {
			preInvoke();
			return session.createTextMessage(text);
		} finally {
			postInvoke();
		}
	}

	@Override
	public boolean getTransacted() throws JMSException {
		try {
			preInvoke();
			return session.getTransacted();
		} finally {
			postInvoke();
		}
	}

	@Override
	public int getAcknowledgeMode() throws JMSException {
		try {
			preInvoke();
			return session.getAcknowledgeMode();
		} finally {
			postInvoke();
		}
	}

	@Override
	public void commit() throws JMSException {
		try {
			preInvoke();
			// commit, rollback and recover are bracketed like every other call. A JMSException
			// from the provider still reaches the caller after postInvoke runs.
			session.commit();
		} finally {
			postInvoke();
		}
	}

	@Override
	public void rollback() throws JMSException {
		try {
			preInvoke();
			session.rollback();
		} finally {
			postInvoke();
		}
	}

	@Override
	public void close() throws JMSException {
		try {
			preInvoke();
			session.close();
		} finally {
			postInvoke();
		}
	}

	@Override
	public void recover() throws JMSException {
		try {
			preInvoke();
			session.recover();
		} finally {
			postInvoke();
		}
	}

	@Override
	public MessageListener getMessageListener() throws JMSException {
		try {
			preInvoke();
			return session.getMessageListener();
		} finally {
			postInvoke();
		}
	}

	@Override
	public void setMessageListener(MessageListener listener)
			throws JMSException {
		try {
			preInvoke();
			// The listener goes to the provider unwrapped, so this class does not bracket its
			// later onMessage calls.
			session.setMessageListener(listener);
		} finally {
			postInvoke();
		}
	}

	@Override
	public void run() {
		// run declares no checked exception, so any runtime exception from the provider passes
		// through after postInvoke.
		try {
			preInvoke();
			session.run();
		} finally {
			postInvoke();
		}
	}

	@Override
	public MessageProducer createProducer(Destination destination)
			throws JMSException {
		MessageProducer messageProducer;
		// The producer is wrapped after postInvoke, so the wrapper is built outside the bracket
		// and is never built when the provider throws. A null result would still be wrapped.
		try {
			preInvoke();
			messageProducer = session.createProducer(destination);
		} finally {
			postInvoke();
		}
		return new WrappedMessageProducer(getClassLoader(), messageProducer);
	}

	@Override
	public MessageConsumer createConsumer(Destination destination)
			throws JMSException {
		MessageConsumer messageConsumer;
		try {
			preInvoke();
			// Same create-then-wrap order as createProducer, applied to each createConsumer
			// overload.
			messageConsumer = session.createConsumer(destination);
		} finally {
			postInvoke();
		}
		return new WrappedMessageConsumer(getClassLoader(), messageConsumer);
	}

	@Override
	public MessageConsumer createConsumer(Destination destination,
			String messageSelector) throws JMSException {
		MessageConsumer messageConsumer;
		try {
			preInvoke();
			messageConsumer = session.createConsumer(destination, messageSelector);
		} finally {
			postInvoke();
		}
		return new WrappedMessageConsumer(getClassLoader(), messageConsumer);
	}

	@Override
	public MessageConsumer createConsumer(Destination destination,
			String messageSelector, boolean noLocal) throws JMSException {
		MessageConsumer messageConsumer;
		try {
			preInvoke();
			// noLocal is forwarded unchanged; its meaning is left to the provider.
			messageConsumer = session.createConsumer(destination, messageSelector, noLocal);
		} finally {
			postInvoke();
		}
		return new WrappedMessageConsumer(getClassLoader(), messageConsumer);
	}

	@Override
	public Queue createQueue(String queueName) throws JMSException {
		try {
			preInvoke();
			// Queue and topic calls return provider destination objects, which can then be passed
			// back into createProducer or createConsumer on this session.
			return session.createQueue(queueName);
		} finally {
			postInvoke();
		}
	}

	@Override
	public Topic createTopic(String topicName) throws JMSException {
		try {
			preInvoke();
			return session.createTopic(topicName);
		} finally {
			postInvoke();
		}
	}

	@Override
	public TopicSubscriber createDurableSubscriber(Topic topic, String name)
			throws JMSException {
		try {
			preInvoke();
			// Unlike createConsumer, this returns the provider's subscriber unwrapped, so receive
			// and listener calls on it are not bracketed.
			return session.createDurableSubscriber(topic, name);
		} finally {
			postInvoke();
		}
	}

	@Override
	public TopicSubscriber createDurableSubscriber(Topic topic, String name,
			String messageSelector, boolean noLocal) throws JMSException {
		try {
			preInvoke();
			return session.createDurableSubscriber(topic, name, messageSelector, noLocal);
		} finally {
			postInvoke();
		}
	}

	@Override
	public QueueBrowser createBrowser(Queue queue) throws JMSException {
		try {
			preInvoke();
			// Browsers are returned unwrapped, so enumerating one runs outside any bracket.
			return session.createBrowser(queue);
		} finally {
			postInvoke();
		}
	}

	@Override
	public QueueBrowser createBrowser(Queue queue, String messageSelector)
			throws JMSException {
		try {
			preInvoke();
			return session.createBrowser(queue, messageSelector);
		} finally {
			postInvoke();
		}
	}

	@Override
	public TemporaryQueue createTemporaryQueue() throws JMSException {
		try {
			preInvoke();
			// Temporary destinations belong to the provider connection, and deleting them later is
			// not bracketed here.
			return session.createTemporaryQueue();
		} finally {
			postInvoke();
		}
	}

	@Override
	public TemporaryTopic createTemporaryTopic() throws JMSException {
		try {
			preInvoke();
			return session.createTemporaryTopic();
		} finally {
			postInvoke();
		}
	}

	@Override
	public void unsubscribe(String name) throws JMSException {
		try {
			preInvoke();
			// The name identifies a durable subscription made earlier on the provider and is
			// forwarded unchanged.
			session.unsubscribe(name);
		} finally {
			postInvoke();
		}
	}

	@Override
	public MessageConsumer createSharedConsumer(Topic topic,
			String sharedSubscriptionName) throws JMSException {
		try {
			preInvoke();
			// The shared, durable and shared durable consumers below are all returned unwrapped,
			// unlike those from createConsumer, so their receive and listener calls are not
			// bracketed.
			return session.createSharedConsumer(topic, sharedSubscriptionName);
		} finally {
			postInvoke();
		}
	}

	@Override
	public MessageConsumer createSharedConsumer(Topic topic,
			String sharedSubscriptionName, String messageSelector)
			throws JMSException {
		try {
			preInvoke();
			return session.createSharedConsumer(topic, sharedSubscriptionName, messageSelector);
		} finally {
			postInvoke();
		}
	}

	@Override
	public MessageConsumer createDurableConsumer(Topic topic, String name)
			throws JMSException {
		try {
			preInvoke();
			return session.createDurableConsumer(topic, name);
		} finally {
			postInvoke();
		}
	}

	@Override
	public MessageConsumer createDurableConsumer(Topic topic, String name,
			String messageSelector, boolean noLocal) throws JMSException {
		try {
			preInvoke();
			return session.createDurableConsumer(topic, name, messageSelector, noLocal);
		} finally {
			postInvoke();
		}
	}

	@Override
	public MessageConsumer createSharedDurableConsumer(Topic topic, String name)
			throws JMSException {
		try {
			preInvoke();
			return session.createSharedDurableConsumer(topic, name);
		} finally {
			postInvoke();
		}
	}

	@Override
	public MessageConsumer createSharedDurableConsumer(Topic topic,
			String name, String messageSelector) throws JMSException {
		try {
			preInvoke();
			return session.createSharedDurableConsumer(topic, name, messageSelector);
		} finally {
			postInvoke();
		}
	}
}
