/*
 * Prepares a journal directly through the store manager: three good records for the "orders"
 * entry, with one record cut in half written between them. It then shuts the store down and boots
 * the server while the target broker is still absent. The test checks that the unreadable record
 * is reported, that the store's start sleeps between delivery attempts, and that once the target
 * starts the three good records arrive in order and only the cut record remains.
 */
package jeus.bridge;

import static jeus.bridge.BridgeTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.TextMessage;

import org.apache.activemq.broker.BrokerService;
import org.junit.Test;

import jeus.bridge.message.IntermediateMessage;
import jeus.bridge.message.IntermediateMessageProperties;
import jeus.bridge.store.JournalIntermediateMessageStore;
import jeus.bridge.store.StoreManager;

/**
 * Journal records left from an earlier run are sent to their entry's target at start, then deleted.
 */
public class RecoveryTest {

	/**
	 * Sets property p and the correlation ID to the same text so each arrival can be matched to
	 * its record.
	 */
	private static void store(Object content, byte type, String property) {
		IntermediateMessageProperties properties = new IntermediateMessageProperties();
		properties.put("p", property);
		properties.setJMSCorrelationID(property);
		IntermediateMessage message = new IntermediateMessage(properties, content, type);
		message.setProcessorName("orders");
		StoreManager.getInstance().getStore().insert(message);
	}

	/** A thread that waits inside the store's start between its tries, rather than spinning. */
	private static boolean recoveryWaits() {
		return Thread.getAllStackTraces().entrySet().stream().anyMatch(thread -> thread.getKey().getState() == Thread.State.TIMED_WAITING
				&& Arrays.stream(thread.getValue()).anyMatch(frame -> frame.getClassName().equals(JournalIntermediateMessageStore.class.getName())
						&& frame.getMethodName().equals("start")));
	}

	@Test
	public void recordsOfAnEarlierRunAreResentAndDeleted() throws Exception {
		File root = new File("target/domains/recovery").getAbsoluteFile();
		// Deletes records left by an earlier run of this test so the counts below start from zero.
		File[] earlierRun = new File(root, "bridge-store/bridge").listFiles();
		for (File file : earlierRun == null ? new File[0] : earlierRun) {
			file.delete();
		}
		// Opens the store on the domain's bridge-store folder before any server boot, so records
		// can be written with no bridge running.
		StoreManager.getInstance().init(new File(root, "bridge-store").getPath());
		store(null, IntermediateMessage.EMPTY_MAGIC, "plain");
		// a record cut short: reported and left in the journal, the records after it are still sent
		IntermediateMessage cut = new IntermediateMessage(new IntermediateMessageProperties(), "cut short", IntermediateMessage.TEXT_MAGIC);
		cut.setProcessorName("orders");
		// Halving the limit cuts the serialized record mid-content. It is written raw through the
		// journal connection as the second record, hence StoreRid[2] below.
		ByteBuffer record = cut.getContentForStore();
		record.limit(record.limit() / 2);
		StoreManager.getInstance().getJournalConnection().insert(new ByteBuffer[] {record});
		store("left text", IntermediateMessage.TEXT_MAGIC, "first");
		store(Collections.singletonMap("k", 5), IntermediateMessage.MAP_MAGIC, "second");
		// Closed so the boot's store start reads these four records afresh.
		StoreManager.getInstance().shutdown(null);
		assertEquals(4, journalRecords(root));

		int port = freePort();
		// No broker is started on targetPort yet, so recovery has nowhere to send.
		int targetPort = freePort();
		BrokerService broker = startBroker(port);
		BrokerService target = null;
		try {
			boot("recovery", connection("a", port, false) + connection("b", targetPort, false), bridge("orders", "a", "A", "b", "B", ""));
			awaitLog("[1308] The journal record StoreRid[2] cannot be read; it is left in the journal.");
			// while the target is down, the start waits between its tries
			long end = System.currentTimeMillis() + 10000;
			while (!recoveryWaits() && System.currentTimeMillis() < end) {
				Thread.sleep(100);
			}
			assertTrue(recoveryWaits());

			target = startBroker(targetPort);
			List<Message> arrived = receiveAll(targetPort, "B", 2000);
			// Three records arrive in the order they were stored. The cut record is skipped, not
			// sent.
			assertEquals(3, arrived.size());
			assertEquals("plain", arrived.get(0).getJMSCorrelationID());
			assertEquals("left text", ((TextMessage) arrived.get(1)).getText());
			assertEquals("first", arrived.get(1).getStringProperty("p"));
			assertEquals(5, ((MapMessage) arrived.get(2)).getInt("k"));
			assertEquals("second", arrived.get(2).getJMSCorrelationID());
			// Only the unreadable record is left.
			assertEquals(1, journalRecords(root));
		} finally {
			broker.stop();
			if (target != null) {
				target.stop();
			}
		}
	}
}
