package jeus.xml.binding.jeusDD;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * Stand-in for the JEUS domain descriptor binding (jeus.xml.binding.jeusDD.BridgeEntryType): a &lt;bridge&gt; of &lt;bridges&gt;.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class BridgeEntryType {
	private String name;

	private BridgeDestinationType source;

	private BridgeDestinationType target;

	@XmlElement(name = "message-selector")
	private String messageSelector;

	private long timeout;

	public String getName() {
		return name;
	}

	public BridgeDestinationType getSource() {
		return source;
	}

	public BridgeDestinationType getTarget() {
		return target;
	}

	public String getMessageSelector() {
		return messageSelector;
	}

	public long getTimeout() {
		return timeout;
	}
}
