package com.evrizo.mobile.android;

import android.os.Bundle;

/**
 * Callbacks from the service about user-configuration updates and the end of the service's life.
 */
public interface EvrizoServiceListener {

  /**
   * On update user config failed.
   * 
   * @param b
   */
  public void onUserConfigUpdateFailed(Bundle b);

  /**
   * onUnconfigured.
   */
  public void onUnconfigured();

  /**
   * On user config updated.
   */
  public void onUserConfigUpdated();

  /**
   * The service has been destroyed.
   */
  public void onServiceDestroyed();

}
