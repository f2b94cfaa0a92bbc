/*
 * Abstract access to the phone's contacts. getAPI builds one process-wide instance lazily:
 * ContactAPISdk5 on API level ECLAIR and above, ContactAPISdk3 below. It returns that same object
 * on later calls, and callers then use that subclass's queries, intents and photo lookup.
 */
package com.evrizo.mobile.android.contacts;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Build;

/**
 * Access to the phone's own contacts. getAPI() gives the one instance for the platform's API level.
 */
public abstract class ContactAPI {
	/**
	 * Held in a static field, so the instance lives as long as the class. Because getAPI is
	 * synchronized, two threads cannot each build one.
	 */
	private static ContactAPI api;

	protected ContactAPI() {
	}

	public static synchronized ContactAPI getAPI() {
		if (api == null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
				api = new ContactAPISdk5();
			} else {
				api = new ContactAPISdk3();
			}
		}
		return api;
	}

	public abstract Cursor getCursor(String constraint);

	public abstract void setCursor(Cursor cur);

	public abstract ContentResolver getContentResolver();

	public abstract void setContentResolver(ContentResolver contentResolver);

	public abstract Intent getContactIntent();

	public abstract Bitmap getContactPhoto(Context context, String id);

	public abstract Intent getDetailsIntent(String id, String lookup);

	public abstract Cursor getContactByNumber(Context context, String number, String id);

	public abstract Cursor getContactById(Context context, String id, String nill);

	public abstract Cursor getPhoneNumbers(String id);
}
