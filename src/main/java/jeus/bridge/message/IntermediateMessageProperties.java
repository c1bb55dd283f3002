/*
 * Carries a JMS message's header values in typed fields and its user properties as map entries
 * keyed by property name. HashMap is Serializable and these fields are not transient, so Java
 * serialization writes the header fields along with the entries whenever the whole object is
 * serialized. Fields that are never set keep the defaults zero, false or null.
 */
package jeus.bridge.message;

import java.util.HashMap;

public class IntermediateMessageProperties extends HashMap<String, Object> {
	private int jmsDeliveryMode;

	private long jmsExpiration;

	private int jmsPriority;

	private long jmsTimestamp;

	private String jmsCorrelationID;

	private String jmsType;

	private boolean jmsRedelivered;

	public int getJMSDeliveryMode() {
		return jmsDeliveryMode;
	}

	public void setJMSDeliveryMode(int jmsDeliveryMode) {
		this.jmsDeliveryMode = jmsDeliveryMode;
	}

	public long getJMSExpiration() {
		return jmsExpiration;
	}

	public void setJMSExpiration(long jmsExpiration) {
		this.jmsExpiration = jmsExpiration;
	}

	public int getJMSPriority() {
		return jmsPriority;
	}

	public void setJMSPriority(int jmsPriority) {
		this.jmsPriority = jmsPriority;
	}

	public long getJMSTimestamp() {
		return jmsTimestamp;
	}

	public void setJMSTimestamp(long jmsTimestamp) {
		this.jmsTimestamp = jmsTimestamp;
	}

	public String getJMSCorrelationID() {
		return jmsCorrelationID;
	}

	public void setJMSCorrelationID(String jmsCorrelationID) {
		this.jmsCorrelationID = jmsCorrelationID;
	}

	public String getJMSType() {
		return jmsType;
	}

	public void setJMSType(String jmsType) {
		this.jmsType = jmsType;
	}

	public boolean getJMSRedelivered() {
		return jmsRedelivered;
	}

	public void setJMSRedelivered(boolean jmsRedelivered) {
		this.jmsRedelivered = jmsRedelivered;
	}
}
