// Stand-in for the host middleware's MiddlewareException, which no registry serves: only the member this library uses.
package com.konylabs.middleware.exceptions;

import java.util.Arrays;

public class MiddlewareException extends Exception {

    private static final long serialVersionUID = 1L;

    public MiddlewareException(Throwable rootException, Opstatus error, Object... params) {
        super(error + " " + Arrays.toString(params), rootException);
    }
}
