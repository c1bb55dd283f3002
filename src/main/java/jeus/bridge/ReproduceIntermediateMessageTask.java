/*
 * Redelivers messages recovered from the intermediate store to the connection and destination
 * recorded in each, retrying every 30 seconds until the set is empty. Each message that is sent
 * and committed is deleted from the store and removed from the set; a failed init or send leaves
 * it for the next pass.
 */
package jeus.bridge;

import java.util.Iterator;
import java.util.Set;

import javax.jms.JMSException;
import javax.naming.NamingException;
import javax.resource.spi.work.Work;

import jeus.bridge.facility.MessageTarget;
import jeus.bridge.facility.Target;
import jeus.bridge.message.IntermediateMessage;
import jeus.bridge.store.IntermediateMessageStore;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessage_JMSBridge;

public class ReproduceIntermediateMessageTask implements Work {
	private final static JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.bridge");

	private final IntermediateMessageStore store;
	private final Set<IntermediateMessage> recovered;

	public ReproduceIntermediateMessageTask(IntermediateMessageStore store, Set<IntermediateMessage> recovered) {
		this.store = store;
		this.recovered = recovered;
	}
	
	@Override
	public void release() {
	}

	@Override
	public void run() {
		for (;;) {
			for (Iterator<IntermediateMessage> messages = recovered.iterator(); messages.hasNext();) {
				IntermediateMessage msg = messages.next();
				// look up the connection the recovered message was bound for
				BridgeConnection connection = MessageBridgeServer.getInstance().getBridgeConnection(msg.getConnectionName());
				// A null type string yields the DESTINATION kind.
				BridgeDestination bridgeDestination = new BridgeDestination(connection, null, msg.getDestinationName());
				Target target = new MessageTarget(bridgeDestination);
				
				try { target.init(); } catch (JMSException e) { e.printStackTrace(); continue; } catch (NamingException e) { e.printStackTrace(); continue; }
	
				try {
					if(logger.isLoggable(JeusMessage_JMSBridge._1207_LEVEL))
						logger.log(JeusMessage_JMSBridge._1207_LEVEL, JeusMessage_JMSBridge._1207, target.getConnection().getName());
	
					target.send(msg);
					target.commit();
					
					if (store != null) {
						store.delete(msg);
					}
					// Removing through the iterator shrinks the set while the loop is still
					// walking it.
					messages.remove();
					
					if(logger.isLoggable(JeusMessage_JMSBridge._1208_LEVEL))
						logger.log(JeusMessage_JMSBridge._1208_LEVEL, JeusMessage_JMSBridge._1208, target.getConnection().getName());
	
				}
				catch (JMSException e) { target.invalidate(); }
	
			}
			
			if (this.recovered.size() == 0)
				return;
			
			// Waits 30000 ms before retrying the messages that remain; an interrupt restores the
			// flag and ends the task with those messages undelivered.
			try { Thread.sleep(30000L); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return; }
		}
	}
}
