package jeus.server;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import jeus.bridge.MessageBridgeService;
import jeus.descriptor.JEUSConfigurationRoot;
import jeus.util.JeusException;
import jeus.util.server.ServerContext;

/**
 * Stand-in for the JEUS server (jeus.server.Server), the host program of the message bridge service.
 * <code>java jeus.server.Server DOMAIN.xml</code> reads that domain config, starts
 * {@link MessageBridgeService} as JEUS does at boot, and serves until the JVM is stopped (Ctrl-C, SIGTERM);
 * then it marks itself shut down and stops the service. The domain root is the config's folder.
 */
public class Server {
	private static final Server instance = new Server();

	private volatile boolean shutdown;

	private ServerContext runtimeContext;

	public static Server getInstance() {
		return instance;
	}

	public static void main(String[] args) throws Exception {
		instance.boot(new File(args[0]));
		Runtime.getRuntime().addShutdownHook(new Thread(instance::shutdown));
		Thread.currentThread().join();
	}

	public void boot(File domainConfig) throws Exception {
		domainConfig = domainConfig.getAbsoluteFile();
		JEUSConfigurationRoot.getInstance().load(domainConfig);
		runtimeContext = new ServerContext(domainConfig.getParent());
		shutdown = false;
		MessageBridgeService.getInstance().startService();
	}

	public void shutdown() {
		shutdown = true;
		try {
			MessageBridgeService.getInstance().stopService();
		} catch (JeusException e) {
			Logger.getLogger(Server.class.getName()).log(Level.WARNING, "stopping the message bridge service failed", e);
		}
	}

	public ServerContext getRuntimeContext() {
		return runtimeContext;
	}

	public boolean isShutdown() {
		return shutdown;
	}
}
