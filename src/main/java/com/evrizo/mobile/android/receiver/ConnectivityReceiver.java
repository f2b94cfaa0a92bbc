/*
 * Starts EvrizoService for each connectivity broadcast and writes the broadcast's fields to the
 * "evrizo.network" log. onReceive first builds and sends a service intent that wraps the received
 * intent. It then logs the action and the scalar extras that are present. Last, it logs the fields
 * of the two NetworkInfo parcelables, or "null" for either one that is absent.
 */
package com.evrizo.mobile.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.evrizo.mobile.android.EvrizoService;
import com.evrizo.mobile.android.log.Logger;

/**
 * Forwards every connectivity broadcast to EvrizoService and then logs its extras. All extras are
 * only logged; nothing here acts on the network state.
 */
public class ConnectivityReceiver extends BroadcastReceiver {

	private static final String TAG = ConnectivityReceiver.class
			.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.log("evrizo.network", "got network info");

		// The service intent carries two extras. One is a boolean true keyed by the broadcast's
		// action string, so the service can branch on which action woke it. The other is the whole
		// received intent under "intent", so the service can read any extra itself.
		Intent serviceIntent = new Intent(context, EvrizoService.class);
		serviceIntent.putExtra(intent.getAction(), true);
		serviceIntent.putExtra("intent", intent);
		context.getApplicationContext().startService(serviceIntent);

		Logger.log("evrizo.network", "action: " + intent.getAction());

		// hasExtra guards each scalar extra, so an absent extra is not logged. This matters for
		// the boolean extras, where getBooleanExtra's default of false would look the same as a
		// real false.
		if (intent.hasExtra(ConnectivityManager.EXTRA_EXTRA_INFO)) {
			Logger.log("evrizo.network",
					"EXTRA_EXTRA_INFO:"
							+ intent.getStringExtra(ConnectivityManager.EXTRA_EXTRA_INFO));
		}

		if (intent.hasExtra(ConnectivityManager.EXTRA_IS_FAILOVER)) {
			Logger.log("evrizo.network", "EXTRA_IS_FAILOVER:"
					+ intent.getBooleanExtra(
							ConnectivityManager.EXTRA_IS_FAILOVER, false));
		}

		// getParcelableExtra returns null when the extra is missing or holds another type, and the
		// else branch records that as "null".
		NetworkInfo networkInfo = intent
				.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);

		if (networkInfo != null) {
			Logger.log("evrizo.network", "EXTRA_NETWORK_INFO:" + "extraInfo:"
					+ networkInfo.getExtraInfo());
			Logger.log("evrizo.network", "EXTRA_NETWORK_INFO:" + "reason:"
					+ networkInfo.getReason());
			// The first "type:" entry holds getSubtype() and the later one holds getType(). Each
			// NetworkInfo block therefore logs two lines labelled "type:", which a log reader must
			// tell apart by order.
			Logger.log("evrizo.network", "EXTRA_NETWORK_INFO:" + "type:"
					+ networkInfo.getSubtype());
			Logger.log("evrizo.network", "EXTRA_NETWORK_INFO:" + "subtypeName"
					+ networkInfo.getSubtypeName());
			Logger.log("evrizo.network", "EXTRA_NETWORK_INFO:" + "type:"
					+ networkInfo.getType());
			Logger.log("evrizo.network", "EXTRA_NETWORK_INFO:" + "typeName:"
					+ networkInfo.getTypeName());
			Logger.log("evrizo.network", "EXTRA_NETWORK_INFO:" + "detailedState:"
					+ networkInfo.getDetailedState());
			Logger.log("evrizo.network", "EXTRA_NETWORK_INFO:" + "state:"
					+ networkInfo.getState());
		} else {
			Logger.log("evrizo.network", "EXTRA_NETWORK_INFO:null");
		}

		if (intent.hasExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY)) {
			Logger.log("evrizo.network", "EXTRA_NO_CONNECTIVITY:"
					+ intent.getBooleanExtra(
							ConnectivityManager.EXTRA_NO_CONNECTIVITY, false));
		}

		// The same variable is reused for the other network's parcelable, which is logged in the
		// same field order under its own prefix.
		networkInfo = intent
				.getParcelableExtra(ConnectivityManager.EXTRA_OTHER_NETWORK_INFO);

		if (networkInfo != null) {
			Logger.log("evrizo.network", "EXTRA_OTHER_NETWORK_INFO:" + "extraInfo:"
					+ networkInfo.getExtraInfo());
			Logger.log("evrizo.network", "EXTRA_OTHER_NETWORK_INFO:" + "reason:"
					+ networkInfo.getReason());
			Logger.log("evrizo.network", "EXTRA_OTHER_NETWORK_INFO:" + "type:"
					+ networkInfo.getSubtype());
			Logger.log("evrizo.network", "EXTRA_OTHER_NETWORK_INFO:" + "subtypeName"
					+ networkInfo.getSubtypeName());
			Logger.log("evrizo.network", "EXTRA_OTHER_NETWORK_INFO:" + "type:"
					+ networkInfo.getType());
			Logger.log("evrizo.network", "EXTRA_OTHER_NETWORK_INFO:" + "typeName:"
					+ networkInfo.getTypeName());
			Logger.log("evrizo.network", "EXTRA_OTHER_NETWORK_INFO:" + "detailedState:"
					+ networkInfo.getDetailedState());
			Logger.log("evrizo.network", "EXTRA_OTHER_NETWORK_INFO:" + "state:"
					+ networkInfo.getState());
		} else {
			Logger.log("evrizo.network", "EXTRA_OTHER_NETWORK_INFO:null");
		}

		if (intent.hasExtra(ConnectivityManager.EXTRA_REASON)) {
			Logger.log("evrizo.network", "EXTRA_REASON:"
					+ intent.getStringExtra(ConnectivityManager.EXTRA_REASON));
		}
	}
}
