package jeus.bridge;

import static jeus.bridge.BridgeTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;

import javax.jms.Message;
import javax.jms.TextMessage;

import org.apache.activemq.broker.BrokerService;
import org.junit.Test;

/**
 * Job 3: an entry between two XA connections moves messages in JTA transactions of up to 10.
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
			awaitLog("[1208]");
			Thread.sleep(1500); // several empty receives, each rolled back

			for (int i = 0; i < 25; i++) {
				String text = "m" + i;
				send(sourcePort, "XA.IN", session -> session.createTextMessage(text));
			}
			List<Message> arrived = receiveAll(targetPort, "XA.OUT", 2000);
			assertEquals(25, arrived.size());
			for (int i = 0; i < 25; i++) {
				assertEquals("m" + i, ((TextMessage) arrived.get(i)).getText());
			}
			assertNull(receiveWithinASecond(sourcePort, "XA.IN"));
		} finally {
			source.stop();
			target.stop();
		}
	}
}
