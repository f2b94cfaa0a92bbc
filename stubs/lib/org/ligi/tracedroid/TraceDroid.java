/*
 * Stand-in for the TraceDroid crash-trace library (not served by any registry): keeps the stack
 * trace of each uncaught exception in a file of the app, for TraceDroidEmailSender to offer later.
 * Only the members the app calls.
 */
package org.ligi.tracedroid;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

import org.ligi.tracedroid.collecting.TraceDroidMetaInfo;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public class TraceDroid {
    public static final String TRACE_SUFFIX = ".tracedroid";

    private static File traceDir;
    private static Thread.UncaughtExceptionHandler installed;

    public static void init(Context context) {
        String appVersion = "unknown";
        try {
            appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // stays unknown
        }
        TraceDroidMetaInfo.set(Build.VERSION.RELEASE, Build.MODEL, appVersion);
        traceDir = context.getFilesDir();
        if (installed != null && Thread.getDefaultUncaughtExceptionHandler() == installed) {
            return;
        }
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        installed = new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread thread, Throwable ex) {
                saveTrace(ex);
                if (previous != null) {
                    previous.uncaughtException(thread, ex);
                }
            }
        };
        Thread.setDefaultUncaughtExceptionHandler(installed);
    }

    static void saveTrace(Throwable ex) {
        File file = new File(traceDir, TraceDroidMetaInfo.getAppVersion() + "-" + System.currentTimeMillis() + TRACE_SUFFIX);
        try {
            PrintWriter out = new PrintWriter(new FileWriter(file));
            try {
                out.println("Android: " + TraceDroidMetaInfo.getAndroidVersion());
                out.println("Model: " + TraceDroidMetaInfo.getPhoneModel());
                out.println("App: " + TraceDroidMetaInfo.getAppVersion());
                ex.printStackTrace(out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            // the trace is lost
        }
    }

    /** The saved trace files, oldest first by name. */
    public static File[] getStackTraceFiles(Context context) {
        File[] files = context.getFilesDir().listFiles((dir, name) -> name.endsWith(TRACE_SUFFIX));
        return files != null ? files : new File[0];
    }
}
