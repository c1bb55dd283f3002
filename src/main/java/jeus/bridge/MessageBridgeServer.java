/*
 * Reads a message bridge configuration, builds one connection object per configured connection and
 * one processor per bridge entry, and runs the connections on a shared scheduled thread pool.
 * start calls init, which fills the three maps and prepares the store directory; only when init
 * succeeds does _start install the permission policy, start the store and submit every connection
 * to the pool. Connections report their state through changeConnStatus, which checkConnStatus
 * reads. processorStart and processorStop start or stop all connections together and switch each
 * processor's valid flag. stop reverses startup by stopping connections, shutting the pool down
 * and shutting the store down.
 */
package jeus.bridge;

import static jeus.util.logging.message.ErrorMsgManager.getErrorStringMessage;
import static jeus.util.message.JeusMessage_JMSBridge.*;

import java.io.File;
import java.security.AllPermission;
import java.security.CodeSource;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.security.Policy;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import jeus.bridge.facility.BridgeConnection;
import jeus.bridge.facility.BridgeConnectionStatus;
import jeus.bridge.facility.BridgeDestinationInfo;
import jeus.bridge.facility.BridgeProcessor;
import jeus.bridge.facility.MessageBridgeClassLoader;
import jeus.bridge.facility.XABridgeProcessor;
import jeus.bridge.store.StoreManager;
import jeus.util.logging.JeusLogger;
import jeus.util.properties.JeusBootstrapPropertyValues;
import jeus.xml.binding.jeusDD.BridgeConnectionType;
import jeus.xml.binding.jeusDD.BridgeConnectionsType;
import jeus.xml.binding.jeusDD.BridgeEntriesType;
import jeus.xml.binding.jeusDD.BridgeEntryType;
import jeus.xml.binding.jeusDD.MessageBridgeType;

/**
 * Moves messages from a source destination to a target destination for each configured bridge entry.
 * One connection can be shared by multiple bridge entries.
 */
public class MessageBridgeServer implements Runnable {
	private static final JeusLogger logger = JeusLogger.getLogger(MessageBridgeServer.class);

	public static final long RECONNECT_INTERVAL = 3000L;
	/**
	 * Adaptor names are built as bridge name, DELIMITER, then SOURCE or TARGET, so an entry named
	 * b1 registers "b1:source" and "b1:target".
	 */
	public static final String DELIMITER = ":";
	public static final String SOURCE = "source";
	public static final String TARGET = "target";

	/**
	 * Used as a subdirectory of the MQ journal log directory when the configuration gives no
	 * basedir.
	 */
	private static final String STORE_POSTFIX = "bridge";

	private final Map<String/* bridgeName*/, BridgeProcessor> bridgeProcessorMap = new HashMap<>();
	private final Map<String/* connectionName*/, BridgeConnection> bridgeConnectionMap = new HashMap<>();
	/**
	 * Every connection is entered here as NOT_CONNECTED in initBridgeConnections, and
	 * checkConnStatus reads only this map.
	 */
	private final Map<String/* connectionName*/, BridgeConnectionStatus> connectionStatusMap = new HashMap<>();

	/**
	 * Created only in init when both connection and bridge counts are nonzero, so it stays null
	 * otherwise and stop checks for that.
	 */
	private ScheduledExecutorService executorService;

	private static final MessageBridgeServer instance = new MessageBridgeServer();

	public static MessageBridgeServer getInstance() {
		return instance;
	}

	public ScheduledExecutorService getExecutorService() {
		return executorService;
	}

	/**
	 * params must hold the MessageBridgeType, the MQ journal log directory path and the domain
	 * root path, in that order; _start runs only if init returned true.
	 */
	public static void start(Object[] params) {
		if (instance.init(params)) {
			instance._start();
		}
	}

	private void _start() {
		// The policy is JVM-wide; AllPermissionPolicy captures the policy in force at
		// construction, so code outside the bridge class loaders keeps it.
		Policy.setPolicy(new AllPermissionPolicy());

		try {
			StoreManager.getInstance().start();
			if (logger.isLoggable(_1001_LEVEL)) {
				logger.log(_1001_LEVEL, _1001);
			}
		} catch (Exception e) {
			if (logger.isLoggable(_1002_LEVEL_FINE)) {
				logger.log(_1002_LEVEL, _1002, e);
			} else if (logger.isLoggable(_1002_LEVEL)) {
				logger.log(_1002_LEVEL, _1002);
			}
		}
		run();
	}

	/**
	 * Returns false as soon as any connection is NOT_CONNECTED; with no connections recorded it
	 * returns true.
	 */
	public boolean checkConnStatus() {
		for (BridgeConnectionStatus status : connectionStatusMap.values()) {
			if (status.equals(BridgeConnectionStatus.NOT_CONNECTED)) {
				return false;
			}
		}
		return true;
	}


	/**
	 * put replaces an existing status, and an unknown name adds a new entry that checkConnStatus
	 * then also counts.
	 */
	public void changeConnStatus(String connectionName, BridgeConnectionStatus status) {
		connectionStatusMap.put(connectionName, status);
	}

	public void processorStart() {
		// Connections are started before the processors are marked valid; processorStop stops
		// connections first, then marks processors invalid.
		for (BridgeConnection connection : bridgeConnectionMap.values()) {
			connection.start();
		}

		for (BridgeProcessor processor : bridgeProcessorMap.values()) {
			processor.setValid(true);
		}
	}

	public void processorStop() {
		for (BridgeConnection connection : bridgeConnectionMap.values()) {
			connection.stop();
		}

		for (BridgeProcessor processor : bridgeProcessorMap.values()) {
			processor.setValid(false);
		}
	}

	public static void stop() {
		instance.processorStop();
		// Null when init returned false, since the pool is created only there; shutdownNow
		// interrupts running tasks.
		if (instance.executorService != null) {
			instance.executorService.shutdownNow();
		}

		StoreManager.getInstance().shutdown(null);
	}

	private boolean init(Object[] params) {
		MessageBridgeType config = (MessageBridgeType) params[0];
		String mqJournalLogDirPath = (String) params[1];
		String domainRootPath = (String) params[2];

		int connections = (config.getBridgeConnections() != null) ? config.getBridgeConnections().getConnection().size() : 0;
		int bridges = (config.getBridges() != null) ? config.getBridges().getBridge().size() : 0;

		if (connections != 0 && bridges != 0) {
			// Two threads per connection and per bridge, e.g. 3 connections and 5 bridges give a
			// pool of 16 threads.
			executorService = Executors.newScheduledThreadPool((connections + bridges) * 2);

			String baseDir = config.getBasedir();

			File baseDirFile;
			// No basedir gives journalDir/bridge; a relative basedir is resolved under the domain
			// root, e.g. "store" with root "/d" becomes "/d/store"; an absolute one is kept.
			if (baseDir == null) {
				baseDirFile = new File(mqJournalLogDirPath + File.separator + STORE_POSTFIX);
			} else {
				baseDirFile = new File(baseDir);
				if (!baseDirFile.isAbsolute()) {
					baseDirFile = new File(domainRootPath, baseDir);
				}
			}

			baseDir = baseDirFile.getAbsolutePath();

			initBridgeConnections(config.getBridgeConnections());
			initBridgeEntries(config.getBridges());

			// A failure here is logged and init still returns true, so startup continues.
			try {
				// check the storemanager is accessible or not.
				StoreManager.getInstance().init(baseDir);
			} catch (Exception e) {
				if (logger.isLoggable(_1002_LEVEL_FINE)) {
					logger.log(_1002_LEVEL, _1002, e);
				} else if (logger.isLoggable(_1002_LEVEL)) {
					logger.log(_1002_LEVEL, _1002);
				}
			}
		} else {
			if (logger.isLoggable(_1008_LEVEL)) {
				logger.log(_1008_LEVEL, _1008, connections, bridges);
			}
			// Either count being zero leaves the pool, policy and store untouched.
			return false;
		}

		return true;
	}

	private void initBridgeConnections(BridgeConnectionsType connectionsType) {
		// The caller's context class loader becomes the parent of every connection's loader.
		ClassLoader parent = Thread.currentThread().getContextClassLoader();
		for (BridgeConnectionType connType : connectionsType.getConnection()) {
			String connectionName = connType.getName();

			MessageBridgeClassLoader loader;

			try {
				ArrayList<String> fixedClassPaths = new ArrayList<>();
				for (String classpath : connType.getClasspath()) {
					File file = new File(classpath);
					// A classpath entry that does not exist as given is prefixed with the
					// jeus.home system property, e.g. "lib/x.jar" becomes jeus.home/lib/x.jar; the
					// prefixed path is not checked for existence.
					if (!file.exists()) {
						String relativePath = JeusBootstrapPropertyValues.getSystemProperty("jeus.home") + File.separator + classpath;
						if (logger.isLoggable(_1009_LEVEL)) {
							logger.log(_1009_LEVEL, _1009, relativePath);
						}
						fixedClassPaths.add(relativePath);
						continue;
					}
					fixedClassPaths.add(classpath);
				}
				loader = new MessageBridgeClassLoader(fixedClassPaths.toArray(new String[fixedClassPaths.size()]), parent);
			} catch (NullPointerException e) {
				if (logger.isLoggable(_1007_LEVEL)) {
					logger.log(_1007_LEVEL, _1007, e);
				}
				throw new IllegalArgumentException(getErrorStringMessage(_10005));
			}

			BridgeConnection bridgeConnection = new BridgeConnection(connectionName, loader, connType);
			// A repeated connection name replaces the earlier connection and its status entry.
			bridgeConnectionMap.put(connectionName, bridgeConnection);

			connectionStatusMap.put(connectionName, BridgeConnectionStatus.NOT_CONNECTED);
		}

		if (logger.isLoggable(_1003_LEVEL)) {
			logger.log(_1003_LEVEL, _1003);
		}
	}

	private void initBridgeEntries(BridgeEntriesType config) {
		for (BridgeEntryType entryType : config.getBridge()) {
			// Each entry's source and target must name a connection created in
			// initBridgeConnections, because getBridgeConnection returns null for any other name.
			BridgeDestinationInfo sourceInfo = new BridgeDestinationInfo(entryType.getSource());
			BridgeDestinationInfo targetInfo = new BridgeDestinationInfo(entryType.getTarget());

			// register adaptor name.
			getBridgeConnection(sourceInfo.getConnectionName()).registerAdaptorName(entryType.getName() + DELIMITER + SOURCE);
			getBridgeConnection(targetInfo.getConnectionName()).registerAdaptorName(entryType.getName() + DELIMITER + TARGET);

			String messageSelector = entryType.getMessageSelector();
			long timeout = entryType.getTimeout();
			BridgeProcessor processor;
			// The XA processor is chosen only when both sides support XA, and only it receives the
			// configured timeout.
			if (getBridgeConnection(sourceInfo.getConnectionName()).isXaSupport() && getBridgeConnection(targetInfo.getConnectionName()).isXaSupport()) {
				processor = new XABridgeProcessor(entryType.getName(), sourceInfo, targetInfo, messageSelector, timeout);
			} else {
				processor = new BridgeProcessor(entryType.getName(), sourceInfo, targetInfo, messageSelector);
			}
			// A repeated bridge name replaces the earlier processor.
			bridgeProcessorMap.put(entryType.getName(), processor);
		}

		if (logger.isLoggable(_1004_LEVEL)) {
			logger.log(_1004_LEVEL, _1004);
		}
	}

	public void run() {
		// Only connections are submitted to the pool here; processors are not scheduled by this
		// method.
		for (BridgeConnection bridgeConnection : bridgeConnectionMap.values()) {
			executorService.submit(bridgeConnection);
		}

		if (logger.isLoggable(_1005_LEVEL)) {
			logger.log(_1005_LEVEL, _1005);
		}
	}

	public BridgeProcessor getBridgeProcessor(String processorName) {
		return bridgeProcessorMap.get(processorName);
	}

	public BridgeConnection getBridgeConnection(String connectionName) {
		return bridgeConnectionMap.get(connectionName);
	}

	/**
	 * Grants all permissions to the classes of the connections' class loaders (the JMS clients);
	 * all other code keeps the policy that was in force before.
	 */
	private class AllPermissionPolicy extends Policy {
		/**
		 * Evaluated when the policy object is built in _start, before Policy.setPolicy, so it
		 * holds the policy that was active then.
		 */
		private final Policy previous = Policy.getPolicy();

		/**
		 * Nothing is cached here, so there is nothing to reload.
		 */
		public void refresh() {
		}

		/**
		 * A CodeSource carries no class loader, so these lookups always go to the previous policy.
		 */
		public PermissionCollection getPermissions(CodeSource codesource) {
			return previous.getPermissions(codesource);
		}

		/**
		 * Checks for the specified permission.
		 *
		 * @param domain a ProtectionDomain (classes from same codesource)
		 * @param permission a Permission object.
		 * @return true for the classes of a connection's class loader, else what the previous policy says
		 */
		public boolean implies(ProtectionDomain domain, Permission permission) {
			// The class loader test short-circuits, so the previous policy is consulted only for
			// classes outside the bridge loaders.
			return domain.getClassLoader() instanceof MessageBridgeClassLoader || previous.implies(domain, permission);
		}

		public PermissionCollection getPermissions(ProtectionDomain domain) {
			if (!(domain.getClassLoader() instanceof MessageBridgeClassLoader)) {
				return previous.getPermissions(domain);
			}

			// A new collection holding AllPermission is built on every call for bridge-loader
			// domains.
			PermissionCollection pc = new Permissions();

			pc.add(new AllPermission());

			return pc;
		}
	}
}
