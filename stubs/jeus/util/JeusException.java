package jeus.util;

/**
 * Stand-in for the JEUS server's checked exception (jeus.util.JeusException).
 */
public class JeusException extends Exception {
}
