package jeus.bridge;

import static jeus.bridge.BridgeTestSupport.*;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Collections;
import java.util.List;

import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.TextMessage;

import org.apache.activemq.broker.BrokerService;
import org.junit.Test;

import jeus.bridge.message.IntermediateMessage;
import jeus.bridge.message.IntermediateMessageProperties;
import jeus.bridge.store.StoreManager;

/**
 * Job 5: journal records left from an earlier run are sent to their entry's target at start, then deleted.
 */
public class RecoveryTest {

	private static void store(Object content, byte type, String property) {
		IntermediateMessageProperties properties = new IntermediateMessageProperties();
		properties.put("p", property);
		properties.setJMSCorrelationID(property);
		IntermediateMessage message = new IntermediateMessage(properties, content, type);
		message.setProcessorName("orders");
		StoreManager.getInstance().getStore().insert(message);
	}

	@Test
	public void recordsOfAnEarlierRunAreResentAndDeleted() throws Exception {
		File root = new File("target/domains/recovery").getAbsoluteFile();
		StoreManager.getInstance().init(new File(root, "bridge-store").getPath());
		store(null, IntermediateMessage.EMPTY_MAGIC, "plain");
		store("left text", IntermediateMessage.TEXT_MAGIC, "first");
		store(Collections.singletonMap("k", 5), IntermediateMessage.MAP_MAGIC, "second");
		StoreManager.getInstance().shutdown(null);
		assertEquals(3, journalRecords(root));

		int port = freePort();
		BrokerService broker = startBroker(port);
		try {
			boot("recovery", connection("a", port, false), bridge("orders", "a", "A", "a", "B", ""));
			List<Message> arrived = receiveAll(port, "B", 2000);
			assertEquals(3, arrived.size());
			assertEquals("plain", arrived.get(0).getJMSCorrelationID());
			assertEquals("left text", ((TextMessage) arrived.get(1)).getText());
			assertEquals("first", arrived.get(1).getStringProperty("p"));
			assertEquals(5, ((MapMessage) arrived.get(2)).getInt("k"));
			assertEquals("second", arrived.get(2).getJMSCorrelationID());
			assertEquals(0, journalRecords(root));
		} finally {
			broker.stop();
		}
	}
}
