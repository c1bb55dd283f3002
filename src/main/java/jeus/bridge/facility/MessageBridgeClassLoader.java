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
                clazz = getParent().loadClass(name);
                if (clazz == null) {
                    clazz = loadClassWithoutDelegation(name);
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
