package ru.pelraro.mrgservice.utils.optional;

/**
 * Accepts a single value and returns no result.
 */
public interface Consumer<T> {

    /**
     * Same shape as java.util.function.Consumer, but a separate type, so the two are not
     * interchangeable.
     */
    void accept(T t);
}
