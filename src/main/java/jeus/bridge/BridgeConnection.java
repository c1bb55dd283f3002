/*
 * Holds one JMS connection to a provider found through JNDI and tracks its health with the
 * inherited state flags. connect(), run directly or through call() on an executor, looks up the
 * factory, opens an XA or plain connection and starts it. getSession, getXaSession and
 * getDestination then work only while the state is INITIALIZED, and they switch it to FAILED on
 * provider errors. Processors register here, so reportConnectionFailure can hand the connection to
 * a BridgeReconnectTask, which stops, waits for and reschedules them around a new connect(). State
 * changes are made under the state lock, and each provider call runs with the thread's context
 * class loader set to this connection's loader.
 */
package jeus.bridge;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Session;
import javax.jms.XAConnection;
import javax.jms.XAConnectionFactory;
import javax.jms.XASession;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.resource.ResourceException;

import jeus.bridge.context.WrappedSession;
import jeus.bridge.context.WrappedXASession;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessage_JMSBridge;

public class BridgeConnection extends LifeCycle implements Callable<Boolean> {
	private final static JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.bridge");

	private String name;
	private final ClassLoader classLoader;
	private Connection connection;
	private boolean xaSupport;

	/**
	 * JNDI environment holding only the provider URL and the initial context factory; a fresh
	 * InitialContext is built from it for each factory or destination lookup.
	 */
	private final Hashtable<String, String> env;	
	private final String connectionFactoryName;
	private final String username;
	private final String password;
	
	/**
	 * Cache of destinations already looked up, keyed by JNDI name; guarded by its own monitor,
	 * which getDestination takes before the state lock.
	 */
	private final Map<String, Destination> destinationMap;
	
	// Register all processor associated with this connection to invalidate overall them when this connection failure
	private final Set<BridgeProcessor> messageBridgeProcessors;

	/**
	 * Only records settings: no JNDI lookup or connection happens until connect(), and the
	 * inherited state starts as NOT_INITIALIZED.
	 */
	public BridgeConnection(String name, ClassLoader classloader, 
			String jndiProviderUrl, String jndiInitialFactory, String jndiName, boolean xaSupport, String username, String password) {
		this.name = name;
		this.classLoader = classloader;
		this.env = new Hashtable<String, String>();
		this.env.put(Context.PROVIDER_URL, jndiProviderUrl);
		this.env.put(Context.INITIAL_CONTEXT_FACTORY, jndiInitialFactory);
		this.connectionFactoryName = jndiName;
		this.username = username;
		this.password = password;
		this.xaSupport = xaSupport;
		this.destinationMap = new HashMap<String, Destination>();
		this.messageBridgeProcessors = new HashSet<BridgeProcessor>();
	}
	
	/**
	 * Accepted from NOT_INITIALIZED, INITIALIZED or FAILED, so a repeated report while already
	 * FAILED still submits another reconnect task; that task returns at once if the state is back
	 * to INITIALIZED by the time it runs.
	 */
	public void reportConnectionFailure() {
		if(logger.isLoggable(JeusMessage_JMSBridge._1101_LEVEL))
			logger.log(JeusMessage_JMSBridge._1101_LEVEL, JeusMessage_JMSBridge._1101, this);
		synchronized (getStateLock()) {
			commitState(STATE_NOT_INITIALIZED | STATE_INITIALIZED | STATE_FAILED, STATE_FAILED);
		}

		// reconnection thread is submitted into the shared thread pool
		MessageBridgeServer.getInstance().getExecutorService().submit(new BridgeReconnectTask(this));
	}
	
	/**
	 * Invalidates the registered processors first so their loops stop, and waits for them before
	 * closing the connection, so they finish first unless a wait times out.
	 */
	public void close() {
		invalidateAllProcessors();
		waitProcessors();
		if(connection != null)
			try { connection.close(); } catch(JMSException ignore) { ignore.printStackTrace(); }
	}
	
	/**
	 * False only when the state is exactly UNAVAILABLE; FAILED and NOT_INITIALIZED still count as
	 * available, and BridgeProcessor.call checks this before doing any work.
	 */
	public boolean available() {
		return !checkState(STATE_UNAVAILABLE);
	}
	
	/* 
	 * group commands of processor dedicated for message bridging 
	 */
	public void invalidateAllProcessors() {
		if(logger.isLoggable(JeusMessage_JMSBridge._1102_LEVEL))
			logger.log(JeusMessage_JMSBridge._1102_LEVEL, JeusMessage_JMSBridge._1102, this);
		for (BridgeProcessor processor : messageBridgeProcessors)
			processor.invalidate();
	}
	
	/**
	 * Blocks up to 240000 ms (four minutes) on each processor's Future; a timeout or failed run is
	 * printed and the next processor is waited on, while an interrupt restores the flag and skips
	 * the remaining processors.
	 */
	public void waitProcessors() {
		if(logger.isLoggable(JeusMessage_JMSBridge._1103_LEVEL))
			logger.log(JeusMessage_JMSBridge._1103_LEVEL, JeusMessage_JMSBridge._1103, this);
		for (BridgeProcessor processor : messageBridgeProcessors) {
			try { processor.getFuture().get(240000L, TimeUnit.MILLISECONDS); }
			catch (InterruptedException e1) { Thread.currentThread().interrupt(); return; }
			catch (ExecutionException e1) { e1.printStackTrace(); }
			catch (TimeoutException e1) { e1.printStackTrace(); }
		}
	}
	
	/**
	 * Marks each processor valid again and schedules it on the shared executor after a 30000 ms
	 * (30 s) delay, storing the new Future so a later waitProcessors waits on this run.
	 */
	public void rescheduleProcessors() {
		if(logger.isLoggable(JeusMessage_JMSBridge._1104_LEVEL))
			logger.log(JeusMessage_JMSBridge._1104_LEVEL, JeusMessage_JMSBridge._1104, this);
		for (BridgeProcessor processor : messageBridgeProcessors) { 
			processor.reset();
			
			// processor is submitted into the shared thread pool
			ScheduledExecutorService executorService = MessageBridgeServer.getInstance().getExecutorService();
			Future<Boolean> future = executorService.schedule(processor, 30000L, TimeUnit.MILLISECONDS);
			processor.setFuture(future);
		}
	}
	
	/**
	 * The set ignores duplicates, so a processor whose source and target share this connection is
	 * held once.
	 */
	public void registerProcessor(BridgeProcessor processor) {
		this.messageBridgeProcessors.add(processor);
	}
	
	/* 
	 * Getters 
	 */
	public String getName() {
		return this.name;
	}
	
	public ClassLoader getClassLoader() {
		return this.classLoader;
	}
	
	public boolean isXaSupport() {
		return this.xaSupport;
	}
	
	/**
	 * A cached name returns without checking the state; otherwise the lookup runs only while
	 * INITIALIZED, and its result is cached. Locks are taken in the order destinationMap, then
	 * state lock.
	 */
	public Destination getDestination(String name) throws JMSException, NamingException {
		Destination destination = null;
		synchronized (this.destinationMap) {
			if (this.destinationMap.containsKey(name))
				return this.destinationMap.get(name);
			
			synchronized (getStateLock()) {
				if (!checkState(STATE_INITIALIZED)) {
				  throw new JMSException("Bridge Connection is not initialized or failed");
				}
				  
				Thread currentThread = Thread.currentThread();
				ClassLoader originalClassLoader = currentThread.getContextClassLoader();
				Context context = null;
				try {
					// The context class loader is switched so the JNDI provider's classes load
					// through this connection's loader; the finally block restores the caller's
					// loader.
					currentThread.setContextClassLoader(this.classLoader);
					context = new InitialContext(this.env);
					destination = (Destination)context.lookup(name);
					this.destinationMap.put(name, destination);
				}
				catch (NameNotFoundException e) {
					throw e;
				}
				catch (NamingException e) {
					commitState(STATE_INITIALIZED, STATE_FAILED);
					throw e;
				}
				finally {
					try { if (context != null) context.close(); } catch (NamingException ignore) {}
					currentThread.setContextClassLoader(originalClassLoader);
				}
			}
		}
		return destination;
	}
	
	/* 
	 * Connection & Session
	 */
	public XASession getXaSession() throws JMSException {
		XASession xaSession = null;
		WrappedXASession wrappingXaSession = null;
		
		synchronized (getStateLock()) {
			if (!checkState(STATE_INITIALIZED)) {
			  throw new JMSException("Bridge Connection is not initialized or failed");
			}
			if (!this.xaSupport)
				throw new IllegalStateException("This connection doesn't support XA");
			
			Thread currentThread = Thread.currentThread();
			ClassLoader originalClassLoader = currentThread.getContextClassLoader();
			try {
				currentThread.setContextClassLoader(this.classLoader);
				// The cast holds because xaSupport stays true after connect() only when an
				// XAConnectionFactory produced the connection.
				xaSession = ((XAConnection)this.connection).createXASession();
			} catch (JMSException e) {
				commitState(STATE_INITIALIZED, STATE_FAILED);
				throw e;
			} finally {
				currentThread.setContextClassLoader(originalClassLoader);
			}
			wrappingXaSession = new WrappedXASession(this.classLoader, xaSession);
		}
		return wrappingXaSession;
	}

	public Session getSession() throws JMSException {
		Session session = null;
		WrappedSession wrappingSession = null;
		
		synchronized (getStateLock()) {
			if (!checkState(STATE_INITIALIZED)) {
			  throw new JMSException("Bridge Connection is not initialized or failed");
			}
			
			Thread currentThread = Thread.currentThread();
			ClassLoader originalClassLoader = currentThread.getContextClassLoader();
			try {
				currentThread.setContextClassLoader(this.classLoader);
				// Per JMS, the acknowledge mode is ignored when transacted is true; a creation
				// failure marks the connection FAILED.
				session = this.connection.createSession(true, Session.SESSION_TRANSACTED);
			} catch (JMSException e) {
				commitState(STATE_INITIALIZED, STATE_FAILED);
				throw e;
			}
			finally {
				currentThread.setContextClassLoader(originalClassLoader);
			}
			wrappingSession = new WrappedSession(this.classLoader, session);
		}
		return wrappingSession;
	}
	
	@Override
	public Boolean call() {
		return connect();
	}
	
	/**
	 * Returns true once the connection is created and started and the state reaches INITIALIZED.
	 * Any exception during lookup or creation is logged, sets FAILED and returns false instead of
	 * propagating.
	 */
	public Boolean connect() {
		String providerUrl = this.env.get(Context.PROVIDER_URL);
		if(logger.isLoggable(JeusMessage_JMSBridge._1105_LEVEL))
			logger.log(JeusMessage_JMSBridge._1105_LEVEL, JeusMessage_JMSBridge._1105, providerUrl);
		
		synchronized (getStateLock()) {
			// Only NOT_INITIALIZED or FAILED may move to INITIALIZING; from any other state
			// commitState throws IllegalStateException, which escapes connect() because it is
			// outside the try.
			commitState(STATE_NOT_INITIALIZED | STATE_FAILED, STATE_INITIALIZING);
			Thread currentThread = Thread.currentThread();
			ClassLoader originalClassLoader = currentThread.getContextClassLoader();
			Context context = null;
			try {
				currentThread.setContextClassLoader(this.classLoader);
				context = new InitialContext(this.env);
				Object obj = context.lookup(this.connectionFactoryName);
				if (this.xaSupport && obj instanceof XAConnectionFactory) {
					XAConnectionFactory xaConnectionFactory = (XAConnectionFactory)obj;
					// Credentials are passed only when both username and password are non-null;
					// otherwise the factory's no-argument method is used.
					if (this.username != null && this.password != null)
						this.connection = xaConnectionFactory.createXAConnection(this.username, this.password);
					else
						this.connection = xaConnectionFactory.createXAConnection();
					
					if(logger.isLoggable(JeusMessage_JMSBridge._1106_LEVEL))
						logger.log(JeusMessage_JMSBridge._1106_LEVEL, JeusMessage_JMSBridge._1106, providerUrl);
				}
				else if (obj instanceof ConnectionFactory) {
					ConnectionFactory connectionFactory = (ConnectionFactory)obj;
					if (this.username != null && this.password != null)
						this.connection = connectionFactory.createConnection(this.username, this.password);
					else
						this.connection = connectionFactory.createConnection();
					this.xaSupport = false;

					if(logger.isLoggable(JeusMessage_JMSBridge._1107_LEVEL))
						logger.log(JeusMessage_JMSBridge._1107_LEVEL, JeusMessage_JMSBridge._1107, providerUrl);
				}
				else {
					commitState(STATE_INITIALIZING, STATE_UNAVAILABLE);
					throw new ResourceException("Connection factory candidate is not an instance of " + ConnectionFactory.class.getName());
				}
				this.connection.start();
			}
			catch (Exception e) {
				if(logger.isLoggable(JeusMessage_JMSBridge._1108_LEVEL))
					logger.log(JeusMessage_JMSBridge._1108_LEVEL, JeusMessage_JMSBridge._1108, providerUrl, e);
				commitState(STATE_INITIALIZING, STATE_FAILED);
				return false;
			}
			finally {
				try { if (context != null) context.close(); } catch (NamingException ignore) {}
				currentThread.setContextClassLoader(originalClassLoader);
			}

			commitState(STATE_INITIALIZING, STATE_INITIALIZED);
		}
		if(logger.isLoggable(JeusMessage_JMSBridge._1109_LEVEL))
			logger.log(JeusMessage_JMSBridge._1109_LEVEL, JeusMessage_JMSBridge._1109, providerUrl);
		return true;		
	}
}
