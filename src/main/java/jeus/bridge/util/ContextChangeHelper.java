package jeus.bridge.util;

public class ContextChangeHelper {
	private final ClassLoader classLoader;
	private ClassLoader saved;

	protected ContextChangeHelper(ClassLoader classLoader) {
		this.classLoader = classLoader;
	}

	public ClassLoader getClassLoader() {
		return classLoader;
	}

	protected void preInvoke() {
		Thread thread = Thread.currentThread();
		saved = thread.getContextClassLoader();
		thread.setContextClassLoader(classLoader);
	}

	protected void postInvoke() {
		Thread.currentThread().setContextClassLoader(saved);
		saved = null;
	}
}
