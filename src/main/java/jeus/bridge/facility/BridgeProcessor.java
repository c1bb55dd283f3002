/*
 * Moves messages from a source adaptor to a target adaptor in three steps. preProcess converts a
 * received JMS message into an IntermediateMessage, saves it in the store when a store exists, and
 * commits the source session. process sends the message to the target, and postProcess deletes it
 * from the store. The stored copy therefore exists from before the source commit until after the
 * send. The one-argument constructor leaves source and target unset for subclasses that create
 * their own adaptors.
 */
package jeus.bridge.facility;

import javax.jms.JMSException;
import javax.jms.Message;

import jeus.bridge.facility.adaptor.SourceAdaptor;
import jeus.bridge.facility.adaptor.SourceAdaptorImpl;
import jeus.bridge.facility.adaptor.TargetAdaptor;
import jeus.bridge.facility.adaptor.TargetAdaptorImpl;
import jeus.bridge.message.IntermediateMessage;
import jeus.bridge.store.StoreManager;
import jeus.bridge.util.MessageConverter;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessage_JMSBridge;

/*
 * MessageBridge class
 * Message manager class bridged from source's destination to target's destination
 * one bridge has name, source adapter, target adapter
 */
public class BridgeProcessor {

    private final static JeusLogger logger =
            JeusLogger.getLogger(BridgeProcessor.class);

    protected String name;

    protected SourceAdaptor source;

    protected TargetAdaptor target;

    public BridgeProcessor(String name) {
        this.name = name;
    }

    /**
     * Non-XA wiring: each adaptor is created with this processor as its owner.
     */
    public BridgeProcessor(String name, BridgeDestinationInfo src, BridgeDestinationInfo target, String messageSelector) {
        this(name);
        this.source = new SourceAdaptorImpl(this, src, messageSelector);
        this.target = new TargetAdaptorImpl(this, target);
    }


    /**
     * Get message from source and convert to intermediate message
     * @return IntermediateMessage instance
     */
    public IntermediateMessage preProcess(Message orgMessage) {
        // Returns null on failure. If conversion fails, the source is not committed. If the commit
        // fails, the source is invalidated and reinitialized, and the message may already be in
        // the store.
        if(logger.isLoggable(JeusMessage_JMSBridge._1204_LEVEL)) {
            logger.log(JeusMessage_JMSBridge._1204_LEVEL, JeusMessage_JMSBridge._1204, source.getProviderUrl());
        }
        IntermediateMessage message = null;

        // convert JMS Message to Intermediate Message
        try {
            // Conversion receives both the calling thread's context class loader and the source
            // adaptor's class loader.
            message = MessageConverter.convertMessage(Thread.currentThread().getContextClassLoader(), source.getClassLoader(), orgMessage);
            message.setProcessorName(name);

            // insert message to Store
            if (StoreManager.getInstance().getStore() != null) {
                // The store is looked up again on each call, so a null store simply skips
                // persistence instead of failing.
                StoreManager.getInstance().getStore().insert(message);
            }

        } catch (JMSException e) {
            if(logger.isLoggable(JeusMessage_JMSBridge._1201_LEVEL)) {
                logger.log(JeusMessage_JMSBridge._1201_LEVEL, JeusMessage_JMSBridge._1201, name);
            }
            return null;
        }

        // commit message on source's session
        try {
            source.commit();
            if(logger.isLoggable(JeusMessage_JMSBridge._1205_LEVEL)) {
                logger.log(JeusMessage_JMSBridge._1205_LEVEL, JeusMessage_JMSBridge._1205, source.getProviderUrl());
            }
            return message;

        } catch (JMSException e) {
            if(logger.isLoggable(JeusMessage_JMSBridge._1207_LEVEL)) {
                logger.log(JeusMessage_JMSBridge._1207_LEVEL, JeusMessage_JMSBridge._1207, source.getProviderUrl(), target.getProviderUrl(), e);
            }
            source.invalidate(e);
            source.initialize();
            return null;
        }
    }

    /**
     *  Send IntermediateMessage to target's destination
     */
    public boolean process(IntermediateMessage message) {

        // Returns false without sending when either adaptor is invalid. On a send failure the
        // target is invalidated and reinitialized and false is returned, with the message still in
        // the store.
        if (!isValid())
            return false;

        try {
            if(logger.isLoggable(JeusMessage_JMSBridge._1202_LEVEL)) {
                logger.log(JeusMessage_JMSBridge._1202_LEVEL, JeusMessage_JMSBridge._1202, target.getProviderUrl(), target.getProviderUrl());
            }
            target.send(message);
            return true;

        } catch (JMSException e) {
            if(logger.isLoggable(JeusMessage_JMSBridge._1207_LEVEL)) {
                logger.log(JeusMessage_JMSBridge._1207_LEVEL, JeusMessage_JMSBridge._1207, source.getProviderUrl(), target.getProviderUrl(), e);
            }
            target.invalidate(e);
            target.initialize();
            return false;
        }
    }

    /**
     * Do job after send message : delete message
     * @param message
     */
    public void postProcess(IntermediateMessage message) {

        // delete message from Store
        if (StoreManager.getInstance().getStore() != null) {
            // Removes the copy written by preProcess; nothing happens when no store is configured.
            StoreManager.getInstance().getStore().delete(message);
        }

        if(logger.isLoggable(JeusMessage_JMSBridge._1203_LEVEL)) {
            logger.log(JeusMessage_JMSBridge._1203_LEVEL, JeusMessage_JMSBridge._1203, target.getProviderUrl(), target.getProviderUrl());
        }
    }

    /**
     * set connection valid
     * @param valid
     */
    public void setValid(boolean valid) {
        // Applies one flag to both sides; isValid reports true only while both adaptors are valid.
        source.setValid(valid);
        target.setValid(valid);
    }

    /**
     * is valid
     */
    public boolean isValid() {
        return source.isValid() && target.isValid();
    }

    public SourceAdaptor getSource() {
        return source;
    }

    public TargetAdaptor getTarget() {
        return target;
    }
}
