/*
 * Bridges messages between XA source and target adaptors inside global transactions from the
 * server's transaction manager, at most 10 messages per transaction. It runs as a Callable on the
 * bridge server's scheduler, and an AtomicBoolean stops two runs of one processor from looping at
 * once. The loop continues while both adaptors are valid; once one is invalid the processor
 * reschedules itself after RECONNECT_INTERVAL. When either adaptor lacks XA support, it returns
 * without rescheduling. A receive or send failure invalidates and reinitializes the failing
 * adaptor and rolls back the whole transaction.
 */
package jeus.bridge.facility;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.jms.JMSException;
import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;
import javax.transaction.xa.XAResource;

import jeus.bridge.MessageBridgeServer;
import jeus.bridge.facility.adaptor.XASourceAdaptorImpl;
import jeus.bridge.facility.adaptor.XATargetAdaptorImpl;
import jeus.bridge.message.IntermediateMessage;
import jeus.transaction.TransactionManagerImpl;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessage_JMSBridge;

/**
 * XABridgeProcessor is time-delegate class(Callable) executed in ScheduledExecutorService
 */
public class XABridgeProcessor extends BridgeProcessor implements Callable<Boolean> {

    private final static JeusLogger logger =
            JeusLogger.getLogger(XABridgeProcessor.class);

    /**
     * Static and shared by every instance; taken from TransactionManagerImpl when the class loads.
     */
    private static TransactionManager manager = TransactionManagerImpl.txManager;

    /**
     * Batch size: a transaction commits once it holds this many messages or a receive returns null
     * after at least one message.
     */
    private final static int MESSAGES_SIZE_PER_TRANSACTION = 10;

    /**
     * Timeout handed to source.receive, bounding the wait for each message of a batch.
     */
    private long timeout;

    /**
     * True only while call() is inside bridgeMessages for this instance.
     */
    private final AtomicBoolean running = new AtomicBoolean();

    /**
     * Uses the one-argument super constructor so no non-XA adaptors are created, then installs XA
     * adaptors in their place.
     */
    public XABridgeProcessor(String name, BridgeDestinationInfo src, BridgeDestinationInfo target,
            String messageSelector, long timeout) {
        super(name);
        this.timeout = timeout;
        source = new XASourceAdaptorImpl(this, src, messageSelector);
        this.target = new XATargetAdaptorImpl(this, target);
    }

    @Override
    public Boolean call() {
        if (!running.compareAndSet(false, true)) // scheduled again while running: one loop per processor
            return false;
        // The finally block clears the flag on every exit, including exceptions, so the next
        // scheduled run can proceed.
        try {
            return bridgeMessages();
        } finally {
            running.set(false);
        }
    }

    private Boolean bridgeMessages() {
        if(logger.isLoggable(JeusMessage_JMSBridge._1208_LEVEL)) {
            logger.log(JeusMessage_JMSBridge._1208_LEVEL, JeusMessage_JMSBridge._1208, new Object[] { this, source.getConnectionName(), target.getConnectionName() });
        }
        // Labelled so an empty receive can restart the outer loop after rolling back. Each pass
        // begins a transaction and enlists both adaptors' XA resources before the first receive.
        transaction: while (isValid()) {
            if (source.isXaSupport() && target.isXaSupport()) {
                try {
                    manager.begin();
                    Transaction tran = manager.getTransaction();
                    XAResource sourceXa = source.getXAResource();
                    XAResource targetXa = target.getXAResource();
                    tran.enlistResource(sourceXa);
                    tran.enlistResource(targetXa);
                    List<IntermediateMessage> list = new LinkedList<IntermediateMessage>();
                    try {
                        try {
                            if(logger.isLoggable(JeusMessage_JMSBridge._1204_LEVEL)) {
                                logger.log(JeusMessage_JMSBridge._1204_LEVEL, JeusMessage_JMSBridge._1204, source.getConnectionName());
                            }
                            IntermediateMessage message;
                            // receive fixed count Messages in a session
                            while (list.size() < MESSAGES_SIZE_PER_TRANSACTION) {
                                // Example: with 3 messages waiting, the receives return 3 messages
                                // and then null, and those 3 are sent and committed together. With
                                // none waiting, the first null rolls back the empty transaction
                                // and a new pass begins. A full batch of 10 stops receiving
                                // without waiting.
                                if ((message = source.receive(timeout)) == null) {
                                    if (list.size() != 0) {	// if there is messages then continue
                                        break;
                                    }
                                    manager.rollback();		// rollback transaction if there is no messages
                                    continue transaction;
                                }
                                list.add(message);
                            }
                            if(logger.isLoggable(JeusMessage_JMSBridge._1205_LEVEL)) {
                                logger.log(JeusMessage_JMSBridge._1205_LEVEL, JeusMessage_JMSBridge._1205, source.getConnectionName());
                            }
                        } catch (JMSException e) {
                            // The rollback undoes the whole transaction. The continue starts a new
                            // pass, which leaves the loop unless initialize made the source valid
                            // again.
                            source.invalidate(e);
                            source.initialize();
                            rollback(e);
                            continue;
                        }

                        try {
                            if(logger.isLoggable(JeusMessage_JMSBridge._1202_LEVEL)) {
                                logger.log(JeusMessage_JMSBridge._1202_LEVEL, JeusMessage_JMSBridge._1202, target.getConnectionName());
                            }
                            // The sends belong to the same transaction as the receives, so the
                            // batch moves as a unit on commit.
                            for (IntermediateMessage message : list) {
                                target.send(message);
                            }
                            if(logger.isLoggable(JeusMessage_JMSBridge._1203_LEVEL)) {
                                logger.log(JeusMessage_JMSBridge._1203_LEVEL, JeusMessage_JMSBridge._1203, target.getConnectionName());
                            }
                        } catch (JMSException e) {
                            target.invalidate(e);
                            target.initialize();
                            rollback(e);
                            continue;
                        }

                        // Exceptions from commit are only logged before the next pass; no explicit
                        // rollback is issued for them.
                        manager.commit();
                        if(logger.isLoggable(JeusMessage_JMSBridge._1206_LEVEL)) {
                            logger.log(JeusMessage_JMSBridge._1206_LEVEL, JeusMessage_JMSBridge._1206, new Object[] { source.getProviderUrl(), target.getProviderUrl() });
                        }
                    } catch (RollbackException | HeuristicMixedException | SystemException | HeuristicRollbackException e) {
                        if(logger.isLoggable(JeusMessage_JMSBridge._1207_LEVEL)) {
                            logger.log(JeusMessage_JMSBridge._1207_LEVEL, JeusMessage_JMSBridge._1207, new Object[] { source.getProviderUrl(), target.getProviderUrl(), e }, e);
                        }
                        continue;
                    }
                } catch (NotSupportedException | SystemException e) {
                    rollback(e);
                } catch (RollbackException e) {
                    rollback(e);
                }
            } else {
                if(logger.isLoggable(JeusMessage_JMSBridge._1210_LEVEL)) {
                    logger.log(JeusMessage_JMSBridge._1210_LEVEL, JeusMessage_JMSBridge._1210, name);
                }
                // Returns without rescheduling, so a processor whose adaptors are not both
                // XA-capable is no longer driven from here.
                return true;
            }
        }

        // Reached only after an adaptor became invalid; this run ends and a fresh run is scheduled
        // after RECONNECT_INTERVAL.
        MessageBridgeServer.getInstance().getExecutorService().schedule(this, MessageBridgeServer.RECONNECT_INTERVAL, TimeUnit.MILLISECONDS);
        if(logger.isLoggable(JeusMessage_JMSBridge._1209_LEVEL)) {
            logger.log(JeusMessage_JMSBridge._1209_LEVEL, JeusMessage_JMSBridge._1209, new Object[] { this, source.getConnectionName(), target.getConnectionName() });
        }
        return true;
    }

    /**
     * Logs the cause and rolls back the transaction of the current thread; a SystemException from
     * the rollback is ignored.
     */
    private void rollback(Exception e) {
        if(logger.isLoggable(JeusMessage_JMSBridge._1207_LEVEL)) {
            logger.log(JeusMessage_JMSBridge._1207_LEVEL, JeusMessage_JMSBridge._1207, new Object[] { source.getProviderUrl(), target.getProviderUrl(), e }, e);
        }
        try {
            manager.rollback();
        } catch (SystemException e1) {}
    }
}
