package ru.pelraro.mrgservice;

/**
 * Version strings returned by MRGSFirebaseModule.getVersion and getBuild.
 */
public class MRGSFirebaseVersion 
{	
	/**
	 * Framework version
	 * Examples:
	 * - 2.0.0, Nightly
	 * - 2.0.3, public
	 */
	public static final String FRAMEWORK_VERSION = "4.12.1";
	
	/**
	 * Framework build, per "branch"
	 */
	public static final String FRAMEWORK_BUILD = "11330";
	
	/**
	 * MRG:ServiceHUB API version. Defines API used.
	 */
	public static final String PROTOCOL_VERSION = "5.0";
}
