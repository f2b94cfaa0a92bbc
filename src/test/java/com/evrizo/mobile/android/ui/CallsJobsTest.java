/*
 * Robolectric tests for placing calls and the requests behind them: the dialer and tel: links
 * asking the server to call back, direct dialing when set so, the direct fallback after a refused
 * callback, the CALL key on the contacts list, logging in and out of distribution groups, and the
 * RequestBuilder queue. openDialer provisions the app and shows the dialer tab, dial types a
 * number and presses the call button, and started drains the activity intents started so far.
 * Server-side effects are read through server.calls() and polled with host.waitFor, because
 * requests complete on other threads.
 */
package com.evrizo.mobile.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;

import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.evrizo.mobile.android.AppTest;
import com.evrizo.mobile.android.DistributionGroupsParser;
import com.evrizo.mobile.android.MobileConfig;
import com.evrizo.mobile.android.MobileConfig.Keys;
import com.evrizo.mobile.android.NotificationHandler;
import com.evrizo.mobile.android.R;
import com.evrizo.mobile.android.contacts.json.JsonParserListener;
import com.evrizo.mobile.android.http.RequestBuilder;
import com.evrizo.mobile.android.http.RequestCallback;

@RunWith(RobolectricTestRunner.class)
public class CallsJobsTest extends AppTest {
    private TabHostActivity tabs;

    private DialerActivity openDialer() {
        tabs = provision();
        tabs.getTabHost().setCurrentTabByTag(TabHostActivity.TAB_DIALER);
        // Pumping lets the tab switch create the dialer activity before tab() fetches it.
        host.pump(500);
        return tab(tabs, TabHostActivity.TAB_DIALER);
    }

    private void dial(DialerActivity dialer, String number) {
        ((EditText) dialer.findViewById(R.id.phonenumberinput)).setText(number);
        // button1 is the dialer's call button, pressed with whatever the input holds.
        dialer.findViewById(R.id.button1).performClick();
    }

    /** The activities the app started since the last call, as intents. */
    private List<Intent> started() {
        List<Intent> intents = new ArrayList<Intent>();
        Intent intent;
        // Each getNextStartedActivity call consumes one intent, so the list holds only intents
        // started since the previous drain, and nothing is left behind for later checks.
        while ((intent = shadowOf(host.app).getNextStartedActivity()) != null) {
            intents.add(intent);
        }
        return intents;
    }

    @Test
    public void dialerCallsBackThroughTheServer() {
        DialerActivity dialer = openDialer();
        // An empty number must start no activity at all.
        dial(dialer, "");
        assertTrue(started().isEmpty());

        dial(dialer, "+46 86 000 002");
        CallbackCallActivity calling = (CallbackCallActivity) host.openStartedActivity();
        assertTrue(host.waitFor(() -> server.calls().size() == 1, 10000));
        // The spaces typed in are dropped: "+46 86 000 002" reaches the server as "+4686000002",
        // placed from "mobile", and the input field is cleared afterwards.
        assertEquals("+4686000002", server.calls().get(0).number);
        assertEquals("mobile", server.calls().get(0).place);
        assertEquals("", String.valueOf(((EditText) dialer.findViewById(R.id.phonenumberinput)).getText()));

        // The phone rings and is answered: the calling screen closes.
        shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        // Pumping delivers the OFFHOOK call state, and the calling screen must then be finishing.
        host.pump(200);
        assertTrue(calling.isFinishing());

        // A listed contact's number as the list holds it: the screen names the contact and loads its photo.
        listedContacts(tabs);
        // The number in the form the contact list stores it must resolve to Carl, both in the
        // shown name and in the tag of the photo view.
        dial(dialer, "+4686000003");
        calling = (CallbackCallActivity) host.openStartedActivity();
        host.pump(500);
        assertEquals("Carl Clark", String.valueOf(((TextView) calling.findViewById(R.id.calling_name)).getText()));
        assertEquals("carl@example.org", calling.findViewById(R.id.Calling_contact).getTag());
    }

    @Test
    public void turnedCallingScreenDoesNotDialAgain() {
        DialerActivity dialer = openDialer();
        dial(dialer, "+46 86 000 002");
        // The screen is built through a controller rather than opened, so the test can recreate
        // it.
        ActivityController<CallbackCallActivity> calling = Robolectric.buildActivity(CallbackCallActivity.class, shadowOf(host.app).getNextStartedActivity()).setup();
        assertTrue(host.waitFor(() -> server.calls().size() == 1, 10000));
        // The screen turns: the activity is made again from its saved state.
        calling.recreate();
        host.pump(1000);
        // After a second of pumping, the recreated screen must not have posted a second callback
        // request.
        assertEquals(1, server.calls().size());
    }

    @Test
    public void dialerCallsDirectlyWhenSetSo() {
        DialerActivity dialer = openDialer();
        MobileConfig.get().setValue(Keys.CallSetup, "direct");
        // The setting is committed before dialing so the dialer reads "direct".
        MobileConfig.get().commit();
        dial(dialer, "+46 86 000 002");
        Intent call = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // A direct call keeps the number exactly as typed, spaces included, and the server
        // receives no callback request.
        assertEquals("+46 86 000 002", call.getData().getSchemeSpecificPart());
        host.pump(500);
        assertTrue(server.calls().isEmpty());
    }

    @Test
    public void telLinkCallsBack() {
        listedContacts(provision());
        // A VIEW intent with a tel: URI goes through the callback screen like the dialer does, and
        // the name shows Carl for a listed number.
        host.open(new Intent(Intent.ACTION_VIEW, Uri.parse("tel:+4686000003")));
        CallbackCallActivity calling = (CallbackCallActivity) host.openStartedActivity();
        host.pump(500);
        assertEquals("Carl Clark", String.valueOf(((TextView) calling.findViewById(R.id.calling_name)).getText()));
        assertTrue(host.waitFor(() -> server.calls().size() == 1 && "+4686000003".equals(server.calls().get(0).number), 10000));
    }

    @Test
    public void refusedCallbackDialsDirectlyOnce() {
        DialerActivity dialer = openDialer();
        // For "12" the server records status 400, and the calling screen then shows the
        // callback-failed message.
        dial(dialer, "12");
        CallbackCallActivity calling = (CallbackCallActivity) host.openStartedActivity();
        TextView message = (TextView) calling.findViewById(R.id.calling_message);
        String failed = host.app.getString(R.string.calling_callback_failed);
        assertTrue(host.waitFor(() -> failed.equals(String.valueOf(message.getText())), 10000));
        assertEquals(400, server.calls().get(0).status);
        host.pump(500);
        List<Intent> intents = started();
        // Exactly one ACTION_CALL for "12" follows the refusal; a second intent would mean the
        // fallback ran twice.
        assertEquals(1, intents.size());
        assertEquals(Intent.ACTION_CALL, intents.get(0).getAction());
        assertEquals("12", intents.get(0).getData().getSchemeSpecificPart());
    }

    @Test
    public void callKeyCallsTheSelectedContact() throws Exception {
        tabs = provision();
        ListView list = listedContacts(tabs);

        // Touched, nothing is selected: the dialer tab opens.
        setTouchMode(list, true);
        // In touch mode no row is selected, so the CALL key opens the dialer tab instead of
        // calling a contact.
        pressCall();
        // Consumes the intent started by the key press, so it does not show up as the calling
        // screen later on.
        host.openStartedActivity();
        host.pump(200);
        assertEquals(TabHostActivity.TAB_DIALER, tabs.getTabHost().getCurrentTabTag());
        tabs.getTabHost().setCurrentTabByTag(TabHostActivity.TAB_CONTACTS);
        host.pump(200);

        // Layout after switching back so the list has child rows to select.
        layout(list);
        // A trackball or D-pad moves the selection, which leaves touch mode.
        setTouchMode(list, false);
        // Selecting row 0 only shows a selected view outside touch mode, which is why touch mode
        // is left first.
        list.setSelection(0);
        layout(list);
        assertNotNull(list.getSelectedView());
        pressCall();
        CallbackCallActivity calling = (CallbackCallActivity) host.openStartedActivity();
        host.pump(500);
        assertEquals("Bob Berg", String.valueOf(((TextView) calling.findViewById(R.id.calling_name)).getText()));
        // The photo is loaded for the contact the row showed.
        assertEquals("bob@example.org", calling.findViewById(R.id.Calling_contact).getTag());
        // Bob's stored number is what reaches the server.
        assertTrue(host.waitFor(() -> server.calls().size() == 1 && "+4686000002".equals(server.calls().get(0).number), 10000));
    }

    /** The device's CALL key, pressed and released, goes to the window in front: the tab host's. */
    private void pressCall() {
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            // Down and up both go through the tab host's view root, the route a hardware key
            // takes, and the pump afterwards lets the handlers run.
            tabs.getWindow().getDecorView().getViewRootImpl().dispatchInputEvent(new KeyEvent(action, KeyEvent.KEYCODE_CALL));
        }
        host.pump(200);
    }

    private static void setTouchMode(View view, boolean touch) throws Exception {
        // ensureTouchMode is not public on the view root, so it is looked up and invoked through
        // reflection.
        java.lang.reflect.Method touchMode = view.getViewRootImpl().getClass().getDeclaredMethod("ensureTouchMode", boolean.class);
        touchMode.setAccessible(true);
        touchMode.invoke(view.getViewRootImpl(), touch);
    }

    @Test
    public void groupWithNumbersAndBooleansIsParsed() {
        List<ContentValues> parsed = new ArrayList<ContentValues>();
        // The group's number id, boolean flag and number count arrive in ContentValues as strings
        // "7", "false" and "2"; the error callback does nothing, so a parse error only shows as
        // the size check failing.
        DistributionGroupsParser.parser("{\"distributionGroups\":{\"group\":[{\"id\":7,\"name\":\"Sales\","
                + "\"loggedIn\":false,\"callsWaiting\":2}]}}", new JsonParserListener() {
            public void parsedValues(ContentValues values) {
                parsed.add(values);
            }

            public void onParseError(JSONException e) {
            }
        });
        assertEquals(1, parsed.size());
        assertEquals("7", parsed.get(0).getAsString("id"));
        assertEquals("false", parsed.get(0).getAsString("loggedIn"));
        assertEquals("2", parsed.get(0).getAsString("callsWaiting"));
    }

    @Test
    public void groupsLogInAndOut() {
        DialerActivity dialer = openDialer();
        ListView groups = (ListView) dialer.findViewById(android.R.id.list);
        // The group list fills asynchronously from the server, which serves two groups.
        assertTrue(host.waitFor(() -> groups.getAdapter().getCount() == 2, 10000));
        layout(groups);
        assertEquals("Sales", rowText(groups, 0, R.id.groupName));
        ToggleButton sales = (ToggleButton) groups.getChildAt(0).findViewById(R.id.groupToggle);
        // Sales starts logged out, so the first click logs it in.
        assertFalse(sales.isChecked());

        sales.performClick();
        assertTrue(host.waitFor(() -> server.groupLoggedIn("g1"), 10000));
        // Laid out again before each click so getChildAt returns the row view now shown, not one
        // the list replaced.
        layout(groups);
        ((ToggleButton) groups.getChildAt(0).findViewById(R.id.groupToggle)).performClick();
        assertTrue(host.waitFor(() -> !server.groupLoggedIn("g1"), 10000));

        // The server fails the login: the toggle goes back and the groups notification is raised.
        server.failWith(500);
        layout(groups);
        ((ToggleButton) groups.getChildAt(0).findViewById(R.id.groupToggle)).performClick();
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(host.waitFor(() -> shadowOf(notifications).getNotification(NotificationHandler.NOTIFICATION_ID_GROUPS) != null, 10000));
        // Layout is redone on every poll, because the reverted toggle only shows in rows bound
        // again.
        assertTrue(host.waitFor(() -> {
            layout(groups);
            return !((ToggleButton) groups.getChildAt(0).findViewById(R.id.groupToggle)).isChecked();
        }, 10000));
        assertFalse(server.groupLoggedIn("g1"));
    }

    /** A request whose response callback fails is done: the request queued after it runs once. */
    @Test
    public void failingResponseCallbackLeavesTheNextRequest() throws Exception {
        // The config gets its context directly, since these requests are built without
        // provision().
        MobileConfig.get().setContext(host.app);
        String calls = server.baseUrl() + "/api/calls/current/example.org/ann/mobile/";
        // The first request's response callback throws; the second request, queued right after,
        // must still run.
        new RequestBuilder(RequestBuilder.Method.POST, calls + "4686000002?t=" + server.ticket()).sendRequest(new RequestCallback() {
            public void onResponseReceived(HttpRequestBase request, HttpResponse response) {
                throw new IllegalStateException("the listener fails");
            }

            public void onError(HttpRequestBase request, Throwable throwable) {
            }
        });
        // answers[0] counts responses and answers[1] errors; an array lets the anonymous callback
        // change them.
        final int[] answers = new int[2];
        new RequestBuilder(RequestBuilder.Method.POST, calls + "4686000003?t=" + server.ticket()).sendRequest(new RequestCallback() {
            public void onResponseReceived(HttpRequestBase request, HttpResponse response) {
                answers[0]++;
            }

            public void onError(HttpRequestBase request, Throwable throwable) {
                answers[1]++;
            }
        });
        assertTrue(host.waitFor(() -> answers[0] > 0, 10000));
        // After the first response, a further second of pumping gives any duplicate time to show:
        // exactly one response, no error, and two calls on the server.
        host.pump(1000);
        assertEquals(1, answers[0]);
        assertEquals(0, answers[1]);
        assertEquals(2, server.calls().size());
    }

    /** A server that cannot be reached: after the retries the network restarts, and the screen goes on. */
    @Test
    public void networkRestartDoesNotHoldTheMainThread() throws Exception {
        MobileConfig.get().setContext(host.app);
        int port;
        // Binding port 0 gets a free port; closing the socket right away leaves nothing listening
        // there, so connections to it fail.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        final Throwable[] failed = new Throwable[1];
        new RequestBuilder(RequestBuilder.Method.POST, "http://127.0.0.1:" + port + "/api/calls").sendRequest(new RequestCallback() {
            public void onResponseReceived(HttpRequestBase request, HttpResponse response) {
            }

            public void onError(HttpRequestBase request, Throwable throwable) {
                failed[0] = throwable;
            }
        });
        long longest = 0;
        long end = System.currentTimeMillis() + 20000;
        // Pumps the main looper in 100 ms steps for up to 20 s, recording the longest step; a long
        // step means work held the main thread.
        while (failed[0] == null && System.currentTimeMillis() < end) {
            long start = System.currentTimeMillis();
            host.pump(100);
            longest = Math.max(longest, System.currentTimeMillis() - start);
        }
        assertNotNull("failed after the retries and the restart", failed[0]);
        // No single step may take 2.5 s or more, even while the network restarts.
        assertTrue("longest main-thread step " + longest + " ms", longest < 2500);
    }
}
