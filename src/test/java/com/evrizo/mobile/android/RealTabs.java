package com.evrizo.mobile.android;

import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.TabHost;

/**
 * Part of the host: Robolectric replaces TabActivity's tab host with an empty fake that starts no
 * tab activities. The shadows of TabHost, its specs and the activity groups here implement
 * nothing, so the platform's own tab classes run; the one of LocalActivityManager starts each tab's
 * activity through Robolectric and passes the parent's lifecycle on to the tab on screen, as
 * Android does. Registered in robolectric.properties.
 */
public final class RealTabs {
    private RealTabs() {
    }

    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    @Implements(ActivityGroup.class)
    public static class RealActivityGroup extends ShadowActivity {
    }

    @Implements(TabActivity.class)
    public static class RealTabActivity extends RealActivityGroup {
    }

    @Implements(LocalActivityManager.class)
    public static class TabActivityManager {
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
                tab.create().start().postCreate(null);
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
