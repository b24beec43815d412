package ru.pelraro.mrgservice.utils.optional;

/**
 * Accepts two values and returns no result.
 */
public interface BiConsumer<T, U> {

    /**
     * Same shape as java.util.function.BiConsumer, but a separate type, so the two are not
     * interchangeable.
     */
    void accept(T t, U u);
}
