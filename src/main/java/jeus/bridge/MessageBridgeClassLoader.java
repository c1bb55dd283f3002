/*
 * Loads classes from the bridge classpath before the parent, except javax.* names, which try the
 * parent first so API types come from there; each side is the fallback for the other.
 */
package jeus.bridge;

import jeus.service.archive.ArchiveClassLoader;

public class MessageBridgeClassLoader extends ArchiveClassLoader {

	public MessageBridgeClassLoader(String[] classpath, ClassLoader parent) {
		super(classpath, parent);
	}

	@Override
	public Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
		Class c;
		Object o = findLoadedClassFromTable(name);

		if (o instanceof Class) {
			c = (Class)o;
		}
		else {
			if(name.startsWith("javax.")) {
				try {
					c = getParent().loadClass(name);
				} catch (ClassNotFoundException e) {
					c = loadClassWithoutDelegation(name);
					if (c == null)
						throw e;
				}
			}
			else {
				// A null result means the local classpath lacks the class.
				c = loadClassWithoutDelegation(name);
				if (c == null)
					c = getParent().loadClass(name);
			}
		}
		if (resolve)
			resolveClass(c);
		return c;
	}
}
