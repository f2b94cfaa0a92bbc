/*
 * Logs the action, the incoming number and the call state of each phone-state broadcast, and only
 * when debug logging is enabled for the "mobileplus" tag.
 */
package com.evrizo.mobile.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.util.Log;

public class PhoneStatusReceiver extends BroadcastReceiver {
	private static final String TAG = PhoneStatusReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		// The check uses the tag "mobileplus", but output goes under TAG. Android's default level
		// for a tag is INFO, so nothing prints until "mobileplus" is raised to DEBUG, for example
		// through the log.tag system property.
		if (Log.isLoggable("mobileplus", Log.DEBUG)) {
			Log.d(TAG, "action: " + intent.getAction());
			Log.d(TAG,
					"EXTRA_INCOMING_NUMBER:"
							+ intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER));
			Log.d(TAG,
					"EXTRA_STATE:" + intent.getStringExtra(TelephonyManager.EXTRA_STATE));
			// Each of the three lines compares a constant against the state extra, so a missing
			// state prints false on all three rather than failing.
			Log.d(TAG,
					"EXTRA_STATE_IDLE:"
							+ TelephonyManager.EXTRA_STATE_IDLE.equals(intent.getStringExtra(TelephonyManager.EXTRA_STATE)));
			Log.d(TAG,
					"EXTRA_STATE_OFFHOOK:"
							+ TelephonyManager.EXTRA_STATE_OFFHOOK.equals(intent.getStringExtra(TelephonyManager.EXTRA_STATE)));
			Log.d(TAG,
					"EXTRA_STATE_RINGING:"
							+ TelephonyManager.EXTRA_STATE_RINGING.equals(intent.getStringExtra(TelephonyManager.EXTRA_STATE)));
		}
	}
}
