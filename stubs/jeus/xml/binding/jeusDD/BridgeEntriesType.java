package jeus.xml.binding.jeusDD;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Stand-in for the JEUS domain descriptor binding (jeus.xml.binding.jeusDD.BridgeEntriesType): &lt;bridges&gt;.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class BridgeEntriesType {
	private List<BridgeEntryType> bridge = new ArrayList<>();

	public List<BridgeEntryType> getBridge() {
		return bridge;
	}
}
