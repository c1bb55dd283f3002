/*
 * Holds the connection name, destination name and queue or topic kind read from one destination
 * entry of the deployment descriptor.
 */
package jeus.bridge.facility;

import jeus.xml.binding.jeusDD.BridgeDestinationType;

public class BridgeDestinationInfo {

    public enum DestinationType { QUEUE, TOPIC }

    private String connectionName;
    private String destinationName;
    private DestinationType destinationType;

    public BridgeDestinationInfo(BridgeDestinationType destination) {
        String typeStr = destination.getType().value();
        // The type text is compared case-insensitively. Any value other than queue or topic leaves
        // destinationType null, and no exception is raised.
        if (typeStr != null && typeStr.equalsIgnoreCase("queue"))
            this.destinationType = DestinationType.QUEUE;
        else if (typeStr != null && typeStr.equalsIgnoreCase("topic"))
            this.destinationType = DestinationType.TOPIC;

        connectionName = destination.getConnectionName();
        destinationName = destination.getDestination();
    }

    public String getConnectionName() {
        return connectionName;
    }

    public String getDestinationName() {
        return destinationName;
    }
}
