/*
 * Stand-in for the ABR key manager SDK, written for PriveMex.
 * Passes log messages on to slf4j, using a logger named after the caller's class.
 */
package au.gov.abr.akm.utilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoggingUtilities {

    public enum Level { DEBUG, INFO, WARNING, ERROR }

    public static void log(Level level, Class<?> cls, String message) {
        log(level, cls, message, null);
    }

    public static void log(Level level, Class<?> cls, String message, Throwable cause) {
        Logger logger = LoggerFactory.getLogger(cls);
        switch (level) {
            case DEBUG:
                logger.debug(message, cause);
                break;
            case INFO:
                logger.info(message, cause);
                break;
            case WARNING:
                logger.warn(message, cause);
                break;
            default:
                logger.error(message, cause);
                break;
        }
    }

    public static void log(Level level, Class<?> cls, Object[] parts) {
        StringBuilder message = new StringBuilder();
        Throwable cause = null;
        for (Object part : parts) {
            if (part instanceof Throwable) {
                cause = (Throwable) part;
            } else {
                message.append(part);
            }
        }
        log(level, cls, message.toString(), cause);
    }
}
