/*
 * preInvoke switches the current thread's context class loader to a fixed loader, and postInvoke
 * restores the previous one. The saved loader is kept per thread, so concurrent callers never see
 * each other's value.
 */
package jeus.bridge.util;

public class ContextChangeHelper {
	private final ClassLoader classLoader;
	private final ThreadLocal<ClassLoader> saved = new ThreadLocal<>();

	protected ContextChangeHelper(ClassLoader classLoader) {
		this.classLoader = classLoader;
	}

	public ClassLoader getClassLoader() {
		return classLoader;
	}

	protected void preInvoke() {
		Thread thread = Thread.currentThread();
		saved.set(thread.getContextClassLoader());
		thread.setContextClassLoader(classLoader);
	}

	protected void postInvoke() {
		Thread.currentThread().setContextClassLoader(saved.get());
		saved.remove();
	}
}
