/*
 * Stand-in for the TraceDroid crash-trace library (not served by any registry): the device and
 * app versions that TraceDroid.init recorded.
 */
package org.ligi.tracedroid.collecting;

public class TraceDroidMetaInfo {
    private static String androidVersion = "unknown";
    private static String phoneModel = "unknown";
    private static String appVersion = "unknown";

    public static void set(String android, String model, String app) {
        androidVersion = android;
        phoneModel = model;
        appVersion = app;
    }

    public static String getAndroidVersion() {
        return androidVersion;
    }

    public static String getPhoneModel() {
        return phoneModel;
    }

    public static String getAppVersion() {
        return appVersion;
    }
}
