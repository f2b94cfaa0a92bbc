package com.evrizo.mobile.android;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.evrizo.mobile.android.eventchannel.EventSubscription;
import com.evrizo.mobile.android.net.HttpGetRequest;
import com.evrizo.mobile.android.net.HttpRequest;
import com.evrizo.mobile.android.net.IRequestManager;
import com.evrizo.mobile.android.net.Request;
import com.evrizo.mobile.android.net.RequestListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Class for handling user config given by config server
 * 
 */
public class UserConfigManager implements RequestListener {

  /**
   * Driven only by messages on messageHandler. Entering a state triggers its action in
   * changeState().
   */
  private enum State {
    UNCONFIGURED, CONFIGURED, UPDATING, ERROR
  }

  private static final String ACTIVITY = "activity";
  private static final String ACTIVITIES = "activities";
  private static final String SMS_ALLOWED = "sms-allowed";
  private static final String AVAILABLE = "available";
  private static final String NAME = "name";
  private static final String ID = "id";
  private static final String ANSWERPLACE = "answerplace";
  private static final String ROLE = "role";
  private static final String ANSWERPLACES = "answerplaces";
  private static final String ROLES = "roles";
  private static final String TAG = "UserConfigManager";

  /**
   * The event is read from arg1. what carries the same value so removeMessages(EVENT_TIMEOUT) can
   * cancel a pending refresh timer.
   */
  private static final int EVENT_UPDATE = 0;
  private static final int EVENT_FAILED = 1;
  private static final int EVENT_TIMEOUT = 2;
  private static final int EVENT_UPDATED = 3;
  
  private boolean allowSms;
  private ArrayList<UserActivity> activities = new ArrayList<UserActivity>();
  private ArrayList<Role> roles = new ArrayList<Role>();
  private ArrayList<AnswerPlace> answerPlaces = new ArrayList<AnswerPlace>();
  private String deviceId;
  private Set<UserConfigListener> listeners = new HashSet<UserConfigListener>();
  private State currentState;
  private boolean userConfigDownloaded = false;
  
  /**
   * A Handler created without a Looper uses the creating thread's looper. The manager must be
   * built on a looper thread, and all state handling runs there.
   */
  private Handler messageHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      switch (currentState) {
      case UNCONFIGURED:
        handleEventStateUnconfigured(msg);
        break;
      case CONFIGURED:
        handleEventStateConfigured(msg);
        break;
      case UPDATING:
        handleEventStateUpdating(msg);
        break;
      case ERROR:
        handleEventStateError(msg);
        break;
      }
    }
  };

  /**
   * Constructor
   * 
   * @param deviceId
   */
  public UserConfigManager(String deviceId) {
    this.deviceId = deviceId;
    // Nothing is fetched until update() or isUserConfigDownloaded() posts an event.
    this.currentState = State.UNCONFIGURED;
  }

  /**
   * Change current state to new state.
   * 
   * @param newState
   */
  private void changeState(State newState) {
    if (Log.isLoggable("mobileplus", Log.DEBUG)) {
      Log.d(TAG, "Change state to: " + newState.name());
    }
    this.currentState = newState;
    
    switch (currentState) {
    case CONFIGURED:
      // Schedules the next refresh. The default 86400000 ms is 24 hours. A non-numeric stored
      // value throws NumberFormatException here.
      sheduleConfigUpdate(Long.valueOf(MobileConfig.get().getValue(MobileConfig.Keys.TimeoutUpdateUserConfig,
          MobileConfig.DEFAULT_TIMEOUT_GETUSERCONFIG)));
      break;
    case ERROR:
      // After a failure, retry in 30000 ms (30 s).
      sheduleConfigUpdate(30000L);
      break;
    case UPDATING:
      // Entering UPDATING starts the download immediately.
      doUpdate();
      break;
    default:
      break;
    }
  }

  /**
   * Handle events in Unconfigured state.
   * 
   * @param msg
   */
  private void handleEventStateUnconfigured(Message msg) {
    switch (msg.arg1) {
    case EVENT_UPDATE:
    case EVENT_TIMEOUT:
      changeState(State.UPDATING);
      break; 
    case EVENT_UPDATED:
      changeState(State.CONFIGURED);
    default:
      if (Log.isLoggable("mobileplus", Log.DEBUG)) {
        Log.d(TAG, "unhandled event: " + msg.arg1);
      }
      break;
    }
  }

  /**
   * Handle events in Configured state.
   * 
   * @param msg
   */
  private void handleEventStateConfigured(Message msg) {
    switch (msg.arg1) {
    case EVENT_UPDATE:
    case EVENT_TIMEOUT:
      changeState(State.UPDATING);
      break;
    default:
      if (Log.isLoggable("mobileplus", Log.DEBUG)) {
        Log.d(TAG, "unhandled event: " + msg.arg1);
      }
      break;
    }
  }

  /**
   * Handle events in Updating state.
   * 
   * @param msg
   */
  private void handleEventStateUpdating(Message msg) {
    // Requests arriving while a download runs are dropped, so at most one request is in flight.
    switch (msg.arg1) {
    case EVENT_UPDATE:
    case EVENT_TIMEOUT:
      if (Log.isLoggable("mobileplus", Log.DEBUG)) {
        Log.d(TAG, "Alreday updating");
      }
      break;
    case EVENT_FAILED:
      changeState(State.ERROR);
      break;
    case EVENT_UPDATED:
      changeState(State.CONFIGURED);
    default:
      if (Log.isLoggable("mobileplus", Log.DEBUG)) {
        Log.d(TAG, "unhandled event: " + msg.arg1);
      }
      break;
    }
    
  }

  /**
   * Handle events in Error state.
   * @param msg
   */
  private void handleEventStateError(Message msg) {
    switch (msg.arg1) {
    case EVENT_UPDATE:
    case EVENT_TIMEOUT:
      changeState(State.UPDATING);
      break;
    case EVENT_UPDATED:
      changeState(State.CONFIGURED);
    default:
      if (Log.isLoggable("mobileplus", Log.DEBUG)) {
        Log.d(TAG, "unhandled event: " + msg.arg1);
      }
      break;
    }
  }
  
  /**
   * Update the user config from the config server
   */
  private void doUpdate() {
    // Listeners hear that an update started even when no URL is available.
    fireUpdating();

    String sUrl = MobileConfig.get().buildApiUrl(MobileConfig.API_URL_USER_CONFIG, null);

    // No API URL: the state returns to UNCONFIGURED without firing an error and without scheduling
    // a retry.
    if (sUrl == null) {
      changeState(State.UNCONFIGURED);
    } else {
      HttpGetRequest request = IRequestManager.get().createGetRequest(sUrl, this);
      request.setHeader("Accept", "application/json");
      request.send(IRequestManager.Priority.HIGH);
    }
  }

  /**
   * Scheduling config update
   * 
   * @param delay
   *          - timeout
   */
  private void sheduleConfigUpdate(long delay) {
    // Only one refresh timer may be pending, so any earlier one is cancelled.
    messageHandler.removeMessages(EVENT_TIMEOUT);
    if (Log.isLoggable("mobileplus", Log.DEBUG)) {
      Log.d(TAG, "Scheduling next download of config to be in: " + delay + "(ms)");
    }
    Message msg = Message.obtain();
    msg.arg1 = EVENT_TIMEOUT;
    msg.what = EVENT_TIMEOUT;
    msg.obj = "";
    messageHandler.sendMessageDelayed(msg, delay);
  }


  /**
   * Update request
   */
  public void update() {
    Message msg = Message.obtain();
    msg.arg1 = EVENT_UPDATE;
    msg.what = EVENT_UPDATE;
    msg.obj = "";
    // Posted 100 ms later rather than handled inline, so the state machine runs on the handler's
    // thread.
    messageHandler.sendMessageDelayed(msg, 100);
  }

  @Override
  public void onError(Request request, Throwable exception) {
    if (Log.isLoggable("mobileplus", Log.ERROR)) {
      Log.e(TAG, exception + ": " + exception.getMessage());
    }
    // Transport errors have no HTTP status and are reported as 500.
    fireError(HttpStatus.SC_INTERNAL_SERVER_ERROR, exception);
  }

  @Override
  public void onResponse(Request req) {
    if (req instanceof HttpRequest) {
      HttpRequest r = (HttpRequest) req;
      
      if (Log.isLoggable("mobileplus", Log.DEBUG)) {
        Log.d(TAG, "onResponseReceived"  + r.getStatusLine().getStatusCode());
      }
      
      if (r.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
        String content;
        try {
          content = r.getResponseBody();
          if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "" + content);
          }
          
          // Parse user config json object. The cast throws ClassCastException when the top-level
          // JSON value is not an object. That is handled as a failure below.
          JSONObject object = (JSONObject) new JSONTokener(content).nextValue();
          parse(object);
          // set user config downloaded flag, after the parse: a user name or domain that the parse
          // commits makes the service reset the flag.
          setUserConfigDownloaded(true);

          Message msg = Message.obtain();
          msg.arg1 = EVENT_UPDATED;
          msg.what = EVENT_UPDATED;
          msg.obj = "";
          // The state only changes when the handler runs this message. Listeners are notified
          // below and may see the old state.
          messageHandler.sendMessage(msg);

          // Fire updated event
          fireUpdated();
        } catch (ClassCastException e1) {
          e1.printStackTrace();
          fireError(r, e1);
        } catch (IOException e) {
          e.printStackTrace();
          fireError(r, e);

        } catch (JSONException je) {
          je.printStackTrace();
          fireError(r, je);
        }

      } else {
        fireError(r, null);
      }
    }

  }

  /**
   * Parse JSON object
   * 
   * @param root
   */
  private void parse(JSONObject root) {
    // Previous values are discarded first. A parse that stops early leaves these empty or partly
    // filled.
    allowSms = false;
    activities.clear();
    roles.clear();
    answerPlaces.clear();
    
    JSONObject settings;

    try {
      // If there is no "mobileconfig" wrapper, root stays the outer object and parsing continues
      // on it.
      root = root.getJSONObject("mobileconfig");
    } catch (JSONException je) {
      je.printStackTrace();
    }

    // The expiry data is only logged. A malformed expiry ends the parse after the lists were
    // cleared and before any settings are stored.
    if (root.optJSONObject("expiry") != null) {
      try {
        JSONObject expiry = root.getJSONObject("expiry");

        if (!expiry.isNull("downloadDate")) {
          Date d = Util.stringToDate(expiry.getString("downloadDate"));
          if (Log.isLoggable("mobileplus", Log.VERBOSE)) {
            Log.v(TAG, "Config download date: " + d.toLocaleString());
          }
        }

        if (!expiry.isNull("homeInterval")) {
        }
        if (!expiry.isNull("roamingInterval")) {
        }
      } catch (JSONException je) {
        je.printStackTrace();
        return;
      }

    }

    try {
      if (root.opt("displayName") != null) {
        MobileConfig.get().setValue(MobileConfig.Keys.UserDisplayName, root.getString("displayName"));
      }
    } catch (JSONException je) {
      je.printStackTrace();
    }
    try {
      // optString yields "" when the key is absent, so the stored domain is only replaced by a
      // non-empty value.
      if (!root.optString("domain").equals("")) {
        MobileConfig.get().setValue(MobileConfig.Keys.UserDomain, root.getString("domain"));
      }
    } catch (JSONException je) {
      je.printStackTrace();
    }
    // A missing phoneNumber clears the stored number. Missing displayName or userId keep their
    // previous values.
    try {
      if (root.has("phoneNumber")) {
        MobileConfig.get().setValue(MobileConfig.Keys.DeviceNumber, root.getString("phoneNumber"));
      } else {
        MobileConfig.get().setValue(MobileConfig.Keys.DeviceNumber, "");
      }
      
    } catch (JSONException je) {
      je.printStackTrace();
    }
    
    try {
      if (root.has("userId")) {
        MobileConfig.get().setValue(MobileConfig.Keys.UserName, root.getString("userId"));
      }
    } catch (JSONException je) {
      je.printStackTrace();
    }

    // Committed before reading "userconfig", so these fields persist even if that object is
    // missing.
    MobileConfig.get().commit();

    try {
      settings = root.getJSONObject("userconfig");
    } catch (JSONException je) {
      je.printStackTrace();
      return;
    }

    try {
      // If "sms-allowed" is missing or not a boolean, allowSms stays false.
      allowSms = settings.getBoolean(SMS_ALLOWED);

    } catch (JSONException je) {
      je.printStackTrace();
    }

    // Parse activities
    try {
      // Accepts a JSON array, or else an object holding an "activity" array. Any other object is
      // added as a single activity. An invalid array element ends this section, keeping the items
      // added before it.
      if (!settings.isNull(ACTIVITIES)) {
        JSONArray subArray = settings.getJSONArray(ACTIVITIES);
        for (int i = 0; i < subArray.length(); i++) {
          addActivity((JSONObject) subArray.get(i));
        }
      }
    } catch (JSONException je) {
      // is single object
      try {
        JSONObject subObject = settings.getJSONObject(ACTIVITIES);
        if (subObject.optJSONArray(ACTIVITY) != null) {
          JSONArray subArray = subObject.getJSONArray(ACTIVITY);
          for (int i = 0; i < subArray.length(); i++) {
            addActivity(subArray.getJSONObject(i));
          }
        } else {
          if (!subObject.isNull(ACTIVITY)) {
            addActivity(subObject.getJSONObject(ACTIVITY));
          } else {
            addActivity(subObject);
          }
        }
      } catch (JSONException e) {
        // no usable activities, continue with the rest
      }
    }
    
    // Parse roles
    try {
      // Same accepted shapes as activities, with the inner key "role".
      if (!settings.isNull(ROLES)) {
        JSONArray subArray = settings.getJSONArray(ROLES);
        for (int i = 0; i < subArray.length(); i++) {
          addRole(subArray.getJSONObject(i));
        }
      }
    } catch (JSONException je) {
      // is single object
      try {
        JSONObject subObject = settings.getJSONObject(ROLES);
        if (subObject.optJSONArray(ROLE) != null) {
          JSONArray subArray = subObject.getJSONArray(ROLE);
          for (int i = 0; i < subArray.length(); i++) {
            addRole(subArray.getJSONObject(i));
          }
        } else {
          if (!subObject.isNull(ROLE)) {
            addRole(subObject.getJSONObject(ROLE));
          } else {
            addRole(subObject);
          }
        }
      } catch (JSONException e) {
        // no usable roles, continue with the rest
      }
    }
    
    // Parse answerplaces
    try {
      // Same accepted shapes as activities, with the inner key "answerplace".
      if (!settings.isNull(ANSWERPLACES)) {
        JSONArray subArray = settings.getJSONArray(ANSWERPLACES);
        for (int i = 0; i < subArray.length(); i++) {
          addAnswerplace((JSONObject) subArray.get(i));
        }
      }
    } catch (JSONException je) {
      // is single object
      try {
        JSONObject subObject = settings.getJSONObject(ANSWERPLACES);
        if (subObject != null) {
          if (subObject.optJSONArray(ANSWERPLACE) != null) {
            JSONArray subArray = subObject.getJSONArray(ANSWERPLACE);
            for (int i = 0; i < subArray.length(); i++) {
              addAnswerplace((JSONObject) subArray.get(i));
            }
          } else {
            if (!subObject.isNull(ANSWERPLACE)) {
              addAnswerplace((JSONObject) subObject.get(ANSWERPLACE));
            } else {
              addAnswerplace(subObject);
            }
          }
        }
      } catch (JSONException e) {
        // no usable answer places
      }
    }

  }

  /**
   * Fire updated done
   */
  private void fireUpdated() {
    for (UserConfigListener listener: listeners) {
      listener.onUserConfigUpdated();
    }    
  }

  /**
   * Fire updating. Service started.
   */
  private void fireUpdating() {
    for (UserConfigListener listener: listeners) {
      listener.onUserConfigUpdateStared();
    }
  }

  private void fireError(HttpRequest request, Throwable exception) {
    if (exception == null) {
      if (Log.isLoggable("mobileplus", Log.ERROR)) {
        Log.e(TAG, "UserConfig failed: " + request.getStatusLine().getStatusCode() + " "
            + request.getStatusLine().getReasonPhrase());
      }
    } else {
      if (Log.isLoggable("mobileplus", Log.ERROR)) {
        Log.e(TAG, "UserConfig failed: " + exception.getMessage());
      }
    }
    
    // Stays -1 when there is no request or status line.
    int errorCode = -1;
    if (request == null || request.getStatusLine() == null) {
    } else {
      errorCode = request.getStatusLine().getStatusCode();
    }
    
    fireError(errorCode, exception);
  }
  
  private void fireError(int errorCode, Throwable exception) {
    Message msg = Message.obtain();
    msg.arg1 = EVENT_FAILED;
    msg.what = EVENT_FAILED;
    // The state moves to ERROR when the handler runs this. Listeners are called synchronously
    // below.
    msg.obj = errorCode;
    messageHandler.sendMessage(msg);
    
    for (UserConfigListener listener: listeners) {
      listener.onUserConfigUpdateFailed(errorCode, exception);
    }
  }

  /**
   * Add user configs updated event handler.
   * 
   * @param listener
   *          - Handler to add
   */
  public void addUpdatedHandler(UserConfigListener listener) {
    listeners.add(listener);
  }

  /**
   * Removes a user configs updated event handler.
   * 
   * @param listener
   *          - Handler to remove.
   */
  public void removeUpdatedHandler(UserConfigListener listener) {
    listeners.remove(listener);
  }

  /**
   * Adds an activity to the User config.
   * 
   * @param jsActivity
   * @throws JSONException
   */
  private void addActivity(JSONObject jsActivity) throws JSONException {
    String id = null;
    
    // The id may be absent or JSON null and then stays null. "name" and "available" are required,
    // otherwise JSONException.
    if (!jsActivity.isNull("id")) {
      id = jsActivity.getString("id");
    }
    
    String name = jsActivity.getString("name");
    boolean available = jsActivity.getBoolean("available");

    UserActivity act = new UserActivity(id, name, available);
    activities.add(act);
  }

  /**
   * Adds a role to the User config.
   * 
   * @param jsRole
   * @throws JSONException
   */
  private void addRole(JSONObject jsRole) throws JSONException {
    String id = null;
    
    if (!jsRole.isNull("id")) {
      id = jsRole.getString("id");
    }

    String name = jsRole.getString("name");

    Role role = new Role(id, name);
    roles.add(role);
  }

  /**
   * Adds a answer place device to the User config.
   * 
   * @param jsDevice
   * @throws JSONException
   */
  private void addAnswerplace(JSONObject jsDevice) throws JSONException {
    // Both "id" and "name" are required, otherwise JSONException.
    AnswerPlace ap = new AnswerPlace(jsDevice.getString("id"), jsDevice.getString("name"));
    answerPlaces.add(ap);
  }

  /**
   * Get activity from ID.
   * 
   * @param id
   *          - the ID to look for
   * @return - the activity
   * @throws IllegalActivityIdException
   *           - then not found, Activities are not the same in all environments.
   */
  public UserActivity activityFromId(final String id) throws IllegalActivityIdException {
    // Linear search. The first activity with a matching id wins.
    for (UserActivity activity : activities) {
      if (id != null && id.equals(activity.getId())) {
        return activity;
      }
    }
    throw new IllegalActivityIdException();
  }

  /**
   * Alternative presence view. Supposed to only be used in presence view, do not persistant any changes that uses this. Needed for effecient view updating.
   * 
   * @return Read-only access to the presense states
   */
  public Collection<UserActivity> getActivities() {
    return Collections.unmodifiableCollection(activities);
  }

  /**
   * Get activities of the user config. For faster (hacked) access of the activities. Supposed to only be used by
   * listadapters that need to instantitate a lot of UserActivity objects..
   * 
   * @return Editable arraylist of activities
   */
  public ArrayList<UserActivity> getActivitiesArray() {
    // This is the live list, which parse() clears and refills on every successful download.
    return activities;
  }

  /**
   * Read-only access to the roles. Supposed to only be used in RolesTab, do not persistant any changes that uses this. Needed for effecient view updating.
   * 
   * @return roles
   */
  public Collection<Role> getRoles() {
    return Collections.unmodifiableCollection(roles);
  }

  /**
   * Get roles of the user config. For faster (hacked) access of the roles.
   * 
   * @return Editable arraylist of Role
   */
  public ArrayList<Role> getRolesArray() {
    // This is the live list, which parse() clears and refills on every successful download.
    return roles;
  }

  /**
   * Get role from ID.
   * 
   * @param id
   *          - the ID to look for
   * @return - the role
   * @throws IllegalRoleIdException
   *           - then not found, roles are not the same in all environments.
   */
  public Role roleFromId(final String id) throws IllegalRoleIdException {
    for (Role role : roles) {
      if (id != null && id.equals(role.getId())) {
        return role;
      }
    }
    throw new IllegalRoleIdException();
  }

  public boolean isImEnabled() {
    return Boolean.parseBoolean(MobileConfig.get().getValue(MobileConfig.Keys.ImEnabled, "true"));
  }

  public void setUserConfigDownloaded(boolean userConfigDownloaded) {
    this.userConfigDownloaded = userConfigDownloaded;
  }

  public boolean isUserConfigDownloaded() {
    // Asking while nothing has been downloaded also posts an update. The current flag is returned
    // without waiting for it.
    if (!userConfigDownloaded) {
      update();
    }
    return userConfigDownloaded;
  }

  public String getDeviceId() {
    return deviceId;
  }

  /**
   * Get subscription for listening to this user's events.
   */
  public EventSubscription getNewSub() {
    // Built fresh on each call from the stored ticket and server address, using empty strings when
    // they are unset.
    return new EventSubscription.Normal(MobileConfig.get().getValue(MobileConfig.Keys.Ticket, ""), MobileConfig.get().getValue(MobileConfig.Keys.ServerAddress, ""), deviceId);
  }

  
}
