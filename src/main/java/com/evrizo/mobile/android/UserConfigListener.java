package com.evrizo.mobile.android;

/**
 * Receives progress of user-config downloads. statusCode is the HTTP status, 500 for transport
 * errors, or -1 when there is no status line.
 */
public interface UserConfigListener {

  /**
   * OnUserConfigUpdated
   */
  void onUserConfigUpdated();

  /**
   * Check when config is up to date
   */
  void userConfigUpToDate();

  /**
   * userConfigUpdateFailed
   * @param statusCode http code
   * @param exception 
   */
  void onUserConfigUpdateFailed(int statusCode, Throwable exception);

  /**
   * userConfigUpdateStared
   * Update user config start
   */
  void onUserConfigUpdateStared();

}
