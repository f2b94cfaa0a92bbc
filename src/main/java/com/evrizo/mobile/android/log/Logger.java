package com.evrizo.mobile.android.log;

import android.util.Log;

import com.evrizo.mobile.android.MobileConfig;

/**
 *	Log manager, controls what to log.
 *	@see {@link android.util.Log} for debug level descriptions and how to setup a log filter
 */
public class Logger {
	
	// http related debug messages 
	public static final String HTTP = "evrizo.http"; 
		
	// network related debug messages
	public static final String NETWORK  = "evrizo.network"; 
	
	// event channel debug messages
	public static final String EVENTCHANNEL  = "evrizo.eventchannel";

	public static final String DEBUG  = "evrizo.debug";

	/**
	 * Until the constructor reads the config, messages go out through Log.i only if this default
	 * is true.
	 */
	private static final boolean ON_BY_DEFAULT = false; 
	private static Logger instance;
	private static boolean loggingEnabled = ON_BY_DEFAULT;
	
	private Logger() {
		try {
			// Only the exact string "false" turns logging off, so "FALSE" or "0" from config turns
			// it on.
			String loggingEnabled = MobileConfig.get().getValue(MobileConfig.Keys.loggingEnabled, Boolean.toString(ON_BY_DEFAULT));
			// default to true if value cannot be identified
			Logger.loggingEnabled = "false".equals(loggingEnabled) ? false : true;
		} catch (IllegalArgumentException e) {
			Logger.loggingEnabled = false;
		}		
	}
	
	/**
	 * Get singleton instance
	 * @return	returns a singleton of the logger
	 * 
	 */
	public static Logger get() throws IllegalStateException {
		if (instance == null) {
			try {
				instance = new Logger();
			} catch (IllegalStateException ie) {
				throw ie;
			}
		}
		return instance;
	}
	
	public static void log(String tag, String msg) {
		// The first log call creates the singleton, which reads the config; if that throws
		// IllegalStateException, the message is dropped.
		if( instance == null ) {
			try {
				get();	
			} catch (IllegalStateException e){
				// if no instance can be initialized, simply return! 
				return;
			}
		}

		// When enabled, every tag logs at info level; otherwise a message shows only if the system
		// log filter makes its tag loggable at DEBUG.
		if( loggingEnabled ) {
			Log.i(tag, msg);		
		} else {
			if( Log.isLoggable(tag, Log.DEBUG) ) {
				Log.d(tag, msg);
			}
		}
	}
	
	/**
	 * The config is written and committed before the flag changes, so an IllegalArgumentException
	 * from the config leaves the flag as it was.
	 */
	public void setLoggingEnabled(boolean isEnabled) {
		try {
			if(isEnabled) {
				Log.i(HTTP, "Start logging");
				MobileConfig.get().setValue(MobileConfig.Keys.loggingEnabled, "true");
				MobileConfig.get().commit();
				Logger.loggingEnabled = true;
			} else {
				Log.i(HTTP, "Stop logging");
				MobileConfig.get().setValue(MobileConfig.Keys.loggingEnabled, "false");
				MobileConfig.get().commit();
				Logger.loggingEnabled = false;
			}		    
		} catch (IllegalArgumentException ie){
			ie.printStackTrace();
		}		
	}	
}
