/*
 * Picks the about activity by platform level, AboutActivity on Donut and later and
 * AboutActivityAPI3 below it, and creates it by class name through reflection.
 */
package com.evrizo.mobile.android.ui;

import android.app.Activity;
import android.os.Build;

public class AboutActivityBuilder
{

    public static Activity getAboutActivity() {
        String classname;
        // Build.VERSION.SDK holds the level as a string, so it is parsed before the comparison.
        if(Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.DONUT) {
            classname = "com.evrizo.mobile.android.ui.AboutActivity";
        } else {
            classname = "com.evrizo.mobile.android.ui.AboutActivityAPI3";
        }

        try {
            Class<? extends Activity> realClass = Class.forName(classname).asSubclass(Activity.class);
            return realClass.newInstance();
        } catch(Exception e) {
            // Any reflection failure is rethrown as an IllegalStateException.
            throw new IllegalStateException(e);
        }
    }
}
