package jeus.bridge;

import static jeus.bridge.BridgeTestSupport.*;
import static org.junit.Assert.assertEquals;

import java.util.List;

import javax.jms.Message;
import javax.jms.TextMessage;

import org.apache.activemq.broker.BrokerService;
import org.junit.Test;

/**
 * Job 4: when the target's JMS server goes away and comes back on the same port, bridging resumes.
 */
public class ReconnectTest {

	@Test
	public void targetServerRestartedOnSamePortGetsTheMessages() throws Exception {
		int sourcePort = freePort();
		int targetPort = freePort();
		BrokerService source = startBroker(sourcePort);
		BrokerService target = startBroker(targetPort);
		try {
			boot("reconnect", connection("a", sourcePort, false) + connection("b", targetPort, false),
					bridge("orders", "a", "A", "b", "B", ""));
			awaitLog("The store manager has started");

			target.stop();
			target.waitUntilStopped();
			awaitLog("[1102] An exception happend from ExceptionListener to the connection [tcp://127.0.0.1:" + targetPort + "]");
			send(sourcePort, "A", session -> session.createTextMessage("while down"));
			awaitLog("[1101] The connection to [tcp://127.0.0.1:" + targetPort + "] failed.");

			target = startBroker(targetPort);
			send(sourcePort, "A", session -> session.createTextMessage("after restart"));
			List<Message> arrived = receiveAll(targetPort, "B", 2000);
			assertEquals(2, arrived.size());
			assertEquals("while down", ((TextMessage) arrived.get(0)).getText());
			assertEquals("after restart", ((TextMessage) arrived.get(1)).getText());
		} finally {
			source.stop();
			target.stop();
		}
	}
}
