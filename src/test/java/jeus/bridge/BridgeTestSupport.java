/*
 * Shared fixture for the bridge tests. It starts in-memory ActiveMQ brokers on free loopback
 * ports, builds the domain.xml fragments for connections and bridge entries, and boots the server
 * on them. It also captures every message published under the "jeus" logger so tests can wait for
 * log text. A typical test calls freePort and startBroker, then boot with strings from connection
 * and bridge, then awaitLog, then send and receiveAll, each over its own short-lived plain JMS
 * connection. The captured log is one static list for the whole JVM, so text logged by an earlier
 * boot stays searchable.
 */
package jeus.bridge;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;

import jeus.server.Server;

/**
 * Embedded ActiveMQ brokers on 127.0.0.1, domain configs, the bridge's log, and a plain JMS client.
 */
public class BridgeTestSupport {
	static {
		// Runs before any ActiveMQ client class is used, so ObjectMessages whose bodies are
		// java.lang or java.util types, such as the lists and maps the tests send, can be
		// deserialized.
		System.setProperty("org.apache.activemq.SERIALIZABLE_PACKAGES", "java.lang,java.util");
	}

	/**
	 * Folder holding the client jars that connection() puts on each bridge connection's classpath.
	 * It is absolute so the paths written into domain.xml do not depend on where the server
	 * resolves relative paths.
	 */
	public static final File BRIDGE_LIB = new File("target/bridge-lib").getAbsoluteFile();

	/**
	 * The static reference keeps this logger, and with it the level and handler set below, from
	 * being garbage collected and replaced by a fresh logger.
	 */
	private static final Logger jeusLogger = Logger.getLogger("jeus");

	/**
	 * Raw message text of each captured record, in arrival order. It is never cleared.
	 */
	private static final List<String> log = new ArrayList<>();

	static {
		jeusLogger.setLevel(Level.FINEST);
		// Stores getMessage(), the unformatted text, so tests match on the literal message
		// strings.
		jeusLogger.addHandler(new Handler() {
			public void publish(LogRecord record) {
				// Bridge threads publish while test threads read, so every access locks the list
				// itself.
				synchronized (log) {
					log.add(record.getMessage());
				}
			}

			public void flush() {
			}

			public void close() {
			}
		});
	}

	public static int freePort() throws IOException {
		// Port 0 lets the OS choose. The socket closes on return, so the port is only probably
		// still free when a broker binds it.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/**
	 * The name includes the port so several brokers can share the JVM. With persistence off, a
	 * broker restarted on the same port starts with empty queues. waitUntilStarted makes the
	 * connector accept clients before this returns.
	 */
	public static BrokerService startBroker(int port) throws Exception {
		BrokerService broker = new BrokerService();
		broker.setBrokerName("broker" + port);
		broker.setPersistent(false);
		broker.setUseJmx(false);
		broker.addConnector("tcp://127.0.0.1:" + port);
		broker.start();
		broker.waitUntilStarted();
		return broker;
	}

	/**
	 * xa selects both the JNDI name of the factory to look up and the xa-support flag. The
	 * provider URL is the broker's own TCP address.
	 */
	public static String connection(String name, int port, boolean xa) {
		return "<connection><name>" + name + "</name>"
				+ "<classpath>" + new File(BRIDGE_LIB, "activemq-client-5.18.6.jar") + "</classpath>"
				+ "<classpath>" + new File(BRIDGE_LIB, "hawtbuf-1.11.jar") + "</classpath>"
				+ "<jndi-provider-url>tcp://127.0.0.1:" + port + "</jndi-provider-url>"
				+ "<jndi-initial-context-factory>org.apache.activemq.jndi.ActiveMQInitialContextFactory</jndi-initial-context-factory>"
				+ "<connection-factory>" + (xa ? "XAConnectionFactory" : "ConnectionFactory") + "</connection-factory>"
				+ "<xa-support>" + xa + "</xa-support></connection>";
	}

	/**
	 * extra is inserted right after the name, e.g. a message-selector or timeout element. The
	 * dynamicQueues/ prefix makes ActiveMQ's JNDI context hand back a queue with that name.
	 */
	public static String bridge(String name, String source, String sourceQueue, String target, String targetQueue, String extra) {
		return "<bridge><name>" + name + "</name>" + extra
				+ "<source><connection-name>" + source + "</connection-name><type>queue</type><destination>dynamicQueues/" + sourceQueue + "</destination></source>"
				+ "<target><connection-name>" + target + "</connection-name><type>queue</type><destination>dynamicQueues/" + targetQueue + "</destination></target></bridge>";
	}

	/**
	 * Writes domain.xml into a new folder under target/ (the domain root) and boots the server on it.
	 */
	public static File boot(String name, String connections, String bridges) throws Exception {
		File root = new File("target/domains/" + name).getAbsoluteFile();
		root.mkdirs();
		File domain = new File(root, "domain.xml");
		// journalRecords expects the relative basedir under the domain root, in
		// root/bridge-store/bridge. A null bridges drops the <bridges> element entirely.
		String xml = "<domain><resources><message-bridge><basedir>bridge-store</basedir>"
				+ "<bridge-connections>" + connections + "</bridge-connections>"
				+ (bridges == null ? "" : "<bridges>" + bridges + "</bridges>")
				+ "</message-bridge></resources></domain>";
		Files.write(domain.toPath(), xml.getBytes(StandardCharsets.UTF_8));
		// Bridges connect after this returns, so callers wait on log text before sending.
		Server.getInstance().boot(domain);
		return root;
	}

	public static List<String> log() {
		synchronized (log) {
			// Returns a copy so callers can stream it while the handler keeps appending.
			return new ArrayList<>(log);
		}
	}

	public static boolean logged(String text) {
		return log().stream().anyMatch(line -> line.contains(text));
	}

	public static void awaitLog(String text) throws InterruptedException {
		// Polls every 100 ms for up to 30 s, then asserts, so a timeout fails with the missing
		// text in its message.
		long end = System.currentTimeMillis() + 30000;
		while (!logged(text) && System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
		assertTrue("not logged: " + text, logged(text));
	}

	/** Records still in the journal of the domain at root. */
	public static int journalRecords(File root) {
		// list() returns null when the folder does not exist, which counts as zero records.
		String[] records = new File(root, "bridge-store/bridge").list((dir, file) -> file.endsWith(".rec"));
		return records == null ? 0 : records.length;
	}

	public static Connection connect(int port) throws JMSException {
		Connection connection = new ActiveMQConnectionFactory("tcp://127.0.0.1:" + port).createConnection();
		// A connection delivers nothing to its consumers until started.
		connection.start();
		return connection;
	}

	public interface MessageMaker {
		Message create(Session session) throws JMSException;
	}

	/**
	 * The message is built by the caller on this session. The connection closes in finally even
	 * when the maker throws.
	 */
	public static void send(int port, String queue, MessageMaker maker) throws JMSException {
		Connection connection = connect(port);
		try {
			Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			MessageProducer producer = session.createProducer(session.createQueue(queue));
			producer.send(maker.create(session));
		} finally {
			connection.close();
		}
	}

	/** Receives until the queue stays empty for wait ms (the first message may take up to 30 s). */
	public static List<Message> receiveAll(int port, String queue, long wait) throws JMSException {
		List<Message> messages = new ArrayList<>();
		Connection connection = connect(port);
		try {
			Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			MessageConsumer consumer = session.createConsumer(session.createQueue(queue));
			// The first wait is at least 30 s because the bridge may still be connecting. For
			// example, wait=2000 waits up to 30000 ms for the first message, then 2000 ms for each
			// next one, and stops at the first null. AUTO_ACKNOWLEDGE removes what is received.
			Message message = consumer.receive(Math.max(wait, 30000));
			while (message != null) {
				messages.add(message);
				message = consumer.receive(wait);
			}
		} finally {
			connection.close();
		}
		return messages;
	}

	public static Message receiveWithinASecond(int port, String queue) throws JMSException {
		Connection connection = connect(port);
		try {
			Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			// Returns null if nothing arrives within 1000 ms. A message that is received is
			// consumed.
			return session.createConsumer(session.createQueue(queue)).receive(1000);
		} finally {
			connection.close();
		}
	}
}
