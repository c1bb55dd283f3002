/*
 * Moves messages one at a time from a source destination to a target destination, each on its own
 * BridgeConnection. The constructor registers the processor with both connections, so either one
 * can invalidate and later reschedule it. The Future set by the scheduler lets a connection wait
 * for the loop to end. Each message is stored before the source commit and deleted from the store
 * after the target commit, so a message caught between the two commits stays stored.
 */
package jeus.bridge;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import javax.jms.JMSException;
import javax.naming.NamingException;

import jeus.bridge.facility.MessageSource;
import jeus.bridge.facility.MessageTarget;
import jeus.bridge.facility.Source;
import jeus.bridge.facility.Target;
import jeus.bridge.message.IntermediateMessage;
import jeus.bridge.store.StoreManager;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessage_JMSBridge;

public class BridgeProcessor implements Callable<Boolean> {
	private final static JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.bridge");

	protected Source source;
	protected Target target;
	
	protected Future<Boolean> future;

	// validity of this processor, if logic decided with no reason to work anymore, set to false
	protected volatile boolean valid;

	public BridgeProcessor(BridgeDestination srcDestInfo, BridgeDestination tgtDestInfo,
			String messageSelector, long receiveTimeout) {
		BridgeConnection srcConnInfo = srcDestInfo.getBridgeConnection();
		BridgeConnection tgtConnInfo = tgtDestInfo.getBridgeConnection();
		source = new MessageSource(srcDestInfo, messageSelector, receiveTimeout);
		target = new MessageTarget(tgtDestInfo);
		valid = true;
		srcConnInfo.registerProcessor(this);
		tgtConnInfo.registerProcessor(this);
	}

	public void invalidate() {
		this.valid = false;
	}

	public void reset() {
		this.valid = true;
	}
	
	public Future<Boolean> getFuture() {
		return future;
	}

	public void setFuture(Future<Boolean> future) {
		this.future = future;
	}	
	
	/**
	 * Returns true when the processor was invalidated or a connection is UNAVAILABLE, and false
	 * when init or a transfer fails.
	 */
	public Boolean call() {
		// Valid value means there is no decision to stop bridge operation, so that keeping reconnection tries
		if (!valid)
			return true;
			
		if (!source.getConnection().available() || !target.getConnection().available())
			return true;

		if(logger.isLoggable(JeusMessage_JMSBridge._1201_LEVEL))
			logger.log(JeusMessage_JMSBridge._1201_LEVEL, JeusMessage_JMSBridge._1201, 
					new Object[] {this, source.getConnection().getName(), target.getConnection().getName()});
		
		// A JMSException invalidates the failing side; a NamingException returns false and leaves
		// that side as it is.
		try { source.init(); } catch (JMSException e) { source.invalidate(); return false; } catch (NamingException e) { return false; }
		try { target.init(); } catch (JMSException e) { target.invalidate(); return false; } catch (NamingException e) { return false; }
		
		for (;;) {
			if (!valid)
				break;

			// Message oriented bridging
			IntermediateMessage msg = null;
			
			try {
				if(logger.isLoggable(JeusMessage_JMSBridge._1205_LEVEL))
					logger.log(JeusMessage_JMSBridge._1205_LEVEL, JeusMessage_JMSBridge._1205, source.getConnection().getName());
				
				msg = source.receive();
				// Nothing received: loop again, which rechecks valid first.
				if (msg == null) continue;

				// Records where the message goes, so a stored copy can later be replayed to the
				// same connection and destination.
				msg.setConnectionName(target.getConnection().getName());
				msg.setDestinationName(target.getDestination().getDestinationName());
				
				if(StoreManager.getInstance() != null){
					StoreManager.getInstance().getStore().insert(msg);
				}
				
				source.commit();
				
				if(logger.isLoggable(JeusMessage_JMSBridge._1206_LEVEL))
					logger.log(JeusMessage_JMSBridge._1206_LEVEL, JeusMessage_JMSBridge._1206, source.getConnection().getName());
			}
			catch (JMSException e) { source.invalidate(); return false; }

			try {
				if(logger.isLoggable(JeusMessage_JMSBridge._1207_LEVEL))
					logger.log(JeusMessage_JMSBridge._1207_LEVEL, JeusMessage_JMSBridge._1207, target.getConnection().getName());

				target.send(msg);
				target.commit();
				
				// The stored copy is removed only after the target commit succeeds; if send or
				// commit fails, the method returns with the copy still stored.
				if(StoreManager.getInstance() != null){
					StoreManager.getInstance().getStore().delete(msg);
				}
				
				if(logger.isLoggable(JeusMessage_JMSBridge._1208_LEVEL))
					logger.log(JeusMessage_JMSBridge._1208_LEVEL, JeusMessage_JMSBridge._1208, target.getConnection().getName());
			}
			catch (JMSException e) { target.invalidate(); return false; }
		}

		if(logger.isLoggable(JeusMessage_JMSBridge._1203_LEVEL))
			logger.log(JeusMessage_JMSBridge._1203_LEVEL, JeusMessage_JMSBridge._1203, 
					new Object[] {this, source.getConnection().getName(), target.getConnection().getName()});

		return true;
	}
}
