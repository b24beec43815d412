package ru.pelraro.mrgservice.utils.optional;

/**
 * Turns one value into another.
 */
public interface Function<T, R> {

    /**
     * Same shape as java.util.function.Function, but a separate type, so the two are not
     * interchangeable.
     */
    R apply(T t);
}
