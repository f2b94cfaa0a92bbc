/*
 * Declares the operations the sync code uses for its account and contact settings: forcing a
 * delayed local sync, registering the user's account, and reading or setting automatic sync and
 * contact visibility. SyncHelperApi3 and SyncHelperApi5 implement it.
 */
package com.evrizo.mobile.android.sync;

import android.content.Context;

public abstract class ISyncHelper {

	public abstract void forceLocalSync(final Context context);
	
	public abstract void forceLocalSync(final Context context,
			final boolean bIgnition);
	
	public abstract void addSyncAccount(Context context);

	public abstract boolean getSyncAutomatically();
	
	public abstract void setSyncAutomatically(final Context context, boolean doSync);
	
	

	public abstract boolean isUngroupedVisible(Context context);
	
	public abstract void setUngroupedVisible(Context context, boolean bVisible);

	public abstract void setContactListVisible (Context context, boolean bVisible);

}
