/*
 * Runs the app's long-lived background service, which owns the contact, chat, call, presence,
 * image, vcard, group and user-config managers and is reachable by bound clients through a binder.
 * Start intents and connectivity broadcasts are turned into calls on those managers. The service
 * lifecycle is a private State enum driven only by messages on messageHandler: changeState posts a
 * message, handleMessage asks stateExit whether the move is allowed, then stateEnter runs the
 * entry actions, which may queue further changes. A plain start runs GET_MOBILE_CONFIG, then
 * GET_USER_CONFIG, then a user-config download whose callback moves to RUNNING or
 * GET_USER_CONFIG_FAILED. Most network work is gated on currentNetState and config together, and
 * the shared subscription evs links chat starts to config changes.
 */
package com.evrizo.mobile.android;

import android.app.NotificationManager;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;
import android.widget.RemoteViews;

import com.evrizo.mobile.android.call.CallListener;
import com.evrizo.mobile.android.call.CallManager;
import com.evrizo.mobile.android.eventchannel.EventSubscription;
import com.evrizo.mobile.android.log.Logger;
import com.evrizo.mobile.android.net.NetworkState;
import com.evrizo.mobile.android.net.RequestManager;
import com.evrizo.mobile.android.sync.SyncHelper;
import com.evrizo.mobile.android.widgets.Configure;
import com.evrizo.mobile.android.widgets.PresenceWidgetProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.apache.http.HttpStatus;

public class EvrizoService extends Service 
    implements EvrizoServiceHandler, MobileConfigChangeListener {

    /**
     * The call extra key is the class name plus ".call", e.g.
     * "com.evrizo.mobile.android.EvrizoService.call".
     */
    public static final String INTENT_CALL = EvrizoService.class.getName() + ".call";

    public static final String LOG_TAG = "mobileplus";
    private static final String TAG = "EvrizoService";
    private static final int WHAT_NORMAL = 0;
    /**
     * Message kinds travel in arg1, not in what. MSG_CHANGE_STATE shares the value 0 with
     * WHAT_NORMAL, but the two occupy different Message fields and do not clash.
     */
    private static final int MSG_CHANGE_STATE = 0;
    private static final int MSG_SHUTDOWN = 1;
    /**
     * Service-level listeners are kept in a HashSet, so duplicates are dropped and the order in
     * which they are notified is unspecified.
     */
    private Set<EvrizoServiceListener> listeners = new HashSet<EvrizoServiceListener>();

    /**
     * Returned from onBind, so every bound client receives this same instance. The call-listener
     * methods go straight to callManager, which is only set once onCreate has run.
     */
    public class ContactBinder extends Binder {
        public EvrizoService getService() {
            return EvrizoService.this;
        }
        public void addCallListener(CallListener listener) {
            callManager.addListener(listener);
        }
        public void removeCallListener(CallListener listener) {
            callManager.removeListener(listener);
        }
    }
    private final IBinder binder = new ContactBinder();

    protected int notificationId = 0;
    protected NotificationManager notificationManager;

    private DistributionGroupsManager distgroupManager;
    private CallManager callManager;
    private ContactsManager contactListManager;
    private ImageManager imageManager;
    private VcardManager2 vcardManager;
    private ActiveSIMManager activeSimManager;
    /**
     * Makes the MSG_SHUTDOWN teardown run at most once, even if SHUTDOWN is requested again before
     * the service stops.
     */
    private boolean hasShutdown = false;

    private PersonalPresenceManager personalPresenceManager;
    private ChatsManager chatManager;
    private UserConfigManager userConfigManager;

    /**
     * Only stored and returned here, through setActivityRunning and isActivityRunning; nothing
     * else in the service reads it.
     */
    private boolean isActivityVisible;

    private enum State {
        STARTING,
        RUNNING,
        NETWORK_CONNECTED,
        NETWORK_SUSPENDED,
        NETWORK_DISCONNECTED,
        GET_USER_CONFIG,
        FATAL_NETWORK_ERROR,
        GET_USER_CONFIG_FAILED,
        SHUTDOWN,
        GET_MOBILE_CONFIG
    }
    /**
     * Written only inside handleMessage, so every state change happens on the handler's thread,
     * one at a time.
     */
    private State currentState = State.STARTING;


    /**
     * Handles the actual state transitions and the delayed shutdown.
     */
    private Handler messageHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            Log.d(TAG, "handleMessage");

            // The switch is on arg1, the message kind, not on what. Any other arg1 value falls
            // through to super.handleMessage.
            switch (msg.arg1) {
                case MSG_CHANGE_STATE:
                {
                    // arg2 holds an ordinal set by changeState and is mapped back to the enum
                    // constant. An ordinal that matches nothing stays STARTING, and stateExit
                    // always refuses STARTING, so such a message changes nothing.
                    State newState = State.STARTING;
                    for (State state : State.values()) {
                        if (state.ordinal() == msg.arg2) {
                            newState = state;
                            break;
                        }
                    }

                    Bundle data = msg.getData();
                    // stateExit sees the old state. currentState is updated before stateEnter
                    // runs, and any changeState made inside stateEnter is only queued, so a
                    // chained change is checked against the state just entered.
                    if (stateExit(currentState, newState, data)) {
                        State oldState = currentState;
                        currentState = newState;
                        stateEnter(newState, oldState, data);
                    }
                }
                break;
                case MSG_SHUTDOWN:
                    // Stops the group manager and destroys the chat manager before stopSelf. Later
                    // SHUTDOWN messages skip all of this because the flag is already set.
                    if (!hasShutdown) {
                        hasShutdown = true;
                        if (distgroupManager != null) {
                            distgroupManager.stopManager(EvrizoService.this);
                        }
                        if (chatManager != null){
                            chatManager.destroy();
                        }
                        // Every notification is removed before the service stops itself.
                        NotificationHandler.get(getApplicationContext()).removeNotification(NotificationHandler.NOTIFICATION_TYPE_ALL);
                        stopSelf();
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Decides whether a queued change may happen; returns false to drop it. Requesting the current
     * state is a no-op: for example, updateUserConfiguration while already in GET_USER_CONFIG does
     * nothing, but the same call from GET_USER_CONFIG_FAILED is accepted.
     */
    private boolean stateExit(State leavingState, State newState, Bundle data) {
        boolean ret;
        if (currentState == newState) {
            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(TAG, "Current state is the same as the new state...will not process state change" +
                        " (" + newState + ")");
            }
            ret = false;
        } else {
            Log.d(TAG, "stateExit()");
            ret = true;

            // STARTING is always refused, so changeState never moves the machine back into it.
            // Leaving FATAL_NETWORK_ERROR for RUNNING, GET_USER_CONFIG or GET_USER_CONFIG_FAILED
            // is refused. Every other pair of states is accepted.
            switch (newState) {
                case STARTING:
                    ret = false;
                    break;
                case RUNNING:
                    switch (leavingState) {
                        case FATAL_NETWORK_ERROR:
                            ret = false;
                            break;
                    }
                    break;
                case GET_USER_CONFIG:
                    switch (leavingState) {
                        case FATAL_NETWORK_ERROR:
                            ret = false;
                            break;
                    }
                    break;
                case GET_USER_CONFIG_FAILED:
                    switch (leavingState) {
                        case FATAL_NETWORK_ERROR:
                            ret = false;
                            break;
                    }
                    break;
            }
            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(TAG, "Leave state " + currentState + " for state " + newState +
                "? " +
                (ret ? "Yes" : "No"));
            }
        }
        return (ret);
    }

    /**
     * Runs the entry action of the state just entered. RUNNING, STARTING and FATAL_NETWORK_ERROR
     * have none here.
     */
    private void stateEnter(State newState, State oldState, Bundle data) {
        Log.d(TAG, "Entering state: " + newState);
        
        switch (newState) {
            case GET_USER_CONFIG:
                // The download starts only when there is both a data network and an initial
                // config. Its result arrives through the UserConfigListener registered in
                // onCreate, which queues RUNNING or GET_USER_CONFIG_FAILED.
                if (currentNetState.isDataAvailable() && config.hasInitialConfig()) {
                    userConfigManager.update();
                } else {
                    // Just set the state so that we can update the UserConfig when the
                    // network is available
                    changeState(State.GET_USER_CONFIG_FAILED, data);
                }
                break;
            case GET_USER_CONFIG_FAILED:
            {
                // When the failure comes from onUserConfigUpdateFailed, the bundle holds "code"
                // and "network". When it comes from the branch above, it is the bundle of the
                // GET_USER_CONFIG request, which is empty if that request carried no data.
                for (EvrizoServiceListener listener : listeners) {
                    listener.onUserConfigUpdateFailed(data);
                }
            }
            break;
            case NETWORK_CONNECTED:
                // Bundles for the three network states come from onNetworkStatusChanged and carry
                // the broadcast intent under "intent".
                onNetworkConnected(data);
                break;
            case NETWORK_SUSPENDED:
                onNetworkSuspended(data);
                break;
            case NETWORK_DISCONNECTED:
                onNetworkDisconnected(data);
                break;
            case SHUTDOWN:
            {
                // The chat manager is told to disconnect only while the active network reports
                // CONNECTED. With no active network, that step is skipped.
                ConnectivityManager cm = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
                if (cm != null) {
                    NetworkInfo ni = cm.getActiveNetworkInfo();
                    if (ni != null && ni.getState() == NetworkInfo.State.CONNECTED) { 
                        chatManager.disconnect();
                    }
                }
                // Teardown is posted as a separate MSG_SHUTDOWN with a 10 ms delay instead of
                // running inline, so it happens after this state entry has returned.
                Message msg = Message.obtain();
                msg.arg1 = MSG_SHUTDOWN;
                messageHandler.sendMessageDelayed(msg, 10L);
            }
            break;
            case GET_MOBILE_CONFIG:
            {
                // Without an initial config the machine stays in GET_MOBILE_CONFIG. onConfigChange
                // later queues GET_USER_CONFIG once the relevant keys are set.
                if (config.hasInitialConfig()) {
                    changeState(State.GET_USER_CONFIG);
                } else {
                    Log.d(TAG, "Missing some of the initial configuration");
                }
            }
            break;
        }
    }
    
    public boolean isActivityRunning() {
        return isActivityVisible ;
    }
    
    
    public void setActivityRunning(boolean isInForground) {
        isActivityVisible = isInForground ;
    }

    /**
     * Chat start, presence refresh and contact sync happen only after a user config has been
     * downloaded. Network listeners and the warning notification are handled either way.
     */
    private void onNetworkConnected(Bundle data) {
        Log.d(TAG, "onNetworkConnected");
        Intent intent = data.getParcelable("intent");

        //initializes chatmanager & connection to server
        if (userConfigManager.isUserConfigDownloaded()) {
            // Passes the shared subscription evs as it stands. It is null until the user-config
            // callback or a network change creates it.
            if (userConfigManager.isImEnabled()) {
                chatManager.start(evs);
            }
            personalPresenceManager.update(true, false);
            contactListManager.sync(true);
        }
        for (NetworkStatusListener listener : networkStatusListeners) {
            listener.onConnected(intent);
            // Each listener gets onConnected and then onNewNetwork for the same intent.
            listener.onNewNetwork(intent);
        }
        // The warning type is the one displayWarningNotification() uses, so regaining the network
        // clears that warning.
        NotificationHandler.get(getApplicationContext()).removeNotification(NotificationHandler.NOTIFICATION_TYPE_WARNING);
    }

    private void onNetworkSuspended(Bundle data) {
    }

    private void onNetworkDisconnected(Bundle data) {
        Intent intent = data.getParcelable("intent");
        // EXTRA_NO_CONNECTIVITY is true only when no network at all is left. A false value means
        // the device moved to another network, which is handled as a chat restart instead of a
        // loss.
        Boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
        // We don't really care that the network disconnected
        // we only care if we actually lost connectivity.
        if (noConnectivity) {
            // On real loss, listeners hear onDisconnected and all presence data is cleared from
            // the contact list.
            for (NetworkStatusListener listener : networkStatusListeners) {
                listener.onDisconnected(intent);
            }
            contactListManager.removeAllPresenceData();
        } else {
            if (config.hasInitialConfig() && userConfigManager.isImEnabled()) {
                // Reuses the existing subscription and creates one only when none is held, so
                // several network switches share a single subscription.
                if (evs == null) {
                evs = userConfigManager.getNewSub();
                }
                chatManager.start(evs);
            }
            for (NetworkStatusListener listener : networkStatusListeners) {
                listener.onNewNetwork(intent);
            }
        }
    }


    /**
     * type is ignored and o is cast to String. Both recognised values add a presence-type
     * notification whose text is the current activity's name; "notset" also passes "error" as the
     * last argument, "expired" passes null.
     */
    @Override
    public void displayNotification(int type, Object o) {
        try {
            // o must be a non-null String; only "expired" and "notset" show the presence
            // notification, other values are ignored. If the current activity id is unknown, no
            // notification is shown.
            if (((String) o).equals("expired")) {
                NotificationHandler.get(getApplicationContext()).addNotification(NotificationHandler.NOTIFICATION_TYPE_PRESENCE,
                        getString(R.string.notification_presence_expired),
                        getString(R.string.notification_presence_expired),
                        userConfigManager.activityFromId(personalPresenceManager.getActivity()).getName(),
                        System.currentTimeMillis(),
                        null);
            } else if (((String) o).equals("notset")) {
                NotificationHandler.get(getApplicationContext()).addNotification(NotificationHandler.NOTIFICATION_TYPE_PRESENCE,
                        getString(R.string.notification_failed_setting_presence),
                        getString(R.string.notification_failed_setting_presence),
                        userConfigManager.activityFromId(personalPresenceManager.getActivity()).getName(),
                        System.currentTimeMillis(),
                        "error");
            }
        } catch (IllegalActivityIdException iae) {
        }
    }

    /**
     * type is ignored. Posts a warning-type notification showing message, which onNetworkConnected
     * removes once the network returns.
     */
    public void displayWarningNotification(int type, String message) {
        NotificationHandler.get(getApplicationContext()).addNotification(NotificationHandler.NOTIFICATION_TYPE_WARNING,
                getString(R.string.notification_eventchannel_disconnected),
                getString(R.string.notification_eventchannel_disconnected),
                message,
                System.currentTimeMillis(), 
                null);
    }

    /**
     * Each branch is chosen by intent action or extra, in a fixed order. ACTION_CALL_PRIVILEGED
     * and the INTENT_CALL extra are checked before the presence and CLEAR_ALL actions.
     */
    @Override
    public void onStart(Intent intent, int startId) {
        // A sticky restart delivers no intent; it is handled like a plain start (the last branch).
        if (intent == null) {
            intent = new Intent();
        }
        Logger.log("evrizo.debug", "Action: " + intent.getAction() + " " + intent.describeContents());
        super.onStart(intent, startId);
        
        // Refreshes the network state from the active network before dispatch, so the
        // data-availability checks below reflect the present network and not the last broadcast.
        currentNetState.setNetworkInfo(
                ((ConnectivityManager)getApplicationContext().getSystemService(CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo());
        
        if ("com.evrizo.mobile.android.provider.contactsprovider.sync_now".equals(intent.getAction())) {
            // Sync requests are dropped silently when there is no data network or no initial
            // config. Delete, add, presence and call requests follow the same rule.
            if (currentNetState.isDataAvailable() && config.hasInitialConfig()) {
                String query = "";
                if (intent.hasExtra("")) {
                    query = intent.getStringExtra("");
                }
                // A non-empty query runs a search. Otherwise the whole list is synced, with
                // sync(true) only when the fromTestFrameWork extra is present.
                if (!TextUtils.isEmpty(query)) {
                    contactListManager.search(query);
                } else {
                    // sync the entire contact list
                    if (intent.hasExtra("fromTestFrameWork")) {
                        contactListManager.sync(true);
                    } else {
                        contactListManager.sync(false);
                    }
                }
            }
        } else if ("com.evrizo.mobile.android.provider.contactsprovider.delete".equals(intent.getAction())) {
            // Both add and delete are dropped when the contact_id extra is missing.
            if (intent.hasExtra("contact_id")) {
                String id = intent.getStringExtra("contact_id");
                if (currentNetState.isDataAvailable() && config.hasInitialConfig()) {
                    contactListManager.removeContact(id);
                }
            }
        } else if ("com.evrizo.mobile.android.provider.contactsprovider.add".equals(intent.getAction())) {
            if (intent.hasExtra("contact_id")) {
                String id = intent.getStringExtra("contact_id");
                if (currentNetState.isDataAvailable() && config.hasInitialConfig()) {
                    contactListManager.addContact(id);
                }
            }
        } else if ("com.evrizo.mobile.android.provider.contactsprovider.sync_image".equals(intent.getAction())) {
            // Image, vcard and send-message requests are passed on without checking the network or
            // the config.
            imageManager.updateImage(intent.getStringExtra("contact_id"), 
                    intent.getStringExtra("image"));
        } else if ("com.evrizo.mobile.android.provider.contactsprovider.sync_vcard".equals(intent.getAction())) {
            vcardManager.updateVcard(intent.getStringExtra("contact_id"), 
                    intent.getStringExtra("vcard"));
        } else if ("com.evrizo.mobile.android.immanager.send_message".equals(intent.getAction())) {
            chatManager.sendMessage(intent.getStringExtra("contact_id") ,
                    intent.getStringExtra("message_data"));
        } else if (Intent.ACTION_CALL_PRIVILEGED.equals(intent.getAction())) {
            onCallIntent(intent);
        } else if (intent.hasExtra(INTENT_CALL)) {
            onCallIntent(intent);
        } else if ("com.evrizo.mobile.android.provider.contactsprovider.update_presence".equals(intent.getAction())) {
            if (currentNetState.isDataAvailable() && config.hasInitialConfig()) {
                // Any of the set_act, set_role or set_note extras sets presence from this intent.
                // Otherwise presence is refreshed, with the second flag true only when
                // broadcastIfUpToDate is present.
                if (intent.hasExtra("set_act")
                        || intent.hasExtra("set_role")
                        || intent.hasExtra("set_note")) {
                    personalPresenceManager.setPresence(intent);
                } else {
                    if (intent.hasExtra("broadcastIfUpToDate")) {
                        personalPresenceManager.update(true, true);
                    } else {
                        personalPresenceManager.update(true, false);
                    }
                }
            }
        } else if ("CLEAR_ALL".equals(intent.getAction())) {
            // CLEAR_ALL is acted on only when running as the autotest package.
            if ("com.evrizo.mobile.android.autotest".equals(getPackageName())) {
                // The ticket is invalidated on the handler's thread, and BadTokenException and
                // IllegalStateException thrown from it are ignored.
                messageHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (config.hasInitialConfig()) {
                            try {
                                config.invalidateTicket();
                            } catch (WindowManager.BadTokenException bte) {
                            } catch (IllegalStateException ise) {
                            }
                        }
                    }
                });
            }
        // check to see if there is a network intent
        } else if (intent.getBooleanExtra(ConnectivityManager.CONNECTIVITY_ACTION, false)) {
            // The network broadcast arrives wrapped: the real connectivity intent is in the
            // "intent" extra.
            Intent in = intent.getParcelableExtra("intent");
            onNetworkStatusChanged(in);
        // initiating case
        } else {
            // Any intent not matched above, including one with an unknown action, restarts the
            // config chain. If the machine is already in GET_MOBILE_CONFIG, the request is ignored
            // by stateExit.
            changeState(State.GET_MOBILE_CONFIG);
        }
    }

    /**
     * CallSetup defaults to "direct", in which case the intent is ignored. Any other value places
     * the call with the "number" extra, and call() checks the network and config again.
     */
    private void onCallIntent(Intent intent) {
        final String callSetup = MobileConfig.get().getValue(
                MobileConfig.Keys.CallSetup, "direct");
        if (callSetup.equals("direct")) {
            // do not use internal dialing functions, android does this by itself,
            // this settings is used just to make sure this isnt done twice.
        } else if (currentNetState.isDataAvailable() && config.hasInitialConfig()) {
            String number = intent.getStringExtra("number");
            call(number);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Setup order matters: the config listener is registered first, then the network receiver,
     * then the managers, and the user-config listener is attached before contactListManager
     * exists, which is why that listener checks for null.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // set time-to-live for positive lookups to 0
        System.setProperty("networkaddress.cache.ttl" , "0");
        // set time-to-live for negative lookups to zero
        System.setProperty("networkaddress.cache.negative.ttl" , "0");
        // tell the autotest package that the service has started
        Intent broadcast = new Intent("mobileplus_service_start");
        broadcast.setPackage("com.evrizo.mobile.android.autotest");
        sendBroadcast(broadcast);
        config = MobileConfig.get();
        // If registering throws IllegalArgumentException, the config is given the application
        // context and registration is tried once more.
        try {
            config.register(this);
        } catch (IllegalArgumentException iae) {
            config.setContext(getApplicationContext());
            config.register(this);
        }

        // Replaces the instance made by the field initializer. The instance registered here is the
        // one onDestroy unregisters.
        currentNetState = new NetworkState();
        currentNetState.setNetworkInfo(((ConnectivityManager)getApplicationContext().getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo());
        registerReceiver(currentNetState,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        RequestManager.get();

        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        callManager = new CallManager(this);
        chatManager = new ChatsManager(this);
        distgroupManager = new DistributionGroupsManager(this);
        userConfigManager = new UserConfigManager(Util.getUniqueDeviceId(this));
        // Callbacks for the download started in GET_USER_CONFIG; they close the state machine's
        // GET_USER_CONFIG step.
        userConfigManager.addUpdatedHandler(new UserConfigListener() {
            @Override
            public void onUserConfigUpdated() {
                Log.d(TAG, "onUserConfigUpdate");
                // Chat and the SIM manager are set up only when IM is enabled. Until
                // activeSimManager is created, the SIM methods do nothing and isActive reports
                // true.
                if (userConfigManager.isImEnabled()) {
                    if (contactListManager != null) {
                        updateLastSearch();
                    }
                    if (evs == null) {
                    evs = userConfigManager.getNewSub();
                    }
                    chatManager.start(evs);
                    // A new SIM manager is created on every successful update, built from the
                    // DeviceNumber config value (empty if unset) and the chat manager's event
                    // channel.
                    activeSimManager = new ActiveSIMManager(EvrizoService.this,
                            config.getValue(MobileConfig.Keys.DeviceNumber, ""), chatManager.getEventChannel());
                    activeSimManager.update();
                }
                
                for (EvrizoServiceListener listener : listeners) {
                    listener.onUserConfigUpdated();
                }
                
                // Queued after the listeners are told, so they run before the machine reaches
                // RUNNING.
                changeState(State.RUNNING);

                // This broadcast is not limited to a package, unlike the one in
                // userConfigUpToDate, which goes only to the autotest package.
                Intent broadcast = new Intent("USER_CONFIG_UPDATE");
                broadcast.putParcelableArrayListExtra("acts", userConfigManager.getActivitiesArray());
                broadcast.putParcelableArrayListExtra("roles", userConfigManager.getRolesArray());
                sendBroadcast(broadcast);

                Intent updategroups = new Intent("acd_update");
                sendBroadcast(updategroups);
                
                SyncHelper.getAPI().addSyncAccount(EvrizoService.this);
                
            }

            @Override
            public void onUserConfigUpdateFailed(int httpStatus, Throwable e) {
                Log.d(TAG, "onUserConfigUpdateFailed: " + httpStatus);
                // This bundle becomes the data of GET_USER_CONFIG_FAILED and reaches each
                // listener's onUserConfigUpdateFailed through stateEnter.
                Bundle b = new Bundle();
                b.putInt("code", httpStatus); 
                b.putBoolean("network", currentNetState.isDataAvailable());
                changeState(State.GET_USER_CONFIG_FAILED, b);
                if (httpStatus >= HttpStatus.SC_BAD_REQUEST && httpStatus < HttpStatus.SC_INTERNAL_SERVER_ERROR) {
                    Intent broadcast = new Intent("HTTP_ERROR");
                    broadcast.putExtra("HTTP_ERROR", UserConfigManager.class.getName());
                    broadcast.putExtra("HTTP_ERROR_CODE", httpStatus);
                    sendBroadcast(broadcast);
                } else {
                    Intent broadcast = new Intent("HTTP_ERROR");
                    broadcast.putExtra("HTTP_ERROR", UserConfigManager.class.getName());
                    broadcast.putExtra("HTTP_ERROR_CODE", httpStatus);
                    sendBroadcast(broadcast);
                }
            }

            @Override
            public void onUserConfigUpdateStared() {
                Intent broadcast = new Intent("USER_CONFIG_UPDATE_STARTED");
                sendBroadcast(broadcast);
            }
            
            @Override
            public void userConfigUpToDate() {
                Intent broadcast = new Intent("USER_CONFIG_UPDATE");
                broadcast.setPackage("com.evrizo.mobile.android.autotest");
                broadcast.putParcelableArrayListExtra("acts", userConfigManager.getActivitiesArray());
                broadcast.putParcelableArrayListExtra("roles", userConfigManager.getRolesArray());
                sendBroadcast(broadcast);
            }
        });

        personalPresenceManager = new PersonalPresenceManager(getApplicationContext(), this);

        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
        registerReceiver(screenStateReceiver, filter);

        contactListManager = new ContactsManager(getApplicationContext());
        imageManager = new ImageManager(getApplicationContext());
        vcardManager = new VcardManager2(getApplicationContext());
        
        // When a user config is already downloaded, the service goes straight to RUNNING without
        // waiting for a start intent to run the config chain.
        if (hasUserConfig()) {
            changeState(State.RUNNING);
        }
    }


    /**
     * The shorter overloads pass no data, no delay and WHAT_NORMAL.
     */
    private void changeState(State newState) {
        changeState(newState, null, 0L, WHAT_NORMAL);
    }

    
    private void changeState(State newState, Bundle data) {
        changeState(newState, data, 0L, WHAT_NORMAL);
    }

    private void changeState(State newState, Bundle data, long delayMillis, int what) {
        Message msg = Message.obtain();
        msg.what = what;
        msg.arg1 = MSG_CHANGE_STATE;
        msg.arg2 = newState.ordinal();
        // Null data is allowed: Message.getData lazily creates an empty Bundle, so stateEnter
        // always receives a non-null bundle.
        msg.setData(data);

        // Every change is queued, even with a delay of 0, so it never runs inside the caller.
        messageHandler.sendMessageDelayed(msg, delayMillis);
    }

    /**
     * Listeners are told first; then the two receivers registered in onCreate are unregistered,
     * matching each registerReceiver there.
     */
    @Override
    public void onDestroy() {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(TAG, "onDestroy()");
        }
        for (EvrizoServiceListener listener : listeners) {
            listener.onServiceDestroyed();
        }
        
        unregisterReceiver(currentNetState);
        unregisterReceiver(screenStateReceiver);

        super.onDestroy();
    }
    
    /**
     * Only changes to Ticket, ServerAddress, UserDomain or UserName matter here. Changes to any
     * other key are ignored.
     */
    @Override
    public void onConfigChange(Collection<String> keys) {
        if (keys.contains(MobileConfig.Keys.Ticket.name()) ||
            keys.contains(MobileConfig.Keys.ServerAddress.name()) || 
            keys.contains(MobileConfig.Keys.UserDomain.name()) ||
            keys.contains(MobileConfig.Keys.UserName.name())) {
            //if any of these keys change we need to re-get the UserConfiguration
            //This can invalidate hasInitialConfig() since it can clear ServerAddress or Ticket etc.

            //Clear the list for any old contacts from an old server
            contactListManager.removeAllData();
            // Marking the config as not downloaded stops onNetworkConnected from starting chat or
            // syncing until a new download succeeds.
            userConfigManager.setUserConfigDownloaded(false);
            
            //Close this to re open with the new user parameters.
            chatManager.disconnect(evs);
            // The old subscription is closed first and then cleared, so the next chat start
            // creates a new one through getNewSub.
            evs = null;
            
            if (config.hasInitialConfig()) {
                // Announces the initial config with the MobileConfig class name as the action and
                // INITIAL_CONFIG set to true.
                Intent broadcastInitialConfig = new Intent(MobileConfig.class.getName());
                broadcastInitialConfig.putExtra("INITIAL_CONFIG", true);
                sendBroadcast(broadcastInitialConfig);
                changeState(State.GET_USER_CONFIG);
            } else {
                Log.d(TAG, "onUnconfigured");
                if (notificationManager != null) {
                    notificationManager.cancelAll();
                }
                for (EvrizoServiceListener listener : listeners) {
                    listener.onUnconfigured();
                }
                changeState(State.STARTING);
            }
        }
     }

    @Override
    public void shutdown() {
        changeState(State.SHUTDOWN);
    }

    /**
     * Each listener is kept once; a listener that is already added is ignored.
     */
    @Override
    public void addServiceListener(EvrizoServiceListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public void removeServiceListener(EvrizoServiceListener listener) {
        listeners.remove(listener);
    }

    /**
     * Instead of dropping the call, the network and config check is passed as the first flag to
     * update.
     */
    @Override
    public void getPersonalPresence() {
        personalPresenceManager.update(currentNetState.isDataAvailable() && config.hasInitialConfig(), false);
    }

    /**
     * An unknown id queues a user-config refresh unless it is null or the text "null", and the
     * exception is always rethrown. For example, id "x" queues GET_USER_CONFIG and the caller
     * still gets the exception.
     */
    @Override
    public UserActivity getActivityFromId(String activity)
    throws IllegalActivityIdException {
        try {
            return userConfigManager.activityFromId(activity);
        } catch (IllegalActivityIdException iae) {
            Logger.log("evrizo.debug", "EvrizoService: Could not find activity for id: " + activity);
            //call this to update UserConfiguration in case we missed an update for some reason..
            if (activity != null && !"null".equals(activity)) {
                Logger.log("evrizo.debug", "Updating due to unknown activity");
                updateUserConfiguration();
            }
            throw iae;
        }
    }

    /**
     * Unlike activities, any unknown role, null included, queues a refresh before rethrowing.
     */
    @Override
    public Role getRoleFromId(String role)
    throws IllegalRoleIdException {
        try {
            return userConfigManager.roleFromId(role);
        } catch (IllegalRoleIdException ire) {
            updateUserConfiguration();
            throw ire;
        }
    }
    
    /**
     * May return null until a subscription has been created, and again right after a config change
     * clears it.
     */
    @Override
    public EventSubscription getUserConfigEventSubscription() {
        return evs;
    }

    @Override
    public Collection<UserActivity> getUserActivities() {
        return userConfigManager.getActivities();
    }

    @Override
    public Collection<Role> getUserRoles() {
        return userConfigManager.getRoles();
    }
    
    ScreenStateReceiver screenStateReceiver = new ScreenStateReceiver();
    
    private Set<NetworkStatusListener> networkStatusListeners = new HashSet<NetworkStatusListener>();
    public NetworkState currentNetState = new NetworkState();
    private MobileConfig config;
    /**
     * Subscription shared by every chat start. Null means the next start must create it through
     * getNewSub.
     */
    EventSubscription evs;
    
    /**
     * Only CONNECTED, SUSPENDED and DISCONNECTED are acted on; all other NetworkInfo states are
     * ignored. The widget is updated at once, while the state change is queued, so a repeated
     * CONNECTED refreshes the widget but runs onNetworkConnected only once.
     */
    @Override
    public void onNetworkStatusChanged(Intent intent) {
        // Expects a NetworkInfo under "networkInfo"; the switch reads its state directly.
        NetworkInfo info = intent.getParcelableExtra("networkInfo");
        NetworkInfo.State state = info.getState();
        Bundle bundle = new Bundle();
        bundle.putParcelable("intent", intent);
        Logger.log("evrizo.network", "Network state: " + state.name());
        switch(state) {
        case CONNECTED:
            changeState(State.NETWORK_CONNECTED, bundle);
            updateWidget(true, this);
            break;
        case SUSPENDED:
            changeState(State.NETWORK_SUSPENDED, bundle);
            break;
        case DISCONNECTED:
            changeState(State.NETWORK_DISCONNECTED, bundle);
            updateWidget(false, this);
            break;
        default:
            break;
        }
    }

    /**
     * A HashSet, so adding the same listener twice keeps one entry.
     */
    @Override
    public void addNetworkStatusListener(NetworkStatusListener listener) {
        networkStatusListeners.add(listener);          
    }

    @Override
    public void removeNetworkStatusListener(NetworkStatusListener listener) {
        networkStatusListeners.remove(listener);        
    }

    @Override
    public boolean searchContacts(String query) {
        return false;
    }

    @Override
    public boolean updateLastSearch() {
        return false;
    }

    /**
     * Dropped silently without a data network and an initial config.
     */
    @Override
    public void addContact(String contactId) {
        if (currentNetState.isDataAvailable() && config.hasInitialConfig()) {
            contactListManager.addContact(contactId);
        }
    }

    @Override
    public boolean hasUserConfig() {
        return userConfigManager.isUserConfigDownloaded();
    }

    /**
     * Calls are placed only when a data network and an initial config are both present; otherwise
     * the number is dropped.
     */
    @Override
    public void call(String number) {
        if (currentNetState.isDataAvailable() && config.hasInitialConfig()) {
            callManager.placeCall(number);
        }
    }

    @Override
    public void addCallListener(CallListener listener) {
        callManager.addListener(listener);
    }

    @Override
    public void removeCallListener(CallListener listener) {
        callManager.removeListener(listener);
    }

    /**
     * Only queues GET_USER_CONFIG. The download itself starts in stateEnter if the state change is
     * accepted.
     */
    @Override
    public void updateUserConfiguration() {
        changeState(State.GET_USER_CONFIG);
    }

    @Override
    public String getLastSearchQuery() {
        return "";
    }
    
    /**
     * Registered for screen-on and configuration-change broadcasts. A configuration change
     * re-broadcasts the activities as ORIENTATION_CHANGE; screen-on refreshes personal presence.
     */
    private class ScreenStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_CONFIGURATION_CHANGED.equals(intent.getAction())) {
                Intent sendintent = new Intent("ORIENTATION_CHANGE");

                sendintent.putParcelableArrayListExtra("acts", userConfigManager.getActivitiesArray());
                context.sendBroadcast(sendintent);
            } else {
                if (personalPresenceManager != null) {
                    getPersonalPresence();
                }
            }
        }
    };

    @Override
    public void swapSIM() {
        if (activeSimManager != null) {
            activeSimManager.swap();
        }
    }

    @Override
    public void activateSIM() {
        if (activeSimManager != null) {
            activeSimManager.activate();
        }
    }

    @Override
    public void updateSIM() {
        if (activeSimManager != null) {
            activeSimManager.update();
        }
    }

    /**
     * Reports true while no SIM manager exists, which is the case before the first user config
     * with IM enabled.
     */
    @Override
    public boolean isActive() {
        return activeSimManager != null ? activeSimManager.isReceivingCalls() : true;
    }

    @Override
    public ArrayList<UserActivity> getUserActivitiesArray() {
        return userConfigManager.getActivitiesArray();
    }

    /**
     * Redraws every placed presence widget as online or offline, using the layout saved for each
     * widget.
     */
    private void updateWidget(boolean network, Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(
                context,  PresenceWidgetProvider.class));

        // if a widget is available, update the status icon
        for (int i = 0; i < appWidgetIds.length; i++) {
            // load currently used layout from shared prefs
            int layoutResource = Configure.loadLayoutPref(context, appWidgetIds[i]);
            // -1 means no layout was saved for this widget, so the blue presence layout is used.
            if (layoutResource == -1) {
                layoutResource = R.layout.widget_presence_blue;
            }
            RemoteViews views = new RemoteViews(context.getPackageName(), layoutResource);

            // update online/offline status
            if (network) {
                PresenceWidgetProvider.setOnline(views);
            } else {
                PresenceWidgetProvider.setOffline(views);
            }

            // Tell the AppWidgetManager to perform an update on the current app widget
            appWidgetManager.updateAppWidget(appWidgetIds[i], views);
        }
    }
}
