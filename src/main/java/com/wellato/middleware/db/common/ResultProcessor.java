package com.wellato.middleware.db.common;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * This contract transforms entire result set received by database query execution to respective output type.
 *
 * @param <T> Represents transformed result set
 * @param <E> Custom exception class
 */
@FunctionalInterface
public interface ResultProcessor<T, E extends Exception> {

    /**
     * This method Transforms entire result set received by database query execution to respective output type.
     *
     * @param resultSet result set received by database
     *
     * @return entire transformed result set to respective output type
     */
    T apply(final ResultSet resultSet) throws SQLException, E;
}
