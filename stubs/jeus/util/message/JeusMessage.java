package jeus.util.message;

/**
 * Stand-in for the JEUS server's superclass of message classes (jeus.util.message.JeusMessage).
 */
public class JeusMessage {
}
