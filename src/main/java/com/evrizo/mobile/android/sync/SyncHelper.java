/*
 * Picks one ISyncHelper and caches it: SyncHelperApi5 from API level ECLAIR up, SyncHelperApi3
 * below. Later calls return the cached object.
 */
package com.evrizo.mobile.android.sync;

import android.os.Build;

/**
 * Gives the one ISyncHelper for the platform's API level.
 */
public final class SyncHelper {
    private static ISyncHelper api;

    private SyncHelper() {
    }

    public static synchronized ISyncHelper getAPI() {
        if (api == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
                api = new SyncHelperApi5();
            } else {
                api = new SyncHelperApi3();
            }
        }
        return api;
    }
}
