package com.evrizo.mobile.android;

/**
 * Base64 decoding of the provisioning link.
 */
public class Base64 {
    public static byte[] decode(String s) {
        return android.util.Base64.decode(s, android.util.Base64.DEFAULT);
    }
}
