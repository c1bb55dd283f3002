package jeus.xml.binding.jeusDD;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * Stand-in for the JEUS domain descriptor binding (jeus.xml.binding.jeusDD.MessageBridgeType): &lt;message-bridge&gt;.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class MessageBridgeType {
	private String basedir;

	@XmlElement(name = "bridge-connections")
	private BridgeConnectionsType bridgeConnections;

	private BridgeEntriesType bridges;

	public String getBasedir() {
		return basedir;
	}

	public BridgeConnectionsType getBridgeConnections() {
		return bridgeConnections;
	}

	public BridgeEntriesType getBridges() {
		return bridges;
	}
}
