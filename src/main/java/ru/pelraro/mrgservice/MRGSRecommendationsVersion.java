/*
 * Version, build and protocol constants for the recommendations module.
 */
package ru.pelraro.mrgservice;

public class MRGSRecommendationsVersion {

    public static final String PROTOCOL_VERSION = "5.0";
    public static final String FRAMEWORK_VERSION = "4.12.1";
    public static final String FRAMEWORK_BUILD = "11330";
}
