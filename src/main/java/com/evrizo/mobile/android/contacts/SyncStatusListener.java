package com.evrizo.mobile.android.contacts;

/**
 * Defines a listener for changes in the synchronization status.
 */
@Deprecated
public interface SyncStatusListener {
	/**
	 * Codes passed to onStatusUpdate. Helpers translate incoming values into these.
	 */
	public final static int PENDING = 2;
	public final static int ACTIVE = 4;
	public final static int IDLE = 64;
	
	public void onStatusUpdate(int status);
}
