/*
 * Callbacks for network connect, disconnect and new-network events, each given an Intent.
 */
package com.evrizo.mobile.android;

import android.content.Intent;

public interface NetworkStatusListener {
	
	public void onConnected(Intent intent);
	public void onDisconnected(Intent intent);
	public void onNewNetwork(Intent intent);

}
