package jeus.xml.binding.jeusDD;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Stand-in for the JEUS domain descriptor binding (jeus.xml.binding.jeusDD.BridgeConnectionsType): &lt;bridge-connections&gt;.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class BridgeConnectionsType {
	private List<BridgeConnectionType> connection = new ArrayList<>();

	public List<BridgeConnectionType> getConnection() {
		return connection;
	}
}
