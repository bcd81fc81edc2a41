/*
 * Static logging shortcuts over one SLF4J logger named after this class; trace formats SLF4J {}
 * placeholders, while warn and error log a fixed message.
 */
package io.confluent.connect.hub.utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class IOUtils {
    private static final Logger LOG = LoggerFactory.getLogger(IOUtils.class);

    private IOUtils() {
    }

    public static void trace(String format, Object... args) {
        LOG.trace(format, args);
    }

    public static void warn(String message) {
        LOG.warn(message);
    }

    public static void error(String message) {
        LOG.error(message);
    }
}
