package jeus.util.logging;

import java.text.MessageFormat;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import jeus.util.logging.message.ErrorMsgManager;

/**
 * Stand-in for the JEUS server's logger (jeus.util.logging.JeusLogger).
 * A java.util.logging.Logger that logs the text registered for a message id
 * (see {@link ErrorMsgManager}) with its {0}, {1}.. filled in.
 */
public class JeusLogger extends Logger {

	protected JeusLogger(String name) {
		super(name, null);
	}

	public static synchronized JeusLogger getLogger(String name) {
		LogManager manager = LogManager.getLogManager();
		Logger logger = manager.getLogger(name);
		if (!(logger instanceof JeusLogger)) {
			logger = new JeusLogger(name);
			manager.addLogger(logger);
		}
		return (JeusLogger) logger;
	}

	public static JeusLogger getLogger(Class<?> clazz) {
		return getLogger(clazz.getName());
	}

	/**
	 * Logs message id with its parameters; a trailing Throwable is also the record's exception.
	 */
	public void log(Level level, int id, Object... params) {
		Object last = params.length == 0 ? null : params[params.length - 1];
		log(level, id, params, last instanceof Throwable ? (Throwable) last : null);
	}

	public void log(Level level, int id, Object[] params, Throwable thrown) {
		if (!isLoggable(level)) {
			return;
		}
		String text = ErrorMsgManager.getErrorStringMessage(id);
		if (params.length > 0) {
			text = MessageFormat.format(text, params);
		}
		LogRecord record = new LogRecord(level, "[" + id + "] " + text);
		record.setLoggerName(getName());
		record.setThrown(thrown);
		log(record);
	}
}
