// Stand-in for the host middleware's Opstatus, which no registry serves: only the member this library uses.
package com.konylabs.middleware.exceptions;

public enum Opstatus {
    MW_DB_SERVER_BUSY
}
