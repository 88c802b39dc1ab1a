/*
 * Holds a single process-wide DatabaseManager in a static field. initDatabaseManager builds the
 * default implementation from two JNDI names and a cipher, while setDatabaseManager installs any
 * other. getDatabaseManager returns null until one of them has run.
 */
package com.wellato.middleware.db.manager;

public final class DatabaseManagerFactory {

    private static DatabaseManager databaseManager;

    public static void initDatabaseManager(String adminJndiName, String reportsJndiName,
                                           DBCipher compressorAndDecryptor) {
        DatabaseManagerFactory.databaseManager =
                new DatabaseManagerImpl(adminJndiName, reportsJndiName, compressorAndDecryptor);
    }

    public static DatabaseManager getDatabaseManager() {
        return DatabaseManagerFactory.databaseManager;
    }

    public static void setDatabaseManager(DatabaseManager databaseManager) {
        DatabaseManagerFactory.databaseManager = databaseManager;
    }

    private DatabaseManagerFactory() {

    }
}
