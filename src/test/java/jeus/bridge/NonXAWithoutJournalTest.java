package jeus.bridge;

import static jeus.bridge.BridgeTestSupport.*;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.jms.Message;
import javax.jms.TextMessage;

import org.apache.activemq.broker.BrokerService;
import org.junit.Test;

/**
 * Non-XA bridging on its error path: when the journal cannot be created (1002), a non-XA entry bridges without it.
 * A class of its own, since the server is booted once a test JVM.
 */
public class NonXAWithoutJournalTest {

	@Test
	public void journalThatCannotBeCreatedLeavesTheEntryBridging() throws Exception {
		File root = new File("target/domains/without-journal").getAbsoluteFile();
		// The folder is made first so that the bridge-store file can be written. boot's mkdirs
		// later leaves that file in place.
		root.mkdirs();
		Files.write(new File(root, "bridge-store").toPath(), new byte[0]); // a file where the journal's folder goes
		int port = freePort();
		BrokerService broker = startBroker(port);
		try {
			// The journal's folder is a file, so the store manager fails with 1002 while the entry
			// still starts.
			boot("without-journal", connection("a", port, false), bridge("orders", "a", "A", "a", "B", ""));
			awaitLog("[1002] Initializing/starting the store manager for message bridging failed.");

			send(port, "A", session -> {
				Message message = session.createTextMessage("no journal");
				message.setStringProperty("p", "kept");
				return message;
			});
			List<Message> arrived = receiveAll(port, "B", 2000);
			// Exactly one arrives, with its body and property intact.
			assertEquals(1, arrived.size());
			assertEquals("no journal", ((TextMessage) arrived.get(0)).getText());
			assertEquals("kept", arrived.get(0).getStringProperty("p"));
		} finally {
			broker.stop();
		}
	}
}
