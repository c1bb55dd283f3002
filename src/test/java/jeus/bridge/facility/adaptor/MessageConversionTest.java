/*
 * Boots a single bridge entry only to get its target adaptor, whose class loader and createMessage
 * are used directly. roundTrip stamps common properties on a JMS message, converts it, rebuilds
 * the intermediate message from its journal-record buffer, checks the type byte and entry name,
 * then recreates the message on the target and checks the properties again. The test runs this for
 * all six message kinds and checks each body, including a bytes payload larger than the buffers
 * involved.
 */
package jeus.bridge.facility.adaptor;

import static jeus.bridge.BridgeTestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;

import org.apache.activemq.broker.BrokerService;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import jeus.bridge.MessageBridgeServer;
import jeus.bridge.message.IntermediateMessage;
import jeus.bridge.util.MessageConverter;

/**
 * The rules non-XA bridging rests on: each JMS message kind becomes an intermediate message, survives its journal
 * record, and is made again on the target's session by AbstractAdaptor.createMessage.
 */
public class MessageConversionTest {
	private static int port;

	private static BrokerService broker;

	private static AbstractAdaptor target;

	private static Connection client;

	private static Session session;

	@BeforeClass
	public static void startBridge() throws Exception {
		port = freePort();
		broker = startBroker(port);
		boot("conversion", connection("a", port, false), bridge("orders", "a", "IN", "a", "OUT", ""));
		awaitLog("The store manager has started");
		// The cast gives access to the adaptor's class loader and createMessage.
		target = (AbstractAdaptor) MessageBridgeServer.getInstance().getBridgeProcessor("orders").getTarget();
		client = connect(port);
		session = client.createSession(false, Session.AUTO_ACKNOWLEDGE);
	}

	@AfterClass
	public static void stop() throws Exception {
		client.close();
		broker.stop();
	}

	/** Converts, writes and reads back the journal record, and makes the message again on the target. */
	private static Message roundTrip(Message original, byte expectedType) throws Exception {
		// The same two properties and two headers go on every kind, and roundTrip checks them on
		// the result.
		original.setStringProperty("string", "s");
		original.setIntProperty("int", 5);
		original.setJMSCorrelationID("corr");
		original.setJMSType("type");
		if (original instanceof BytesMessage) {
			((BytesMessage) original).reset(); // readable as received (a property set on it in read mode clears its body)
		}
		ClassLoader loader = target.getClassLoader();
		// The target's loader serves as both loader arguments, matching an entry whose source and
		// target are the same connection.
		IntermediateMessage converted = MessageConverter.convertMessage(loader, loader, original);
		converted.setProcessorName("orders");
		// Rebuilding from getContentForStore reads the message back exactly as a stored journal
		// record would be read.
		IntermediateMessage read = new IntermediateMessage(null, converted.getContentForStore());
		assertEquals(expectedType, read.getType());
		assertEquals("orders", read.getProcessorName());

		Message made = target.createMessage(read);
		assertEquals("s", made.getStringProperty("string"));
		assertEquals(5, made.getIntProperty("int"));
		assertEquals("corr", made.getJMSCorrelationID());
		assertEquals("type", made.getJMSType());
		return made;
	}

	@Test
	public void everyKindSurvivesConversionJournalRecordAndCreation() throws Exception {
		assertEquals("text", ((TextMessage) roundTrip(session.createTextMessage("text"), IntermediateMessage.TEXT_MAGIC)).getText());

		MapMessage map = session.createMapMessage();
		// 2^40 does not fit in an int, so the value must come back as a Long.
		map.setLong("long", 1L << 40);
		map.setBoolean("boolean", true);
		map.setBytes("bytes", new byte[] {9});
		MapMessage madeMap = (MapMessage) roundTrip(map, IntermediateMessage.MAP_MAGIC);
		assertEquals(1L << 40, madeMap.getObject("long"));
		assertEquals(true, madeMap.getObject("boolean"));
		assertArrayEquals(new byte[] {9}, madeMap.getBytes("bytes"));

		// larger than the first buffer of the journal record and of the converter's read buffer
		byte[] payload = new byte[3000];
		Arrays.fill(payload, (byte) 7);
		BytesMessage bytes = session.createBytesMessage();
		bytes.writeBytes(payload);
		BytesMessage madeBytes = (BytesMessage) roundTrip(bytes, IntermediateMessage.BYTES_MAGIC);
		// The recreated message must be reset to read mode before reading.
		madeBytes.reset();
		// One byte larger than the payload, so a return of 3000 shows that no extra bytes came
		// through.
		byte[] read = new byte[3001];
		assertEquals(3000, madeBytes.readBytes(read));
		assertArrayEquals(payload, Arrays.copyOf(read, 3000));

		StreamMessage stream = session.createStreamMessage();
		stream.writeShort((short) 3);
		stream.writeChar('c');
		stream.writeFloat(1.5f);
		StreamMessage madeStream = (StreamMessage) roundTrip(stream, IntermediateMessage.STREAM_MAGIC);
		madeStream.reset();
		// readObject must return a Short, a Character and a Float, not widened types.
		assertEquals((short) 3, madeStream.readObject());
		assertEquals('c', madeStream.readObject());
		assertEquals(1.5f, madeStream.readObject());

		HashMap<String, Integer> object = new HashMap<>(Map.of("k", 1));
		assertEquals(object, ((ObjectMessage) roundTrip(session.createObjectMessage(object), IntermediateMessage.OBJECT_MAGIC)).getObject());

		// An empty message has no body, so only the type byte, properties and headers are checked.
		roundTrip(session.createMessage(), IntermediateMessage.EMPTY_MAGIC);
	}
}
