/*
 * Holds one class loader and swaps it in as the calling thread's context class loader around a
 * call, saving the previous loader in a per-thread slot and restoring it afterward.
 */
package jeus.bridge.context;

public class ContextWrapper {

    private final ClassLoader classLoader;
    private final ThreadLocal<ClassLoader> saved = new ThreadLocal<>();

    protected ContextWrapper(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    protected ClassLoader getClassLoader() {
        return classLoader;
    }

    protected void preInvoke() {
        Thread currentThread = Thread.currentThread();
        saved.set(currentThread.getContextClassLoader());
        currentThread.setContextClassLoader(classLoader);
    }

    protected void postInvoke() {
        // Restores the saved loader and clears the slot; each preInvoke needs exactly one matching
        // postInvoke on the same thread.
        Thread.currentThread().setContextClassLoader(saved.get());
        saved.remove();
    }

}
