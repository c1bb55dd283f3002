package jeus.xml.binding.jeusDD;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Stand-in for the JEUS domain descriptor binding (jeus.xml.binding.jeusDD.DomainType): the &lt;domain&gt; root of domain.xml.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class DomainType {
	private ResourcesType resources;

	public boolean isSetResources() {
		return resources != null;
	}

	public ResourcesType getResources() {
		return resources;
	}
}
