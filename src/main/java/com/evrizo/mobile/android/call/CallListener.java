/*
 * Callback contract through which a call request reports success or failure.
 */
package com.evrizo.mobile.android.call;

public interface CallListener {
	
	public void onCallbackCall();
	
	public void onCallbackCallFailed(Throwable e);

}
