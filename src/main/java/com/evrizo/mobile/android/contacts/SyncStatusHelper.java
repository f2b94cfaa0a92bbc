package com.evrizo.mobile.android.contacts;

/**
 * Defines methods for helping any UI element which displays info about the 
 * contact sync adapter.
 */
@Deprecated
public interface SyncStatusHelper {

    /**
     * Listeners receive the SyncStatusListener codes.
     */
    public abstract void removeSyncStatusListener(SyncStatusListener listener);

    public abstract void addSyncStatusListener(SyncStatusListener listener);
    
    /**
     * Releases what the implementation registered.
     */
    public abstract void onDestroy();

}
