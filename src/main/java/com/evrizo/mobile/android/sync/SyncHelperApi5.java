/*
 * Manages the app's sync account through AccountManager and its contact settings through the
 * contacts provider. currentAccount caches the account named after MobileConfig's user id, and
 * addSyncAccount and hasAccount refresh it. The setters call one of those first, so the provider
 * writes that follow have an account to use. forceLocalSync debounces requests on the instance's
 * Timer.
 */
package com.evrizo.mobile.android.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.util.Log;

import com.evrizo.mobile.android.MobileConfig;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class SyncHelperApi5 extends ISyncHelper{

	private static final String TAG = "SyncHelperApi5";
	
	/**
	 * getSyncAutomatically reads this cache without a lookup of its own, so its answer depends on
	 * an earlier call having set it.
	 */
	private Account currentAccount;
	
	@Override
	public void forceLocalSync(Context context) {
		forceLocalSync(context, false);
	}

	Timer t = new Timer();
	
	@Override
	public void forceLocalSync(final Context context, final boolean bIgnition) {
		if (Log.isLoggable("mobileplus", Log.DEBUG)) {
			Log.d (TAG,
					"forceLocalSync...start timer!");
		}
		
		try {
			final WeakReference<Context> ctxt = new WeakReference<Context>(
					context.getApplicationContext());

			// Cancelling throws away a task that is still waiting, so calls closer together than
			// the delay collapse into one: two non-ignition calls 5 s apart fire once, 15 s after
			// the second.
			if (t != null) {
				t.cancel();
				t.purge();
			}
            t = null;
			// A cancelled Timer rejects new tasks, which is why each call builds a fresh one.
			t = new Timer();

			// The delay is 1 ms when bIgnition is true and 15 * 1000 = 15000 ms otherwise.
			t.schedule(new TimerTask() {

				@Override
				public void run() {
					if (Log.isLoggable("mobileplus", Log.DEBUG)) {
						Log.d (TAG,
								"forceLocalSync...Start sync now!!!");
					}

					final AccountManager manager = AccountManager.get(ctxt
							.get());
					final Account[] accounts = manager
							.getAccountsByType("com.evrizo.mobile");
					// Only the first account of the type is touched: its syncable flag for the
					// contact authority is set to 0 and then back to 1.
					if (accounts.length > 0) {
						ContentResolver.setIsSyncable(accounts[0],
								"com.evrizo.mobile.contact", 0);
						ContentResolver.setIsSyncable(accounts[0],
								"com.evrizo.mobile.contact", 1);
					}
				}

			}, (bIgnition ? 1 : 15 * 1000));
		} catch (Exception e) {
			if (Log.isLoggable("mobileplus", Log.ERROR)) {
				Log.e(TAG,
						"forceLocalSync..."
								+ e);
                e.printStackTrace();
			}
		}
	}

	@Override
	public void addSyncAccount(Context context) {
		AccountManager am = AccountManager.get(context.getApplicationContext());

		// The loop keeps the last account named after the user id. When none matches, the cache
		// stays null and the code goes straight to creating an account.
		if (currentAccount == null) {
			Account[] accs = am.getAccountsByType("com.evrizo.mobile");
			if (accs != null && accs.length > 0) { // has Account
				for (int i = 0; i < accs.length; i++) {
					if (accs[i].name.equals(MobileConfig.get().getUserId())) {
						currentAccount = accs[i];
					}
				}
			}

		}

		// A cached account with the current user id ends the call. A different name means the user
		// changed, so that account is removed before the new one is added.
		if (currentAccount != null) {
			// current account already exists
			if (currentAccount.name.equals(MobileConfig.get().getUserId())) {
				return;
			} else {
				am.removeAccount(currentAccount, null, null);
				currentAccount = null;
                // the user changed: show the wizard again if it keeps a state in shared prefs
                if (context.getSharedPreferences("com.evrizo.mobile.android.wizard", Context.MODE_PRIVATE).contains("show")) {
                    // The flag is forced to true only when the wizard preferences already hold the
                    // "show" key; a missing key stays missing.
                    Log.e(TAG, "show wizard");
                    SharedPreferences.Editor prefsed = context.getSharedPreferences("com.evrizo.mobile.android.wizard", Context.MODE_PRIVATE).edit();
                    prefsed.putBoolean("show", true);
                    prefsed.commit();
                }
			}

		}

		// The new account is named by the user id and has no password. Its user data holds the
		// domain, server address, ticket and user name from MobileConfig, each defaulting to an
		// empty string.
		Account a = new Account(MobileConfig.get().getUserId(),
				"com.evrizo.mobile");
		Bundle userdata = new Bundle();
		userdata.putString(MobileConfig.Keys.UserDomain.name(),
				MobileConfig.get().getValue(MobileConfig.Keys.UserDomain, ""));
		userdata.putString(MobileConfig.Keys.ServerAddress.name(),
				MobileConfig.get().getValue(MobileConfig.Keys.ServerAddress, ""));
		userdata.putString(MobileConfig.Keys.Ticket.name(),
				MobileConfig.get().getValue(MobileConfig.Keys.Ticket, ""));
		userdata.putString(MobileConfig.Keys.UserName.name(),
				MobileConfig.get().getValue(MobileConfig.Keys.UserName, ""));
		am.addAccountExplicitly(a, null, userdata);
		currentAccount = a;

	}

	@Override
	public boolean getSyncAutomatically() {
		return ContentResolver.getSyncAutomatically(currentAccount,
				"com.evrizo.mobile.contact");
	}

	@Override
	public void setSyncAutomatically(Context context, boolean doSync) {
		// Enabling creates the account when none matches the user id. Disabling with no such
		// account returns without changing any sync setting.
		if (doSync) {
			if (!hasAccount(context)) {
				currentAccount = null;
				addSyncAccount(context);
			}
		} else if (!hasAccount(context)) {
			return;
		}

		ContentResolver.setSyncAutomatically(currentAccount,
				"com.evrizo.mobile.contact", doSync);
	}

	@Override
	public boolean isUngroupedVisible(Context context) {
		// Returns true only when the account exists and its Settings row holds 1. No account, a
		// null cursor or an empty result all give false, and the finally block closes the cursor
		// even on the early return.
		if (hasAccount(context)) {
			final Uri settingsUri = ContactsContract.Settings.CONTENT_URI
					.buildUpon()
					.appendQueryParameter(
							ContactsContract.Settings.ACCOUNT_NAME,
							currentAccount.name)
					.appendQueryParameter(
							ContactsContract.Settings.ACCOUNT_TYPE,
							currentAccount.type).build();

			final Cursor cursor = context.getContentResolver().query(
					settingsUri,
					new String[] { ContactsContract.Settings.UNGROUPED_VISIBLE },
					null, null, null);

			try {
				if (cursor != null && cursor.moveToFirst()) {
					return cursor.getInt(0) == 1;
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}

		}
		return false;
	}

	@Override
	public void setUngroupedVisible(final Context context, final boolean bVisible) {

		// Only a null cache triggers account creation here; a cached account is used as it is.
		if (currentAccount == null) {
			addSyncAccount(context);
		}

		final ContentProviderClient client = context.getContentResolver()
				.acquireContentProviderClient(
						ContactsContract.AUTHORITY_URI);

		final ContentValues cv = new ContentValues();
		cv.put(ContactsContract.Settings.ACCOUNT_NAME, currentAccount.name);
		cv.put(ContactsContract.Settings.ACCOUNT_TYPE, currentAccount.type);
		cv.put(ContactsContract.Settings.UNGROUPED_VISIBLE,bVisible);
		// CALLER_IS_SYNCADAPTER marks the insert as a write by the sync adapter. A RemoteException
		// is dropped, and the client is released in the finally block.
		try {
			final Uri uri = ContactsContract.Settings.CONTENT_URI
					.buildUpon()
					.appendQueryParameter(
							ContactsContract.CALLER_IS_SYNCADAPTER, "true")
					.build();
			client.insert(uri, cv);
		} catch (RemoteException e) {
		} finally {
			client.release();
		}
	}

	@Override
	public void setContactListVisible(final Context context, final boolean bVisible) {
		// Handles the account the same way as setSyncAutomatically.
		if (bVisible) {
			if (!hasAccount(context)) {
				currentAccount = null;
				addSyncAccount(context);
			}
		} else if (!hasAccount(context)) {
			return;
		}

		final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

		// One update sets GROUP_VISIBLE on every group whose account type and name match
		// currentAccount. A failing batch is only logged.
		ops.add(ContentProviderOperation
				.newUpdate(ContactsContract.Groups.CONTENT_URI)
				.withSelection(
						ContactsContract.Groups.ACCOUNT_TYPE + " =? AND "
								+ ContactsContract.Groups.ACCOUNT_NAME + " =?",
						new String[] { currentAccount.type,
								currentAccount.name })
				.withValue(ContactsContract.Groups.GROUP_VISIBLE, bVisible)
				.build());

		try {
			context.getContentResolver().applyBatch(
					ContactsContract.AUTHORITY, ops);
		} catch (Exception e) {
			Log.e("Error", e.toString());
		}
	}

	/**
	 * Returns true at the first account whose name equals the user id and caches that account.
	 * With no match, currentAccount is left unchanged.
	 */
	private boolean hasAccount(final Context context) {
		AccountManager am = AccountManager.get(context.getApplicationContext());
		Account[] accs = am.getAccountsByType("com.evrizo.mobile");
		if (accs != null && accs.length > 0) { // has Account
			for (int i = 0; i < accs.length; i++) {
				if (accs[i].name.equals(MobileConfig.get().getUserId())) {
					currentAccount = accs[i];
					return true;
				}
			}
		}
		return false;
	}
}
