package jeus.descriptor;

import java.io.File;

import javax.xml.bind.JAXB;

import jeus.xml.binding.jeusDD.DomainType;

/**
 * Stand-in for the JEUS server's configuration root (jeus.descriptor.JEUSConfigurationRoot):
 * holds the domain config (domain.xml) that the server was started with, bound by JAXB.
 */
public class JEUSConfigurationRoot {
	private static final JEUSConfigurationRoot instance = new JEUSConfigurationRoot();

	private DomainDescriptor domainDescriptor;

	public static JEUSConfigurationRoot getInstance() {
		return instance;
	}

	public void load(File domainConfig) {
		domainDescriptor = new DomainDescriptor(JAXB.unmarshal(domainConfig, DomainType.class));
	}

	public DomainDescriptor getDomainDescriptor() {
		return domainDescriptor;
	}

	public static class DomainDescriptor {
		private final DomainType domainType;

		DomainDescriptor(DomainType domainType) {
			this.domainType = domainType;
		}

		public DomainType getDomainType() {
			return domainType;
		}
	}
}
