/*
 * Manages one JMS connection for the bridge. It looks up a connection factory over JNDI using the
 * configured provider URL and initial-context factory, opens a plain or XA connection depending on
 * the type of the object found, and registers itself as that connection's exception listener. It
 * runs as a Callable on the bridge server's scheduler. call() performs the lookup and connect,
 * marks the connection CONNECTED, initializes every registered adaptor, schedules XA target
 * processors, starts the store, and starts processors once no connection is left unconnected. A
 * failed connect or a provider exception marks the state and reschedules call() after
 * RECONNECT_INTERVAL, unless the server is shut down.
 */
package jeus.bridge.facility;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.XAConnectionFactory;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.resource.ResourceException;

import jeus.bridge.MessageBridgeServer;
import jeus.bridge.facility.adaptor.Adaptor;
import jeus.bridge.facility.adaptor.TargetAdaptor;
import jeus.bridge.store.StoreManager;
import jeus.bridge.util.ContextChangeHelper;
import jeus.bridge.wrapper.WrappedConnectionFactory;
import jeus.bridge.wrapper.WrappedXAConnectionFactory;
import jeus.server.Server;
import jeus.util.logging.JeusLogger;
import jeus.util.logging.message.ErrorMsgManager;
import jeus.util.message.JeusMessage_JMSBridge;
import jeus.xml.binding.jeusDD.BridgeConnectionType;

/*
 * BridgeConnection is Wrapper class of Connection.
 */
public class BridgeConnection extends ContextChangeHelper implements Callable<Boolean>, ExceptionListener {

    private final static JeusLogger logger =
            JeusLogger.getLogger(BridgeConnection.class);

    /**
     * Singleton used to record connection status, to obtain the shared scheduler, and to start or
     * stop all processors.
     */
    private final static MessageBridgeServer bridgeServer = MessageBridgeServer.getInstance();
    /**
     * Key under which this connection's status is recorded on the bridge server through
     * changeConnStatus.
     */
    private final String name;

    /**
     * connectionFactory instance
     */
    private Object cfCandidate;

    /**
     * connection instance
     */
    private Connection connection;

    /**
     * xa support
     */
    private boolean xaSupport;

    /**
     * JNDI provider URL, also used as the identifying value in every log message of this class.
     */
    private final String				providerUrl;

    /**
     * JNDI environment built once in the constructor; getEnv hands out this same table.
     */
    private final Hashtable<String, String>	env;

    /**
     * connectionFactory name
     */
    private final String				connectionFactoryName;
    /**
     * The credentials are passed to the factory only when both username and password are non-null;
     * otherwise the no-argument create method is used.
     */
    private final String				username;

    private final String				password;

    /**
     * Names of the adaptors that use this connection. getAdaptor resolves each one by the
     * processor name before DELIMITER and by whether it ends with SOURCE. Being a HashSet,
     * registering the same name twice has no effect.
     */
    private Set<String>                 adaptorNameSet;

    /**
     * Only copies settings out of the descriptor; no lookup or connection happens until call().
     * xaSupport starts at the configured value, so adaptors are pushed a new value only when the
     * factory found at lookup disagrees with it.
     */
    public BridgeConnection(String name, ClassLoader classLoader, BridgeConnectionType connType) {
        super(classLoader);
        this.name = name;
        providerUrl = connType.getJndiProviderUrl();
        env = new Hashtable<String, String>();
        env.put(Context.PROVIDER_URL, providerUrl);
        env.put(Context.INITIAL_CONTEXT_FACTORY, connType.getJndiInitialContextFactory());
        connectionFactoryName = connType.getConnectionFactory();
        username = connType.getUsername();
        password = connType.getPassword();
        xaSupport = connType.getXaSupport();
        adaptorNameSet = new HashSet<String>();
    }

    /**
     * A name registered after call() has run is not initialized or scheduled until the next
     * call(), which happens only after a reconnect.
     */
    public void registerAdaptorName(String adaptorName) {
        adaptorNameSet.add(adaptorName);
    }

    /**
     * In order to actively start connection
     */
    public void start() {
        // Needs a prior successful call(), since connection stays null until connect() assigns it;
        // a start failure is only logged.
        try {
            if(logger.isLoggable(JeusMessage_JMSBridge._1109_LEVEL)) {
                logger.log(JeusMessage_JMSBridge._1109_LEVEL, JeusMessage_JMSBridge._1109, providerUrl);
            }
            connection.start();
        } catch (JMSException e) {
            if(logger.isLoggable(JeusMessage_JMSBridge._1101_LEVEL)) {
                logger.log(JeusMessage_JMSBridge._1101_LEVEL, JeusMessage_JMSBridge._1101, providerUrl, e);
            }
        }
    }

    /**
     * Stop connection
     */
    public void stop(){
        // Exceptions from stop are ignored, and like start it assumes a connection already exists.
        try {
            connection.stop();
        } catch (JMSException e) {
        }
    }

    /**
     * Create connection
     */
    @Override
    public Boolean call() {
        // Returns false when lookup or connect fails (after scheduling a retry) or when provider
        // classes fail with UnsupportedClassVersionError (no retry). It returns true once the
        // connection is up, even if starting the store fails.
        if(logger.isLoggable(JeusMessage_JMSBridge._1108_LEVEL)) {
            logger.log(JeusMessage_JMSBridge._1108_LEVEL,JeusMessage_JMSBridge._1108, providerUrl);
        }
        // init JMS connectionFactory and connect

        try {
            // Lookup must come first: it fills cfCandidate and sets xaSupport, which connect()
            // uses to pick the XA or plain wrapper.
            initJMSConnectionFactory();
            if(connect())
                bridgeServer.changeConnStatus(name, BridgeConnectionStatus.CONNECTED);

            if(logger.isLoggable(JeusMessage_JMSBridge._1106_LEVEL)) {
                logger.log(JeusMessage_JMSBridge._1106_LEVEL, JeusMessage_JMSBridge._1106, providerUrl);
            }

        } catch (NamingException | ResourceException | JMSException e) {
            if(logger.isLoggable(JeusMessage_JMSBridge._1101_LEVEL)) {
                logger.log(JeusMessage_JMSBridge._1101_LEVEL, JeusMessage_JMSBridge._1101, providerUrl);
            }
            // Schedules this same object again; the caller gets false but has no retry of its own
            // to do.
            reconnect();
            return false;
        }catch (UnsupportedClassVersionError t) {
            if(logger.isLoggable(JeusMessage_JMSBridge._1101_LEVEL)) {
                logger.log(JeusMessage_JMSBridge._1101_LEVEL, JeusMessage_JMSBridge._1101, providerUrl, t);
            }
            return false;
        }

        // initialize adaptors
        for (String adaptorName : adaptorNameSet) {
            // Runs after every successful connect, including reconnects, so each adaptor is
            // initialized again against the new connection.
            getAdaptor(adaptorName).initialize();
        }

        // Each XA processor whose target adaptor uses this connection is run 3000 ms later. If a
        // run of that processor is still looping, its running flag makes the extra run return at
        // once.
        ScheduledExecutorService executorService = bridgeServer.getExecutorService();
        // schedule XABridgeProcessor
        for (String adaptorName : adaptorNameSet) {
            Adaptor adaptor = getAdaptor(adaptorName);
            // Only target-side names schedule a processor, so a processor whose source and target
            // both use this connection is scheduled once per call, not twice.
            if (adaptor instanceof TargetAdaptor) {
                BridgeProcessor bridgeProcessor = adaptor.getBridgeProcessor();
                if (bridgeProcessor instanceof XABridgeProcessor)
                    executorService.schedule((XABridgeProcessor)bridgeProcessor, 3000, TimeUnit.MILLISECONDS);
            }
        }

        try {
            // Blocks this scheduler thread for 3000 ms before starting the store. Any failure here
            // is logged and does not change the result.
            Thread.sleep(3000);
            StoreManager.getInstance().getStore().start();
            if(logger.isLoggable(JeusMessage_JMSBridge._1303_LEVEL)) {
                logger.log(JeusMessage_JMSBridge._1303_LEVEL, JeusMessage_JMSBridge._1303);
            }
        } catch (Exception e) {
            // The stack trace is attached only when the finer level is enabled; otherwise only the
            // provider URL is logged.
            if(logger.isLoggable(JeusMessage_JMSBridge._1110_LEVEL_FINE)) {
                logger.log(JeusMessage_JMSBridge._1110_LEVEL, JeusMessage_JMSBridge._1110, providerUrl, e);
            } else if(logger.isLoggable(JeusMessage_JMSBridge._1110_LEVEL)) {
                logger.log(JeusMessage_JMSBridge._1110_LEVEL, JeusMessage_JMSBridge._1110, providerUrl);
            }
        }

        // when there is no not-connected connections then start Source, Target
        if (bridgeServer.checkConnStatus()) {
            // With several connections, the processors are started by whichever connection's
            // call() finds no connection still unconnected.
            bridgeServer.processorStart();
        }
        return true;
    }
    /**
     * Connection's Exception occur because of Server down (network failure)
     * or not reply
     */
    @Override
    public void onException(JMSException jmse) {
        // Called by the provider when the connection fails. This stops every processor on the
        // bridge server, not only the ones using this connection, and then schedules call() to
        // rebuild the connection.
        if(logger.isLoggable(JeusMessage_JMSBridge._1102_LEVEL)) {
            logger.log(JeusMessage_JMSBridge._1102_LEVEL, JeusMessage_JMSBridge._1102, providerUrl, jmse);
        }
        bridgeServer.changeConnStatus(name, BridgeConnectionStatus.NOT_CONNECTED);

        // stop Source, Target
        bridgeServer.processorStop();
        // try to reconnect
        reconnect();
    }

    /**
     * Reconnect is call in 2 step
     * 1. Connection fail when Source or Target init : call in call()
     * 2. Exception occur after start first : call in onException()
     */
    public void reconnect() {
        // if Server has shutdowned, then end reconnect
        if (Server.getInstance().isShutdown())
            return;

        if(logger.isLoggable(JeusMessage_JMSBridge._1103_LEVEL)) {
            logger.log(JeusMessage_JMSBridge._1103_LEVEL, JeusMessage_JMSBridge._1103, providerUrl);
        }

        // The same object is rescheduled, and connect() closes the failed connection before
        // creating a new one.
        bridgeServer.getExecutorService().schedule(this, MessageBridgeServer.RECONNECT_INTERVAL, TimeUnit.MILLISECONDS);
    }

    /**
     * preInvoke and postInvoke bracket the lookup, and the finally block closes the context and
     * runs postInvoke even when the lookup throws. An object that is neither factory type raises
     * ResourceException, which call() retries like any connect failure.
     */
    private void initJMSConnectionFactory() throws NamingException, ResourceException {
        Context initialContext = null;
        try {
            preInvoke();
            initialContext = new InitialContext(env);
            cfCandidate = initialContext.lookup(connectionFactoryName);
            // The XA check comes first, so an object implementing both interfaces is treated as
            // XA.
            if (cfCandidate instanceof XAConnectionFactory)
                setXaSupport(true);
            else if (cfCandidate instanceof ConnectionFactory)
                setXaSupport(false);
            else
                throw new ResourceException(ErrorMsgManager.getErrorStringMessage(JeusMessage_JMSBridge._10003));
        } finally {
            try {
                if (initialContext != null)
                    initialContext.close();
            } catch (NamingException e) {}
            postInvoke();
        }
    }

    /**
     * Returns true whenever it returns normally; failures surface only as JMSException. The
     * factory is wrapped with this object's class loader before any connection is created.
     */
    private boolean connect() throws JMSException {
        if (connection != null) { // the failed connection that this reconnect replaces
            try {
                connection.close();
            } catch (JMSException e) {
            }
        }
        // Both branches store the result in the same connection field, so start, stop and
        // getConnection behave the same for XA and plain connections.
        if (isXaSupport())
            return connect(new WrappedXAConnectionFactory(getClassLoader(), (XAConnectionFactory)cfCandidate));
        else
            return connect(new WrappedConnectionFactory(getClassLoader(), (ConnectionFactory)cfCandidate));
    }

    private boolean connect(XAConnectionFactory cf) throws JMSException {
        if (username != null && password != null) {
            // The XAConnection is kept as a plain Connection; callers that need XA access must
            // cast it.
            connection = cf.createXAConnection(username, password);
        } else {
            connection = cf.createXAConnection();
        }

        if(logger.isLoggable(JeusMessage_JMSBridge._1104_LEVEL)) {
            logger.log(JeusMessage_JMSBridge._1104_LEVEL, JeusMessage_JMSBridge._1104, providerUrl);
        }

        // Register ExceptionListener
        connection.setExceptionListener(this);

        return true;
    }

    private boolean connect(ConnectionFactory cf) throws JMSException {
        if (username != null && password != null) {
            connection = cf.createConnection(username, password);
        } else {
            connection = cf.createConnection();
        }

        if(logger.isLoggable(JeusMessage_JMSBridge._1105_LEVEL)) {
            logger.log(JeusMessage_JMSBridge._1105_LEVEL, JeusMessage_JMSBridge._1105, providerUrl);
        }

        // Register ExceptionListener
        connection.setExceptionListener(this);

        return true;
    }

    /**
     * Takes the text before the first DELIMITER as the processor name, then returns that
     * processor's source adaptor when the name ends with SOURCE and its target adaptor in every
     * other case.
     */
    private Adaptor getAdaptor(String adaptorName) {
        String processorName = adaptorName.substring(0, adaptorName.indexOf(MessageBridgeServer.DELIMITER));
        BridgeProcessor processor = MessageBridgeServer.getInstance().getBridgeProcessor(processorName);
        if (adaptorName.endsWith(MessageBridgeServer.SOURCE)) {
            return processor.getSource();
        } else {
            return processor.getTarget();
        }
    }

    /**
     * Null until the first successful connect; after a reconnect it returns the new connection.
     */
    public Connection getConnection() {
        return connection;
    }

    /**
     * return xaSupport
     * @return
     */
    public boolean isXaSupport() {
        return xaSupport;
    }

    /**
     * setXaSupport and configure it to the Bridge Processors
     * @param xaSupport
     */
    public void setXaSupport(boolean xaSupport) {
        // Only an actual change logs and pushes the value to every registered adaptor, so repeated
        // lookups that find the same factory type do nothing.
        if (this.xaSupport != xaSupport) {

            if(logger.isLoggable(JeusMessage_JMSBridge._1107_LEVEL)) {
                logger.log(JeusMessage_JMSBridge._1107_LEVEL, JeusMessage_JMSBridge._1107, providerUrl);
            }

            this.xaSupport = xaSupport;
            for (String adaptorName : adaptorNameSet) {
                getAdaptor(adaptorName).setXaSupport(xaSupport);
            }
        }
    }

    public String getProviderUrl() {
        return providerUrl;
    }

    public Hashtable<String, String> getEnv() {
        return env;
    }

    @Override
    public String toString() {
        return "BridgeConnection[name=" + name + ", connectionFactory=" + connectionFactoryName
                + ", xaSurpport=" + xaSupport + "]";
    }
}
