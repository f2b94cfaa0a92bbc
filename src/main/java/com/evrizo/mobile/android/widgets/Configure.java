/*
 * Lets the user pick one of three presence widget styles for the widget id given by the host,
 * stores the chosen layout resource in SharedPreferences under "prefix_" plus that id, asks
 * PresenceWidgetProvider to update that widget, and returns the id as the result. The result
 * starts as RESULT_CANCELED, so leaving without a choice reports the setup as cancelled. The
 * static helpers read, write and remove entries in the same preference file by widget id.
 */
package com.evrizo.mobile.android.widgets;

import android.app.Activity;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.evrizo.mobile.android.R;
import com.evrizo.mobile.android.Util;

public class Configure extends Activity {
    int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

	private static final String PREFS_NAME = "com.evrizo.mobile.android.widgets.Configure";
    private static final String PREF_PREFIX_KEY = "prefix_";
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.presence_widget_configuration);
        // Set first so that backing out before a choice reports the setup as cancelled to the
        // widget host.
        setResult(RESULT_CANCELED);
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            mAppWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        }
        
        // Each preview and its activity and note buttons share one listener, so a tap anywhere on
        // a preview picks that style.
        View one = findViewById(R.id.include1);
        one.setOnClickListener(blueClick);
        one.findViewById(R.id.PresenceWidgetActivityButton).setOnClickListener(blueClick);
        one.findViewById(R.id.PresenceWidgetNoteButton).setOnClickListener(blueClick);
        setImage((ImageView) one.findViewById(R.id.PresenceWidgetContactImage));
        
        View two = findViewById(R.id.include2);
        two.setOnClickListener(blackClick);
        two.findViewById(R.id.PresenceWidgetActivityButton).setOnClickListener(blackClick);
        two.findViewById(R.id.PresenceWidgetNoteButton).setOnClickListener(blackClick);
        setImage((ImageView) two.findViewById(R.id.PresenceWidgetContactImage));
        
        View three = findViewById(R.id.include3);
        three.setOnClickListener(whiteClick);
        three.findViewById(R.id.PresenceWidgetActivityButton).setOnClickListener(whiteClick);
        three.findViewById(R.id.PresenceWidgetNoteButton).setOnClickListener(whiteClick);
        setImage((ImageView) three.findViewById(R.id.PresenceWidgetContactImage));
    }

	/**
	 * Builds the preview photo from the default contact picture, scaled by Util.resizeImage to
	 * widget_photo_width pixels and then passed through Util.getRoundedCornerBitmap.
	 */
	private void setImage(ImageView view) {
		Bitmap theImage=((BitmapDrawable)getResources().getDrawable(R.drawable.contact_detail_photo)).getBitmap();
		BitmapDrawable draw = (BitmapDrawable)Util.resizeImage(theImage, getResources().getDimensionPixelSize(R.dimen.widget_photo_width), -1);
		theImage = Util.getRoundedCornerBitmap(draw.getBitmap(), 8);
		view.setImageBitmap(theImage);
	}
        
    private View.OnClickListener blueClick = new View.OnClickListener() {
        public void onClick(View v) {
            // When the button is clicked, store the chosen layout for this widget
            saveLayoutPref(Configure.this, mAppWidgetId, R.layout.widget_presence_blue);
            exitConfigure();
        }
    };

	private View.OnClickListener blackClick = new View.OnClickListener() {
        public void onClick(View v) {
            // When the button is clicked, store the chosen layout for this widget
            saveLayoutPref(Configure.this, mAppWidgetId, R.layout.widget_presence_black);
            exitConfigure();
        }
    };
    
    private View.OnClickListener whiteClick = new View.OnClickListener() {
        public void onClick(View v) {
            // When the button is clicked, store the chosen layout for this widget
            saveLayoutPref(Configure.this, mAppWidgetId, R.layout.widget_presence_white);
            exitConfigure();
        }
    };
	
	private void exitConfigure() {
    	
		// Broadcasts ACTION_APPWIDGET_UPDATE for only this id; FLAG_UPDATE_CURRENT replaces the
		// extras of a matching pending intent, so the current id list is the one delivered.
		int[] ids = new int[] {mAppWidgetId};
		Intent updateIntent = new Intent(this, PresenceWidgetProvider.class);
		updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(
			this, 0, updateIntent, PendingIntent.FLAG_UPDATE_CURRENT			
		);
		try {
			pendingIntent.send();
		} catch (Exception e) {
			// don't worry about it..
		}
			
        // Make sure we pass back the original appWidgetId
        Intent resultValue = new Intent();
        // The host keeps the widget only on RESULT_OK carrying EXTRA_APPWIDGET_ID.
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        setResult(RESULT_OK, resultValue);
        finish();
        blackClick = null;
        blueClick = null;
        whiteClick = null;
	}
    
    // Write the layout resource to the SharedPreferences object for this widget
    static void saveLayoutPref(Context context, int appWidgetId, int layoutRessource) {
        // Keys are "prefix_" plus the id, e.g. widget 42 uses "prefix_42"; commit() writes
        // synchronously, so the layout is stored before exitConfigure sends the update.
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        prefs.putInt(PREF_PREFIX_KEY + appWidgetId, layoutRessource);
        prefs.commit();
    }

    // Read the layout resource from the SharedPreferences object for this widget.
    // If there is no preference saved, -1 is returned
    public static int loadLayoutPref(Context context, int appWidgetId) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getInt(PREF_PREFIX_KEY + appWidgetId, -1);
    }

    // Delete a preference
    static void deleteLayoutPref(Context context, int appWidgetId) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        // Removes only the entry for this widget id.
        prefs.remove(PREF_PREFIX_KEY + appWidgetId);
        prefs.commit();
    }

    // Clear all preferences
    static void deleteAllPrefs(Context context) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        // Removes the stored layouts of every widget at once.
        prefs.clear();
        prefs.commit();
    }
}
