package jeus.xml.binding.jeusDD;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;

/**
 * Stand-in for the JEUS domain descriptor binding (jeus.xml.binding.jeusDD.BridgeDestinationType): the &lt;source&gt; or &lt;target&gt; of a &lt;bridge&gt;.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class BridgeDestinationType {
	@XmlElement(name = "connection-name")
	private String connectionName;

	private DestinationType type;

	private String destination;

	public DestinationType getType() {
		return type;
	}

	public String getConnectionName() {
		return connectionName;
	}

	public String getDestination() {
		return destination;
	}

	@XmlEnum
	public enum DestinationType {
		@XmlEnumValue("queue") QUEUE("queue"),
		@XmlEnumValue("topic") TOPIC("topic");

		private final String value;

		DestinationType(String value) {
			this.value = value;
		}

		public String value() {
			return value;
		}
	}
}
