package com.selralor.io;

import android.content.Context;

/**
 * 
 * class DefaultExceptionHandler implements Thread.UncaughtExceptionHandler; on an uncaught exception
 * it ends the current session and then hands the exception to the previous handler
 * 
 */
class DefaultExceptionHandler implements Thread.UncaughtExceptionHandler{

	private Thread.UncaughtExceptionHandler defaultExceptionHandler;
	private Context context;

	public DefaultExceptionHandler(Thread.UncaughtExceptionHandler pDefaultExceptionHandler, Context context) {
		defaultExceptionHandler = pDefaultExceptionHandler;
		this.context = context;
	}

	/**
	 * uncaughtException() ends the session and delegates to the previous handler
	 */
	@Override
	public void uncaughtException(Thread t, Throwable e) {

		// The session is ended first, since the previous handler may end the process and nothing
		// after it would run.
		EIOAnalytics.endSession(context);
		DebugLogger.debug(EIOAnalytics.debug, "DefaultExceptionHandler.uncaughtException()", "uncaughtException add endSession");
		
	    // The handler given to the constructor must be non-null, or this call throws while a crash
	    // is handled.
	    defaultExceptionHandler.uncaughtException( t, e);
		
	}
}
