/*
 * Callback receiving the names of config keys that changed.
 */
package com.evrizo.mobile.android;

import java.util.Collection;

public interface MobileConfigChangeListener {
	
	public void onConfigChange(Collection<String> keys);

}
