/*
 * Wraps an SLF4J logger made for a given class and forwards trace, debug, warn and error calls to
 * it, each with a marker such as T and varargs arguments for the message pattern. D, W and E
 * return the same instance for chaining, and isTraceEnabled lets callers skip building costly
 * trace arguments.
 */
package com.wellato.mobilefabric.temenos;

import org.slf4j.LoggerFactory;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

public final class Logger {

    public static final Marker T = MarkerFactory.getMarker("T");

    private final org.slf4j.Logger logger;

    private Logger(org.slf4j.Logger logger) {
        this.logger = logger;
    }

    public static Logger getLogger(Class<?> classz) {
        return new Logger(LoggerFactory.getLogger(classz));
    }

    /**
     * Returns this and changes no state, as W and E do too.
     */
    public Logger D() {
        return this;
    }

    public Logger W() {
        return this;
    }

    public Logger E() {
        return this;
    }

    public boolean isTraceEnabled() {
        return logger.isTraceEnabled();
    }

    public void traceLog(Marker tag, String message, Object... args) {
        logger.trace(tag, message, args);
    }

    public void debugLog(Marker tag, String message, Object... args) {
        logger.debug(tag, message, args);
    }

    public void warnLog(Marker tag, String message, Object... args) {
        logger.warn(tag, message, args);
    }

    public void errorLog(Marker tag, String message, Object... args) {
        logger.error(tag, message, args);
    }
}
