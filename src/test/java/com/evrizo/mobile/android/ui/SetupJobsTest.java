/*
 * Drives the app through first-time setup and what follows it on a Robolectric runtime, using the
 * host and server fields inherited from AppTest. Each test starts from a provisioning step
 * (firstRun, provision or openLink). It then steps the UI by clicking views and pumping the host.
 * Results are checked in three places: MobileConfig values, the fake server's request count, and
 * the dialogs, notifications or started activities recorded by Robolectric shadows. Failure paths
 * are set up by telling the server to fail before the link is opened. The last test checks
 * EvrizoServiceHelper on its own, before any setup.
 */
package com.evrizo.mobile.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RadioButton;
import android.widget.ViewFlipper;
import android.widget.ListView;

import com.evrizo.mobile.android.AppTest;
import com.evrizo.mobile.android.EvrizoServiceHelper;
import com.evrizo.mobile.android.MobileConfig;
import com.evrizo.mobile.android.MobileConfig.Keys;
import com.evrizo.mobile.android.NotificationHandler;
import com.evrizo.mobile.android.R;
import com.evrizo.mobile.android.sync.SyncHelper;

@RunWith(RobolectricTestRunner.class)
public class SetupJobsTest extends AppTest {

    @Test
    public void provisioningLinkDownloadsConfigAndLoadsContacts() {
        // firstRun opens the provisioning link on a fresh app. The stored config must then match
        // the fake server's ticket and base URL and the display name and user id it served.
        TabHostActivity tabs = firstRun();
        // The user name the download stored does not count as a new account.
        assertTrue(EvrizoServiceHelper.get().hasUserConfig());
        MobileConfig config = MobileConfig.get();
        assertEquals(server.ticket(), config.getValue(Keys.Ticket, null));
        assertEquals(server.baseUrl(), config.getValue(Keys.ServerAddress, null));
        assertEquals("Ann Example", config.getValue(Keys.UserDisplayName, null));
        assertEquals("ann@example.org", config.getUserId());
        // The helper's activity list is filled from the same download, with three entries.
        assertEquals(3, EvrizoServiceHelper.get().getUserActivities().size());

        // The first run opens the settings wizard: start, sync, search shortcut, call setup, done.
        SettingsWizardActivity wizard = (SettingsWizardActivity) host.openStartedActivity();
        ViewFlipper pages = (ViewFlipper) wizard.findViewById(R.id.viewFlipper1);
        View next = wizard.findViewById(R.id.btn_done);
        assertEquals(R.id.view_settings_start, pages.getCurrentView().getId());
        next.performClick();
        assertEquals(R.id.view_sync_settings, pages.getCurrentView().getId());
        // Clicking the RadioLayout1 row checks the sync button and leaves the sync-contacts button
        // unchecked, so the whole row acts as the radio button.
        pages.getCurrentView().findViewById(R.id.RadioLayout1).performClick();
        assertTrue(((RadioButton) pages.getCurrentView().findViewById(R.id.radioButtonSync)).isChecked());
        assertFalse(((RadioButton) pages.getCurrentView().findViewById(R.id.radioButtonSyncContacts)).isChecked());
        next.performClick();
        assertEquals(R.id.view_settings_qsb, pages.getCurrentView().getId());
        // Back steps the flipper one page back instead of leaving the wizard.
        wizard.onBackPressed();
        assertEquals(R.id.view_sync_settings, pages.getCurrentView().getId());
        // Back on the sync page, the earlier choice stands.
        assertTrue(((RadioButton) pages.getCurrentView().findViewById(R.id.radioButtonSync)).isChecked());
        // The sync choice already shows in the sync API's ungrouped-visible setting before the
        // wizard finishes.
        assertTrue(SyncHelper.getAPI().isUngroupedVisible(host.app));
        // Two clicks: from the sync page to the search shortcut page, then on to call setup.
        next.performClick();
        next.performClick();
        assertEquals(R.id.view_callsetup_settings, pages.getCurrentView().getId());
        // RadioLayout2 stores direct for CallSetup at once, before the last page is reached.
        pages.getCurrentView().findViewById(R.id.RadioLayout2).performClick();
        assertEquals("direct", config.getValue(Keys.CallSetup, null));
        next.performClick();
        assertEquals(R.id.view_settings_done, pages.getCurrentView().getId());
        next.performClick();
        assertTrue(wizard.isFinishing());

        ContactsActivity contacts = tab(tabs, TabHostActivity.TAB_CONTACTS);
        ListView list = (ListView) contacts.findViewById(android.R.id.list);
        // The contacts list fills asynchronously, so the test polls up to the 20000 limit and
        // fails if the list never reaches two entries.
        assertTrue("contacts listed", host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2, 20000));
        // The extra pump lets late work run, so a count of one proves the config was not fetched
        // again after the wizard.
        host.pump(1000);
        assertEquals(1, server.requestCount("/api/mobile/config"));
    }

    @Test
    public void settingsChangesReachTheService() {
        TabHostActivity tabs = provision();
        // Menu item 3 of the contacts tab starts SettingsActivity.
        shadowOf((ContactsActivity) tab(tabs, TabHostActivity.TAB_CONTACTS)).clickMenuItem(3);
        SettingsActivity settings = (SettingsActivity) host.openStartedActivity();
        List<String> changed = new ArrayList<String>();
        // The listener collects every key MobileConfig reports as changed, so the checks can see
        // which preferences reached it.
        MobileConfig.get().register(keys -> changed.addAll(keys));

        ((ListPreference) settings.findPreference("CallSetup")).setValue("direct");
        ((CheckBoxPreference) settings.findPreference("NotificationIM")).setChecked(false);
        // The checks run only after the screen is closed, so they also cover whatever the activity
        // does while closing.
        host.close(settings);

        assertTrue(changed.contains("CallSetup"));
        assertEquals("direct", MobileConfig.get().getValue(Keys.CallSetup, null));
        // The default is true, so reading false proves the unticked box was stored.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(host.app).getBoolean("NotificationIM", true));

        List<String> pages = new ArrayList<String>();
        collectWizardPages(settings.getPreferenceScreen(), pages);
        // Exactly three entries that include sync, search and callsetup means none is missing and
        // none is listed twice.
        assertEquals(3, pages.size());
        assertTrue(pages.containsAll(java.util.Arrays.asList("sync", "search", "callsetup")));
    }

    /**
     * Depth-first walk that appends a page name for each preference whose intent targets
     * SettingsWizardActivity; the name is the first key in that intent's extras. Each such intent
     * needs an explicit component and at least one extra, and a key set has no fixed order, so a
     * single extra per intent keeps the name certain.
     */
    private static void collectWizardPages(PreferenceGroup group, List<String> pages) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference preference = group.getPreference(i);
            Intent intent = preference.getIntent();
            if (intent != null && SettingsWizardActivity.class.getName().equals(intent.getComponent().getClassName())) {
                pages.add(intent.getExtras().keySet().iterator().next());
            }
            // Recursion runs after the check, so a group that carries its own wizard intent is
            // counted and so are its children.
            if (preference instanceof PreferenceGroup) {
                collectWizardPages((PreferenceGroup) preference, pages);
            }
        }
    }

    @Test
    public void unreachableServerOffersRetry() {
        // Every request gets 503, so the download fails and two dialogs show together: the
        // unreachable warning and the detailed service error.
        server.failWith(503);
        openLink(provisioningLink());
        String unreachable = host.app.getString(R.string.warning_message_server_unreachable);
        assertTrue(host.waitFor(() -> dialogWithMessage(unreachable) != null, 20000));
        assertNotNull("service not available", dialogWithMessage(host.app.getString(R.string.error_service_not_available_detailed)));

        // The failure is lifted before retry is pressed, so the second download succeeds and the
        // helper ends up holding a user config.
        server.failWith(0);
        dialogWithMessage(unreachable).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(host.waitFor(() -> EvrizoServiceHelper.get().hasUserConfig(), 20000));
    }

    @Test
    public void okOnServiceErrorShowsNotConfigured() {
        // Same failure as above; here OK on the detailed error finishes the tab host and starts
        // NotConfiguredActivity.
        server.failWith(503);
        TabHostActivity tabs = openLink(provisioningLink());
        String notAvailable = host.app.getString(R.string.error_service_not_available_detailed);
        assertTrue(host.waitFor(() -> dialogWithMessage(notAvailable) != null, 20000));
        dialogWithMessage(notAvailable).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.pump(200);
        assertTrue(tabs.isFinishing());
        assertEquals(NotConfiguredActivity.class.getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void refusedTicketShowsNotConfigured() {
        // The link puts the ticket NOPE and the fake server's address after the evrizo scheme,
        // Base64 encoded without line breaks. The server refuses it, and OK on the 403 message
        // leads to NotConfiguredActivity.
        openLink("evrizo://" + android.util.Base64.encodeToString(("ticket=NOPE;hostname=" + server.baseUrl()).getBytes(), android.util.Base64.NO_WRAP));
        String refused = host.app.getString(R.string.error_403);
        assertTrue(host.waitFor(() -> dialogWithMessage(refused) != null, 20000));
        dialogWithMessage(refused).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.pump(200);
        assertEquals(NotConfiguredActivity.class.getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void networkLostAndBack() {
        TabHostActivity tabs = provision();
        View offline = tabs.findViewById(R.id.offlineMessage);
        String title = host.app.getString(R.string.error_network_disconnected_title);

        // Dropping the network must show the offline bar, disable tab 1 and open a dialog with the
        // disconnected title. The warning notification is posted directly through the service so
        // that the test can later check it gets cleared.
        host.setNetwork(false);
        host.service().displayWarningNotification(NotificationHandler.NOTIFICATION_TYPE_WARNING, "offline");
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(notifications).getNotification(NotificationHandler.NOTIFICATION_ID_WARNING));
        assertEquals(View.VISIBLE, offline.getVisibility());
        assertFalse(tabs.getTabHost().getTabWidget().getChildTabViewAt(1).isEnabled());
        AlertDialog dialog = (AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(title, shadowOf(dialog).getTitle().toString());

        // Restoring the network must undo all of it: the bar is gone, the tabs are enabled again
        // (tab 3 is checked), the dialog is dismissed, no detail dialog is left and the warning
        // notification is removed.
        host.setNetwork(true);
        assertEquals(View.GONE, offline.getVisibility());
        assertTrue(tabs.getTabHost().getTabWidget().getChildTabViewAt(3).isEnabled());
        assertFalse(dialog.isShowing());
        assertNull(dialogWithMessage(host.app.getString(R.string.error_network_disconnected_detail)));
        assertNull("warning cleared", shadowOf(notifications).getNotification(NotificationHandler.NOTIFICATION_ID_WARNING));
    }

    @Test
    public void stickyRestartWithoutIntentStartsAsBefore() {
        provision();
        // A null intent is what Android passes when it restarts a sticky service; here flags is 0
        // and the start id is 100. The stored config must still be there afterwards.
        host.service().onStartCommand(null, 0, 100);
        host.pump(500);
        assertTrue(EvrizoServiceHelper.get().hasUserConfig());
    }

    @Test
    public void helperAnswersBeforeBindingAndBindsForTheApp() {
        EvrizoServiceHelper helper = EvrizoServiceHelper.get();
        // Before init the helper is not bound, yet it still answers, with an empty activity list.
        assertFalse(helper.isConnected());
        assertTrue(helper.getUserActivitiesArray().isEmpty());
        // An array is used because lambdas can only capture effectively final locals but may write
        // into array cells.
        boolean[] bound = new boolean[2];
        // A screen passes itself; a second screen asks while the first bind is still on its way.
        Context screen = new ContextWrapper(host.app);
        helper.init(screen, () -> bound[0] = true);
        // The second init comes before any pump, while the first bind is still pending; both
        // callbacks must still run.
        helper.init(screen, () -> bound[1] = true);
        host.pump(300);
        assertTrue(bound[0] && bound[1]);
        // Identity check: the helper keeps the application context, not the wrapper it was given.
        assertTrue(helper.getContext() == host.app);
    }
}
