/*
 * Stand-in for the TraceDroid crash-trace library (not served by any registry): offers to mail
 * the saved crash traces, then removes them.
 */
package org.ligi.tracedroid.sending;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import org.ligi.tracedroid.TraceDroid;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

/**
 * Offers the saved trace files in a dialog. Send mails their names and contents as one text
 * through a chooser, then deletes the files. No deletes them unsent, and Later keeps them for the
 * next call.
 */
public class TraceDroidEmailSender {

    /** @return true when there were traces and the dialog was shown */
    public static boolean sendStackTraces(final String email, final Context context) {
        final File[] files = TraceDroid.getStackTraceFiles(context);
        if (files.length == 0) {
            return false;
        }
        new AlertDialog.Builder(context)
                .setTitle("Problem report")
                .setMessage("The app crashed before. Send the " + files.length + " saved report(s) to the developers?")
                .setPositiveButton("Send", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent send = new Intent(Intent.ACTION_SEND);
                        send.setType("text/plain");
                        send.putExtra(Intent.EXTRA_EMAIL, new String[] { email });
                        send.putExtra(Intent.EXTRA_SUBJECT, "Crash report " + context.getPackageName());
                        send.putExtra(Intent.EXTRA_TEXT, readAll(files));
                        context.startActivity(Intent.createChooser(send, "Send report"));
                        delete(files);
                    }
                })
                .setNeutralButton("Later", null)
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        delete(files);
                    }
                })
                .show();
        return true;
    }

    private static String readAll(File[] files) {
        StringBuilder text = new StringBuilder();
        for (File file : files) {
            text.append(file.getName()).append('\n');
            try {
                BufferedReader in = new BufferedReader(new FileReader(file));
                try {
                    String line;
                    while ((line = in.readLine()) != null) {
                        text.append(line).append('\n');
                    }
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                text.append("(unreadable)\n");
            }
        }
        return text.toString();
    }

    private static void delete(File[] files) {
        for (File file : files) {
            file.delete();
        }
    }
}
