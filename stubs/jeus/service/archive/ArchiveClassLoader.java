package jeus.service.archive;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * Stand-in for the JEUS server's class loader over archives (jeus.service.archive.ArchiveClassLoader):
 * loads classes from its own jar files and folders, so that each JMS vendor's client jars stay apart.
 */
public class ArchiveClassLoader extends URLClassLoader {

	public ArchiveClassLoader(String[] paths, ClassLoader parent) {
		super(toUrls(paths), parent);
	}

	private static URL[] toUrls(String[] paths) {
		URL[] urls = new URL[paths.length];
		for (int i = 0; i < paths.length; i++) {
			try {
				urls[i] = new File(paths[i]).toURI().toURL();
			} catch (MalformedURLException e) {
				throw new IllegalArgumentException(paths[i], e);
			}
		}
		return urls;
	}

	/**
	 * @return the class of that name that this loader has already loaded, or null
	 */
	public Class<?> findLoadedClassFromTable(String name) {
		return findLoadedClass(name);
	}

	/**
	 * @return the class of that name from this loader's own paths, or null when they lack it
	 */
	public Class<?> loadClassWithoutDelegation(String name) {
		synchronized (getClassLoadingLock(name)) {
			Class<?> clazz = findLoadedClass(name);
			if (clazz != null) {
				return clazz;
			}
			try {
				return findClass(name);
			} catch (ClassNotFoundException e) {
				return null;
			}
		}
	}
}
