/*
 * Implements every ISyncHelper operation without effect. The sync and setter calls do nothing, and
 * both queries return false, so callers using this helper see automatic sync and ungrouped
 * visibility as off.
 */
package com.evrizo.mobile.android.sync;

import android.content.Context;

public class SyncHelperApi3 extends ISyncHelper{


	@Override
	public void forceLocalSync(Context context) {
		
	}

	@Override
	public void forceLocalSync(Context context, boolean bIgnition) {
		
	}

	@Override
	public void addSyncAccount(Context context) {
		
	}

	@Override
	public boolean getSyncAutomatically() {
		return false;
	}

	@Override
	public void setSyncAutomatically(Context context, boolean doSync) {
		
	}

	@Override
	public boolean isUngroupedVisible(Context context) {
		return false;
	}

	@Override
	public void setUngroupedVisible(Context context, boolean bVisible) {
		
	}

	@Override
	public void setContactListVisible(Context context, boolean bVisible) {
		
	}

}
