/*
 * Checks what a launcher start shows when the app has no configuration: the tab host with its four
 * tabs, then NotConfiguredActivity with its licence dialog and panes. Each test builds its own
 * Host, which tearDown stops. The screen is always reached through the package's real launcher
 * intent, and it is inspected through Robolectric's dialog and activity shadows.
 */
package com.evrizo.mobile.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TabWidget;
import android.widget.TextView;

import com.evrizo.mobile.android.Host;
import com.evrizo.mobile.android.R;

/** The launcher start of an app that has no configuration yet. */
@RunWith(RobolectricTestRunner.class)
public class StartUnconfiguredTest {
    private final Host host = new Host();

    @After
    public void tearDown() {
        host.stop();
    }

    private TabHostActivity launch() {
        // The launch intent comes from the package manager and must target TabHostActivity, so the
        // manifest's launcher entry is covered as well.
        Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        assertEquals(TabHostActivity.class.getName(), launch.getComponent().getClassName());
        TabHostActivity tabs = host.launch(TabHostActivity.class, launch);
        // The pump lets start-up work run; openNotConfigured relies on it having started the next
        // screen.
        host.pump(1000);
        return tabs;
    }

    private NotConfiguredActivity openNotConfigured() {
        launch();
        // With no configuration, the next started activity must be NotConfiguredActivity.
        NotConfiguredActivity screen = (NotConfiguredActivity) host.openStartedActivity();
        assertNotNull(screen);
        return screen;
    }

    @Test
    public void launcherShowsFourTabs() {
        TabWidget widget = launch().getTabHost().getTabWidget();
        assertEquals(4, widget.getTabCount());
        // Titles are compared in tab order, index 0 to 3.
        String[] titles = { "Contacts", "Presence", "Chats", "Dialer" };
        for (int i = 0; i < 4; i++) {
            TextView title = (TextView) widget.getChildTabViewAt(i).findViewById(android.R.id.title);
            assertEquals(titles[i], title.getText().toString());
        }
    }

    @Test
    public void licenceStaysUntilAccepted() {
        NotConfiguredActivity first = openNotConfigured();
        AlertDialog eula = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(eula.isShowing());
        assertEquals(host.app.getString(R.string.eula_title), shadowOf(eula).getTitle().toString());
        // Finishing without answering leaves the licence unaccepted.
        first.finish();

        // Not accepted yet: the next start asks again; accepting keeps the screen and is remembered.
        NotConfiguredActivity second = openNotConfigured();
        eula = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(eula != null && eula.isShowing());
        eula.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.pump(200);
        assertFalse(eula.isShowing());
        assertFalse(second.isFinishing());
        second.finish();

        // reset clears the recorded latest dialog, so a null afterwards means the third start
        // showed no licence at all.
        ShadowAlertDialog.reset();
        openNotConfigured();
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void refusingTheLicenceClosesTheScreen() {
        NotConfiguredActivity screen = openNotConfigured();
        // The negative button refuses the licence.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.pump(200);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void buttonsSwitchPanes() {
        NotConfiguredActivity screen = openNotConfigured();
        View start = screen.findViewById(R.id.NotCofiguredStart);
        screen.findViewById(R.id.GetStartedButton).performClick();
        assertEquals(View.GONE, start.getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.NotConfiguredGetStarted).getVisibility());

        // Back on the get-started pane returns to the start pane instead of closing the screen.
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(View.VISIBLE, start.getVisibility());
        screen.findViewById(R.id.NotInvitedButton).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.NotConfiguredFindProvider).getVisibility());

        screen.findViewById(R.id.FindProvider).performClick();
        // Find provider opens the provisioning URL from resources with ACTION_VIEW, which the
        // application shadow records as the next started activity.
        Intent browse = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals(host.app.getString(R.string.provisioning_url), browse.getDataString());
        // The browser comes to the front: the screen is paused and stopped, but stays for the user's return.
        host.home(screen);
        assertFalse(screen.isFinishing());
    }
}
