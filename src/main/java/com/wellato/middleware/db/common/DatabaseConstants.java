/*
 * Holds the configuration keys and the JNDI lookup prefix used to locate the admin and reports
 * datasources. The class cannot be instantiated.
 */
package com.wellato.middleware.db.common;

public final class DatabaseConstants {

    public static final String SERVER_CONSOLE_DATASOURCE = "admindb.jndi.name";
    public static final String SERVER_ADMIN_JNDI_NAME = "SERVER_ADMIN_JNDI_NAME";

    public static final String REPORTS_CONSOLE_DATASOURCE = "reportsdb.jndi.name";
    public static final String SERVER_REPORTS_JNDI_NAME = "SERVER_REPORTS_JNDI_NAME";

    /**
     * Standard JNDI environment naming context prefix.
     */
    public static final String DATASOURCE_JNDIPREFIX = "java:comp/env/";
    public static final String SERVER_ADMIN_DB_TYPE = "admindb.dbtype";

    private DatabaseConstants() {

    }
}
