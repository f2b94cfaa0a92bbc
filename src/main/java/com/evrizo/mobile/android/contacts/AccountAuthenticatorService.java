package com.evrizo.mobile.android.contacts;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Declares the authenticator of the account type com.evrizo.mobile, so that the app may add its
 * sync account itself.
 */
public class AccountAuthenticatorService extends Service {

    // Storage for an instance of the authenticator
    private static AccountAuthenticator authenticator = null;

  @Override
  public void onCreate() {
	  super.onCreate();
	  if (authenticator == null)
		  authenticator = new AccountAuthenticator(getApplicationContext());
  }

  @Override
  public IBinder onBind(Intent intent) {
    return authenticator.getIBinder();
  }
}
