/*
 * Closes AutoCloseable resources, skipping null ones and swallowing any exception from close, so
 * cleanup can run without throwing.
 */
package com.wellato.middleware.common;

public final class Closer {

    public static void closeQuietly(AutoCloseable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (Exception ignored) {
        }
    }

    public static void closeAllQuietly(AutoCloseable... closeables) {
        for (AutoCloseable closeable : closeables) {
            closeQuietly(closeable);
        }
    }

    private Closer() {

    }
}
