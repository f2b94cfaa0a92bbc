package com.evrizo.mobile.android.contacts;

import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncStatusObserver;
import android.util.Log;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Helperclass which publishes changes on syncstatus.
 * This class simplifies the process of getting notified of changes to the syncstatus.
 * This class is specific for API 5, which is able to listen. 
 */
@Deprecated
public class SyncStatusHelperAPI5 implements SyncStatusHelper {

	private static final int SYNC_SETTING = ContentResolver.SYNC_OBSERVER_TYPE_SETTINGS;
	private static final int SYNC_PENDING = ContentResolver.SYNC_OBSERVER_TYPE_PENDING;
	private static final int SYNC_ACTIVE = ContentResolver.SYNC_OBSERVER_TYPE_ACTIVE;
	/**
	 * Observer type 8 is reported to listeners as IDLE without checking any account.
	 */
	private static final int SYNC_DONE = 8; 
	
	private Set<SyncStatusListener> listeners;
	
    private ContactSyncStatusObserver syncListener;
	private Context mContext;
	private Object handle;

	public SyncStatusHelperAPI5(Context context) {
		listeners = new CopyOnWriteArraySet<SyncStatusListener>();
		mContext = context;
		// The handle returned below is required to unregister in onDestroy.
		syncListener = new ContactSyncStatusObserver();
		// Observer mask covering the sync observer types 1 through 32
        handle = ContentResolver.
            		addStatusChangeListener(63,
            								syncListener);
	}

	@Override
	public void onDestroy() {
		// Listeners is null afterwards, so adding or removing a listener then throws
		// NullPointerException.
		listeners = null;
		ContentResolver.removeStatusChangeListener(handle);
		syncListener = null;
		mContext = null;
		handle = null;
	}
	
	@Override
	public void addSyncStatusListener(SyncStatusListener listener) {
		listeners.add(listener);
	}

	@Override
	public void removeSyncStatusListener(SyncStatusListener listener) {
		listeners.remove(listener);
	}
	
	private void notifySyncStatusListeners(int status) {
		// The observer runs on a background thread and may run after onDestroy.
		final Set<SyncStatusListener> current = listeners;
		if (current == null) {
			return;
		}
		for (SyncStatusListener listener : current) {
			listener.onStatusUpdate(status);
		}
	}
	
    private class ContactSyncStatusObserver implements SyncStatusObserver {

		/**
		 * The observer fires for every account and authority. Each branch therefore checks the
		 * first 'com.evrizo.mobile' account and the authority "com.evrizo.mobile.contact" before
		 * notifying. With no such account, indexing the empty array throws, and the throw is
		 * caught below.
		 */
		public void onStatusChanged(int which) {
			String tag = "SyncStatusObserver";
			try {
				Log.e(tag, "Got status change: " + which);
	            switch (which) {
	            // Changes to sync settings are not passed on.
	            case SYNC_SETTING :
	            	break;
	            // PENDING is sent only if this account's contact sync is still pending when the
	            // callback runs.
	            case SYNC_PENDING :
	            	if(ContentResolver.isSyncPending(AccountManager.get(mContext)
	            			.getAccountsByType("com.evrizo.mobile")[0], 
	            			"com.evrizo.mobile.contact")) {
						notifySyncStatusListeners(SyncStatusListener.PENDING);
	            	}
					break;
	            // ACTIVE is sent only if this account's contact sync is running when the callback
	            // runs.
	            case SYNC_ACTIVE :
					if(ContentResolver.isSyncActive(AccountManager.get(mContext)
							.getAccountsByType("com.evrizo.mobile")[0], 
							"com.evrizo.mobile.contact")) {
						notifySyncStatusListeners(SyncStatusListener.ACTIVE);
	            	}
					break;
	            case SYNC_DONE :
						notifySyncStatusListeners(SyncStatusListener.IDLE);
					break;
	            default :  
					Log.e(tag, "not handling: " + which+ 
							"\n Pending: " + ContentResolver.isSyncPending(AccountManager.get(mContext)
							.getAccountsByType("com.evrizo.mobile")[0], 
							"com.evrizo.mobile.contact")+
							"\n Active: " + ContentResolver.isSyncActive(AccountManager.get(mContext)
							.getAccountsByType("com.evrizo.mobile")[0], 
							"com.evrizo.mobile.contact"));
                    break;
	            }
			} catch (ArrayIndexOutOfBoundsException e) {
				// No account of this type exists, so there is nothing to report.
			}
		}

    }

}
