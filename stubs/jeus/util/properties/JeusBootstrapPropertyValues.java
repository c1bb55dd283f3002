package jeus.util.properties;

/**
 * Stand-in for the JEUS server's bootstrap properties (jeus.util.properties.JeusBootstrapPropertyValues):
 * they are the JVM's system properties, so <code>-Djeus.home=...</code> sets jeus.home.
 */
public class JeusBootstrapPropertyValues {

	public static String getSystemProperty(String key) {
		return System.getProperty(key);
	}
}
