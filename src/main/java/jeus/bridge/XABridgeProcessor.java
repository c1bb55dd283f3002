/*
 * Moves messages from a source destination to a target destination inside one JTA transaction when
 * both connections support XA, and otherwise hands the work to the inherited non-XA path. Each run
 * initialises both destinations, enlists their XA resources, drains the source into a list, sends
 * the list to the target and commits. This way the messages taken and the messages sent commit or
 * roll back together. A receive or send failure invalidates that side's destination and rolls
 * back. After a commit attempt, or a failure while setting up the transaction, the processor
 * reschedules itself at once on the bridge server's executor while it stays valid.
 */
package jeus.bridge;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.jms.JMSException;
import javax.naming.NamingException;
import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;
import javax.transaction.xa.XAResource;

import jeus.bridge.message.IntermediateMessage;
import jeus.transaction.TransactionManagerImpl;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessage_JMSBridge;

/**
 * Reads the source, target and valid fields inherited from BridgeProcessor.
 */
public class XABridgeProcessor extends BridgeProcessor {

	private static final JeusLogger logger = JeusLogger.getLogger("jeus.bridge");

	public XABridgeProcessor(BridgeDestination sourceDestination, BridgeDestination targetDestination, String messageSelector, long timeout)
	{
		super(sourceDestination,targetDestination,messageSelector,timeout);
	}

	/**
	 * Returns false when a destination cannot be initialised, when the source yields nothing, or
	 * when a receive or send fails. Returns true when it skips work because it is invalid or a
	 * connection is unavailable, and after every other path, including failed commits.
	 */
	public Boolean call()
	{
		if (!source.getConnection().isXaSupport() || !target.getConnection().isXaSupport())
		{
			// If either side lacks XA support, no global transaction is possible, so the inherited
			// non-XA processing runs instead.
			return super.call();
		}
		else
		{
			// An invalid or unavailable processor returns here without rescheduling itself.
			if(!valid) return true;
			if(!source.getConnection().available() || !target.getConnection().available()) return true;

			if(logger.isLoggable(JeusMessage_JMSBridge._1202_LEVEL)) logger.log(JeusMessage_JMSBridge._1202_LEVEL, JeusMessage_JMSBridge._1202,
					new Object[] { this, source.getConnection().getName(),target.getConnection().getName() });
			try
			{
				// A JMS failure marks the source destination invalid, while a naming failure
				// returns without invalidating it; the target below is handled the same way.
				source.init();
			}catch (JMSException e1)
			{
				source.invalidate();
				return false;
			}
			catch (NamingException e)
			{
				return false;
			}

			try
			{
				target.init();
			}catch (JMSException e1)
			{
				target.invalidate();
				return false;
			}
			catch (NamingException e)
			{
				return false;
			}

			// The transaction manager comes from a static field of TransactionManagerImpl; this
			// one instance is used for begin, commit and every rollback below.
			TransactionManager tm = TransactionManagerImpl.txManager;
			try
			{
				tm.begin();
				Transaction tx = tm.getTransaction();

				XAResource sourceXARes, targetXARes;
				sourceXARes = source.getXAResource();
				targetXARes = target.getXAResource();

				// Both resources are enlisted before any receive or send, so the consumed and the
				// produced messages belong to this one transaction.
				tx.enlistResource(sourceXARes);
				tx.enlistResource(targetXARes);

				try{
					List<IntermediateMessage> temp = new LinkedList<IntermediateMessage>();
					try
					{
						if(logger.isLoggable(JeusMessage_JMSBridge._1205_LEVEL)) logger.log(JeusMessage_JMSBridge._1205_LEVEL,
								JeusMessage_JMSBridge._1205, source.getConnection().getName());
						IntermediateMessage im = source.receive();
						if(im == null)
						{
							// With nothing to move, the empty transaction is rolled back and the
							// processor reschedules itself with no delay before returning false,
							// so polling continues.
							tm.rollback();
							MessageBridgeServer.getInstance().getExecutorService().schedule(
									this, 0, TimeUnit.MILLISECONDS);
							return false;
						}
						// Drains the source until receive returns null and holds every message in
						// memory. For example, three waiting messages give one commit covering
						// three receives and three sends.
						while(im != null)
						{
							temp.add(im);
							im = source.receive();
						}
						if(logger.isLoggable(JeusMessage_JMSBridge._1206_LEVEL)) logger.log(JeusMessage_JMSBridge._1206_LEVEL, JeusMessage_JMSBridge._1206,
								source.getConnection().getName());
					}
					catch (JMSException e)
					{
						// A receive failure is blamed on the source; the rollback leaves the
						// consumed messages uncommitted, and the method returns without
						// rescheduling.
						source.invalidate();
						try
						{
							tm.rollback();
						}
						catch (SystemException e1)
						{
							e1.printStackTrace();
						}
						return false;
					}

					try
					{
						if(logger.isLoggable(JeusMessage_JMSBridge._1207_LEVEL)) logger.log(JeusMessage_JMSBridge._1207_LEVEL, JeusMessage_JMSBridge._1207,
								source.getConnection().getName());
						for(IntermediateMessage im : temp)
							target.send(im);
						if(logger.isLoggable(JeusMessage_JMSBridge._1208_LEVEL)) logger.log(JeusMessage_JMSBridge._1208_LEVEL, JeusMessage_JMSBridge._1208,
								source.getConnection().getName());
					}
					catch (JMSException e)
					{
						// A send failure is blamed on the target; rolling back also undoes the
						// receives, so the source keeps the whole batch.
						target.invalidate();
						try
						{
							tm.rollback();
						}
						catch (SystemException e1)
						{
							e1.printStackTrace();
						}
						return false;
					}

					// Commits both enlisted resources together; the commit exceptions caught below
					// are logged and then fall through to the final reschedule.
					tm.commit();
					if(logger.isLoggable(JeusMessage_JMSBridge._1209_LEVEL)) logger.log(JeusMessage_JMSBridge._1209_LEVEL, JeusMessage_JMSBridge._1209,
							new Object[] {source.getConnection().getName(), target.getConnection().getName()});

				}catch (RollbackException e)
				{
					// Commit threw this because the transaction was rolled back instead; nothing
					// is retried beyond the normal reschedule.
					if(logger.isLoggable(JeusMessage_JMSBridge._1210_LEVEL))
						logger.log(JeusMessage_JMSBridge._1210_LEVEL, JeusMessage_JMSBridge._1210, new Object[] {
								source.getConnection().getName(),
								target.getConnection().getName(), e},e);
				}
				catch (HeuristicMixedException e)
				{
					// A heuristic outcome means part or all of the work was decided outside a
					// normal commit; it is only logged.
					if(logger.isLoggable(JeusMessage_JMSBridge._1210_LEVEL))
						logger.log(JeusMessage_JMSBridge._1210_LEVEL, JeusMessage_JMSBridge._1210, new Object[] {
								source.getConnection().getName(),
								target.getConnection().getName(), e},e);
				}
				catch (HeuristicRollbackException e)
				{
					if(logger.isLoggable(JeusMessage_JMSBridge._1210_LEVEL))
						logger.log(JeusMessage_JMSBridge._1210_LEVEL, JeusMessage_JMSBridge._1210, new Object[] {
								source.getConnection().getName(),
								target.getConnection().getName(), e},e);
				}
				catch (SystemException e)
				{
					if(logger.isLoggable(JeusMessage_JMSBridge._1210_LEVEL))
						logger.log(JeusMessage_JMSBridge._1210_LEVEL, JeusMessage_JMSBridge._1210, new Object[] {
								source.getConnection().getName(),
								target.getConnection().getName(), e},e);
					// After a system error during commit a rollback is attempted, and any error
					// from that rollback is ignored.
					try
					{
						tm.rollback();
					}
					catch (SystemException e1)
					{}
				}
			}
			catch (NotSupportedException e)
			{
				// begin throws this when the thread already has a transaction; the rollback
				// attempted here acts on that existing transaction.
				if(logger.isLoggable(JeusMessage_JMSBridge._1210_LEVEL))
					logger.log(JeusMessage_JMSBridge._1210_LEVEL, JeusMessage_JMSBridge._1210, new Object[] {
							source.getConnection().getName(),
							target.getConnection().getName(), e},e);

				try
				{
					tm.rollback();
				} catch (SystemException e1)
				{}
			}
			catch (SystemException e)
			{
				if(logger.isLoggable(JeusMessage_JMSBridge._1210_LEVEL))
					logger.log(JeusMessage_JMSBridge._1210_LEVEL, JeusMessage_JMSBridge._1210, new Object[] {
							source.getConnection().getName(),
							target.getConnection().getName(), e},e);
				try
				{
					tm.rollback();
				}
				catch (SystemException e1)
				{}
			} catch (JMSException e) {
			// In this outer block a JMSException can only come from obtaining an XA resource,
			// since receive and send errors are caught inside; the started transaction is rolled
			// back.
			if(logger.isLoggable(JeusMessage_JMSBridge._1210_LEVEL))
				logger.log(JeusMessage_JMSBridge._1210_LEVEL, JeusMessage_JMSBridge._1210, new Object[] {
						source.getConnection().getName(),
						target.getConnection().getName(), e},e);
			try
			{
				tm.rollback();
			}
			catch (SystemException e1)
			{}
		} catch (RollbackException e) {
			// Here a RollbackException comes from enlistResource, meaning the transaction is
			// already marked for rollback, so it is rolled back explicitly.
			if(logger.isLoggable(JeusMessage_JMSBridge._1210_LEVEL))
				logger.log(JeusMessage_JMSBridge._1210_LEVEL, JeusMessage_JMSBridge._1210, new Object[] {
						source.getConnection().getName(),
						target.getConnection().getName(), e},e);
			try
			{
				tm.rollback();
			}
			catch (SystemException e1)
			{}
		}

			if(logger.isLoggable(JeusMessage_JMSBridge._1204_LEVEL)) logger.log(JeusMessage_JMSBridge._1204_LEVEL, JeusMessage_JMSBridge._1204,
					new Object[] { this, source.getConnection().getName(), target.getConnection().getName() });

			// Reschedules with zero delay only while valid, so the processor runs back to back
			// until it is invalidated.
			if(valid) MessageBridgeServer.getInstance().getExecutorService().schedule(this, 0, TimeUnit.MILLISECONDS);
			return true;
		}
	}
}
