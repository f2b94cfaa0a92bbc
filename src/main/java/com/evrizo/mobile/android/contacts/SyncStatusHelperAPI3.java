/*
 * Relays sync state broadcasts to registered listeners. The constructor registers the object as a
 * receiver for intents whose action is ContactSyncAdapterAPI3's class name. onReceive maps a
 * SYNC_STATE extra of 4 to ACTIVE and 8 to IDLE and ignores other values. onDestroy unregisters
 * and sets the context to null, so it must be called only once, after which no more broadcasts
 * arrive.
 */
package com.evrizo.mobile.android.contacts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.HashSet;
import java.util.Set;

/**
 * Helperclass which publishes changes on syncstatus.
 * This class is specific for API 3, because ContactSyncAdapterAPI3 broadcasts its status changes
 * and this class registers a broadcastreceiver which listens for those broadcasts.
 *
 */
@Deprecated
public class SyncStatusHelperAPI3 extends BroadcastReceiver 
						       implements SyncStatusHelper {

	/**
	 * Values expected in the SYNC_STATE extra, separate from the listener constants they are
	 * mapped to.
	 */
	private static final int SYNC_ACTIVE = 4;
	private static final int SYNC_DONE = 8;
	
	private Set<SyncStatusListener> listeners; 
	
	private Context mContext;

	public SyncStatusHelperAPI3(Context context) {
		listeners = new HashSet<SyncStatusListener>();
		mContext = context;
		IntentFilter filter = new IntentFilter(ContactSyncAdapterAPI3.class.getName());
		context.registerReceiver(this,filter);
	}

	public void addSyncStatusListener(SyncStatusListener listener) {
		listeners.add(listener);
	}
	
	public void removeSyncStatusListener(SyncStatusListener listener) {
		listeners.remove(listener);
	}
	
	public void onDestroy() {
		mContext.unregisterReceiver(this);
		mContext = null;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if(intent.hasExtra("SYNC_STATE")) {
			switch (intent.getIntExtra("SYNC_STATE", 0)) {
				case SYNC_ACTIVE:
					notifySyncStatusListeners(SyncStatusListener.ACTIVE);
					break;
				case SYNC_DONE:
					notifySyncStatusListeners(SyncStatusListener.IDLE);
					break;
			}
		}
	}
	
	private void notifySyncStatusListeners(int status) {
		// Listeners are called in HashSet iteration order, which is unspecified.
		for (SyncStatusListener listener : listeners) {
			listener.onStatusUpdate(status);
		}
	}

}
