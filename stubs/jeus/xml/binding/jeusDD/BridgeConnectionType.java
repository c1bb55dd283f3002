package jeus.xml.binding.jeusDD;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * Stand-in for the JEUS domain descriptor binding (jeus.xml.binding.jeusDD.BridgeConnectionType): a &lt;connection&gt; of &lt;bridge-connections&gt;.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class BridgeConnectionType {
	private String name;

	private List<String> classpath = new ArrayList<>();

	@XmlElement(name = "jndi-provider-url")
	private String jndiProviderUrl;

	@XmlElement(name = "jndi-initial-context-factory")
	private String jndiInitialContextFactory;

	@XmlElement(name = "connection-factory")
	private String connectionFactory;

	private String username;

	private String password;

	@XmlElement(name = "xa-support")
	private boolean xaSupport;

	public String getName() {
		return name;
	}

	public List<String> getClasspath() {
		return classpath;
	}

	public String getJndiProviderUrl() {
		return jndiProviderUrl;
	}

	public String getJndiInitialContextFactory() {
		return jndiInitialContextFactory;
	}

	public String getConnectionFactory() {
		return connectionFactory;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public boolean getXaSupport() {
		return xaSupport;
	}
}
