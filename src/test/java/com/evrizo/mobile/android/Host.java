package com.evrizo.mobile.android;

import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import android.accounts.Account;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProviderClient;
import android.content.SyncResult;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Looper;
import android.provider.ContactsContract;

import com.evrizo.mobile.android.contacts.ContactAPI;
import com.evrizo.mobile.android.contacts.ContactSyncService;
import com.evrizo.mobile.android.contacts.LocalSyncAdapter;
import com.evrizo.mobile.android.contacts.json.VcardParserBuilder;
import com.evrizo.mobile.android.log.Logger;
import com.evrizo.mobile.android.sync.SyncHelper;

import standin.PhoneContactsProvider;

/**
 * The host's part: what Android does for the app and Robolectric does not. It hands started-service
 * intents to EvrizoService (created by the first of them), connects bindService to its binder,
 * idles the main looper in small steps while the app's worker threads run, runs the contact sync
 * adapter when Android's sync manager would, and provides the phone's contacts provider (the
 * stand-in in stubs/host).
 */
public final class Host {
    public final Application app;
    private final ServiceController<EvrizoService> service;
    private final Map<Activity, ActivityController<? extends Activity>> opened = new HashMap<Activity, ActivityController<? extends Activity>>();
    private boolean created;
    private int startId;

    /**
     * The service object exists from the start, so that bindService finds its binder; Android
     * creates it (onCreate) when the first startService intent arrives.
     */
    public Host() {
        resetSingletons();
        app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(PhoneContactsProvider.class, ContactsContract.AUTHORITY);
        service = Robolectric.buildService(EvrizoService.class, new Intent(app, EvrizoService.class));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, EvrizoService.class), service.get().onBind(null));
    }

    /** Clears the app's singletons, which outlive a test in the same JVM. */
    public static void resetSingletons() {
        setStatic(MobileConfig.class, "instance", null);
        setStatic(EvrizoServiceHelper.class, "instance", null);
        setStatic(NotificationHandler.class, "instance", null);
        setStatic(Logger.class, "instance", null);
        setStatic(com.evrizo.mobile.android.net.IRequestManager.class, "instance", null);
        setStatic(com.evrizo.mobile.android.http.RequestManager.class, "instance", null);
        setStatic(ContactAPI.class, "api", null);
        setStatic(SyncHelper.class, "api", null);
        setStatic(VcardParserBuilder.class, "parser", null);
        setStatic(ContactSyncService.class, "adapter", null);
        setStatic(com.evrizo.mobile.android.widgets.PresenceWidgetProvider.class, "activities", null);
        HostShadows.HostContentResolver.syncsDue.clear();
    }

    static void setStatic(Class<?> cls, String name, Object value) {
        HostShadows.setField(cls, null, name, value);
    }

    /** The running service, or null while nothing has started it. */
    public EvrizoService service() {
        return created ? service.get() : null;
    }

    /** Opens what Android resolves the intent to, as when a user opens a link. */
    public Activity open(Intent intent) {
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        return deliver(intent);
    }

    /** Opens an activity with the intent, as Android does, handing on the services it starts; its window gets the input focus. */
    public <T extends Activity> T launch(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).create();
        forwardStartedServices();
        opened.put(controller.get(), controller);
        return controller.start().postCreate(null).resume().visible().windowFocusChanged(true).get();
    }

    /** The user goes to the home screen: the activity is paused and stopped. */
    public void home(Activity activity) {
        opened.get(activity).pause().stop();
    }

    /** Leaves an opened activity, as Back does: it pauses, stops and is destroyed. */
    public void close(Activity activity) {
        opened.remove(activity).pause().stop().destroy();
    }

    /** The device's network goes down or comes back, with Android's broadcast. */
    public void setNetwork(boolean connected) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, connected, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(connected ? info : null);
        Intent intent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        intent.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info);
        intent.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !connected);
        app.sendBroadcast(intent);
        pump(500);
    }

    /** Hands every queued startService intent to the service, creating it for the first one. */
    public void forwardStartedServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (!EvrizoService.class.getName().equals(intent.getComponent() == null ? null : intent.getComponent().getClassName())
                    && !app.getPackageName().equals(intent.getPackage())) {
                continue;
            }
            if (!created) {
                service.create();
                created = true;
            }
            service.get().onStartCommand(intent, 0, ++startId);
        }
    }

    /** Runs the sync adapter of ContactSyncService for each sync that Android would start now. */
    private void runDueSyncs() {
        List<Object[]> due;
        synchronized (HostShadows.HostContentResolver.syncsDue) {
            due = new ArrayList<Object[]>(HostShadows.HostContentResolver.syncsDue);
            HostShadows.HostContentResolver.syncsDue.clear();
        }
        for (Object[] sync : due) {
            Robolectric.buildService(ContactSyncService.class).create();
            String authority = (String) sync[1];
            ContentProviderClient provider = app.getContentResolver().acquireContentProviderClient(authority);
            ((LocalSyncAdapter) HostShadows.getField(ContactSyncService.class, null, "adapter"))
                    .onPerformSync((Account) sync[0], new Bundle(), authority, provider, new SyncResult());
            provider.release();
        }
    }

    /** Lets the app run for about ms milliseconds of main-looper time. */
    public void pump(long ms) {
        for (long t = 0; t < ms; t += 100) {
            step();
        }
    }

    /** Runs the app until the condition holds; false if it does not within the time. */
    public boolean waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            step();
            if (condition.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }

    private void step() {
        forwardStartedServices();
        runDueSyncs();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Opens the next activity that the app starts, as Android would; null if it starts none within 5 s. */
    public Activity openStartedActivity() {
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null, 5000);
        Intent intent = shadowOf(app).getNextStartedActivity();
        if (intent == null || intent.getComponent() == null) {
            return null;
        }
        return deliver(intent);
    }

    /** Starts the intent's activity; a singleTask activity that is open gets it through onNewIntent. */
    private Activity deliver(Intent intent) {
        try {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityInfo info = app.getPackageManager().getActivityInfo(intent.getComponent(), 0);
            for (Map.Entry<Activity, ActivityController<? extends Activity>> open : opened.entrySet()) {
                if (info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK && open.getKey().getClass() == cls && !open.getKey().isFinishing()) {
                    open.getValue().newIntent(intent);
                    return open.getKey();
                }
            }
            return launch(cls, intent);
        } catch (ClassNotFoundException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Stops the service, as Android does when the process ends. */
    public void stop() {
        if (created) {
            service.destroy();
            created = false;
        }
    }
}
