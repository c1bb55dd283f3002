/*
 * Lifecycle service that starts and stops the message bridge only when the domain descriptor's
 * resources contain a message bridge element. startService passes the bridge configuration, the MQ
 * journal log directory and the domain root path in the order MessageBridgeServer.start reads
 * them, and stopService checks the same condition before calling MessageBridgeServer.stop.
 */
package jeus.bridge;

import jeus.descriptor.JEUSConfigurationRoot;
import jeus.server.Server;
import jeus.server.service.JeusLifeCycleService;
import jeus.util.JeusException;
import jeus.util.server.ServerContext;
import jeus.xml.binding.jeusDD.DomainType;
import jeus.xml.binding.jeusDD.ResourcesType;

public class MessageBridgeService implements JeusLifeCycleService {

	private final static MessageBridgeService instance = new MessageBridgeService();

	public String getServiceName() {
		return "MessageBridgeService";
	}

	public static MessageBridgeService getInstance() {
		return instance;
	}

	public void startService() throws JeusException {
		DomainType domain = JEUSConfigurationRoot.getInstance().getDomainDescriptor().getDomainType();
		// Without a resources element there is nothing to check, so the bridge is not started.
		ResourcesType resources = domain.isSetResources() ? domain.getResources() : null;
		if (resources != null && resources.isSetMessageBridge()) {
			ServerContext serverContext = Server.getInstance().getRuntimeContext();
			MessageBridgeServer.start(new Object[]{resources.getMessageBridge(), serverContext.getJeusMqJournalLogDirPath(), serverContext.currentDomain().getRootPath()});
		}
	}

	public void stopService() throws JeusException {
		DomainType domain = JEUSConfigurationRoot.getInstance().getDomainDescriptor().getDomainType();
		ResourcesType resources = domain.isSetResources() ? domain.getResources() : null;
		if (resources != null && resources.isSetMessageBridge()) {
			MessageBridgeServer.stop();
		}
	}

	/**
	 * Fixed at true, so the service is always started at boot regardless of setStartOnBoot.
	 */
	public boolean isStartOnBoot() {
		return true;
	}

	public void setStartOnBoot(boolean start) {
	}
}
