/*
 * Compile-time version, build and protocol strings reported by the authentication module.
 */
package ru.pelraro.mrgservice;

public class MRGSAuthenticationVersion {
	public static final String FRAMEWORK_VERSION = "4.12.1";
	public static final String FRAMEWORK_BUILD = "11330";
	public static final String PROTOCOL_VERSION = "5.0";
}
