/*
 * Shows and cancels the app's status bar notifications through NotificationManager, keyed by a
 * type constant. addNotification checks the master Notification switch, the suppression list and
 * the per-type switch in MobileConfig, then maps the type to a fixed notification id and icon and
 * posts a notification that opens TabHostActivity. Because the id is fixed per type, a new
 * notification of a type replaces the previous one. The instance is a lazily created singleton
 * holding the first context passed to get.
 */
package com.evrizo.mobile.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;

import com.evrizo.mobile.android.ui.TabHostActivity;

import java.util.Vector;

public class NotificationHandler {

    public static final int NOTIFICATION_TYPE_ALL           = 0;
    public static final int NOTIFICATION_TYPE_IM            = 1;
    public static final int NOTIFICATION_TYPE_NETWORK       = 2;
    public static final int NOTIFICATION_TYPE_PRESENCE      = 3;
    public static final int NOTIFICATION_TYPE_WARNING       = 4;
    public static final int NOTIFICATION_TYPE_ACTIVE_SIM    = 5;
    public static final int NOTIFICATION_TYPE_GROUPS		= 6;
    
    /**
     * Ids passed to NotificationManager; NETWORK and WARNING types share one id, so either
     * replaces the other.
     */
    public static final int NOTIFICATION_ID_ACTIVE_SIM	= 123885;
    public static final int NOTIFICATION_ID_WARNING		= 123886;
    public static final int NOTIFICATION_ID_PRESENCE	= 123887;
    public static final int NOTIFICATION_ID_IM 			= 123888;
    public static final int NOTIFICATION_ID_GROUPS 		= 123889;
    
    /**
     * Intent extra carrying the type, so the opened activity can tell which notification was
     * tapped.
     */
    public static final String NOTIFICATION_TYPE	= "ntype";

    private static NotificationHandler instance;
	private Context context;
	private NotificationManager notificationManager;
	
	/**
	 * Types for which addNotification does nothing until removeSupressNotification is called for
	 * them.
	 */
	private Vector<Integer> surpressed;
	
	
    private NotificationHandler(Context c) {
    	this.context = c;
    	notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    	surpressed = new Vector<Integer>();
    }
    
    public static NotificationHandler get(Context c) {
    	// Later calls return the existing instance and ignore their context.
    	if(instance == null)
    		instance = new NotificationHandler(c);
    	
    	return instance;
    }
    
    public void addNotification(int type, CharSequence tickerText, CharSequence contentTitle, CharSequence contentText, long when, String extra) {
    	// The global preference and the suppression list are checked before any per-type setting;
    	// defaults are true, so an unset preference allows notifications.
    	if(MobileConfig.get().getBooleanValue(MobileConfig.Keys.Notification, true) && !surpressed.contains(new Integer(type))){

    	    // Types matched by no case below keep id 0 and the chat icon.
    	    int NOTIFICATION_ID = 0;
            int icon = R.drawable.ic_stat_notify_chat_black;
            
    		switch(type) {
    		case NOTIFICATION_TYPE_ACTIVE_SIM:
    			if(!MobileConfig.get().getBooleanValue(MobileConfig.Keys.NotificationActSIM, true)) {
    				// active sim notification is not selected. return.
    				return;
    			}
    			NOTIFICATION_ID = NOTIFICATION_ID_ACTIVE_SIM;
    			break;
    			
    		case NOTIFICATION_TYPE_PRESENCE:
    			if(!MobileConfig.get().getBooleanValue(MobileConfig.Keys.NotificationPresence, true)) {
    				// presence notification is not selected. return.
    				return;
    			}
    			NOTIFICATION_ID = NOTIFICATION_ID_PRESENCE;
    			// An extra of error switches the presence notification to the warning icon.
    			if("error".equals(extra)) {
    				icon = R.drawable.warning_notification;
    			} else {
    				icon = R.drawable.ic_stat_notify_presence_black;
    			}
    			break;
    			
    		case NOTIFICATION_TYPE_IM:
    			if(!MobileConfig.get().getBooleanValue(MobileConfig.Keys.NotificationIM, true)) {
    				// IM notification is not selected. return.
    				return;
    			}
    			NOTIFICATION_ID = NOTIFICATION_ID_IM;
    			icon = R.drawable.ic_stat_notify_chat_black;
    			break;

    		case NOTIFICATION_TYPE_NETWORK:
    			NOTIFICATION_ID = NOTIFICATION_ID_WARNING;
    			break;

    		case NOTIFICATION_TYPE_WARNING:
    			NOTIFICATION_ID = NOTIFICATION_ID_WARNING;
    			icon = R.drawable.warning_notification;
    			break;
    			
    		case NOTIFICATION_TYPE_GROUPS:
    			NOTIFICATION_ID = NOTIFICATION_ID_GROUPS;
    			icon = R.drawable.warning_notification;
    		}
    		
	        Notification notification = new Notification(icon, tickerText, when);
			
	        Intent intent = new Intent(context, TabHostActivity.class);
			// A unique data URI from elapsedRealtime keeps each intent distinct, so
			// PendingIntent.getActivity with no flags does not return an earlier pending intent
			// with stale extras.
			intent.setData(Uri.parse("dummyuri://" + SystemClock.elapsedRealtime()));
			// NEW_TASK is required to start an activity from a context that is not an activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			
			// Only IM notifications carry the session extra, and only when one is given.
			if(NOTIFICATION_ID == NOTIFICATION_ID_IM) {
				if(extra != null)
					intent.putExtra("session", extra);
			}
			
			intent.putExtra(NOTIFICATION_TYPE, type);

	    	PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, 0);

	        notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
	        
	        if(NOTIFICATION_ID == NOTIFICATION_ID_IM) {
	        	// IM notifications play the bundled message sound, addressed by resource id.
	        	notification.sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.message);
	        }
	        
	        notificationManager.notify(NOTIFICATION_ID, notification);
    	}
    }
    
    public void removeNotification(int type) {
    	switch(type) {
    		case NOTIFICATION_TYPE_ALL:{
    			notificationManager.cancelAll();
    			break;
    		}
    		case NOTIFICATION_TYPE_IM:{
    			notificationManager.cancel(NOTIFICATION_ID_IM);
    			break;
    		}
    		case NOTIFICATION_TYPE_GROUPS: {
    			notificationManager.cancel(NOTIFICATION_ID_GROUPS);
    			break;
    		}
    		case NOTIFICATION_TYPE_ACTIVE_SIM: {
    			notificationManager.cancel(NOTIFICATION_ID_ACTIVE_SIM);
    			break;
    		}
    		case NOTIFICATION_TYPE_PRESENCE: {
    			notificationManager.cancel(NOTIFICATION_ID_PRESENCE);
    			break;
    		}
    		// NETWORK and WARNING cancel the same shared id.
    		case NOTIFICATION_TYPE_NETWORK:
    		case NOTIFICATION_TYPE_WARNING: {
    			notificationManager.cancel(NOTIFICATION_ID_WARNING);
    			break;
    		}
    		// Any other value is used directly as a notification id.
    		default:{
    			notificationManager.cancel(type);
    			break;
    		}
    	}
    }
    
    public void supressNotification(int notificationType) {
    	// Each type is stored at most once, so a single removeSupressNotification call lifts it.
    	if(!surpressed.contains(new Integer(notificationType)))
    		surpressed.add(new Integer(notificationType));
    }
    
    public void removeSupressNotification(int notificationType) {
    	// Passing an Integer object removes by value rather than by index.
    	surpressed.remove(new Integer(notificationType));
    }
	
}
