/*
 * Builds one VcardHelperAPI5 lazily and returns that same instance on each later call;
 * synchronized, so only one is made.
 */
package com.evrizo.mobile.android.contacts.json;

/**
 * Gives the one vCard parser.
 */
public final class VcardParserBuilder {
    private static VcardHelper parser;

    private VcardParserBuilder() {
    }

    public static synchronized VcardHelper getParser() {
        if (parser == null) {
            parser = new VcardHelperAPI5();
        }
        return parser;
    }
}
