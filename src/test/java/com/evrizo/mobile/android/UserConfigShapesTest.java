/*
 * Feeds UserConfigManager's private parse method user configs whose activities and roles come as a
 * single object under an "activity" or "role" key, as an array under that key, as a bare array or
 * as a bare object. It then checks the lookups by id and the sizes of the collections that result.
 */
package com.evrizo.mobile.android;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The shapes in which the user config may send its activities and roles. */
@RunWith(RobolectricTestRunner.class)
public class UserConfigShapesTest {
    /**
     * JUnit builds a new test instance for each test, so parsed entries never carry over from one
     * test to the next.
     */
    private final UserConfigManager manager = new UserConfigManager("device");

    @Before
    public void setUp() {
        Host.resetSingletons();
        MobileConfig.get().setContext(RuntimeEnvironment.getApplication());
    }

    /**
     * Wraps the fragment in a mobileconfig object for user ann at example.org and calls parse
     * reflectively; anything thrown inside arrives wrapped in an InvocationTargetException.
     */
    private void parse(String userconfig) throws Exception {
        Method parse = UserConfigManager.class.getDeclaredMethod("parse", JSONObject.class);
        parse.setAccessible(true);
        parse.invoke(manager, new JSONObject("{\"mobileconfig\":{\"userId\":\"ann\",\"domain\":\"example.org\",\"userconfig\":" + userconfig + "}}"));
    }

    @Test
    public void singleObjectUnderItsKeyIsKept() throws Exception {
        parse("{\"activities\":{\"activity\":{\"id\":\"a1\",\"name\":\"Available\",\"available\":true}},"
                + "\"roles\":{\"role\":{\"id\":\"r1\",\"name\":\"Sales\"}}}");
        assertEquals("Available", manager.activityFromId("a1").getName());
        assertEquals(1, manager.getRoles().size());
        assertEquals("Sales", manager.getRoles().iterator().next().getName());
    }

    @Test
    public void entriesWithoutIdDoNotStopTheLookup() throws Exception {
        // The first activity and the first role carry no id; a1 and r1 after them must still be
        // found.
        parse("{\"activities\":[{\"name\":\"Away\",\"available\":false},{\"id\":\"a1\",\"name\":\"Available\",\"available\":true}],"
                + "\"roles\":[{\"name\":\"Guest\"},{\"id\":\"r1\",\"name\":\"Sales\"}]}");
        assertEquals("Available", manager.activityFromId("a1").getName());
        assertEquals("Sales", manager.roleFromId("r1").getName());
    }

    @Test
    public void arraysAndBareObjectsAreKept() throws Exception {
        parse("{\"activities\":{\"activity\":[{\"id\":\"a1\",\"name\":\"Available\",\"available\":true},"
                + "{\"id\":\"a2\",\"name\":\"Meeting\",\"available\":false}]},"
                + "\"roles\":{\"id\":\"r1\",\"name\":\"Sales\"}}");
        assertEquals(2, manager.getActivities().size());
        // a2 was sent with available false, and getAvailability reads it back as false.
        assertEquals(false, manager.activityFromId("a2").getAvailability());
        assertEquals(1, manager.getRoles().size());
    }
}
