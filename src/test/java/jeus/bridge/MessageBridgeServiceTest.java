/*
 * Checks that booting the server from a domain config starts the bridge service, that shutting it
 * down stops bridging, and that a config with no bridge entries starts nothing. Both tests share
 * one broker started for the class. The first test uses a classpath that only resolves under
 * jeus.home, checks that the JMS client classes alone get all permissions, moves one message, then
 * shuts down and checks that a later message stays put.
 */
package jeus.bridge;

import static jeus.bridge.BridgeTestSupport.*;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.security.AllPermission;
import java.security.Policy;

import org.apache.activemq.broker.BrokerService;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import jeus.server.Server;

/**
 * The server starts the service from a domain config and stops it.
 */
public class MessageBridgeServiceTest {
	private static int port;

	private static BrokerService broker;

	/**
	 * One broker serves both tests, since each boot names its own domain folder.
	 */
	@BeforeClass
	public static void startBroker() throws Exception {
		port = freePort();
		broker = BridgeTestSupport.startBroker(port);
	}

	@AfterClass
	public static void stopBroker() throws Exception {
		broker.stop();
	}

	@Test
	public void startsConnectsBridgesAndStops() throws Exception {
		// classpath entries that do not exist as given are tried under jeus.home
		System.setProperty("jeus.home", BRIDGE_LIB.getParent());
		// Turns .../target/bridge-lib/activemq-client-5.18.6.jar into
		// bridge-lib/activemq-client-5.18.6.jar, which exists only under jeus.home, the target
		// folder.
		String relative = connection("a", port, false).replace(BRIDGE_LIB.getPath(), "bridge-lib");
		boot("service", relative, bridge("b", "a", "SVC.IN", "a", "SVC.OUT", ""));
		// Matched as a substring, so the folder path matches the logged jar path.
		awaitLog("[1009] Classpath does not exist. try loading classpath with relative path type: " + BRIDGE_LIB.getPath());
		awaitLog("The message bridge server has started");
		// all permissions for the JMS client's classes only, not for all code
		Class<?> client = MessageBridgeServer.getInstance().getBridgeConnection("a").getClassLoader().loadClass("org.apache.activemq.ActiveMQConnectionFactory");
		assertTrue(Policy.getPolicy().implies(client.getProtectionDomain(), new AllPermission()));
		assertFalse(Policy.getPolicy().implies(MessageBridgeServiceTest.class.getProtectionDomain(), new AllPermission()));
		awaitLog("The connection to [tcp://127.0.0.1:" + port + "] established.");
		awaitLog("The store manager has started");

		send(port, "SVC.IN", session -> session.createTextMessage("before stop"));
		// get(0) throws on an empty list, so the test fails if nothing was bridged.
		assertNotNull(receiveAll(port, "SVC.OUT", 500).get(0));

		Server.getInstance().shutdown();
		assertTrue(Server.getInstance().isShutdown());
		assertFalse(MessageBridgeServer.getInstance().getBridgeProcessor("b").isValid());
		send(port, "SVC.IN", session -> session.createTextMessage("after stop"));
		// A message sent after shutdown is not moved to SVC.OUT within a second.
		assertNull(receiveWithinASecond(port, "SVC.OUT"));
	}

	@Test
	public void configWithoutBridgeEntriesStartsNothing() throws Exception {
		// A null bridges argument writes no <bridges> element at all.
		boot("no-entries", connection("a", port, false), null);
		// Checked without waiting, so this message must already be logged when boot returns.
		assertTrue(logged("[1008] The bridge is not initialized for invalid configuration. # of connections: 1, # of entries: 0"));
		assertFalse(logged("[1005]"));
		// No connection is registered when the config holds no entries.
		assertNull(MessageBridgeServer.getInstance().getBridgeConnection("a"));
	}
}
