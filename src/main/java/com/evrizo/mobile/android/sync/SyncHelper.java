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
            if (Build.VERSION.SDK_INT >= 5) {
                api = new SyncHelperApi5();
            } else {
                api = new SyncHelperApi3();
            }
        }
        return api;
    }
}
