package com.wellato.middleware.common;

/**
 * Represents a function that accepts an argument and produces a result and throws an exception (if needed).
 *
 * @param <T> Represents function argument
 * @param <R> Represents output of the function
 * @param <E> Exception class
 */
@FunctionalInterface
public interface MiddlewareFunction<T, R, E extends Exception> {

    /**
     * Applies the function.
     */
    R apply(T arg) throws E;
}
