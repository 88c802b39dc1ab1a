/*
 * Creates and caches one DAO per class name, building each by reflection through its
 * DatabaseManager constructor. Every access to the shared map is synchronized on the class. The
 * manager is taken from DatabaseManagerFactory at the first request, so it must be set up before
 * then, and cached DAOs keep it until clearAll or replaceDAO.
 */
package com.wellato.middleware.db.dao;

import com.wellato.middleware.db.manager.DatabaseManager;
import com.wellato.middleware.db.manager.DatabaseManagerFactory;
import com.wellato.mobilefabric.temenos.Logger;

import java.util.HashMap;
import java.util.Map;

public final class DAOFactory {

    private static final Logger LOGGER = Logger.getLogger(DAOFactory.class);

    private static final Map<String, BaseDAO> DAO_MAP = new HashMap<>();

    public static synchronized <T extends BaseDAO> T getDAO(Class<T> classz) {
        String className = classz.getName();
        // The DAO is created only on the first request, and later calls return the cached
        // instance.
        if (!DAO_MAP.containsKey(className)) {
            DAO_MAP.put(className, getInstance(classz));
        }
        return classz.cast(DAO_MAP.get(className));
    }

    @SuppressWarnings("unused")
    public static synchronized <T extends BaseDAO> void replaceDAO(Class<T> classz, T dao) {
        DAO_MAP.put(classz.getName(), dao);
    }

    public static synchronized void clearAll() {
        DAO_MAP.clear();
    }

    private static <T extends BaseDAO> T getInstance(Class<T> classz) {
        T daoInstance = null;
        try {
            LOGGER.D().debugLog(Logger.T, "Creating instance for DAO: {}", classz.getName());
            daoInstance = classz.getDeclaredConstructor(DatabaseManager.class)
                    .newInstance(DatabaseManagerFactory.getDatabaseManager());
        } catch (final Exception ex) {
            // On any failure the error is logged and null is returned.
            LOGGER.E().errorLog(Logger.T, "Unable instantiate DAO: {}", classz.getName());
            LOGGER.E().errorLog(Logger.T, "{}", ex);
        }
        return daoInstance;
    }

    private DAOFactory() {

    }
}
