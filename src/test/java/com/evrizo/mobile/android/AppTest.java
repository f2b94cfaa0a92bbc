package com.evrizo.mobile.android;

import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import android.net.Uri;

import com.evrizo.mobile.android.ui.TabHostActivity;

import standin.StandInServer;

/**
 * Base of the job tests: the host, the stand-in server, and the app provisioned the way a user
 * does it, by opening the provisioning link.
 */
public abstract class AppTest {
    protected Host host;
    protected StandInServer server;

    @Before
    public void startServer() throws IOException {
        host = new Host();
        server = StandInServer.start();
    }

    @After
    public void stopAll() {
        host.stop();
        server.stop();
    }

    /** The provisioning link a user gets for the stand-in server. */
    protected String provisioningLink() {
        String text = "ticket=" + server.ticket() + ";hostname=" + server.baseUrl();
        return "evrizo://" + android.util.Base64.encodeToString(text.getBytes(), android.util.Base64.NO_WRAP);
    }

    /** Opens the link as a user does, from outside the app. */
    protected TabHostActivity openLink(String link) {
        return (TabHostActivity) host.open(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
    }

    /**
     * Opens the provisioning link and waits until the user config is downloaded. The first-run
     * wizard counts as done before, so it does not open.
     */
    protected TabHostActivity provision() {
        host.app.getSharedPreferences("com.evrizo.mobile.android.wizard", Context.MODE_PRIVATE).edit().putBoolean("show", false).commit();
        return firstRun();
    }

    /**
     * Opens the provisioning link on a new install and waits until the user config is downloaded
     * (the service's USER_CONFIG_UPDATE broadcast; asking hasUserConfig() while it downloads would
     * start another download).
     */
    protected TabHostActivity firstRun() {
        final boolean[] updated = new boolean[1];
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updated[0] = true;
            }
        }, new IntentFilter("USER_CONFIG_UPDATE"));
        TabHostActivity tabs = openLink(provisioningLink());
        assertTrue("user config downloaded", host.waitFor(() -> updated[0], 20000));
        return tabs;
    }

    /** The contacts tab's list, once it shows the server's two listed contacts. */
    protected ListView listedContacts(TabHostActivity tabs) {
        ListView list = (ListView) tab(tabs, TabHostActivity.TAB_CONTACTS).findViewById(android.R.id.list);
        assertTrue(host.waitFor(() -> list.getAdapter().getCount() == 2, 20000));
        return list;
    }

    /** The activity of one of the tab host's tabs. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T tab(TabHostActivity tabs, String tag) {
        return (T) tabs.getLocalActivityManager().getActivity(tag);
    }

    /** Long-presses the view, as a user does, and picks the context menu's item with this title. */
    protected void chooseFromContextMenu(View view, String title) {
        assertTrue(view.performLongClick());
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (title.equals(String.valueOf(((MenuItem) items.getAdapter().getItem(i)).getTitle()))) {
                items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
                host.pump(200);
                return;
            }
        }
        throw new AssertionError("no context menu item " + title);
    }

    /** The list's rows as their first text, for rows that have one. */
    protected static String rowText(ListView list, int position, int textId) {
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        return String.valueOf(((TextView) row.findViewById(textId)).getText());
    }

    /** Lays the list out again, as the screen does after its data changed. */
    protected void layout(View view) {
        host.pump(200);
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 1600);
    }

    /** The showing dialog with this message, or null. */
    protected static AlertDialog dialogWithMessage(String message) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && dialog.isShowing()
                    && message.equals(String.valueOf(Shadows.shadowOf((AlertDialog) dialog).getMessage()))) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }
}
