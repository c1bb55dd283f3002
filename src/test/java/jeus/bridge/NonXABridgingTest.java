/*
 * Boots one non-XA entry with a selector between two brokers and sends six red messages, one of
 * each JMS kind, plus one blue message. The test then checks that exactly the six red ones arrive
 * with their properties, correlation IDs, types and bodies, and that the blue one is still on the
 * source queue. A second entry with an unknown source name is configured alongside to show that it
 * does not stop the first.
 */
package jeus.bridge;

import static jeus.bridge.BridgeTestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;

import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.command.ActiveMQMessage;
import org.junit.Test;

/**
 * A non-XA entry moves every message kind with its headers and properties, filtered by its selector,
 * and leaves no record in the journal.
 */
public class NonXABridgingTest {

	@Test
	public void everyKindArrivesOnceAndTheSelectorHoldsBackTheRest() throws Exception {
		int sourcePort = freePort();
		int targetPort = freePort();
		BrokerService source = startBroker(sourcePort);
		BrokerService target = startBroker(targetPort);
		try {
			// The replace swaps only the misnamed entry's source destination, leaving its target
			// as dynamicQueues/Y.
			java.io.File root = boot("non-xa", connection("a", sourcePort, false) + connection("b", targetPort, false),
					bridge("orders", "a", "A", "b", "B", "<message-selector>color = 'red'</message-selector>")
							// an entry whose source name the JNDI provider does not know leaves the others bridging
							+ bridge("misnamed", "a", "X", "b", "Y", "").replace("dynamicQueues/X", "NO.SUCH.NAME"));
			awaitLog("The store manager has started");

			// The position in this list is the n property each message carries, and assertBody
			// switches on it to know which body to expect.
			List<BridgeTestSupport.MessageMaker> makers = Arrays.asList(
					session -> session.createTextMessage("text body"),
					session -> {
						MapMessage map = session.createMapMessage();
						map.setInt("int", 7);
						map.setString("string", "s");
						map.setDouble("double", 2.5);
						return map;
					},
					session -> {
						BytesMessage bytes = session.createBytesMessage();
						bytes.writeBytes(new byte[] {1, 2, 3, (byte) 250});
						return bytes;
					},
					session -> {
						StreamMessage stream = session.createStreamMessage();
						stream.writeString("one");
						stream.writeInt(2);
						stream.writeBoolean(true);
						return stream;
					},
					session -> session.createObjectMessage(new ArrayList<>(Arrays.asList("x", 3))),
					session -> session.createMessage());
			for (int i = 0; i < makers.size(); i++) {
				// A copy of i that is effectively final, so the lambda can capture it.
				int n = i;
				send(sourcePort, "A", session -> {
					Message message = makers.get(n).create(session);
					message.setStringProperty("color", "red");
					message.setIntProperty("n", n);
					message.setJMSCorrelationID("corr-" + n);
					message.setJMSType("type-" + n);
					return message;
				});
			}
			// No n, correlation or type is set here. The selector alone must hold it back.
			send(sourcePort, "A", session -> {
				Message message = session.createTextMessage("blue");
				message.setStringProperty("color", "blue");
				return message;
			});

			List<Message> arrived = receiveAll(targetPort, "B", 2000);
			// Six messages, one per maker. The blue one is not among them.
			assertEquals(6, arrived.size());
			for (Message message : arrived) {
				// Arrival order is not asserted. The n property picks the expected body instead.
				int n = message.getIntProperty("n");
				assertEquals("red", message.getStringProperty("color"));
				assertEquals("corr-" + n, message.getJMSCorrelationID());
				assertEquals("type-" + n, message.getJMSType());
				assertBody(n, message);
			}
			// The blue message is still on the source queue, unconsumed by the bridge.
			assertEquals("blue", ((TextMessage) receiveWithinASecond(sourcePort, "A")).getText());
			assertEquals(0, journalRecords(root));
		} finally {
			source.stop();
			target.stop();
		}
	}

	private static void assertBody(int n, Message message) throws JMSException {
		switch (n) {
			case 0:
				assertEquals("text body", ((TextMessage) message).getText());
				break;
			case 1:
				MapMessage map = (MapMessage) message;
				// getObject must return an Integer, so the map keeps each value's type and does
				// not turn it into a string.
				assertEquals(7, map.getObject("int"));
				assertEquals("s", map.getObject("string"));
				assertEquals(2.5, map.getObject("double"));
				break;
			case 2:
				byte[] bytes = new byte[4];
				// readBytes returns the count read, 4. Byte 250 comes back as the same signed
				// byte, -6.
				assertEquals(4, ((BytesMessage) message).readBytes(bytes));
				assertArrayEquals(new byte[] {1, 2, 3, (byte) 250}, bytes);
				break;
			case 3:
				StreamMessage stream = (StreamMessage) message;
				// Stream values come back with their written types and in their written order.
				assertEquals("one", stream.readObject());
				assertEquals(2, stream.readObject());
				assertEquals(true, stream.readObject());
				break;
			case 4:
				assertEquals(Arrays.asList("x", 3), ((ObjectMessage) message).getObject());
				break;
			default:
				// A plain message must arrive as the base message class, not as one of the
				// body-carrying subtypes.
				assertEquals(ActiveMQMessage.class, message.getClass());
		}
	}
}
