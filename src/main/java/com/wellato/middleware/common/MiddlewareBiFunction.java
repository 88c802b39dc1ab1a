package com.wellato.middleware.common;

/**
 * Represents a bi-function that accepts two arguments and produces a result and throws and exception (if needed).
 *
 * @param <T> Represents first function argument
 * @param <U> Represents second function argument
 * @param <R> Represents output of the function
 * @param <E> Exception class
 */
@FunctionalInterface
public interface MiddlewareBiFunction<T, U, R, E extends Exception> {

    /**
     * Applies the function.
     */
    R apply(T arg1, U arg2) throws E;
}
