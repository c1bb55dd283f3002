package jeus.server.service;

import jeus.util.JeusException;

/**
 * Stand-in for the JEUS server's service contract (jeus.server.service.JeusLifeCycleService):
 * the server starts its services at boot and stops them at shutdown.
 */
public interface JeusLifeCycleService {
	String getServiceName();

	void startService() throws JeusException;

	void stopService() throws JeusException;

	boolean isStartOnBoot();

	void setStartOnBoot(boolean start);
}
