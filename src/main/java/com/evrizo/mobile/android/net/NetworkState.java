/*
 * Tracks device connectivity from connectivity broadcasts and answers whether data can be sent.
 * onReceive stores the NetworkInfo carried by each broadcast, and setNetworkInfo can set it
 * directly. isDataAvailable reads that shared field. Every extra found on a broadcast is also
 * written to the NETWORK log tag.
 */
package com.evrizo.mobile.android.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.evrizo.mobile.android.log.Logger;

public class NetworkState extends BroadcastReceiver{
	
	/**
	 * Stays null until the first broadcast with EXTRA_NETWORK_INFO arrives or setNetworkInfo is
	 * called.
	 */
	private NetworkInfo currentNetInfo;

	/**
	 * Returns false while no NetworkInfo is known. Otherwise it returns isConnected of the last
	 * stored info and logs a line when that info is disconnected.
	 */
	public boolean isDataAvailable() {
		if(currentNetInfo != null) {
			if(!currentNetInfo.isConnected()) {
				Logger.log(Logger.NETWORK, "No network connectivity");
			}
			return currentNetInfo.isConnected();
		}
		return false;
	}
	
	/**
	 * Passing null resets the state, so isDataAvailable returns false until the next broadcast.
	 */
	public void setNetworkInfo(NetworkInfo netInfo) {
		currentNetInfo = netInfo;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Only a non-null extra replaces the stored info. A broadcast without it keeps the
		// previous connectivity state instead of clearing it.
		if(intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO) != null){
			currentNetInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
		}
		Logger.log(Logger.NETWORK, "action: " + intent.getAction());
		if(intent.hasExtra(ConnectivityManager.EXTRA_EXTRA_INFO)) {
			Logger.log(Logger.NETWORK, "EXTRA_EXTRA_INFO:" + intent.getStringExtra(ConnectivityManager.EXTRA_EXTRA_INFO));
		}
		
		if(intent.hasExtra(ConnectivityManager.EXTRA_IS_FAILOVER)) {
			Logger.log(Logger.NETWORK, "EXTRA_IS_FAILOVER:" + intent.getBooleanExtra(ConnectivityManager.EXTRA_IS_FAILOVER, false));
		}
		
		// The same extra is read again here only for logging; the stored state was already updated
		// above.
		NetworkInfo netInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
		if(netInfo != null){
			Logger.log(Logger.NETWORK, "EXTRA_NETWORK_INFO:extraInfo:" + netInfo.getExtraInfo());
			Logger.log(Logger.NETWORK, "EXTRA_NETWORK_INFO:reason:" + netInfo.getReason());
			Logger.log(Logger.NETWORK, "EXTRA_NETWORK_INFO:type:" + netInfo.getSubtype());
			Logger.log(Logger.NETWORK, "EXTRA_NETWORK_INFO:subtypeName" + netInfo.getSubtypeName());
			Logger.log(Logger.NETWORK, "EXTRA_NETWORK_INFO:type:" + netInfo.getType());
			Logger.log(Logger.NETWORK, "EXTRA_NETWORK_INFO:typeName:" + netInfo.getTypeName());
			Logger.log(Logger.NETWORK, "EXTRA_NETWORK_INFO:detailedState:" + netInfo.getDetailedState());
			Logger.log(Logger.NETWORK, "EXTRA_NETWORK_INFO:state:" + netInfo.getState());			
		} else {
			Logger.log(Logger.NETWORK, "EXTRA_NETWORK_INFO:null");
		}
		
		if(intent.hasExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY)) {
			Logger.log(Logger.NETWORK, "EXTRA_NO_CONNECTIVITY:" + intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false));
		}
		
		// The other network's info is logged but never stored, so it does not change
		// isDataAvailable.
		netInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_OTHER_NETWORK_INFO);
		if(netInfo != null){
			Logger.log(Logger.NETWORK, "EXTRA_OTHER_NETWORK_INFO:extraInfo:" + netInfo.getExtraInfo());
			Logger.log(Logger.NETWORK, "EXTRA_OTHER_NETWORK_INFO:reason:" + netInfo.getReason());
			Logger.log(Logger.NETWORK, "EXTRA_OTHER_NETWORK_INFO:type:" + netInfo.getSubtype());
			Logger.log(Logger.NETWORK, "EXTRA_OTHER_NETWORK_INFO:subtypeName" + netInfo.getSubtypeName());
			Logger.log(Logger.NETWORK, "EXTRA_OTHER_NETWORK_INFO:type:" + netInfo.getType());
			Logger.log(Logger.NETWORK, "EXTRA_OTHER_NETWORK_INFO:typeName:" + netInfo.getTypeName());
			Logger.log(Logger.NETWORK, "EXTRA_OTHER_NETWORK_INFO:detailedState:" + netInfo.getDetailedState());
			Logger.log(Logger.NETWORK, "EXTRA_OTHER_NETWORK_INFO:state:" + netInfo.getState());			
		} else {
			Logger.log(Logger.NETWORK, "EXTRA_OTHER_NETWORK_INFO:null");
		}
		
		if(intent.hasExtra(ConnectivityManager.EXTRA_REASON)) {
			Logger.log(Logger.NETWORK, "EXTRA_REASON:" + intent.getStringExtra(ConnectivityManager.EXTRA_REASON));
		}
	}	
}
