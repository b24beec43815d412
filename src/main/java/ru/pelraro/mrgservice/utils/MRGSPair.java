/*
 * Holds two values fixed at construction; equals is not overridden, so comparison is by identity.
 */
package ru.pelraro.mrgservice.utils;

/**
 * Two values held together.
 */
public class MRGSPair<F, S> {
    public final F first;
    public final S second;

    public MRGSPair(F first, S second) {
        this.first = first;
        this.second = second;
    }
}
