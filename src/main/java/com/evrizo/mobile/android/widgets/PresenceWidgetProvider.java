/*
 * Keeps the home-screen presence widgets showing the user's photo, presence note and current
 * activity, and redraws every instance when update-style or sync-state broadcasts arrive.
 * onReceive caches any activity list sent in the "acts" extra and sets the throbber flag from
 * sync-state broadcasts, then calls onUpdate. onUpdate reads the photo and the personal presence
 * rows from the contacts provider once. It then builds a RemoteViews for each widget id with the
 * chosen layout, click intents and online or offline visibility. Activity names and icons resolve
 * only after some broadcast has delivered the activity list.
 */
package com.evrizo.mobile.android.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.RemoteViews;

import com.evrizo.mobile.android.Broadcast;
import com.evrizo.mobile.android.IllegalActivityIdException;
import com.evrizo.mobile.android.MobileConfig;
import com.evrizo.mobile.android.R;
import com.evrizo.mobile.android.UserActivity;
import com.evrizo.mobile.android.Util;
import com.evrizo.mobile.android.providers.ContactsProvider;
import com.evrizo.mobile.android.sql.ContactRecord;
import com.evrizo.mobile.android.ui.TabHostActivity;

import java.util.ArrayList;

/**
 * Defines app widget behavior
 */

public class PresenceWidgetProvider extends AppWidgetProvider {
    public static final String EXTRA_APPWIDGET_ID = "EXTRA_APPWIDGET_ID";
    /**
     * Static, so a list delivered by one broadcast is still there for later instances in the same
     * process; it stays null until an intent carries "acts", and broadcasts without that extra
     * keep the last list.
     */
    private static ArrayList<UserActivity> activities = null;
    /**
     * Starts false and is changed only by the PRESENCE_SYNC_STATE branch, which then calls
     * onUpdate; onUpdate reads it to pick a throbber layout and hide the activity icon.
     */
    private boolean showThrobber = false; // whether to display throbber

    @Override
    public void onReceive(Context context, Intent intent) {
        // Checked first so that broadcasts without the list do not overwrite the cached one with
        // null.
        if (intent.hasExtra("acts")) {
            activities = intent.getParcelableArrayListExtra("acts");
        }

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
        // When the intent names no widget ids, every placed instance of this provider is updated.
        if (intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS) == null) {
            appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, PresenceWidgetProvider.class));
        }
        // The standard update, a user configuration change and an orientation change all lead to
        // the same full redraw.
        if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(intent.getAction()) || "USER_CONFIG_UPDATE".equals(intent.getAction())
                || "ORIENTATION_CHANGE".equals(intent.getAction())) {
            this.onUpdate(context, appWidgetManager, appWidgetIds);
        } else if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(intent.getAction())) {
            this.onDeleted(context, appWidgetIds);
        } else if (AppWidgetManager.ACTION_APPWIDGET_DISABLED.equals(intent.getAction())) {
            this.onDisabled(context);
        } else if (AppWidgetManager.ACTION_APPWIDGET_ENABLED.equals(intent.getAction())) {
            this.onEnabled(context);
        } else if (AppWidgetManager.ACTION_APPWIDGET_CONFIGURE.equals(intent.getAction())) {
            // TODO: is this needed? Is it possible?
        } else if (AppWidgetManager.ACTION_APPWIDGET_PICK.equals(intent.getAction())) {
            // TODO: is this needed? Is it possible?
        } else if ("PRESENCE_SYNC_STATE".equals(intent.getAction())
                && !"com.evrizo.mobile.android.autotest".equals(intent.getPackage())) {
            // Without a "state" extra the flag keeps its current value, but the widgets are still
            // redrawn below.
            if (intent.hasExtra("state")) {
                int state = intent.getIntExtra("state", -1);
                switch (state) {
                    // Only the in-progress state turns the throbber on. Any other value, including
                    // the -1 default, turns it off.
                    case Broadcast.STATE_IN_PROGRESS:
                        this.showThrobber = true;
                        break;
                    default:
                        this.showThrobber = false;
                }
            }
            this.onUpdate(context, appWidgetManager, appWidgetIds);
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onDisabled(Context context) {
        // Removing the stored per-widget preferences when the last widget goes means a widget
        // added later starts from the default layout.
        Configure.deleteAllPrefs(context);
        super.onDisabled(context);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        // Kept when the config throws IllegalArgumentException; the image query below then uses
        // this value as its path segment.
        String userID = "dummy";
        try {
            userID = MobileConfig.get().getUserId();
        } catch (IllegalArgumentException e) {
            // nop
        }

        // Get contact image
        Bitmap theImage = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.contact_detail_photo)).getBitmap();
        // The placeholder photo loaded above stays in use if the query returns null (the
        // NullPointerException is caught), returns no row, has a null "data" column or the bytes
        // fail to decode.
        Cursor imageCursor = null;
        try {
            imageCursor = context.getContentResolver().query(Uri.withAppendedPath(ContactsProvider.IMAGE_URI, userID), null, null, null, null);

            if ((imageCursor.moveToFirst()) && (!imageCursor.isNull(imageCursor.getColumnIndex("data")))) {
                byte[] blob = imageCursor.getBlob(imageCursor.getColumnIndex("data"));

                BitmapFactory.Options checkSizeOptions = new BitmapFactory.Options();
                checkSizeOptions.inJustDecodeBounds = true;
                // A bounds-only decode fills outWidth without allocating pixels, so the sample
                // size can be chosen before the real decode.
                BitmapFactory.decodeByteArray(blob, 0, blob.length, checkSizeOptions);

                DisplayMetrics dm = new DisplayMetrics();
                ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);

                BitmapFactory.Options scaleOptions = new BitmapFactory.Options();
                // Matching source and target density with scaling off stops the decoder from
                // rescaling for screen density, so only inSampleSize shrinks the image.
                scaleOptions.inScaled = false;
                scaleOptions.inTargetDensity = dm.densityDpi;
                scaleOptions.inDensity = dm.densityDpi;
                int newWidth = context.getResources().getDimensionPixelSize(R.dimen.widget_photo_width);
                if (newWidth < checkSizeOptions.outWidth) {
                    // Integer division rounds down, so the sampled width never drops below the
                    // slot: a 400-pixel photo in a 96-pixel slot gives 4, decoding at about 100
                    // pixels. A photo no wider than the slot keeps the default of 1.
                    scaleOptions.inSampleSize = checkSizeOptions.outWidth / newWidth;
                }

                // if image is not null overwrite the image set
                if (blob != null) {
                    Bitmap decoded = BitmapFactory.decodeByteArray(blob, 0, blob.length, scaleOptions);
                    if (decoded != null) {
                        theImage = decoded;
                    }
                }
            }
        } catch (NullPointerException e) { /* Do nothing */
        } finally {
            if (imageCursor != null) {
                imageCursor.close();
            }
        }
        if (theImage != null) {
            // Util.resizeImage receives the photo-width dimension; if it returns null, the
            // unrounded bitmap is kept. Otherwise the corners are rounded with a radius of 8.
            BitmapDrawable resized = (BitmapDrawable) Util.resizeImage(theImage, context.getResources().getDimensionPixelSize(R.dimen.widget_photo_width), -1);
            if (resized != null) {
                theImage = Util.getRoundedCornerBitmap(resized.getBitmap(), 8);
            }
        }

        // Get personal presence data
        String note = "";
        String actId = "";
        String activityName = "";
        // The empty note and name and the red icon are what the widget shows when presence rows
        // are missing or the activity cannot be resolved.
        int activityIcon = R.drawable.ic_menu_presence_red;
        Cursor presencedata = null;
        try {
            presencedata = context.getContentResolver().query(ContactsProvider.PERSONAL_PRESENCE_URI, null, null, null, null);
            // Needs at least two rows, the note and the activity; with zero or one row nothing is
            // read and the defaults remain.
            if (presencedata.getCount() > 1) {
                this.setPresenceCursorAt(presencedata, ContactRecord.DATA_TYPE_PRESENCE_NOTE);
                // If setPresenceCursorAt found no matching row, the cursor rests after the last
                // row and position equals count. With 3 rows that is 3 > 3, which is false, so the
                // read is skipped.
                if (presencedata.getCount() > presencedata.getPosition()) {
                    note = presencedata.getString(presencedata.getColumnIndex("data1"));
                }
                this.setPresenceCursorAt(presencedata, ContactRecord.DATA_TYPE_PRESENCE_ACTIVITY);
                if (presencedata.getCount() > presencedata.getPosition()) {
                    actId = presencedata.getString(presencedata.getColumnIndex("data1"));
                }
                // Defaults to true when there is no activity row; otherwise it is true only when
                // the activity row's "data3" reads "never".
                boolean never_expires = true;
                if (presencedata.getCount() > presencedata.getPosition()) {
                    never_expires = "never".equals(presencedata.getString(presencedata
                            .getColumnIndex("data3")));
                }

                UserActivity activity = null;
                try {
                    // A NullPointerException (no list delivered yet) or an
                    // IllegalActivityIdException (id not in the list) leaves activity null, so the
                    // red icon and empty name are shown.
                    activity = this.activityFromId(actId);
                } catch (IllegalActivityIdException e) {
                } catch (NullPointerException e) {
                }

                if (activity != null) {
                    // Availability chooses green or red, and expiry chooses the plain presence
                    // icon or the clock icon.
                    if (activity.getAvailability()) {
                        if (never_expires) {
                            activityIcon = R.drawable.ic_menu_presence_green;
                        } else {
                            activityIcon = R.drawable.ic_menu_clock_green;
                        }
                    } else { // not available
                        if (never_expires) {
                            activityIcon = R.drawable.ic_menu_presence_red;
                        } else {
                            activityIcon = R.drawable.ic_menu_clock_red;
                        }
                    }
                    activityName = activity.getName();
                }
            }
        } catch (NullPointerException e) {
        } finally {
            if (presencedata != null) {
                presencedata.close();
            }
        }
        // Push update for this widget to the home screen
        for (int i = 0; i < appWidgetIds.length; i++) {
            // Get layout
            int layout = Configure.loadLayoutPref(context, appWidgetIds[i]);
            // -1 means no layout was saved for this widget id, so blue is used.
            if (layout == -1) {
                layout = R.layout.widget_presence_blue;
            }
            // Only the three known layouts have throbber variants; any other saved layout is used
            // unchanged.
            if (this.showThrobber) {
                if (layout == R.layout.widget_presence_black) {
                    layout = R.layout.widget_presence_black_throbber;
                } else if (layout == R.layout.widget_presence_blue) {
                    layout = R.layout.widget_presence_blue_throbber;
                } else if (layout == R.layout.widget_presence_white) {
                    layout = R.layout.widget_presence_white_throbber;
                }
            }
            RemoteViews updateViews = new RemoteViews(context.getPackageName(), layout);

            // Set contact image
            updateViews.setImageViewBitmap(R.id.PresenceWidgetContactImage, theImage);

            // Set note button
            updateViews.setTextViewText(R.id.PresenceWidgetNoteButton, note);

            // Set activity button
            updateViews.setTextViewText(R.id.PresenceWidgetActivityButton, activityName);
            updateViews.setImageViewBitmap(R.id.PresenceWidgetActivityIcon, ((BitmapDrawable) context.getResources().getDrawable(
                    activityIcon)).getBitmap());

            // to open NoteDialog
            Intent noteIntent = new Intent(context, NoteDialog.class);
            // All widgets build the same intent with request code 0, so they share one
            // PendingIntent.
            updateViews.setOnClickPendingIntent(R.id.PresenceWidgetNoteButton, PendingIntent.getActivity(context.getApplicationContext(), 0,
                    noteIntent, 0));
            // to open ActivityDialog, passing the activity list as extra
            Intent activityIntent = new Intent(context, ActivityDialog.class);
            // The cached list, possibly null, is attached for ActivityDialog.
            activityIntent.putParcelableArrayListExtra("acts", activities);
            // FLAG_UPDATE_CURRENT replaces the extras of the matching existing PendingIntent, so
            // every widget's activity button carries the latest list.
            updateViews.setOnClickPendingIntent(R.id.PresenceWidgetActivityButton, PendingIntent.getActivity(context.getApplicationContext(), 0,
                    activityIntent, PendingIntent.FLAG_UPDATE_CURRENT));
            // to open the TabHostActivity
            Intent logoIntent = new Intent(context, TabHostActivity.class);
            logoIntent.putExtra("ntype", 3);
            logoIntent.putExtra("opentab", "contacts");
            // The logo and the photo use equal intents that open the contacts tab, so they share
            // one PendingIntent.
            updateViews.setOnClickPendingIntent(R.id.PresenceWidgetLogo, PendingIntent
                    .getActivity(context, 0, logoIntent, PendingIntent.FLAG_UPDATE_CURRENT));
            Intent contactImageIntent = new Intent(context, TabHostActivity.class);
            contactImageIntent.putExtra("ntype", 3);
            contactImageIntent.putExtra("opentab", "contacts");

            updateViews.setOnClickPendingIntent(R.id.PresenceWidgetContactImage, PendingIntent.getActivity(context, 0, contactImageIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT));

            // Connectivity is checked again for each widget, and it decides whether the presence
            // controls or the offline text are shown.
            if (this.checkInternet(context)) {
                PresenceWidgetProvider.setOnline(updateViews);
            } else {
                PresenceWidgetProvider.setOffline(updateViews);
            }

            // This runs after setOnline, which made the icon visible, so the throbber layout's
            // icon is hidden again while a sync is in progress.
            if (this.showThrobber) {
                updateViews.setViewVisibility(R.id.PresenceWidgetActivityIcon, View.INVISIBLE);
            }
            appWidgetManager.updateAppWidget(appWidgetIds[i], updateViews);
        }
    }

    /**
     * Rewinds to before the first row and scans until the "type" column equals the data type as a
     * decimal string. With no match the cursor is left after the last row, which callers detect by
     * comparing position with count.
     */
    private void setPresenceCursorAt(Cursor presencedata, int contactRecordDatatype) {
        presencedata.moveToPosition(-1);
        while (presencedata.moveToNext()) {
            if (presencedata.getCount() > presencedata.getPosition()
                    && Integer.toString(contactRecordDatatype).equals(presencedata.getString(presencedata.getColumnIndex("type")))) {
                break;
            }
        }
    }

    /**
     * Linear search by id. It throws NullPointerException if no list has been cached yet, and
     * IllegalActivityIdException if the id, including an empty one, is not in the list.
     */
    private UserActivity activityFromId(String id) throws IllegalActivityIdException {
        for (UserActivity activity : activities) {
            if (activity.getId().equals(id)) {
                return activity;
            }
        }
        throw new IllegalActivityIdException();
    }

    // Return true if we have connection, else return false
    private boolean checkInternet(Context context) {
        // Only Wi-Fi and mobile networks are checked; a connection over any other type is reported
        // as offline.
        ConnectivityManager connec = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = connec.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobile = connec.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if ((wifi != null && wifi.isConnected()) || (mobile != null && mobile.isConnected())) {
            return true;
        }
        return false;

    }

    /**
     * Hides the note and activity controls and the two text views and shows the offline message.
     */
    public static void setOffline(RemoteViews updateViews) {
        updateViews.setViewVisibility(R.id.PresenceWidgetActivityButton, View.INVISIBLE);
        updateViews.setViewVisibility(R.id.PresenceWidgetActivityIcon, View.INVISIBLE);
        updateViews.setViewVisibility(R.id.PresenceWidgetNoteButton, View.INVISIBLE);
        try {
            updateViews.setViewVisibility(R.id.textView1, View.INVISIBLE);
            updateViews.setViewVisibility(R.id.textView2, View.INVISIBLE);
        } catch (Exception e) {
        }
        // While offline the hidden controls are INVISIBLE and keep their layout space.
        updateViews.setViewVisibility(R.id.PresenceWidgetOfflineText, View.VISIBLE);
    }

    public static void setOnline(RemoteViews updateViews) {
        updateViews.setViewVisibility(R.id.PresenceWidgetActivityButton, View.VISIBLE);
        updateViews.setViewVisibility(R.id.PresenceWidgetActivityIcon, View.VISIBLE);
        updateViews.setViewVisibility(R.id.PresenceWidgetNoteButton, View.VISIBLE);
        try {
            updateViews.setViewVisibility(R.id.textView1, View.VISIBLE);
            updateViews.setViewVisibility(R.id.textView2, View.VISIBLE);
        } catch (Exception e) {
        }
        // GONE, unlike the INVISIBLE used for the offline controls, so the offline message takes
        // no space while online.
        updateViews.setViewVisibility(R.id.PresenceWidgetOfflineText, View.GONE);
    }

}
