package com.evrizo.mobile.android;

import static org.robolectric.util.reflector.Reflector.reflector;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowViewGroup;

import android.accounts.Account;
import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.widget.TabHost;

/**
 * Part of the host, registered in robolectric.properties: where Robolectric's own shadows behave
 * otherwise than Android, these make the app's host behave as Android does.
 * <ul>
 * <li>Robolectric replaces TabActivity's tab host with an empty fake that starts no tab
 * activities. The shadows of TabHost, its specs and the activity groups here implement nothing, so
 * the platform's own tab classes run; the one of LocalActivityManager starts each tab's activity
 * through Robolectric and passes the parent's lifecycle on to the tab on screen.
 * <li>A tab's activity has the tab host as parent: its finish() finishes the tab host.
 * <li>Android's managed dialogs are created with their views before onPrepareDialog runs, and
 * removeDialog dismisses them; Robolectric's are not and does not.
 * <li>Android's sync manager syncs an account whose authority is made syncable again while
 * automatic sync is on; the host runs the app's sync adapter then.
 * <li>Android's notifyChange also reaches observers of the URI's descendants, and a trailing slash
 * names the same URI; Robolectric's does neither.
 * </ul>
 */
public final class HostShadows {
    private HostShadows() {
    }

    @Implements(ContentResolver.class)
    public static class HostContentResolver extends ShadowContentResolver {
        /** Accounts and authorities that Android's sync manager would sync now. */
        static final List<Object[]> syncsDue = new ArrayList<Object[]>();

        /** An account made syncable again, with automatic sync on, is synced by Android. */
        @Implementation
        protected static void setIsSyncable(Account account, String authority, int syncable) {
            boolean was = ShadowContentResolver.getIsSyncable(account, authority) > 0;
            ShadowContentResolver.setIsSyncable(account, authority, syncable);
            if (!was && syncable > 0 && ShadowContentResolver.getSyncAutomatically(account, authority)) {
                synchronized (syncsDue) {
                    syncsDue.add(new Object[] { account, authority });
                }
            }
        }

        @Override
        @Implementation
        protected void notifyChange(Uri uri, ContentObserver observer, int flags) {
            super.notifyChange(uri, observer, flags);
            try {
                for (Object entry : (Iterable<?>) getField(ShadowContentResolver.class, null, "contentObservers")) {
                    Uri registered = (Uri) getField(entry.getClass(), entry, "uri");
                    ContentObserver target = (ContentObserver) getField(entry.getClass(), entry, "observer");
                    Method matches = entry.getClass().getDeclaredMethod("matches", Uri.class);
                    matches.setAccessible(true);
                    if (target != observer && !(Boolean) matches.invoke(entry, uri) && isWithin(registered, uri)) {
                        target.dispatchChange(false, uri);
                    }
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }

        /** True when the registered URI is the notified one or lies below it, segment by segment. */
        private static boolean isWithin(Uri registered, Uri notified) {
            if (!String.valueOf(registered.getAuthority()).equals(notified.getAuthority())) {
                return false;
            }
            List<String> below = registered.getPathSegments();
            List<String> above = notified.getPathSegments();
            return below.size() >= above.size() && below.subList(0, above.size()).equals(above);
        }
    }

    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    /** Android's managed dialogs: created (with their views) before onPrepareDialog, dismissed by removeDialog. */
    @Implements(Activity.class)
    public static class RealDialogsActivity extends ShadowActivity {
        @RealObject
        private Activity activity;

        /** A child activity's finish asks its parent, which finishes, as Android's does. */
        @Override
        @Implementation
        protected void finish() {
            if (getParent() != null) {
                getParent().finishFromChild(activity);
            } else {
                super.finish();
            }
        }

        @Override
        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            return reflector(DirectDialogs.class, activity).showDialog(id, args);
        }

        @Override
        @Implementation
        protected void showDialog(int id) {
            reflector(DirectDialogs.class, activity).showDialog(id, null);
        }

        @Override
        @Implementation
        protected void dismissDialog(int id) {
            reflector(DirectDialogs.class, activity).dismissDialog(id);
        }

        @Override
        @Implementation
        protected void removeDialog(int id) {
            reflector(DirectDialogs.class, activity).removeDialog(id);
        }
    }

    @ForType(Activity.class)
    interface DirectDialogs {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }

    @Implements(ActivityGroup.class)
    public static class RealActivityGroup extends RealDialogsActivity {
    }

    @Implements(TabActivity.class)
    public static class RealTabActivity extends RealActivityGroup {
    }

    static Object getField(Class<?> cls, Object target, String name) {
        try {
            Field f = cls.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static void setField(Class<?> cls, Object target, String name, Object value) {
        try {
            Field f = cls.getDeclaredField(name);
            f.setAccessible(true);
            f.set(target, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implements(LocalActivityManager.class)
    public static class TabActivityManager {
        @RealObject
        private LocalActivityManager real;
        private final Map<String, ActivityController<? extends Activity>> tabs = new LinkedHashMap<String, ActivityController<? extends Activity>>();
        private ActivityController<? extends Activity> current;
        private boolean resumed;

        @Implementation
        protected Window startActivity(String id, Intent intent) {
            ActivityController<? extends Activity> tab = tabs.get(id);
            if (current != null && current != tab && resumed) {
                current.pause();
            }
            if (tab == null) {
                try {
                    tab = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                tab.create();
                // A tab's activity is the tab host's child: finish() and startActivity go through it.
                Activity parent = (Activity) getField(LocalActivityManager.class, real, "mParent");
                setField(Activity.class, tab.get(), "mParent", parent);
                ((ShadowActivity) Shadow.extract(tab.get())).setParent(parent);
                tab.start().postCreate(null);
                tabs.put(id, tab);
                if (resumed) {
                    tab.resume();
                }
            } else if (current != tab && resumed) {
                tab.resume();
            }
            current = tab;
            return tab.get().getWindow();
        }

        @Implementation
        protected Activity getCurrentActivity() {
            return current == null ? null : current.get();
        }

        @Implementation
        protected Activity getActivity(String id) {
            ActivityController<? extends Activity> tab = tabs.get(id);
            return tab == null ? null : tab.get();
        }

        @Implementation
        protected void dispatchCreate(Bundle state) {
        }

        @Implementation
        protected Bundle saveInstanceState() {
            return null;
        }

        @Implementation
        protected void dispatchResume() {
            resumed = true;
            if (current != null) {
                current.resume();
            }
        }

        @Implementation
        protected void dispatchPause(boolean finishing) {
            if (current != null && resumed) {
                current.pause();
            }
            resumed = false;
        }

        @Implementation
        protected void dispatchStop() {
            if (current != null) {
                current.stop();
            }
        }

        @Implementation
        protected void dispatchDestroy(boolean finishing) {
            for (ActivityController<? extends Activity> tab : tabs.values()) {
                tab.destroy();
            }
            tabs.clear();
            current = null;
        }
    }
}
