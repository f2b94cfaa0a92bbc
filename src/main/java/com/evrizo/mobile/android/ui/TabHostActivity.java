/*
 * Hosts four tabs (contacts, presence, chats, dialer) and sets up stored configuration defaults.
 * It then routes the launching intent, and any later one, to a tab, a call or a dialog. While
 * resumed, two receivers react to HTTP error broadcasts and connectivity changes by showing an
 * error dialog or by disabling tabs 1 to 3 behind an offline banner. Once the service helper
 * reports a bind, this activity also receives service and network callbacks. These callbacks show
 * or remove the offline dialog, open the settings wizard and select tabs.
 */
package com.evrizo.mobile.android.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.Toast;

import com.evrizo.mobile.android.ActiveSIMManager;
import com.evrizo.mobile.android.MobileConfig;
import com.evrizo.mobile.android.NetworkStatusListener;
import com.evrizo.mobile.android.NotificationHandler;
import com.evrizo.mobile.android.R;
import com.evrizo.mobile.android.ServiceBinderListener;
import com.evrizo.mobile.android.EvrizoServiceHelper;
import com.evrizo.mobile.android.EvrizoServiceListener;
import com.evrizo.mobile.android.providers.ContactsProvider;
import com.evrizo.mobile.android.sync.SyncHelper;

import org.ligi.tracedroid.TraceDroid;
import org.ligi.tracedroid.sending.TraceDroidEmailSender;

public class TabHostActivity extends TabActivity implements DialogInterface.OnClickListener, ServiceBinderListener,
		NetworkStatusListener, EvrizoServiceListener {

	public static final String LOG_TAG = "mobileplusui";

	/**
	 * Dialog ids used by showDialog and removeDialog and dispatched in onCreateDialog, so each
	 * must stay distinct.
	 */
	private static final int DIALOG_OFFLINE_INFO = 0;
	private static final int DIALOG_ACTIVE_SIM = 1;
	private static final int DIALOG_NETWORK_ERROR = 2;
	/**
	 * Tab tags given to newTabSpec; an EXTRA_OPEN_TAB value must equal one of them to select that
	 * tab.
	 */
	public static final String TAB_CHATS = "chat";
	public static final String TAB_CONTACTS = "contacts";
	public static final String TAB_PRESENCE = "presence";
	public static final String TAB_DIALER = "dialer";
	
	/**
	 * Names the tag of the tab to open; it is read for presence notifications and, in onNewIntent,
	 * for intents with no matched notification type.
	 */
	public static final String EXTRA_OPEN_TAB = "opentab";
	
	/**
	 * Pending SIM activation result receiver; it is set when the activate button is pressed and
	 * cleared by its own first broadcast, so onDestroy unregisters it only while a result is still
	 * outstanding.
	 */
	private BroadcastReceiver broadcastReceiver;
	
	/**
	 * Registered in onResume and unregistered in onPause; any "HTTP_ERROR" broadcast shows the
	 * network error dialog, whose OK button leaves for NotConfiguredActivity.
	 */
	private BroadcastReceiver networkErrorReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showDialog(DIALOG_NETWORK_ERROR);
				}
			});
		}		
	};
	
	/**
	 * Applies the same state handling as onResume to live connectivity changes: DISCONNECTED
	 * forces tab 0 (contacts), disables tabs 1 to 3 and shows the offline banner, and every other
	 * state reverses that.
	 */
	private BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			NetworkInfo info = (NetworkInfo) intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
			State state = info.getState();
			switch (state) {
				case DISCONNECTED:
					getTabHost().setCurrentTab(0);
					// Build.VERSION.SDK is the API level as a string; tabs are toggled only on
					// DONUT (level 4) and later, while the banner changes on all levels.
					if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.DONUT) {
						TabWidgetHelper.enableTab(TabHostActivity.this, false, 1);
						TabWidgetHelper.enableTab(TabHostActivity.this, false, 2);
						TabWidgetHelper.enableTab(TabHostActivity.this, false, 3);
					}
					getTabHost().findViewById(R.id.offlineMessage).setVisibility(View.VISIBLE);
					break;
				case CONNECTED:
				default:
					getTabHost().findViewById(R.id.offlineMessage).setVisibility(View.GONE);
					if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.DONUT) {
						TabWidgetHelper.enableTab(TabHostActivity.this, true, 1);
						TabWidgetHelper.enableTab(TabHostActivity.this, true, 2);
						TabWidgetHelper.enableTab(TabHostActivity.this, true, 3);
					}
					break;
			}
		}		
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mobile_tabhost);
		// Crash trace collection and mailing of stored traces start only on ECLAIR (level 5) and
		// later.
		if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.ECLAIR) {
			TraceDroid.init(this);
			TraceDroidEmailSender.sendStackTraces("problem.report@vendor.example", this);
		}
		
		// The context must be set before any value is read, written or committed.
		MobileConfig config = MobileConfig.get();
        config.setContext(getApplicationContext());
        
        // The WebView user agent is captured once and stored; the WebView exists only to read that
        // setting and is destroyed immediately.
        if (!config.contains(MobileConfig.Keys.UserAgent)) {
        	WebView wv = new WebView(this);
        	String agent = wv.getSettings().getUserAgentString();
        	config.setValue(MobileConfig.Keys.UserAgent, agent);
        	wv.destroy();
        }
       
        // CallSetup is seeded with "callback" only when absent, which keeps a stored choice,
        // whereas the next three keys are overwritten on every create.
        if (!config.contains(MobileConfig.Keys.CallSetup)) {
        	config.setValue(MobileConfig.Keys.CallSetup, "callback");
        }
        config.setValue(MobileConfig.Keys.ImEnabled, "true");
        config.setValue(MobileConfig.Keys.TimeoutUpdateFromServer, "60000");
        config.setValue(MobileConfig.Keys.RequestRetries, "2");
        config.commit();
        
		
		// Passes this activity as the bind listener; onBinded later adds the service and network
		// status listeners that onDestroy removes.
		EvrizoServiceHelper.get().init(getApplicationContext(), this);

		// Tabs are added in the order contacts (0), presence (1), chats (2) and dialer (3), and
		// the index-based calls setCurrentTab(0) and enableTab(1..3) depend on it.
		TabHost tabHost = getTabHost();

		TabSpec spec;
		Intent intent;
		Drawable drawable;	
		
		// Contacts tab
		intent = new Intent(this, ContactsActivity.class);
		drawable = getResources().getDrawable(R.drawable.tab_contacts);
		spec = tabHost.newTabSpec(TAB_CONTACTS)
				.setIndicator(getResources().getString(R.string.tab_title_contacts), drawable)
				.setContent(intent);
		tabHost.addTab(spec);

		// Personal presence tab
		intent = new Intent(this, PersonalPresenceActivity.class);
		drawable = getResources().getDrawable(R.drawable.tab_presence);
		spec = tabHost.newTabSpec(TAB_PRESENCE)
				.setIndicator(getResources().getString(R.string.tab_title_presence), drawable)
				.setContent(intent);
		tabHost.addTab(spec);

		// Chat tab
		intent = new Intent(this, ChatsActivity.class);
		drawable = getResources().getDrawable(R.drawable.tab_chats);
		spec = tabHost.newTabSpec(TAB_CHATS)
				.setIndicator(getResources().getString( R.string.tab_title_imsessions), drawable)
				.setContent(intent);
		tabHost.addTab(spec);
		
		// Dialer tab
		intent = new Intent(this, DialerActivity.class);
		drawable = getResources().getDrawable(R.drawable.tab_dialer);
		spec = tabHost.newTabSpec(TAB_DIALER)
				.setIndicator(getResources().getString( R.string.tab_title_dialer), drawable)
				.setContent(intent);
		tabHost.addTab(spec);
		
		// Any data URI whose text lacks "dummyuri" is parsed as scheme configuration before a tel:
		// URI is handled.
		if (getIntent().getData() != null) {
			if (!getIntent().getData().toString().contains("dummyuri")) {
				config.parseSchemeConfig(getIntent().getData().toString());
			}
			if ("tel".equals(getIntent().getScheme())) {
				// Takes the text after the first colon and URL-decodes it, so "tel:%2B4912345"
				// yields "+4912345".
				String number = getIntent().getDataString().split(":")[1];
				number = Uri.decode(number);
				
				// "direct" (also the fallback when CallSetup is unset) starts the system call and
				// finishes this activity; any other value hands the number to CallbackCallActivity
				// and keeps the tabs open.
				if (MobileConfig.get().getValue(MobileConfig.Keys.CallSetup, "direct").equals("direct")) {
					startActivity(new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", number, null)));
					finish();
				} else {
					Intent in = new Intent(this, CallbackCallActivity.class);
					in.putExtra("number", number);
					startActivity(in);
				}
				
			}
		}
		
		// react to the notification type that launched the activity
		int type = getIntent().getIntExtra("ntype", -1);
		// The "ntype" extra (default -1) selects the tab to show, or queues the SIM activation
		// prompt for the active-SIM type.
		switch (type) {
		case NotificationHandler.NOTIFICATION_TYPE_IM:
			tabHost.setCurrentTabByTag(TAB_CHATS);
			break;
		case NotificationHandler.NOTIFICATION_TYPE_PRESENCE:
			if (getIntent().hasExtra(EXTRA_OPEN_TAB))
				tabHost.setCurrentTabByTag(getIntent().getStringExtra(EXTRA_OPEN_TAB));
			else
				tabHost.setCurrentTabByTag(TAB_PRESENCE);
			break;
		case NotificationHandler.NOTIFICATION_TYPE_ACTIVE_SIM:
			runOnUiThread(new Runnable() {  
				@Override
				public void run() {
					showDialog(DIALOG_ACTIVE_SIM);
				}  
			});
			break;
		}
	}
	
	/**
	 * Repeats the routing done in onCreate for an intent delivered to the running instance, and
	 * adds two branches: a groups type that opens the dialer and clears its notification, and a
	 * fallback branch.
	 */
	public void onNewIntent(final Intent newIntent) {
		
		if (newIntent.getData() != null) {
			if (!newIntent.getData().toString().contains("dummyuri")) {
				MobileConfig.get().parseSchemeConfig(newIntent.getData().toString());
			}
			if ("tel".equals(newIntent.getScheme())) {
				String number = newIntent.getDataString().split(":")[1];
				number = Uri.decode(number);
				
				if (MobileConfig.get().getValue(MobileConfig.Keys.CallSetup, "direct").equals("direct")) {
					startActivity(new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", number, null)));
					finish();
				} else {
					Intent in = new Intent(this, CallbackCallActivity.class);
					in.putExtra("number", number);
					startActivity(in);
				}
				
			}
		}
		
		// react to the notification type that delivered the intent
		int type = newIntent.getIntExtra("ntype", -1);
		switch (type) {
		case NotificationHandler.NOTIFICATION_TYPE_IM:
			getTabHost().setCurrentTabByTag(TAB_CHATS);
			break;
		case NotificationHandler.NOTIFICATION_TYPE_PRESENCE:
			if (newIntent.hasExtra(EXTRA_OPEN_TAB))
				getTabHost().setCurrentTabByTag(newIntent.getStringExtra(EXTRA_OPEN_TAB));
			else
				getTabHost().setCurrentTabByTag(TAB_PRESENCE);
			break;
		case NotificationHandler.NOTIFICATION_TYPE_ACTIVE_SIM:
			runOnUiThread(new Runnable() {  
				@Override
				public void run() {
					showDialog(DIALOG_ACTIVE_SIM);
				}  
			});
			break;
		case NotificationHandler.NOTIFICATION_TYPE_GROUPS:
			getTabHost().setCurrentTabByTag(TAB_DIALER);
			NotificationHandler.get(this).removeNotification(NotificationHandler.NOTIFICATION_TYPE_GROUPS);
			break;
		// With no matched type, an EXTRA_OPEN_TAB value is applied on the UI thread; without that
		// extra the intent goes to the superclass.
		default:
			if (newIntent.hasExtra(EXTRA_OPEN_TAB))
				runOnUiThread(new Runnable() {  
					public void run() { 
						getTabHost().setCurrentTabByTag(newIntent.getStringExtra(EXTRA_OPEN_TAB));
					}  
				});
			else 
				super.onNewIntent(newIntent);
			break;
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Each dialog is built on the first showDialog for its id and reused until removeDialog; an
	 * unknown id returns null. The offline and network error dialogs cannot be cancelled and send
	 * OK to onClick in this class.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog dialog = null;
		switch (id) {
			case DIALOG_OFFLINE_INFO:
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.error_network_disconnected_title);
				builder.setIcon(android.R.drawable.ic_dialog_alert);
				builder.setMessage(R.string.error_network_disconnected_detail);
				builder.setPositiveButton(android.R.string.ok, this).setCancelable(false);
				dialog = builder.create();
				break;
			case DIALOG_ACTIVE_SIM:
				final AlertDialog.Builder builderSim = new AlertDialog.Builder(this);
				builderSim.setTitle( getString(R.string.dialog_acrtivate_sim) );
				builderSim.setPositiveButton( getString(R.string.dialog_activate_sim_button_activate), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							
							// Creates a new receiver on each press. It toasts a fixed text for
							// "true" or "false" and shows any other extra value as is. It then
							// unregisters itself and clears the field only if the field still
							// holds this receiver, so a newer pending one is kept.
							broadcastReceiver = new BroadcastReceiver() {
								@Override
								public void onReceive(Context context, Intent intent) {
									String successStr = intent.getStringExtra("MOBILE-ACTIVE");
									String msg;
									
									if (successStr.equals("true"))
										msg = getString(R.string.toast_activate_sim_active);
									else if (successStr.equals("false"))
										msg = getString(R.string.toast_activate_sim_inactive);
									else
										msg = successStr;									
									
									Toast toast = Toast.makeText(context, msg,  Toast.LENGTH_LONG);
									toast.show();
									
									unregisterReceiver(this);
									if (broadcastReceiver == this)
										broadcastReceiver = null;
								}
							};
							// Registered before the activation request is sent, so a result
							// broadcast answering that request finds it listening.
							registerReceiver(broadcastReceiver, new IntentFilter(ActiveSIMManager.BROADCAST_ID));
							
							EvrizoServiceHelper.get().activateSIM();
							dialog.dismiss();
						}
				});
				
				builderSim.setNegativeButton( getString(R.string.button_dismiss), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				
				dialog = builderSim.create();

				break;
			case DIALOG_NETWORK_ERROR:
				AlertDialog.Builder error = new AlertDialog.Builder(this);
				error.setTitle(R.string.error_service_not_available_title);
				error.setIcon(android.R.drawable.ic_dialog_alert);
				error.setMessage(R.string.error_service_not_available_detailed);
				error.setPositiveButton(android.R.string.ok, this).setCancelable(false);
				dialog = error.create();
				break;
		}
		return dialog;
	}

	protected void onStart() {
		// Marks the activity as running in the service helper; onStop clears the mark.
		EvrizoServiceHelper.get().setActivityRunning(true);
		super.onStart();
	}

	/**
	 * Receivers are live only while resumed, so the current network state is read here to catch
	 * changes missed while paused. When there is no active network info, tabs and banner keep
	 * their previous state.
	 */
	protected void onResume() {
		registerReceiver(networkErrorReceiver, new IntentFilter("HTTP_ERROR"));
		registerReceiver(connectionReceiver, new IntentFilter(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
		super.onResume();
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) return;
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni != null) {
			State state = ni.getState();
			switch (state) {
				case DISCONNECTED:
					getTabHost().setCurrentTab(0);
					if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.DONUT) {
						TabWidgetHelper.enableTab(TabHostActivity.this, false, 1);
						TabWidgetHelper.enableTab(TabHostActivity.this, false, 2);
						TabWidgetHelper.enableTab(TabHostActivity.this, false, 3);
					}
					getTabHost().findViewById(R.id.offlineMessage).setVisibility(View.VISIBLE);
					break;
				case CONNECTED:
				default:
					getTabHost().findViewById(R.id.offlineMessage).setVisibility(View.GONE);
					if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.DONUT) {
						TabWidgetHelper.enableTab(TabHostActivity.this, true, 1);
						TabWidgetHelper.enableTab(TabHostActivity.this, true, 2);
						TabWidgetHelper.enableTab(TabHostActivity.this, true, 3);
					}
					break;
			}
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Must pair with the registrations in onResume; each pause removes exactly the two
		// receivers registered at resume.
		unregisterReceiver(networkErrorReceiver);
		unregisterReceiver(connectionReceiver);
	}
	
	@Override
	protected void onStop() {
		EvrizoServiceHelper.get().setActivityRunning(false);
        // After clearing the running flag, a local sync is forced with this activity as context.
        SyncHelper.getAPI().forceLocalSync(this, true);
		super.onStop();
	}

	protected void onDestroy() {
		// Removes the listeners added in onBinded and through init, and unregisters the SIM result
		// receiver if its broadcast never came.
		EvrizoServiceHelper.get().removeBindedListener(this);
		EvrizoServiceHelper.get().removeNetworkStatusListener(this);
		if (broadcastReceiver != null)
			unregisterReceiver(broadcastReceiver);
		EvrizoServiceHelper.get().removeServiceListener(this);
		super.onDestroy();
	}

	@Override
	public void onConnected(android.content.Intent data) {
		// Removing, rather than dismissing, drops the cached dialog so a later disconnect builds
		// it again.
		removeDialog(DIALOG_OFFLINE_INFO);
	}

	@Override
	public void onDisconnected(android.content.Intent data) {
		showDialog(DIALOG_OFFLINE_INFO);
	}
	
	@Override
	public void onNewNetwork(android.content.Intent data) {
	}
	
	
	/**
	 * Shared by the offline and network error dialogs: OK dismisses the dialog, opens
	 * NotConfiguredActivity and ends this activity.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			dialog.dismiss();
			startActivity(new Intent(this, NotConfiguredActivity.class));
			finish();
		}
	}

	@Override
	public void onBinded() {
		EvrizoServiceHelper.get().addServiceListener(this);
		EvrizoServiceHelper.get().addNetworkStatusListener(this);
	}

	@Override
	public void onServiceDestroyed() {
		// Re-initialises the helper with this activity as bind listener, so onBinded runs again
		// and adds the listeners back.
		EvrizoServiceHelper.get().init(getApplicationContext(), this);
	}

	@Override
	public void onUserConfigUpdated() {
		// A stored "show" key marks the settings wizard as already launched, so the wizard opens
		// only on the first config update that finds the key absent.
		SharedPreferences prefs = getSharedPreferences("com.evrizo.mobile.android.wizard", Context.MODE_PRIVATE);
        if (!prefs.contains("show")) {
        	prefs.edit().putBoolean("show", false).commit();
        	Intent intent = new Intent(this, SettingsWizardActivity.class);
        	startActivity(intent);
			// Personal details and the user image are queried by user id, and each cursor is
			// closed right away without reading rows.
			getContentResolver().query(ContactsProvider.PERSONAL_DETAILS_URI, new String[] {}, "cid = ? OR cid IS NULL", new String[] {MobileConfig.get().getUserId()}, null).close();
        	getApplicationContext().getContentResolver().query(Uri.withAppendedPath(ContactsProvider.IMAGE_URI, MobileConfig.get().getUserId()), new String[] {}, null, null, null).close();
        }
	}

	@Override
	public void onUserConfigUpdateFailed(Bundle data) {}

	@Override
	public void onUnconfigured() {
		// The contacts tab is selected when the user becomes unconfigured.
		getTabHost().setCurrentTabByTag(TAB_CONTACTS);		
	}
}
