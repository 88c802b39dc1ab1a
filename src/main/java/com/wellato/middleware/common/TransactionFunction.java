/*
 * A no-argument action that returns a value and may throw any Exception.
 */
package com.wellato.middleware.common;

@FunctionalInterface
public interface TransactionFunction<T> {
    T apply() throws Exception;
}
