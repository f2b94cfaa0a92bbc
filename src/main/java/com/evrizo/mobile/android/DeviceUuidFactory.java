/*
 * Gives a UUID for this install. The constructor first reads a stored id from the private
 * preferences file. Only when none is stored does it derive one: a name-based UUID of the UTF-8
 * bytes of ANDROID_ID, or a random UUID when that id is null or the shared value. It then saves
 * the result so later constructions read the same value, and getDeviceUuid returns what the
 * constructor settled.
 */
package com.evrizo.mobile.android;

import java.io.UnsupportedEncodingException;
import java.util.UUID;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

/**
 * An id of this install, kept in private preferences so that it stays the same across runs.
 */
public class DeviceUuidFactory {
    private static final String PREFS_FILE = "device_id.xml";
    private static final String PREFS_DEVICE_ID = "device_id";

    private final UUID uuid;

    public DeviceUuidFactory(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        String id = prefs.getString(PREFS_DEVICE_ID, null);
        if (id != null) {
            // A stored string that is not in UUID form makes fromString throw
            // IllegalArgumentException out of the constructor.
            uuid = UUID.fromString(id);
        } else {
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            UUID made;
            try {
                // 9774d56d682e549c is the id that many devices share.
                made = androidId != null && !"9774d56d682e549c".equals(androidId)
                        ? UUID.nameUUIDFromBytes(androidId.getBytes("utf8")) : UUID.randomUUID();
            } catch (UnsupportedEncodingException e) {
                made = UUID.randomUUID();
            }
            uuid = made;
            // commit() writes synchronously, so the id is on disk before the constructor returns.
            prefs.edit().putString(PREFS_DEVICE_ID, uuid.toString()).commit();
        }
    }

    public UUID getDeviceUuid() {
        return uuid;
    }
}
