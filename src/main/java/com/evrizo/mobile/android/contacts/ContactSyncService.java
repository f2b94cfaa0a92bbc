/*
 * Android service that exposes the sync adapter. onCreate builds one LocalSyncAdapter kept in a
 * static field, and onBind returns its binder.
 */
package com.evrizo.mobile.android.contacts;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class ContactSyncService extends Service {

    // Storage for an instance of the sync adapter
    private static LocalSyncAdapter adapter = null;

  @Override
  public void onCreate() {
	  super.onCreate(); 
	  // The static null check keeps a single adapter for the whole process, even when the service
	  // is created again.
	  if (adapter == null)
		  adapter = new LocalSyncAdapter(getApplicationContext(), true);
  }

  @Override
  public IBinder onBind(Intent intent) {
    return adapter.getSyncAdapterBinder();
  }
}
