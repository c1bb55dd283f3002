/*
 * Covers two things about XA entries. First, after a stretch of idle, rolled-back receives, 25
 * messages cross from one broker to another exactly once and in order. Second, a wrapped consumer
 * restores the calling thread's own context class loader even when another thread closes it during
 * a receive. The second test needs no broker: a proxy consumer blocks in receive until close is
 * called.
 */
package jeus.bridge;

import static jeus.bridge.BridgeTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.TextMessage;

import org.apache.activemq.broker.BrokerService;
import org.junit.Test;

import jeus.bridge.wrapper.WrappedMessageConsumer;

/**
 * An entry between two XA connections moves messages in JTA transactions of up to 10, and the wrapped
 * JMS calls of its receive loop give each thread its own context class loader back.
 */
public class XABridgingTest {

	@Test
	public void afterIdleRollbacksMoreThanOneBatchArrivesOnceInOrder() throws Exception {
		int sourcePort = freePort();
		int targetPort = freePort();
		BrokerService source = startBroker(sourcePort);
		BrokerService target = startBroker(targetPort);
		try {
			boot("xa", connection("a", sourcePort, true) + connection("b", targetPort, true),
					bridge("payments", "a", "XA.IN", "b", "XA.OUT", "<timeout>300</timeout>"));
			// Waiting on log message 1208 as the sign that the entry is running.
			awaitLog("[1208]");
			Thread.sleep(1500); // several empty receives, each rolled back

			// 25 messages need three transactions of at most ten: 10, 10, then 5.
			for (int i = 0; i < 25; i++) {
				String text = "m" + i;
				send(sourcePort, "XA.IN", session -> session.createTextMessage(text));
			}
			List<Message> arrived = receiveAll(targetPort, "XA.OUT", 2000);
			assertEquals(25, arrived.size());
			for (int i = 0; i < 25; i++) {
				assertEquals("m" + i, ((TextMessage) arrived.get(i)).getText());
			}
			// Nothing is left on the source queue, so every message was committed there too.
			assertNull(receiveWithinASecond(sourcePort, "XA.IN"));
		} finally {
			source.stop();
			target.stop();
		}
	}

	@Test
	public void aReceiveThatAnotherThreadOverlapsGetsItsOwnContextClassLoaderBack() throws Exception {
		CountDownLatch receiving = new CountDownLatch(1);
		CountDownLatch closed = new CountDownLatch(1);
		// receive blocks until close is called on another thread, which forces the two wrapped
		// calls to overlap. Every method returns null.
		MessageConsumer provider = (MessageConsumer) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {MessageConsumer.class},
				(proxy, method, args) -> {
					if (method.getName().equals("receive")) {
						receiving.countDown();
						closed.await();
					} else if (method.getName().equals("close")) {
						closed.countDown();
					}
					return null;
				});
		// The wrapper gets its own empty loader, distinct from the receiver thread's loader.
		WrappedMessageConsumer consumer = new WrappedMessageConsumer(new URLClassLoader(new URL[0]), provider);
		ClassLoader receiverLoader = new URLClassLoader(new URL[0]);
		AtomicReference<ClassLoader> afterReceive = new AtomicReference<>();
		Thread receiver = new Thread(() -> {
			try {
				consumer.receive(1000);
			} catch (JMSException e) {
			}
			afterReceive.set(Thread.currentThread().getContextClassLoader());
		});
		receiver.setContextClassLoader(receiverLoader);
		receiver.start();
		// Close only after the receive is inside the provider.
		receiving.await();
		consumer.close(); // on this thread, while the receive waits
		receiver.join();
		// After the overlapping close, the receiver must have its own loader back, not the
		// wrapper's.
		assertSame(receiverLoader, afterReceive.get());
	}
}
