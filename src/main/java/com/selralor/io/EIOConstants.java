package com.selralor.io;

/**
 * class EIOConstants is having all the constants define as  public static 
 */
class EIOConstants {
	/**
	 * Every DebugLogger message is written under this Android log tag.
	 */
	public static final String EIO_TAG = "EIOAnalytics";
	public static final String SDK_VERSION = "1.0.8";
	public static final int CONNECTION_TIMEOUT = 20000;
	public static final int SOCKET_TIMEOUT = 20000;
}
