package jeus.xml.binding.jeusDD;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * Stand-in for the JEUS domain descriptor binding (jeus.xml.binding.jeusDD.ResourcesType): &lt;resources&gt;.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ResourcesType {
	@XmlElement(name = "message-bridge")
	private MessageBridgeType messageBridge;

	public boolean isSetMessageBridge() {
		return messageBridge != null;
	}

	public MessageBridgeType getMessageBridge() {
		return messageBridge;
	}
}
