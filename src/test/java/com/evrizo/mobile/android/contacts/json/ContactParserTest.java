/*
 * Runs ContactParser.parser on JSON contact lists and records what it passes to the listener: each
 * parsed contact arrives as one ContentValues row, each failure as a JSONException. The tests
 * check how JSON fields map to row columns, that a single contact object is read like a list of
 * one, and that a broken document gives one error and no rows.
 */
package com.evrizo.mobile.android.contacts.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.content.ContentValues;

@RunWith(RobolectricTestRunner.class)
public class ContactParserTest {
    private final List<ContentValues> rows = new ArrayList<ContentValues>();
    private final List<JSONException> errors = new ArrayList<JSONException>();
    /**
     * Collects into the two lists above; being an instance field, it starts empty for each test.
     */
    private final JsonParserListener listener = new JsonParserListener() {
        public void parsedValues(ContentValues cv) {
            rows.add(cv);
        }

        public void onParseError(JSONException e) {
            errors.add(e);
        }
    };

    @Test
    public void contactListBecomesRows() {
        // Bob's entry maps firstname to fname, preferredNumber to pnumber, image to imgver, vcard
        // to vcaver, and the presence activity's id and expiration to act_id and act_exp. Eve's
        // inlist is the string "yes" instead of a boolean, and the counts below expect one row and
        // one error.
        ContactParser.parser("{\"contacts\":{\"contact\":["
                + "{\"@id\":\"bob@example.org\",\"firstname\":\"Bob\",\"lastname\":\"Example\",\"preferredNumber\":\"+4681234\","
                + "\"inlist\":true,\"incall\":false,\"image\":2,\"vcard\":3,\"type\":\"PERSONAL\","
                + "\"presence\":{\"activity\":{\"id\":\"a1\",\"expiration\":\"never\"},\"role\":\"r1\",\"idle\":false,\"available\":true,"
                + "\"capabilities\":{\"capability\":\"MESSAGE SMS\"}}},"
                + "{\"@id\":\"eve@example.org\",\"firstname\":\"Eve\",\"inlist\":\"yes\"}]}}", listener);

        assertEquals(1, rows.size());
        assertEquals(1, errors.size());
        ContentValues bob = rows.get(0);
        assertEquals("bob@example.org", bob.getAsString("id"));
        assertEquals("Bob", bob.getAsString("fname"));
        assertEquals("Example", bob.getAsString("lname"));
        assertEquals("+4681234", bob.getAsString("pnumber"));
        assertEquals(Boolean.TRUE, bob.getAsBoolean("inlist"));
        assertEquals(Integer.valueOf(2), bob.getAsInteger("imgver"));
        assertEquals(Integer.valueOf(3), bob.getAsInteger("vcaver"));
        assertEquals("a1", bob.getAsString("act_id"));
        assertEquals("never", bob.getAsString("act_exp"));
        // Bob's presence has no note, yet his row holds an empty string under note.
        assertEquals("", bob.getAsString("note"));
        // The booleans available true and idle false are stored as the integers 1 and 0.
        assertEquals(Integer.valueOf(1), bob.getAsInteger("avail"));
        assertEquals(Integer.valueOf(0), bob.getAsInteger("idle"));
        assertEquals("MESSAGE SMS", bob.getAsString("caps"));
    }

    @Test
    public void singleContactObjectIsRead() {
        ContactParser.parser("{\"contacts\":{\"contact\":{\"@id\":\"ann@example.org\",\"presence\":{\"note\":\"at lunch\"}}}}", listener);
        assertEquals(1, rows.size());
        assertEquals("ann@example.org", rows.get(0).getAsString("id"));
        assertEquals("at lunch", rows.get(0).getAsString("note"));
        // A field absent from the JSON, firstname here, leaves its column out entirely, unlike
        // note.
        assertFalse(rows.get(0).containsKey("fname"));
    }

    @Test
    public void brokenDocumentReportsOneError() {
        // The document stops after "contacts": so the whole parse fails once and yields no row.
        ContactParser.parser("{\"contacts\":", listener);
        assertEquals(0, rows.size());
        assertEquals(1, errors.size());
    }
}
