/*
 * Pairs a BridgeConnection with a destination name and a destination kind parsed from text.
 */
package jeus.bridge;

public class BridgeDestination {

	private BridgeConnection bridgeConnection;
	
	public enum DestinationType { QUEUE, TOPIC, DESTINATION };
	private DestinationType destinationType = DestinationType.DESTINATION;
	
	private String destinationName;
	
	public BridgeDestination(BridgeConnection connectionInfo, String destinationType,
			String destinationName) {
		this.bridgeConnection = connectionInfo;
		// Matches "queue" or "topic" ignoring case; null or any other text keeps DESTINATION. For
		// example, "Topic" gives TOPIC and "jms" gives DESTINATION.
		if (destinationType != null &&
				destinationType.equalsIgnoreCase("queue"))
			this.destinationType = DestinationType.QUEUE;
		else if (destinationType != null &&
				destinationType.equalsIgnoreCase("topic"))
			this.destinationType = DestinationType.TOPIC;
		this.destinationName = destinationName;
	}
	
	public BridgeConnection getBridgeConnection() {
		return bridgeConnection;
	}
	
	public DestinationType getDestinationType() {
		return destinationType;
	}
	
	public String getDestinationName() {
		return destinationName;
	}
	
}
