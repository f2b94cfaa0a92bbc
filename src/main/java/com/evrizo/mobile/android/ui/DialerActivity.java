/*
 * Shows a phone-number field above a list of distribution groups read from the contacts provider,
 * and places a call either through the system dialer or through a callback activity. onCreate
 * queries the group cursor once and binds it to an inner CursorAdapter. onResume registers a
 * receiver for "ACD_GROUPS_SYNC_STATE" broadcasts and sends an "acd_update" broadcast. Each
 * sync-state broadcast requeries that same cursor, updates the list title and may slide an info
 * bar in or out. Switching a group's toggle sends an "acd_update" broadcast that asks to log in to
 * or out of that group. The cursor is shared by the adapter, onResume and the receiver, and
 * onDestroy closes it.
 */
package com.evrizo.mobile.android.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.evrizo.mobile.android.Broadcast;
import com.evrizo.mobile.android.MobileConfig;
import com.evrizo.mobile.android.R;
import com.evrizo.mobile.android.log.Logger;
import com.evrizo.mobile.android.providers.ContactsProvider;

/**
 * Dialer activity with a phone number input and a list of distribution groups
 */
public class DialerActivity extends Activity {
	protected static final String TAG = "evrizo.DialerActivity";
	private EditText et;
	private DistributionGroupsCursorAdapter ca;
	private Cursor cursor;

	/**
	 * Created once per activity instance. It is registered in onResume and unregistered in
	 * onPause, so it only gets broadcasts while the activity is in the foreground.
	 */
	private DistributionGroupBroadcastReceiver receiver = new DistributionGroupBroadcastReceiver();

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.office_phone);

		ListView list = (ListView) findViewById(android.R.id.list);
		// A null projection returns all columns. The adapter reads name, loggedIn, id, nightMode,
		// callsWaiting, freeAgents and loggedInAgents.
		cursor = getContentResolver().query(
				ContactsProvider.DISTGROUPS_URI, null, null, null, null);
		ca = new DistributionGroupsCursorAdapter(this, cursor);
		list.setAdapter(ca);
		// The empty view is shown in place of the list while the adapter has no rows.
		list.setEmptyView(findViewById(android.R.id.empty));

		et = (EditText) findViewById(R.id.phonenumberinput);
		et.requestFocus();
		et.setVisibility(View.INVISIBLE);
		et.setVisibility(View.VISIBLE);

		((Button) findViewById(R.id.button1))
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// With empty input the click does nothing: no call is placed and the field
						// is left as it is.
						if (et != null && !"".equals(et.getText().toString())) {
							ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
							NetworkInfo activeNetInfo = connectivityManager
									.getActiveNetworkInfo();
							// A callback call is made only when CallSetup is set to something
							// other than "direct" (an unset key reads as "direct") and a network
							// is connected. Example: CallSetup "callback" with a connection opens
							// CallbackCallActivity; the same setting with no network falls through
							// to a direct call.
							if (!MobileConfig
									.get()
									.getValue(MobileConfig.Keys.CallSetup,
											"direct")
									.equals("direct")
									&& activeNetInfo != null
									&& activeNetInfo.isConnected()) {
								// Callback call
								Intent i = new Intent(DialerActivity.this,
										CallbackCallActivity.class);
								i.putExtra("number", et.getText().toString());
								startActivity(i);
							} else {
								// Direct call
								if (!MobileConfig
										.get()
										.getValue(MobileConfig.Keys.CallSetup,
												"direct")
										.equals("direct")
										&& (activeNetInfo == null || !activeNetInfo
												.isConnected())) {
									Logger.log(TAG,
											"Calling direct because we have no network connection.");
								}

								// ACTION_CALL with a tel: URI built from the raw input text;
								// Uri.fromParts encodes the number as the scheme-specific part.
								Intent callIntent = new Intent(
										Intent.ACTION_CALL, Uri.fromParts(
												"tel", et.getText().toString(),
												null));
								startActivity(callIntent);
							}
							// The field is cleared after either kind of call has been started.
							et.setText("");
						}
					}
				});
	}

	@Override
	public void onResume() {
		super.onResume();
		// The receiver is registered before the update request is sent, so it is already listening
		// when the resulting sync-state broadcasts arrive.
		registerReceiver(receiver, new IntentFilter("ACD_GROUPS_SYNC_STATE"));
		requestUpdate();
		// If the query returned null, there is no refresh and the title is left unchanged.
		// Otherwise the title is blanked when the requeried cursor has no groups.
		if (cursor != null) {
			cursor.requery();
			ca.notifyDataSetChanged();
			if (cursor.getCount() == 0) {
				((TextView) findViewById(R.id.GroupsListTitle)).setText("");
			} else {
				((TextView) findViewById(R.id.GroupsListTitle)).setText(
						getString(R.string.distribution_groups_list_title)
						);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pairs with the registration in onResume. Android throws IllegalArgumentException when
		// unregistering a receiver that is not registered.
		unregisterReceiver(receiver);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Closes the cursor the adapter and receiver use, so no requery may follow this call.
		cursor.close();
	}

	/**
	 * Reacts to group sync broadcasts by driving the info bar and by refreshing the list from the
	 * shared cursor.
	 */
	private class DistributionGroupBroadcastReceiver extends
			BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("ACD_GROUPS_SYNC_STATE".equals(intent.getAction())) {
				// The info bar and toast are handled only for broadcasts that carry "state" and no
				// "id". Broadcasts that carry an "id" skip this part but still refresh the list
				// below.
				if (intent.hasExtra("state") && (!intent.hasExtra("id"))) {
					int state = intent.getIntExtra("state", 0);
					switch (state) {
					// In progress shows the info bar. Failed hides it and may warn. Any other state
					// only hides it.
					case Broadcast.STATE_IN_PROGRESS:
						showMessageBar();
						break;
					case Broadcast.STATE_FAILED:
						hideMessageBar();
						// The warning toast appears when the "reson" extra is missing, or when it
						// is neither "404" nor "403". Example: "500" hides the bar and shows the
						// toast; "403" only hides the bar.
						if (!intent.hasExtra("reson")
								|| (!"404".equals(intent.getStringExtra("reson")) && !"403"
										.equals(intent.getStringExtra("reson")))) {
							LayoutInflater inflater = getLayoutInflater();
							View layout = inflater.inflate(
									R.layout.toast_warning, null);
							TextView text = (TextView) layout
									.findViewById(R.id.warningText);
							text.setText(getString(R.string.distribution_groups_failed_to_fetch));
							// A toast with the custom toast_warning layout as its view, shown for
							// the long duration.
							Toast toast = new Toast(getApplicationContext());
							toast.setDuration(Toast.LENGTH_LONG);
							toast.setView(layout);
							toast.show();
						}
						break;
					default:
						hideMessageBar();
					}
				}
				// Any exception from the requery or from updating the title is logged under
				// "evrizo.http" and not thrown out of onReceive.
				try {
					cursor.requery();
					ca.notifyDataSetChanged();
					if (cursor.getCount() == 0) {
						((TextView) findViewById(R.id.GroupsListTitle))
								.setText("");
					} else {
						((TextView) findViewById(R.id.GroupsListTitle))
								.setText(getString(R.string.distribution_groups_list_title));
					}
				} catch (Exception e) {
					Logger.log("evrizo.http", e.toString());
				}
			}
		}
	}

	/**
	 * One row per group. newView inflates the row layout, and bindView fills it again each time a
	 * row view is reused for another cursor position.
	 */
	private class DistributionGroupsCursorAdapter extends CursorAdapter {
		private LayoutInflater inflater;

		public DistributionGroupsCursorAdapter(Context context, Cursor cursor) {
			super(context, cursor);
			inflater = LayoutInflater.from(context);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// attachToRoot is false because the ListView adds the row to itself.
			return inflater.inflate(
					R.layout.distribution_group_list_item, parent, false);
		}

		/**
		 * The toggle's listener is cleared before setChecked, so restoring the stored state on a
		 * reused row does not send a login or logout broadcast. It is then set again. new
		 * Boolean(String) gives true only for "true" in any case, and null or any other text gives
		 * false. The group id is kept as the toggle's tag, so the listener always reads the id of
		 * the row bound last.
		 */
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			((TextView) view.findViewById(R.id.groupName)).setText(cursor
					.getString(cursor.getColumnIndex("name")));

			((ToggleButton) view.findViewById(R.id.groupToggle))
					.setOnCheckedChangeListener(null);
			((ToggleButton) view.findViewById(R.id.groupToggle))
					.setChecked(new Boolean(cursor.getString(cursor
							.getColumnIndex("loggedIn"))));
			((ToggleButton) view.findViewById(R.id.groupToggle))
					.setTag(cursor.getString(cursor.getColumnIndex("id")));
			((ToggleButton) view.findViewById(R.id.groupToggle))
					.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							// Checking sends a login request and unchecking sends a logout
							// request, each for the id in the tag.
							if (isChecked) {
								requestLogin((String) buttonView.getTag());
							} else {
								requestLogout((String) buttonView.getTag());
							}
						}

					});

			// Night mode takes priority over the other cases. Otherwise a callsWaiting of "-1"
			// shows the updating label with the counts hidden. Any other value shows the counts.
			// Example: freeAgents "2" and loggedInAgents "5" give "2 " followed by the free-agents
			// string formatted with "5".
			if ("true".equals(cursor.getString(cursor.getColumnIndex("nightMode")))){
				view.findViewById(R.id.free).setVisibility(View.INVISIBLE);
				view.findViewById(R.id.groupCalls).setVisibility(
						View.INVISIBLE);
				((TextView)view.findViewById(R.id.groupCallsLabel)).setText(context.getString(R.string.distribution_groups_night_mode));
			} else if ("-1".equals(cursor.getString(cursor.getColumnIndex("callsWaiting")))) {
				view.findViewById(R.id.free).setVisibility(View.INVISIBLE);
				view.findViewById(R.id.groupCalls).setVisibility(
						View.INVISIBLE);
				((TextView)view.findViewById(R.id.groupCallsLabel)).setText(context.getString(R.string.distribution_groups_updaing));
				
			} else {
				// Visibility is restored explicitly because a reused row may have been hidden by
				// one of the cases above.
				view.findViewById(R.id.free).setVisibility(View.VISIBLE);
				view.findViewById(R.id.groupCalls).setVisibility(View.VISIBLE);
				((TextView) view.findViewById(R.id.groupCalls))
						.setText(cursor.getString(cursor
								.getColumnIndex("callsWaiting")));
				((TextView) view.findViewById(R.id.groupCallsLabel))
						.setText(context.getString(R.string.distribution_groups_calls_waiting));
				((TextView) view.findViewById(R.id.groupFree))
						.setText(cursor.getString(cursor
								.getColumnIndex("freeAgents"))
								+ " "
								+ context.getString(R.string.distribution_groups_free_agents_count,
										cursor.getString(cursor
												.getColumnIndex("loggedInAgents"))));
			}

		}

	}

	/**
	 * Runs only when the bar is not shown; isShown is also false when an ancestor is hidden. The
	 * bar is made visible first, then slides down from one layout height above its place over 300
	 * ms.
	 */
	private void showMessageBar() {
		final RelativeLayout v = (RelativeLayout) findViewById(R.id.infobar);
		if (!v.isShown()) {
			v.setVisibility(View.VISIBLE);
			TranslateAnimation anim = new TranslateAnimation(0, 0,
					-v.getLayoutParams().height, 0);
			if (anim != null) {
				anim.setDuration(300);
				anim.setInterpolator(new AccelerateInterpolator(1.0f));
				v.startAnimation(anim);
			}
		}
	}

	/**
	 * Slides the bar up by its layout height over 300 ms. It stays VISIBLE during the slide and is
	 * set to GONE only when the animation ends.
	 */
	private void hideMessageBar() {
		final RelativeLayout v = (RelativeLayout) findViewById(R.id.infobar);
		if (v.isShown()) {
			TranslateAnimation anim = new TranslateAnimation(0, 0, 0,
					-v.getLayoutParams().height);
			anim.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					v.setVisibility(View.GONE);
				}
			});
			if (anim != null) {
				anim.setDuration(300);
				anim.setInterpolator(new AccelerateInterpolator(1.0f));
				v.startAnimation(anim);
			}
		}
	}

	/**
	 * A bare "acd_update" broadcast with no extras; requestLogin and requestLogout add the group
	 * id.
	 */
	private void requestUpdate() {
		Intent intent = new Intent("acd_update");

		sendBroadcast(intent);
	}

	private void requestLogin(String group_id) {
		Intent intent = new Intent("acd_update");
		// The group id goes both under the action key and under "id".
		intent.putExtra("acd_login", group_id);
		intent.putExtra("id", group_id);
		sendBroadcast(intent);
	}

	private void requestLogout(String group_id) {
		Intent intent = new Intent("acd_update");
		intent.putExtra("acd_logout", group_id);
		intent.putExtra("id", group_id);
		sendBroadcast(intent);
	}
}
