/*
 * Declares the log and error message catalog for the message bridge module. Each message is a
 * group of static fields that share a numeric suffix: an int code, a Level and a text pattern. The
 * codes are declared without initializers, so they hold 0 until something assigns them. Codes 1001
 * to 1308 are log messages grouped as startup, connection, processor and store, and codes 10001 to
 * 10006 hold failure texts; the static block at the end passes the class to ErrorMsgManager.init
 * when the class is first initialized.
 */
package jeus.util.message;

import java.util.logging.Level;

import jeus.util.logging.message.ErrorMsgManager;

public class JeusMessage_JMSBridge extends JeusMessage {
	/**
	 * A fixed module tag kept as a compile-time constant; each numbered group below uses _N for
	 * the code, _N_LEVEL for its logging level and _N_MSG for its text.
	 */
	public static final String moduleName = "BRIDGE";

	//************************************************************
	// jeus.bridge
	//************************************************************

	/* Info */
	public static int _1001;
	/**
	 * Startup messages: 1001 and 1002 are the two outcomes of starting the store manager, and
	 * their texts tie the non-XA delivery guarantee to the result, at least once when it started
	 * and at most once when it failed.
	 */
	public static final Level _1001_LEVEL = Level.INFO;
	public static final String _1001_MSG = "Started the store manager for message bridging. The non-XA mode will guarantee 'at least once' QoS.";
	
	public static int _1002;
	public static final Level _1002_LEVEL = Level.WARNING;
	/**
	 * 1002 offers a second, finer level beside WARNING for the same text; which of the two a
	 * logging call uses is left to the caller.
	 */
	public static final Level _1002_LEVEL_FINE = Level.FINE;
	public static final String _1002_MSG = "Initializing/starting the store manager for message bridging failed. Non-XA mode will only guarantee 'at most once' QoS.";
	
	public static int _1003;
	public static final Level _1003_LEVEL = Level.INFO;
	public static final String _1003_MSG = "The bridge connections have been initialized.";
	
	public static int _1004;
	public static final Level _1004_LEVEL = Level.INFO;
	public static final String _1004_MSG = "The bridge processors have been initialized.";
	
	public static int _1005;
	public static final Level _1005_LEVEL = Level.INFO;
	public static final String _1005_MSG = "The message bridge server has started.";
	
	public static int _1007;
	public static final Level _1007_LEVEL = Level.SEVERE;
	/**
	 * {0} is the slot for the rejected classpath; arguments fill the numbered placeholders by
	 * position.
	 */
	public static final String _1007_MSG = "Failed to initialize message bridge by invalid classpath: {0}";
	
	public static int _1008;
	public static final Level _1008_LEVEL = Level.WARNING;
	/**
	 * Takes two arguments: with 0 connections and 3 entries passed in that order, the text reads
	 * "# of connections: 0, # of entries: 3".
	 */
	public static final String _1008_MSG = "The bridge is not initialized for invalid configuration. # of connections: {0}, # of entries: {1}";
	
	public static int _1009;
	public static final Level _1009_LEVEL = Level.INFO;
	/**
	 * Logged at INFO rather than as an error, because the text reports a fallback to loading the
	 * classpath as a relative path.
	 */
	public static final String _1009_MSG = "Classpath does not exist. try loading classpath with relative path type: {0}";
	
	
	/* Connection */
	public static int _1101;
	/**
	 * Connection messages: in each one {0} names the connection, and the levels run from INFO for
	 * connecting, establishing and failing down to FINEST for the XA support checks in 1104 and
	 * 1105.
	 */
	public static final Level _1101_LEVEL = Level.INFO;
	public static final String _1101_MSG = "The connection to [{0}] failed.";
	
	public static int _1102;
	public static final Level _1102_LEVEL = Level.FINER;
	public static final String _1102_MSG = "An exception happend from ExceptionListener to the connection [{0}].";
	
	public static int _1103;
	public static final Level _1103_LEVEL = Level.FINER;
	public static final String _1103_MSG = "The connection to [{0}] tried to reconnect.";
	
	public static int _1104;
	public static final Level _1104_LEVEL = Level.FINEST;
	public static final String _1104_MSG = "The connection to [{0}] supports XA.";
	
	public static int _1105;
	public static final Level _1105_LEVEL = Level.FINEST;
	public static final String _1105_MSG = "The connection to [{0}] does not support XA.";
	
	public static int _1106;
	public static final Level _1106_LEVEL = Level.INFO;
	public static final String _1106_MSG = "The connection to [{0}] established.";
	
	public static int _1107;
	public static final Level _1107_LEVEL = Level.FINER;
	public static final String _1107_MSG = "The connection to [{0}] is inconsistent with bridge connection config.";
	
	public static int _1108;
	public static final Level _1108_LEVEL = Level.INFO;
	public static final String _1108_MSG = "The connection to [{0}] start to connect.";
	
	public static int _1109;
	public static final Level _1109_LEVEL = Level.INFO;
	public static final String _1109_MSG = "The connection to [{0}] start to reproduce on stored messages.";
	
	public static int _1110;
	public static final Level _1110_LEVEL = Level.WARNING;
	/**
	 * Like 1002, 1110 pairs WARNING with a FINE alternative for the same text.
	 */
	public static final Level _1110_LEVEL_FINE = Level.FINE;
	public static final String _1110_MSG = "The connection to [{0}] failed to reproduce on stored messages.";

	
	/* Processor */
	public static int _1201;
	public static final Level _1201_LEVEL = Level.FINEST;
	/**
	 * Processor messages are all FINEST or FINER, so under standard java.util.logging filtering
	 * they are logged only when the bridge logger is set to a detailed level.
	 */
	public static final String _1201_MSG = "Failed to transform a message to an intermediate message on the bridge {0}.";
	
	public static int _1202;
	public static final Level _1202_LEVEL = Level.FINEST;
	public static final String _1202_MSG = "Producing messages for the target connection [{0}]";
	
	public static int _1203;
	public static final Level _1203_LEVEL = Level.FINEST;
	public static final String _1203_MSG = "Produced messages for the target connection [{0}]";
	
	public static int _1204;
	public static final Level _1204_LEVEL = Level.FINEST;
	public static final String _1204_MSG = "Consuming messages from the source connection [{0}]";
	
	public static int _1205;
	public static final Level _1205_LEVEL = Level.FINEST;
	public static final String _1205_MSG = "Consumed messages from the source connection [{0}]";
	
	public static int _1206;
	public static final Level _1206_LEVEL = Level.FINEST;
	public static final String _1206_MSG = "The bridged transaction (from {0} to {1}) was committed.";
	
	public static int _1207;
	public static final Level _1207_LEVEL = Level.FINEST;
	/**
	 * Takes three arguments: the source in {0}, the target in {1} and the cause in {2}, matching
	 * 1206, which uses only the first two.
	 */
	public static final String _1207_MSG = "Bridging transaction (from {0} to {1}) failed due to {2}.";
	
	public static int _1208;
	public static final Level _1208_LEVEL = Level.FINER;
	/**
	 * {0} names the processor and {1} and {2} the endpoints, the same slots that 1209 uses for the
	 * matching end message.
	 */
	public static final String _1208_MSG = "The XA message bridge processor {0} (from {1} to {2}) started.";
	
	public static int _1209;
	public static final Level _1209_LEVEL = Level.FINER;
	public static final String _1209_MSG = "The XA message bridge processor {0} (from {1} to {2}) ended.";
	
	public static int _1210;
	public static final Level _1210_LEVEL = Level.FINER;
	public static final String _1210_MSG = "The XASupport config of the processor {0} is wrong.";
	
	
	/* Store */
	public static int _1301;
	public static final Level _1301_LEVEL = Level.INFO;
	/**
	 * Store messages: only 1302 and 1305 are SEVERE, while the closing failures in 1306 and 1307
	 * and the unreadable record in 1308 are WARNING.
	 */
	public static final String _1301_MSG = "The journal intermediate message store has started.";
	
	public static int _1302;
	public static final Level _1302_LEVEL = Level.SEVERE;
	public static final String _1302_MSG = "An exception occurred while deleting the journal record {0}.";
	
	public static int _1303;
	public static final Level _1303_LEVEL = Level.INFO;
	public static final String _1303_MSG = "The store manager has started.";
	
	public static int _1304;
	public static final Level _1304_LEVEL = Level.INFO;
	public static final String _1304_MSG = "The store manager has been initialized.";
	
	public static int _1305;
	public static final Level _1305_LEVEL = Level.SEVERE;
	public static final String _1305_MSG = "Shutting down store manager by following exception.";
	
	public static int _1306;
	public static final Level _1306_LEVEL = Level.WARNING;
	public static final String _1306_MSG = "Exception occured while closing journal connection.";
	
	public static int _1307;
	public static final Level _1307_LEVEL = Level.WARNING;
	public static final String _1307_MSG = "Exception occured while closing journal store.";

	public static int _1308;
	public static final Level _1308_LEVEL = Level.WARNING;
	/**
	 * {0} identifies the record; the text states that the record stays in the journal rather than
	 * being removed.
	 */
	public static final String _1308_MSG = "The journal record {0} cannot be read; it is left in the journal.";
	
	//************************************************************
	// jeus.bridge
	//************************************************************
	
	public static int _10001;
	/**
	 * From here on the LEVEL fields are not final, so their SEVERE default can be reassigned at
	 * run time, unlike the constant levels above.
	 */
	public static Level _10001_LEVEL = Level.SEVERE;
	public static final String _10001_MSG = "Bridge Connection is not initialized or failed.";
	
	public static int _10002;
	public static Level _10002_LEVEL = Level.SEVERE;
	public static final String _10002_MSG = "This connection doesn't support XA.";
	
	public static int _10003;
	public static Level _10003_LEVEL = Level.SEVERE;
	public static final String _10003_MSG = "Connection factory candidate is not an instance of javax.jms.ConnectionFactory or javax.jms.XAConnectionFactory.";
	
	public static int _10004;
	public static Level _10004_LEVEL = Level.SEVERE;
	/**
	 * Takes the expected state in {0} and the actual one in {1}.
	 */
	public static final String _10004_MSG = "Expected state is {0}, but {1}.";
	
	public static int _10005;
	public static Level _10005_LEVEL = Level.SEVERE;
	public static final String _10005_MSG = "Invalid message bridge classpath.";
	
	public static int _10006;
	public static Level _10006_LEVEL = Level.SEVERE;
	public static final String _10006_MSG = "This connection doesn't support XA.";

	static {
		// Runs once when the class is initialized, after every static field initializer above,
		// because Java runs static initializers in textual order; the class object itself is
		// passed, not an instance.
		ErrorMsgManager.init(JeusMessage_JMSBridge.class);
	}
}
