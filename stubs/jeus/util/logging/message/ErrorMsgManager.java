package jeus.util.logging.message;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the JEUS server's message registry (jeus.util.logging.message.ErrorMsgManager).
 * {@link #init(Class)} gives each <code>public static int _NNNN</code> field of a message class
 * the id NNNN and registers the text of its <code>_NNNN_MSG</code> field.
 */
public class ErrorMsgManager {
	private static final Map<Integer, String> messages = new ConcurrentHashMap<>();

	public static void init(Class<?> messageClass) {
		for (Field field : messageClass.getFields()) {
			String name = field.getName();
			if (field.getType() == int.class && Modifier.isStatic(field.getModifiers()) && name.matches("_\\d+")) {
				int id = Integer.parseInt(name.substring(1));
				try {
					field.setInt(null, id);
					messages.put(id, (String) messageClass.getField(name + "_MSG").get(null));
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException("message " + name + " of " + messageClass.getName(), e);
				}
			}
		}
	}

	public static String getErrorStringMessage(int id) {
		return messages.get(id);
	}
}
