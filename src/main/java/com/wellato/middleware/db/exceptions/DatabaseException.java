/*
 * Wraps a root cause as a MiddlewareException carrying an Opstatus and optional message
 * parameters, passed unchanged to the superclass.
 */
package com.wellato.middleware.db.exceptions;

import com.konylabs.middleware.exceptions.MiddlewareException;
import com.konylabs.middleware.exceptions.Opstatus;

public class DatabaseException extends MiddlewareException {

    private static final long serialVersionUID = 1L;

    public DatabaseException(Throwable rootException, Opstatus error, Object... params) {
        super(rootException, error, params);
    }
}
