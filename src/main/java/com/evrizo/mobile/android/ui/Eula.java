/*
 * Shows the licence dialog from the EULA asset and records acceptance in the private "eula"
 * preferences. show returns true at once after an earlier acceptance. Otherwise it returns false
 * while the dialog is still open, so the caller learns the outcome only through the buttons:
 * accepting stores the flag, and refusing or cancelling finishes the activity.
 */
package com.evrizo.mobile.android.ui;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.evrizo.mobile.android.R;

/**
 * The licence prompt. It shows until the user accepts; refusing closes the activity.
 */
public final class Eula {
	private static final String ASSET_EULA = "EULA";
	private static final String PREFERENCE_EULA_ACCEPTED = "eula.accepted";
	private static final String PREFERENCES_EULA = "eula";

	private Eula() {
	}

	/**
	 * Shows the licence unless it was accepted before.
	 *
	 * @return true if the licence was accepted before
	 */
	public static boolean show(final Activity activity) {
		final SharedPreferences preferences = activity.getSharedPreferences(PREFERENCES_EULA, Activity.MODE_PRIVATE);
		if (preferences.getBoolean(PREFERENCE_EULA_ACCEPTED, false)) {
			return true;
		}
		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.eula_title);
		// Cancelable, so Back closes the dialog; the cancel listener then finishes the activity
		// just as refusing does.
		builder.setCancelable(true);
		builder.setPositiveButton(R.string.eula_accept, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// commit() writes synchronously, so the next show() call already sees the flag.
				preferences.edit().putBoolean(PREFERENCE_EULA_ACCEPTED, true).commit();
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(R.string.eula_refuse, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				activity.finish();
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				activity.finish();
			}
		});
		builder.setMessage(readEula(activity));
		builder.create().show();
		// false means the answer is still pending, not that the user refused.
		return false;
	}

	private static CharSequence readEula(Activity activity) {
		StringBuilder buffer = new StringBuilder();
		BufferedReader in = null;
		try {
			in = new BufferedReader(new InputStreamReader(activity.getAssets().open(ASSET_EULA), "UTF-8"));
			String line;
			while ((line = in.readLine()) != null) {
				// readLine drops line ends, so each one is added back; the text therefore ends
				// with a newline.
				buffer.append(line).append('\n');
			}
		} catch (IOException e) {
			// An unreadable licence shows an empty message; accepting still has to be chosen.
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
		// If reading fails midway, the lines read so far are still returned.
		return buffer;
	}
}
