/*
 * Both tests share one server booted once with a non-XA entry and an XA entry. They stop one
 * broker, wait for the connection-failure logs, start a fresh broker on the same port, and check
 * that messages sent around the outage arrive. The broker fields are reassigned on restart so the
 * class teardown stops whichever instance is current.
 */
package jeus.bridge;

import static jeus.bridge.BridgeTestSupport.*;
import static org.junit.Assert.assertEquals;

import java.util.List;

import javax.jms.Message;
import javax.jms.TextMessage;

import org.apache.activemq.broker.BrokerService;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * When a JMS server goes away and comes back on the same port, bridging resumes.
 * A non-XA entry and an XA entry run between the same two servers, as in example/domain.xml.
 */
public class ReconnectTest {
	private static int sourcePort;

	private static int targetPort;

	private static BrokerService source;

	private static BrokerService target;

	@BeforeClass
	public static void bootBetweenTwoServers() throws Exception {
		sourcePort = freePort();
		targetPort = freePort();
		source = startBroker(sourcePort);
		target = startBroker(targetPort);
		// Four connections, a plain and an XA one to each broker, feed the two entries.
		boot("reconnect", connection("a", sourcePort, false) + connection("b", targetPort, false)
				+ connection("xa-a", sourcePort, true) + connection("xa-b", targetPort, true),
				bridge("orders", "a", "A", "b", "B", "") + bridge("payments", "xa-a", "XA.A", "xa-b", "XA.B", "<timeout>300</timeout>"));
		awaitLog("The store manager has started");
	}

	@AfterClass
	public static void stopServers() throws Exception {
		source.stop();
		target.stop();
	}

	@Test
	public void targetServerRestartedOnSamePortGetsTheMessages() throws Exception {
		// Waiting for the broker to stop fully before expecting the exception-listener log.
		target.stop();
		target.waitUntilStopped();
		awaitLog("[1102] An exception happend from ExceptionListener to the connection [tcp://127.0.0.1:" + targetPort + "]");
		// Sent while the target is down, so the entry cannot deliver it until the target returns.
		send(sourcePort, "A", session -> session.createTextMessage("while down"));
		awaitLog("[1101] The connection to [tcp://127.0.0.1:" + targetPort + "] failed.");

		// The new broker starts with empty queues, so both messages counted below must come
		// through the bridge.
		target = startBroker(targetPort);
		send(sourcePort, "A", session -> session.createTextMessage("after restart"));
		List<Message> arrived = receiveAll(targetPort, "B", 2000);
		// Both arrive, in the order sent.
		assertEquals(2, arrived.size());
		assertEquals("while down", ((TextMessage) arrived.get(0)).getText());
		assertEquals("after restart", ((TextMessage) arrived.get(1)).getText());
	}

	@Test
	public void xaSourceServerRestartedOnSamePortGetsTheMessagesOnce() throws Exception {
		source.stop();
		source.waitUntilStopped();
		awaitLog("[1102] An exception happend from ExceptionListener to the connection [tcp://127.0.0.1:" + sourcePort + "]");

		// The XA source broker restarts empty, so only messages sent after the restart can arrive.
		source = startBroker(sourcePort);
		for (int i = 0; i < 3; i++) {
			String text = "after restart " + i;
			send(sourcePort, "XA.A", session -> session.createTextMessage(text));
		}
		List<Message> arrived = receiveAll(targetPort, "XA.B", 2000);
		// A count of exactly three shows that none of the messages was delivered twice.
		assertEquals(3, arrived.size());
		assertEquals("after restart 0", ((TextMessage) arrived.get(0)).getText());
	}
}
