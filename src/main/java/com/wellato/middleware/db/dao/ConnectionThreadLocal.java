/*
 * Keeps one Connection per thread in a static ThreadLocal, so each thread sees only the value it
 * set itself. remove clears only the current thread's entry.
 */
package com.wellato.middleware.db.dao;

import java.sql.Connection;

final class ConnectionThreadLocal {

    private static final ThreadLocal<Connection> THREAD_LOCAL = new ThreadLocal<>();

    public static void set(Connection connection) {
        THREAD_LOCAL.set(connection);
    }

    public static void remove() {
        THREAD_LOCAL.remove();
    }

    public static Connection get() {
        return THREAD_LOCAL.get();
    }

    private ConnectionThreadLocal() {

    }
}
