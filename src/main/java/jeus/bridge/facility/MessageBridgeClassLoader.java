/*
 * Class loader for provider libraries that searches its own archive paths before its parent. The
 * exception is javax. classes, which go to the parent first and fall back to the archive only when
 * the parent cannot find them. Classes already recorded in the loaded-class table are returned
 * without any search.
 */
package jeus.bridge.facility;

import jeus.service.archive.ArchiveClassLoader;

public class MessageBridgeClassLoader extends ArchiveClassLoader {

    public MessageBridgeClassLoader(String[] paths, ClassLoader parent) {
        super(paths, parent);
    }

    @Override
    public Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
        Object cachedObj = findLoadedClassFromTable(name);
        Class clazz = null;
        if (cachedObj instanceof Class)
            clazz = (Class)cachedObj;
        else {
            if (name.startsWith("javax.")) {
                try {
                    clazz = getParent().loadClass(name);
                } catch (ClassNotFoundException e) {
                    clazz = loadClassWithoutDelegation(name);
                    if (clazz == null)
                        throw e;
                }
            } else {
                clazz = loadClassWithoutDelegation(name);
                if (clazz == null)
                    clazz = getParent().loadClass(name);
            }
        }
        if (resolve)
            resolveClass(clazz);
        return clazz;
    }
}
