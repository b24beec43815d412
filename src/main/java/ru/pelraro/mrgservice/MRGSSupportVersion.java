/*
 * Version, build and protocol constants for the support module.
 */
package ru.pelraro.mrgservice;

public class MRGSSupportVersion {
    public static final String FRAMEWORK_VERSION = "4.12.1";
    public static final String FRAMEWORK_BUILD = "11330";
    public static final String PROTOCOL_VERSION = "5.0";
}
