package jeus.util.server;

import java.io.File;

/**
 * Stand-in for the JEUS server's runtime context (jeus.util.server.ServerContext):
 * the domain's root folder, and the MQ journal folder under it (ROOT/mq-journal).
 */
public class ServerContext {
	private final DomainContext domain;

	public ServerContext(String domainRootPath) {
		domain = new DomainContext(domainRootPath);
	}

	public String getJeusMqJournalLogDirPath() {
		return new File(domain.getRootPath(), "mq-journal").getPath();
	}

	public DomainContext currentDomain() {
		return domain;
	}

	public static class DomainContext {
		private final String rootPath;

		DomainContext(String rootPath) {
			this.rootPath = rootPath;
		}

		public String getRootPath() {
			return rootPath;
		}
	}
}
