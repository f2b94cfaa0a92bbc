package com.evrizo.mobile.android;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.evrizo.mobile.android.call.CallListener;
import com.evrizo.mobile.android.eventchannel.EventSubscription;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Process-wide facade over the bound EvrizoService. Each forwarding method is a no-op, or returns
 * a default, while evrizoService is null.
 */
public class EvrizoServiceHelper implements EvrizoServiceHandler{

  /**
   * Logging TAG
   */
  protected static final String TAG = "EvrizoServiceHelper";
  
  /** Singleton */
  private static EvrizoServiceHelper instance;
  
  /** evrizoService  */
  private EvrizoService evrizoService;
  
  /** Context  */
  private Context context;
  
  /** Binder Listerners */
  private Set<ServiceBinderListener> bindListeners = new HashSet<ServiceBinderListener>();

  /** Android binding of the service */
  private ServiceConnection serviceConnection = new ServiceConnection() {
    @Override
    public void onServiceDisconnected(ComponentName name) {
      if (Log.isLoggable("mobileplus", Log.DEBUG)) {
        Log.d(TAG, "ServiceConnection.onServiceDisconnected()");
      }
      // Clearing initiated lets the next init() start and bind the service again. Until then,
      // calls fall through to their defaults.
      evrizoService = null;
      serviceBinded = false;
      initiated = false;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      Log.e(TAG, "ServiceConnection.onServiceConnected()");
      // The binder is kept because call listeners are added and removed through it, not through
      // the service.
      binder = (EvrizoService.ContactBinder) service;
      evrizoService = binder.getService();
      serviceBinded = true;
      // Every listener registered before the connection completes is notified here, once per
      // connection.
      for (ServiceBinderListener listener : bindListeners) {
        listener.onBinded();
      }
    }
  };

  /** Android intent */
  private Intent serviceIntent;
  
  /** Android intent */
  private Intent bindIntent;

  /** Android binding */
  private EvrizoService.ContactBinder binder;

  /** Flag to indicate if service is initiated */
  private boolean initiated = false;

  /** Flag to indicate if service is binded */
  private boolean serviceBinded = false;

  /**
   * Singleton pattern
   */
  private EvrizoServiceHelper() {
  }

  /**
   * Singleton pattern
   */
  public static EvrizoServiceHelper get() {
    // Lazily created on first call. All callers share this one instance.
    if (instance == null) {
      instance = new EvrizoServiceHelper();
    }
    return instance;
  }

  /**
   * Init method. Should be called at the first activity.
   * 
   * @param context
   * @param listener
   */
  public void init(Context context, ServiceBinderListener listener) {
    // Only the first call starts and binds the service, through the application context, so no
    // activity is bound or held. Later calls add the given listener and notify it when already
    // bound; otherwise it hears the pending connection.
    if (!initiated) {
      context = context.getApplicationContext();
      bindListeners.add(listener);
      this.context = context;
      serviceIntent = new Intent(context, EvrizoService.class);
      bindIntent = new Intent(context, EvrizoService.class);
      // Binding with flags 0 does not create the service, so the started service is what keeps it
      // running. The connection arrives once it is up.
      context.getApplicationContext().startService(serviceIntent);
      context.bindService(bindIntent, serviceConnection, 0); 
      initiated = true;
      
    } else {
      bindListeners.add(listener);
      if (serviceBinded) {
        listener.onBinded();
      }
    }
  }

  /**
   * Use when you want to add callback listener that is to be notified when service is binded.
   * 
   * @param listener listener to notify
   */
  public void addBindedListener(ServiceBinderListener listener) {
    // A listener added after binding is notified at once, so callers need not check isBinded()
    // first. Adding the same listener twice keeps one entry.
    bindListeners.add(listener);
    if (serviceBinded) {
      listener.onBinded();
    }
  }

  /**
   * Remove work connected to given ServiceBinderListener.
   * 
   * @param listener
   */
  public void removeBindedListener(ServiceBinderListener listener) {
    bindListeners.remove(listener);
    if (Log.isLoggable("mobileplus", Log.DEBUG)) {
      Log.d(TAG, "Listeners: " + bindListeners.size());
    }
  }

  /**
   * Check if service is binded.
   */
  public boolean isBinded() {
    return this.serviceBinded;
  }

  @Override
  public void addCallListener(CallListener listener) {
    // The guard checks evrizoService but calls binder. onServiceConnected sets both together.
    if (evrizoService != null) {
      binder.addCallListener(listener);
    }
  }

  @Override
  @Deprecated
  public void addContact(String contactId) {
    if (evrizoService != null) {
      evrizoService.addContact(contactId);
    }
  }

  @Override
  public void addNetworkStatusListener(NetworkStatusListener listener) {
    if (evrizoService != null) {
      evrizoService.addNetworkStatusListener(listener);
    }
  }

  @Override
  public void addServiceListener(EvrizoServiceListener listener) {
    if (evrizoService != null) {
      evrizoService.addServiceListener(listener);
    }
  }

  @Override
  public void call(String phone) {
    // Example: "+46 (8) 123-45" becomes "+46812345"; CallManager URL-encodes it for the request.
    // The call goes through an intent rather than the binding, but context must already be set by
    // init().
    String numberWithoutWhiteChars = phone.replace(" ", "").replace("(", "").replace(")", "").replace("-", "");
    
    Intent i = new Intent(context,EvrizoService.class);
    i.putExtra(EvrizoService.INTENT_CALL, true);
    i.putExtra("number", numberWithoutWhiteChars);
    context.startService(i);
  }

  @Override
  public UserActivity getActivityFromId(String id) throws IllegalActivityIdException {
    // The literal string "null" is treated the same as a null id.
    if (id == null || "null".equals(id)) {
      return null;
    }
    if (evrizoService != null) {
      return evrizoService.getActivityFromId(id);
    }
    return null;
  }

  @Override
  public void getPersonalPresence() {
    if (evrizoService != null) {
      evrizoService.getPersonalPresence();
    }
  }

  @Override
  public Role getRoleFromId(String id) throws IllegalRoleIdException {
    if (evrizoService != null) {
      return evrizoService.getRoleFromId(id);
    }
    return null;
  }

  @Override
  public Collection<UserActivity> getUserActivities() {
    if (evrizoService != null) {
      return evrizoService.getUserActivities();
    } else {
      // Returns an empty list when unbound, whereas getUserRoles() and getRoleFromId() return
      // null.
      return Collections.emptyList();
    }
  }

  @Override
  public Collection<Role> getUserRoles() {
    if (evrizoService != null) {
      return evrizoService.getUserRoles();
    }
    return null;
  }

  @Override
  public EventSubscription getUserConfigEventSubscription() {
    if (evrizoService != null) {
      return evrizoService.getUserConfigEventSubscription();
    }
    return null;
  }

  @Override
  public boolean hasUserConfig() {
    if (evrizoService != null) {
      return evrizoService.hasUserConfig();
    }
    return false;
  }

  @Override
  public void onNetworkStatusChanged(Intent intent) {
    if (evrizoService != null) {
      evrizoService.onNetworkStatusChanged(intent);
    }
  }

  @Override
  public void removeCallListener(CallListener listener) {
    if (evrizoService != null) {
      binder.removeCallListener(listener);
    }
  }

  @Override
  public void removeNetworkStatusListener(NetworkStatusListener listener) {
    if (evrizoService != null) {
      evrizoService.removeNetworkStatusListener(listener);
    }
  }

  @Override
  public void removeServiceListener(EvrizoServiceListener listener) {
    if (evrizoService != null) {
      evrizoService.removeServiceListener(listener);
    }
  }

  @Override
  public boolean searchContacts(String query) {
    if (evrizoService != null) {
      return evrizoService.searchContacts(query);
    }
    return false;
  }

  @Override
  public void shutdown() {
    if (evrizoService != null) {
      evrizoService.shutdown();
    }
  }

  @Override
  public boolean updateLastSearch() {
    if (evrizoService != null) {
      return evrizoService.updateLastSearch();
    }
    return false;
  }

  public void setActivityRunning(boolean isInForeground) {
    if (evrizoService != null) {
      evrizoService.setActivityRunning(isInForeground);
    }
    
  }

  @Override
  public void displayNotification(int type, Object extra) {
    if (evrizoService != null) {
      evrizoService.displayNotification(type, extra);
    }
  }

  @Override
  public void updateUserConfiguration() {
    if (evrizoService != null) {
      evrizoService.updateUserConfiguration();
    }    
  }

  @Override
  public String getLastSearchQuery() {
    if (evrizoService != null) {
      return evrizoService.getLastSearchQuery();
    }
    // Empty string, not null, when not bound.
    return "";
  }

  @Override
  public void swapSIM() {
    if (evrizoService != null) {
      evrizoService.swapSIM();
    }    
  }

  @Override
  public void activateSIM() {
    if (evrizoService != null) {
      evrizoService.activateSIM();
    }    
  }

  @Override
  public void updateSIM() {
    if (evrizoService != null) {
      evrizoService.updateSIM();
    }    
  }

  @Override
  public boolean isActive() {
    if (evrizoService != null) {
      return evrizoService.isActive();
    }
    return false;
  }

  public boolean isConnected() {
    if (evrizoService != null) {
      return this.evrizoService.currentNetState.isDataAvailable();
    }
    return false;
  }

  /**
   * The application context of the context passed to the first init(). It is null before that.
   */
  public Context getContext() {
    return context;
  }

  @Override
  public ArrayList<UserActivity> getUserActivitiesArray() {
    if (evrizoService != null) {
      return evrizoService.getUserActivitiesArray();
    }
    return new ArrayList<UserActivity>();
  }
  
}
