/*
 * Shows the user's contact list from ContactsProvider, with a sliding search panel that merges
 * matching server contacts and device contacts under two headers. Text changes and forwarded
 * keystrokes post delayed messages to messageHandler, which runs startSearch and slides the
 * progress spinner or infobar in and out. Broadcast receivers, registered only between onResume
 * and onPause, feed sync progress into the same handler and newly arrived photos into the shared
 * imageCache. Rows bind through cursor adapters that keep each row's views and contact data in a
 * ViewTag, and the click, context menu and call-key handlers read that data back. Service
 * callbacks are posted to the UI thread, where they start the first search or show configuration
 * dialogs.
 */
package com.evrizo.mobile.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.commonsware.cwac.merge.MergeAdapter;
import com.evrizo.mobile.android.Broadcast;
import com.evrizo.mobile.android.IllegalActivityIdException;
import com.evrizo.mobile.android.MobileConfig;
import com.evrizo.mobile.android.R;
import com.evrizo.mobile.android.ServiceBinderListener;
import com.evrizo.mobile.android.EvrizoService;
import com.evrizo.mobile.android.EvrizoServiceHelper;
import com.evrizo.mobile.android.EvrizoServiceListener;
import com.evrizo.mobile.android.Util;
import com.evrizo.mobile.android.contacts.ContactAPI;
import com.evrizo.mobile.android.log.Logger;
import com.evrizo.mobile.android.providers.ContactsProvider;

import java.util.HashMap;

/**
 * Acts as both binder listener and service listener: it registers for binding in onResume, and
 * registers for service events only once onBinded runs.
 */
public class ContactsActivity extends Activity implements EvrizoServiceListener,ServiceBinderListener{

	private final static String TAG = "ContactsActivity";
	/*
	 * Message types sent to the Activity handler
	 */
	protected static final int MSG_CHANGE_STATE = 0;
	/**
	 * These codes travel in Message.arg1, which is the field messageHandler switches on;
	 * Message.what is used separately as a key for removeMessages.
	 */
	protected static final int MSG_SEARCH = 1;
	protected static final int MSG_GET_CONTACTS = 2;
	protected static final int MSG_INVALIDATE_ADAPTER = 3;
	protected static final int MSG_SHOW_PROGRESS = 4;
	protected static final int MSG_HIDE_PROGRESS = 5;
	protected static final int MSG_UPDATE_CONTACTS = 6;
	protected static final int MSG_SHOW_INFOBAR = 7;
	protected static final int MSG_HIDE_INFOBAR = 8;
	/**
	 * Used only as Message.what on sync progress messages, so syncStateReceiver can remove a
	 * pending show or hide before queuing the next one. It never reaches the switch, which reads
	 * arg1.
	 */
	private static final int MSG_WHAT_SEARCH_PROGRESS = 666;
	
	/* 
	 * Menu items
	 */
	private static final int MENU_SEARCH = 1;
	private static final int MENU_SETTINGS = 3;
	private static final int MENU_QUIT = 4;
	private static final int MENU_ABOUT = 5;
	
	/**
	 * The order argument passed to menu.add places these items; ADD and REMOVE share order 4
	 * because they are chosen by an if/else and never appear together.
	 */
	private static final int CONTEXT_MENU_CALL = 101;
	private static final int CONTEXT_MENU_IM = 102;
	private static final int CONTEXT_MENU_SMS = 103;
	private static final int CONTEXT_MENU_REMOVE = 104;
	private static final int CONTEXT_MENU_ADD = 105;
	
	/* 
	 * Dialogs
	 */
	protected static final int DIALOG_INIT_CONFIG_ERROR = 0;
	/**
	 * Ids for showDialog. The Activity creates each dialog once in onCreateDialog and then reuses
	 * it, so per-contact content has to be refreshed in onPrepareDialog.
	 */
	protected static final int DIALOG_CONFIRM_REMOVE_CONTACT = 1;
	protected static final int DIALOG_USER_CONFIG_ERROR = 2;
	protected static final int DIALOG_CALL_CONTACT = 3;
	protected static final int DIALOG_SMS_CONTACT = 4;
	private static final int DIALOG_NOT_CONFIGURED = 5;
	/*
	 * Search field
	 */

	private EditText search;

	/**
	 * Adapter over the full, unfiltered contact list; the list shows it whenever no search text is
	 * active.
	 */
	private ContactCursorAdapter sca;
	/**
	 * Server and device search results. Both start with null cursors and get a new cursor from
	 * startSearch on every non-empty query through changeCursor, which closes the cursor they held
	 * before.
	 */
	private ContactCursorAdapter serverContactAdapter;
	private LocalContactCursorAdapter localContactAdapter;

	/*
	 * Drawables for presence status
	 */
	private Drawable available;
	private Drawable away;
	private Drawable busy;
	private Drawable chattable;
	private Drawable incall;
	private Drawable timedout;
	private Drawable timed;
	
	/* Faked photo from drawable */
	private Drawable fakePhoto;
	
	/* contains drawables for every contact id that was loaded */
	private HashMap<String,Drawable> imageCache = new HashMap<String,Drawable>();
	
	/* is the user flinging around the list? if so keep that UI responsive! */
	private boolean flinging;

	/**
	 * Indexes into contactToRemove, which onCreateContextMenu builds as {id, name} for the remove
	 * item.
	 */
	private int CONTACT_ID = 0;
	private int CONTACT_NAME = 1;
	
	/**
	 * Contact id read by onPrepareDialog for both the call and the SMS dialogs, so it must be set
	 * before showDialog. Ids containing "@" are looked up as provider vCards; all other ids go
	 * through ContactAPI.
	 */
	private String contactToCall;
	private String[] contactToRemove;
	

	/*
	 * Handler for messages that usually come from another thread
	 */
	private Handler messageHandler = new Handler() {
		// Case order matters. MSG_SHOW_PROGRESS falls into MSG_SHOW_INFOBAR when the search field
		// is hidden, and MSG_HIDE_PROGRESS always falls into MSG_HIDE_INFOBAR, so hiding progress
		// also slides the infobar away.
		@Override
		public void handleMessage(Message msg) {
			switch (msg.arg1) {

			case MSG_SEARCH:

				// startSearch reads the field's current text rather than msg.obj, so a run queued
				// by an earlier edit still searches the latest text.
				startSearch();


				break;
			/*
			 * Show the search spinner if the search field is visible, otherwise the infobar
			 */
		
			case MSG_SHOW_PROGRESS:
				// While the search panel is visible, the spinner stands in for the infobar.
				// Otherwise control falls through, and msg.obj, cast to String, becomes the
				// infobar text.
				if (search.isShown() == true) {
					findViewById(R.id.search_progress_spinner).setVisibility(View.VISIBLE);
					break;
				}
			case MSG_SHOW_INFOBAR:
				TextView tv = (TextView) findViewById(R.id.infobar_message);
				tv.setText((String) msg.obj);
				
				final RelativeLayout rl = (RelativeLayout) findViewById(R.id.infobar);
				
				// Only a hidden bar is animated. If the bar is already showing, only its text
				// changes, so repeated messages do not restart the slide.
				if (rl.isShown() == false) {
					rl.setVisibility(View.VISIBLE);
					// The bar starts one layout height above its resting place and slides down
					// over 300 ms. Example: a 40 px bar moves from offset -40 to 0.
					TranslateAnimation anim = new TranslateAnimation(0,0,-rl.getLayoutParams().height,0);
					if (anim != null) {
						anim.setDuration(300);
						anim.setInterpolator(new AccelerateInterpolator(1.0f));
						rl.startAnimation(anim);
					}
				}

				break;
			
			case MSG_HIDE_PROGRESS:				
				// No break here: the spinner is hidden, and then the infobar case runs as well.
				findViewById(R.id.search_progress_spinner).setVisibility(View.INVISIBLE);
			case MSG_HIDE_INFOBAR:
				final RelativeLayout rl2 = (RelativeLayout) findViewById(R.id.infobar);
				// A shown bar slides up and becomes GONE only when the animation ends; a bar that
				// is not shown is set GONE at once.
				if (rl2.isShown()) {
					TranslateAnimation anim = new TranslateAnimation(0,0,0,-rl2.getLayoutParams().height);
					anim.setAnimationListener(new Animation.AnimationListener() {
						public void onAnimationEnd(Animation animation) {
							rl2.setVisibility(View.GONE);
						}
						public void onAnimationRepeat(Animation animation) {}
						public void onAnimationStart(Animation animation) {}
					});
					if (anim != null) {
						anim.setDuration(300);
						anim.setInterpolator(new AccelerateInterpolator(1.0f));
						rl2.startAnimation(anim);
					}
				} else {
					rl2.setVisibility(View.GONE);
				}	
				break;
			default:
				break;

			}
			super.handleMessage(msg);
		}
	};

	/**
	 * A listener for "Contact sync state changed" broadcast intents that does something smart after sync finishes
	 */
	private BroadcastReceiver syncStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Intents without a state extra are ignored.
			if(intent.hasExtra("state")) {
				int state = intent.getIntExtra("state", -1);

				switch (state) {

				case Broadcast.STATE_IN_PROGRESS:
					/* 
					 * If contacts are updating show search progress
					 */
					messageHandler.removeMessages(MSG_WHAT_SEARCH_PROGRESS);
					// Earlier progress messages are removed first, so the latest broadcast wins.
					// The 100 ms delay lets a quick finish cancel this show before the spinner
					// ever appears.
					Message msgSearchProgress = Message.obtain();
					msgSearchProgress.arg1 = MSG_SHOW_PROGRESS;
					msgSearchProgress.what = MSG_WHAT_SEARCH_PROGRESS;
					// This text is used only when the handler falls through to the infobar, which
					// happens when the search field is hidden.
					msgSearchProgress.obj = getResources().getString(R.string.info_updating);
					messageHandler.sendMessageDelayed(msgSearchProgress, 100);
					
					break;
				default:
					/*
					 * Contact update is done
					 */
					messageHandler.removeMessages(MSG_WHAT_SEARCH_PROGRESS);
					// Every other state hides the progress. That includes -1, though hasExtra above
					// means the extra is present.
					Message msgSearchProgressHide = Message.obtain();
					// The hide waits 1000 ms. An IN_PROGRESS broadcast arriving within that window
					// removes it and shows progress again, so short gaps between sync rounds do
					// not flicker.
					msgSearchProgressHide.arg1 = MSG_HIDE_PROGRESS;
					msgSearchProgressHide.what = MSG_WHAT_SEARCH_PROGRESS;
					messageHandler.sendMessageDelayed(msgSearchProgressHide, 1000);
				}
			}
		}
	};


	/**
	 * A listener for "Image cache changed" broadcast intents that does something smart after images have arrived from server
	 */
	private BroadcastReceiver imageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The filter registered in onResume admits only this action.
			if (intent.getAction().equals("IMAGE_SYNC_STATE")) {
				if(intent.hasExtra("state")) {
					int state = intent.getIntExtra("state", 0);
					switch (state) {
					case Broadcast.STATE_SUCCEEDED:
						// QUERY carries the contact id whose photo arrived.
						String contactId = intent.getStringExtra("QUERY");
						if (contactId != null) {
							// This detached ImageView only carries the id in its tag, because
							// SetImageTask reads the id from the tag. The task caches the photo
							// and refreshes sca; it does not draw into this view.
							ImageView s = new ImageView(ContactsActivity.this);
							s.setTag(contactId);
							new SetImageTask().execute(s);
						}
						break;
					default:
						break;
					}
				}
			}
		}
	};

	/**
	 * Sets up resources, adapters and listeners, but attaches no adapter to the list. startSearch,
	 * run from onBinded, attaches sca when the search field is empty.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.e("ContactsActivity", "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_list_listview);

		/*
		 * Load resources from package
		 */
		available = getResources().getDrawable(R.drawable.ic_menu_presence_green);
		busy = getResources().getDrawable(R.drawable.ic_menu_presence_red);
		away = getResources().getDrawable(R.drawable.ic_menu_chat_idle);
		chattable = getResources().getDrawable(R.drawable.ic_menu_chat_s);
		incall = getResources().getDrawable(R.drawable.ic_menu_phone_red);
		timedout = getResources().getDrawable(R.drawable.ic_menu_clock_red);
		timed = getResources().getDrawable(R.drawable.ic_menu_clock_green);
		
		/* load faked contact photo */
		fakePhoto = Util.loadBitmap(this, R.drawable.contact_detail_photo, getResources().getDimensionPixelSize(R.dimen.contact_photo_width), -1);
		
		/*
		 * Populate contact list adapter
		 */
		Uri uri = Uri.withAppendedPath(ContactsProvider.CONTACT_URI, "");
		// The unfiltered cursor backs sca. startManagingCursor ties its deactivation and requery
		// to the Activity lifecycle.
		Cursor c = getContentResolver().query(uri, null, null, null, null);
		startManagingCursor(c);
		
		sca = new ContactCursorAdapter(getApplicationContext(),c);
		serverContactAdapter = new ContactCursorAdapter(getApplicationContext(),null);
		localContactAdapter = new LocalContactCursorAdapter(getApplicationContext(), null);
		
		ListView lv = (ListView)findViewById(android.R.id.list);
		setDefaultKeyMode(Activity.DEFAULT_KEYS_SHORTCUT);

		/*
		 * Edittext for searching contacts
		 */
		search = (EditText) findViewById(R.id.search_field);

		/*
		 * Show the search panel and schedule a search whenever the text changes
		 */
		search.addTextChangedListener(new TextWatcher() {
			// Any text change opens the panel if it is closed and queues MSG_SEARCH 1500 ms later.
			// This includes setText from restore, from onBinded and from the back key. Earlier
			// queued searches stay in the queue, and each one runs startSearch on the current
			// text.
			public void afterTextChanged(Editable s) {
				
				if (search.isShown()==false) {
					SlidingPanel sp = (SlidingPanel) findViewById(R.id.searchcontainer);
					sp.show();
					search.requestFocus();
				}
				Message msg = Message.obtain();
				msg.arg1 = MSG_SEARCH;
				msg.what = MSG_SEARCH;
				msg.obj = search.getText().toString();
				messageHandler.sendMessageDelayed(msg, 1500);	
				search.requestFocus();
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});	

		/*
		 * Register just one context menu to list
		 */
		registerForContextMenu(lv);
		
		// Local rows open the platform contact details through ContactAPI, using the row id and
		// lookup key. Server rows open ContactDetailsActivity with the server id as contact.id.
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if ("local".equals(((ViewTag)view.getTag()).type)) {
					startActivityForResult(ContactAPI.getAPI().getDetailsIntent(((ViewTag)view.getTag()).id, ((ViewTag)view.getTag()).lookup), 0);
				} else {
					Intent intent = new Intent(ContactsActivity.this, ContactDetailsActivity.class);
					intent.putExtra("contact.id", ((ViewTag)view.getTag()).id);
					ContactsActivity.this.startActivityForResult(intent, 0);
				}
			}
		});

		// While a fling is in progress, bindView and SetImageTask skip drawing photos. Once
		// scrolling settles, the visible rows get their cached photos here.
		lv.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState != SCROLL_STATE_FLING) {
					flinging = false;
					
					int count = view.getChildCount();
					for (int i = 0; i < count; ++i) {
						View convertView = view.getChildAt(i);
						ViewTag tag = (ViewTag)convertView.getTag();
						ImageView image = (ImageView) convertView.findViewById(R.id.contact_row_photo);
						
						// Rows without a ViewTag, id or cached photo keep whatever they show.
						if (tag != null && tag.id != null && imageCache.get(tag.id) != null) {
							Drawable d = imageCache.get(tag.id);
							image.setImageDrawable(d);							
						}
					}
				} else {
					flinging = true;
				}
			}
			
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				/* nop */
			}
		});		

	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Only stores the intent; no code in this class calls getIntent.
		setIntent(intent);
	}
	
	@Override
	protected void onStart() {
		if (Log.isLoggable("mobileplusui", Log.DEBUG))
			Log.d(TAG, "onStart");
		super.onStart();		
	}

	@Override
	protected void onResume() {
		if (Log.isLoggable("mobileplusui", Log.DEBUG))
			Log.d(TAG, "onResume");
		super.onResume();
		// Each registration here is paired with a removal in onPause, so service events and
		// broadcasts are handled only while the Activity is in the foreground.
		EvrizoServiceHelper.get().addBindedListener(this);		
		registerReceiver(syncStateReceiver, new IntentFilter("CONTACT_SYNC_STATE"));
		registerReceiver(imageReceiver, new IntentFilter("IMAGE_SYNC_STATE"));

		// The cursor is closed at once and its rows are never read; only the effect of the query
		// inside ContactsProvider matters. With the panel open, the URI-encoded search text is
		// appended so the query is filtered.
		if (search.isShown()) {
			getContentResolver().query(Uri.withAppendedPath(ContactsProvider.CONTACT_URI, Uri.encode(search.getText().toString())), null, null, null, null).close();			
		} else {	
			getContentResolver().query(ContactsProvider.CONTACT_URI, null, null, null, null).close();
		}		
	}

	@Override
	protected void onPause() {
		if (Log.isLoggable("mobileplusui", Log.DEBUG))
			Log.d(TAG, "onPause");
		super.onPause();
		EvrizoServiceHelper.get().removeBindedListener(this);		
		unregisterReceiver(syncStateReceiver);
		unregisterReceiver(imageReceiver);
		
		// dismissDialog throws for a dialog that was never shown, and the empty catch treats that
		// as nothing to close.
		try {
			dismissDialog(DIALOG_SMS_CONTACT);
		} catch (Exception e) {
			// no dialog
		}
		
		try {
			dismissDialog(DIALOG_CALL_CONTACT);
		} catch (Exception e) {
			// no dialog
		}
		
		hideInfobar();
		// Clearing the cache drops every loaded photo; rows bound after resume load them again
		// through the image tasks.
		imageCache.clear();
	}

	@Override
	protected void onStop() {
		if (Log.isLoggable("mobileplusui", Log.DEBUG))
			Log.d(TAG, "onStop");

		super.onStop();
		hideInfobar();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		EvrizoServiceHelper.get().removeBindedListener(this);
	}    
	
	/*
	 * Store state into a bundle
	 * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		
		// Text is saved only while the panel is open. onRestoreInstanceState reopens the panel
		// from these keys.
		if (search.isShown()) {
			outState.putBoolean("searchFieldShown", true);
			outState.putString("searchFieldvalue", search.getText().toString());
		}
		
		super.onSaveInstanceState(outState);
	}

	/*
	 * Restore state from bundle
	 * @see android.app.Activity#onRestoreInstanceState(android.os.Bundle)
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// setText queues a search through the text watcher, and onSearchRequested toggles the
		// panel and the list adapter.
		if (savedInstanceState.getBoolean("searchFieldShown", false)) {
			search.setText(savedInstanceState.getString("searchFieldvalue"));
			onSearchRequested();
		}
		super.onRestoreInstanceState(savedInstanceState);
	}

	/*
	 * Handle hardware keys to different purposes
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// result starts as true, so the call key press is consumed here and acted on in onKeyUp.
		boolean result = true;
		switch(keyCode) {
		
		case KeyEvent.KEYCODE_CALL:
			break;
			
		case KeyEvent.KEYCODE_BACK:
			// With the panel open, back is swallowed on key down and handled on key up, where it
			// closes the panel.
			if (search.isShown()==false) {
				result = super.onKeyDown(keyCode, event);
			}
			break;
			
		default:
			
			// Other keys go to the search field, so typing on a hardware keyboard fills the field
			// and its watcher opens the panel.
			result = search.onKeyDown(keyCode, event);
		}

		return result;
	}

	/*
	 * Handle hardware keys to different purposes
	 * @see android.app.Activity#onKeyUp(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean result = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_CALL:
			// Uses the list's selected row, which exists only under trackball or D-pad selection.
			// With no selection, the dialer tab of TabHostActivity opens instead.
			View selectedView = ((ListView) findViewById(android.R.id.list)).getSelectedView();
			ViewTag tag = selectedView != null ? (ViewTag) selectedView.getTag() : null;

			if (tag != null) {
				if (tag.preferred_number != null) {
					// CallSetup defaults to direct. Any other value routes the call through
					// CallbackCallActivity, but only when the active network is connected;
					// otherwise the number is dialled with ACTION_CALL. Example: a callback
					// setting with no network logs a warning and dials directly.
					String cs = MobileConfig.get().getValue(MobileConfig.Keys.CallSetup, "direct");
					ConnectivityManager cManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo info = cManager.getActiveNetworkInfo();
		
					if (!cs.equals("direct") && info != null && info.isConnected()) {
						Intent intent = new Intent(this, CallbackCallActivity.class);
						intent.putExtra("number", tag.preferred_number);
						intent.putExtra("contact.id", tag.id);
						startActivity(intent);
					} else {
						if (Log.isLoggable("mobileplusui", Log.WARN) && !cs.equals("direct") && (info == null || !info.isConnected())) {
							Log.w(TAG, "Calling direct because we have no network connection.");
						}
						startActivity(new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", tag.preferred_number ,null)));
					}
				} else {
					// With no preferred number, the call dialog lists the contact's numbers to
					// choose from.
					contactToCall = tag.id;
					showDialog(DIALOG_CALL_CONTACT);
				}
			} else {

				Intent intent = new Intent(this, TabHostActivity.class);
				intent.putExtra("opentab", "dialer");
				startActivity(intent);
				result = true;
			}
			
			break;
		case KeyEvent.KEYCODE_BACK:						
			if (search.isShown()) {
					// Clearing the text makes the watcher queue a search. startSearch then sees an
					// empty field and puts sca back on the list if another adapter is showing.
					search.setText("");				
					SlidingPanel sp = (SlidingPanel) findViewById(R.id.searchcontainer);
					sp.hide();									
					InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					mgr.hideSoftInputFromWindow(search.getWindowToken(), 0);
					result = false;					
			} else {
				result = super.onKeyUp(keyCode, event);
			}
			break;
		default:
			result = super.onKeyUp(keyCode, event);
		}
		return result;
	}

	/**
	 * Creates our custom dialogs.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// An unknown id leaves alertDialog null, and null is returned.
		AlertDialog alertDialog = null;		
		switch (id) {
		case DIALOG_INIT_CONFIG_ERROR:
			AlertDialog.Builder noConfigurationDialog = new AlertDialog.Builder(this);
			noConfigurationDialog.setTitle(getString(R.string.dialog_no_configuration_title));
			noConfigurationDialog.setMessage(getString(R.string.dialog_no_configuration_message));
			noConfigurationDialog.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			alertDialog = noConfigurationDialog.create();
			break;
		case DIALOG_CONFIRM_REMOVE_CONTACT: 
			AlertDialog.Builder removeContactDialog = new AlertDialog.Builder(this);
			removeContactDialog.setTitle(getString(R.string.dialog_removing_contact_title));
			// This message is built again in onPrepareDialog, because the dialog is created once
			// and reused for later contacts.
			removeContactDialog.setMessage(getString(R.string.dialog_removing_contact_message, contactToRemove[CONTACT_NAME]));
			removeContactDialog.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// Deletes by appending the stored contact id to the contact URI; the empty
					// selection and arguments leave the choice to the URI.
					getContentResolver().delete(Uri.withAppendedPath(ContactsProvider.CONTACT_URI, contactToRemove[CONTACT_ID]),"",new String[0]);
				}
			});
			removeContactDialog.setNegativeButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			alertDialog = removeContactDialog.create();
			break;
		case DIALOG_USER_CONFIG_ERROR:
			AlertDialog.Builder userConfigErrorDialog = new AlertDialog.Builder(this);
			userConfigErrorDialog.setMessage(getString(R.string.warning_message_server_unreachable));
			userConfigErrorDialog.setPositiveButton(getString(R.string.button_retry), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Retry asks the service helper to update the user configuration again.
					EvrizoServiceHelper.get().updateUserConfiguration();
					dialog.dismiss();
				}
			});
			userConfigErrorDialog.setNegativeButton(getString(R.string.button_dismiss), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Dismiss also hides the infobar.
					hideInfobar();
					dialog.dismiss();
				}
			});
			alertDialog = userConfigErrorDialog.create();
			break;	
		case DIALOG_CALL_CONTACT: 
			AlertDialog.Builder phoneNumberDialog = new AlertDialog.Builder(this);
			phoneNumberDialog.setTitle(getResources().getString(R.string.detail_call));
			// The list's adapter is set per contact in onPrepareDialog, which finds the list by
			// this id. Until then the progress row acts as its empty view.
			ListView numberList = new ListView(getApplicationContext());
			numberList.setId(android.R.id.list);
			numberList.setEmptyView(LayoutInflater.from(getApplicationContext()).inflate(R.layout.list_row_progress,null));
			phoneNumberDialog.setView(numberList);
			alertDialog = phoneNumberDialog.create();
			break;
		case DIALOG_SMS_CONTACT: 
			AlertDialog.Builder smsNumberDialog = new AlertDialog.Builder(this);
			smsNumberDialog.setTitle(getResources().getString(R.string.detail_SMS));
			ListView smsNumberList = new ListView(getApplicationContext());
			smsNumberList.setId(android.R.id.list);
			smsNumberList.setEmptyView(LayoutInflater.from(getApplicationContext()).inflate(R.layout.list_row_progress,null));
			smsNumberDialog.setView(smsNumberList);
			alertDialog = smsNumberDialog.create();
			break;
		case DIALOG_NOT_CONFIGURED: 
			AlertDialog.Builder failedConfigDialog = new AlertDialog.Builder(this);
			failedConfigDialog.setIcon(android.R.drawable.ic_dialog_alert);
			// The dialog cannot be cancelled, so OK is the only way out; it hands over to
			// NotConfiguredActivity and finishes this screen.
			failedConfigDialog.setMessage(R.string.error_403);
			failedConfigDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					startActivity(new Intent(ContactsActivity.this, NotConfiguredActivity.class));
					finish();
				}
			}).setCancelable(false);
			alertDialog = failedConfigDialog.create();
			break;
		}
		return alertDialog;
	}

	/**
	 * Prepares dialogs just before showing them.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch(id) {
		case DIALOG_CONFIRM_REMOVE_CONTACT:
			((TextView)dialog.findViewById(android.R.id.message)).setText(getString(R.string.dialog_removing_contact_message, contactToRemove[CONTACT_NAME]));
			break;
		case DIALOG_CALL_CONTACT:
			// Ids containing "@" take their numbers from the provider's vCard rows with type 7;
			// any other id is read through ContactAPI.
			if (contactToCall.contains("@")) {
				ListView lv = ((ListView) dialog.findViewById(android.R.id.list));
				Cursor vCard = getContentResolver().query(Uri.withAppendedPath(ContactsProvider.VCARD_URI, contactToCall), null, "type = ?", new String[] { "7" }, null);
				// false puts PhoneNumberCursorAdapter in call mode.
				lv.setAdapter( new PhoneNumberCursorAdapter(getApplicationContext(), vCard, false));
			} else {
				ListView lv = ((ListView) dialog.findViewById(android.R.id.list));
				lv.setAdapter( new PhoneNumberCursorAdapter(getApplicationContext(), ContactAPI.getAPI().getPhoneNumbers(contactToCall), false));
			}

			break;
		case DIALOG_SMS_CONTACT:
			if (contactToCall.contains("@")) {
				
				ListView lv = ((ListView) dialog.findViewById(android.R.id.list));
				// The SMS list also keeps only vCard rows whose data2 label contains cell. Device
				// contacts get every number from getPhoneNumbers, and only the adapter's actions
				// change.
				Cursor vCard = getContentResolver().query(Uri.withAppendedPath(ContactsProvider.VCARD_URI, contactToCall), null, "type = ? AND data2 LIKE ? ", new String[] { "7", "%cell%"}, null);

				lv.setAdapter( new PhoneNumberCursorAdapter(getApplicationContext(), vCard, true));

			} else {

				ListView lv = ((ListView) dialog.findViewById(android.R.id.list));
				lv.setAdapter( new PhoneNumberCursorAdapter(getApplicationContext(), ContactAPI.getAPI().getPhoneNumbers(contactToCall), true));
			}
			break;
		default:
			break;
		}
	}

	private void showInfobar(int id) {
		showInfobar(getResources().getString(id));		
	}
	
	/**
	 * Uses MSG_SHOW_PROGRESS rather than MSG_SHOW_INFOBAR, so with the search panel open the
	 * message shows the spinner instead of the text. It is posted 400 ms later.
	 */
	private void showInfobar(String message) {
		Message msg = Message.obtain();
		msg.arg1 = MSG_SHOW_PROGRESS;
		msg.obj = message;
		messageHandler.sendMessageDelayed(msg, 400);
	}
	
	/**
	 * MSG_HIDE_PROGRESS hides both the spinner and the infobar. what stays 0, so removeMessages in
	 * syncStateReceiver never cancels this message.
	 */
	private void hideInfobar() {
		Message msg = Message.obtain();
		msg.arg1 = MSG_HIDE_PROGRESS;
		messageHandler.sendMessageDelayed(msg, 400);
	}
	
	/**
	 * This hook is called whenever the context menu is being built. The
	 * contextmenu parameter is the context menu being built, to which menu
	 * items should be added. The items depend on the capabilities and type
	 * of the contact in the clicked row.
	 */
	@Override
	public void onCreateContextMenu(
			ContextMenu menu, 
			View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		/**
		 * Make sure the context menu was built in response to a click on
		 * the list, then cast the contextMenuInfo object to a
		 * AdapterContextMenuInfo object.
		 */
		if (v == findViewById(android.R.id.list) &&
				menuInfo instanceof AdapterView.AdapterContextMenuInfo) {
			AdapterView.AdapterContextMenuInfo mi = (AdapterView.AdapterContextMenuInfo) menuInfo;
			// Each item below carries an Intent used only as a bag of extras for
			// onContextItemSelected; apart from the chat item, these Intents are never started.
			ViewTag tag = (ViewTag) mi.targetView.getTag();		
			MenuItem item;
			if (tag != null) {
				boolean local = "local".equals(tag.type);
				final String id = tag.id;
				// The name is taken from the row's name view, as it was bound on screen.
				String name = tag.name.getText().toString();
				Log.e(TAG, "got id: "+id);

				// Call is offered for every row; the number is chosen later in the call dialog.
				item = menu.add(0, CONTEXT_MENU_CALL, 1, R.string.context_menu_call);
				Intent callIntent = new Intent(this, EvrizoService.class);
				callIntent.putExtra("contact.id", id);				
				item.setIntent(callIntent);			
				
				if (tag.cap_chat && !local) {
					// onContextItemSelected starts this ChatActivity intent itself: the platform
					// would start it from the menu's non-activity context, which throws.
					item = menu.add(0, CONTEXT_MENU_IM, 2, R.string.context_menu_im);
					Intent intent = new Intent(this, ChatActivity.class);
					intent.putExtra("contact.id", id);
					intent.putExtra("contact", name);
					item.setIntent(intent);					
				}
				if (tag.cap_sms) {

					item = menu.add(0, CONTEXT_MENU_SMS, 3, R.string.context_menu_sms);
					Intent sendIntent = new Intent(this, EvrizoService.class);
					sendIntent.putExtra("contact.id", id);
					sendIntent.setData(Uri.parse("sms:"));
					item.setIntent(sendIntent);

				}
				// Remove and add are offered only for rows that are neither local nor INHERITED. A
				// row in the list gets remove and any other row gets add. Remove packs both id and
				// name so the confirm dialog can show the name.
				if (tag.inlist && !"INHERITED".equals(tag.type) && !local) {
					item = menu.add(0, CONTEXT_MENU_REMOVE, 4, R.string.context_menu_remove);

					Intent intent = new Intent(this, EvrizoService.class);
					String[] contactData = {id, name};
					intent.putExtra("contact.id", contactData);
					item.setIntent(intent);

				} else if (!"INHERITED".equals(tag.type) && !local) {
					item = menu.add(0, CONTEXT_MENU_ADD, 4, R.string.context_menu_add);
					Intent intent = new Intent(this, EvrizoService.class);
					intent.putExtra("contact.id", id);
					item.setIntent(intent);
				}

			}
		}
	}
    
	/**
	 * This hook is called whenever an item in a context menu is selected. The
	 * menu item that was selected will be passed in as the item parameter.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) { 
		final Intent intent;
		
		switch (item.getItemId()) {
		case CONTEXT_MENU_CALL:		
			// The dialog reads contactToCall in onPrepareDialog, so it is set before showDialog.
			contactToCall = item.getIntent().getStringExtra("contact.id");
			showDialog(DIALOG_CALL_CONTACT);
			return true;

		case CONTEXT_MENU_SMS:
			contactToCall = item.getIntent().getStringExtra("contact.id");
			showDialog(DIALOG_SMS_CONTACT);
			return true;
			
		case CONTEXT_MENU_ADD:
			// Add goes to a service by action name; setPackage limits resolution to this app's own
			// package.
			intent = new Intent("com.evrizo.mobile.android.provider.contactsprovider.add");
			intent.putExtra("contact_id", item.getIntent().getStringExtra("contact.id"));
			intent.setPackage(getPackageName());
			startService(intent);
			return true;
			
		case CONTEXT_MENU_REMOVE:      
			// String array from the remove item: index CONTACT_ID holds the id and index
			// CONTACT_NAME the display name.
			contactToRemove = item.getIntent().getStringArrayExtra("contact.id");
			showDialog(DIALOG_CONFIRM_REMOVE_CONTACT);
			return true;

		case CONTEXT_MENU_IM:
			startActivity(item.getIntent());
			return true;
		default:
			break;
		}

		return super.onContextItemSelected(item);
	}
	/*
	 * Add OptionsMenu when menu button is pressed
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Order values space the entries out; the about entry is added as a submenu.
		menu.add(0, MENU_SEARCH, 2, R.string.menu_search).setIcon(android.R.drawable.ic_menu_search);
		menu.add(0, MENU_SETTINGS, 9, R.string.menu_settings).setIcon(android.R.drawable.ic_menu_preferences);
		menu.add(0, MENU_QUIT, 10, R.string.menu_quit).setIcon(android.R.drawable.ic_menu_close_clear_cancel);
		
		menu.addSubMenu(0, MENU_ABOUT, 11, R.string.menu_about);
		return true;
	}

	/*
	 * React to Options menu select's	
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case MENU_SETTINGS:
			Intent intent = new Intent(this, SettingsActivity.class);
			startActivityForResult(intent, 0);
			return true;
		case MENU_SEARCH:
			// After toggling the panel, search still falls through to the superclass.
			onSearchRequested();
			break;
		case MENU_QUIT:							
			// Queues the quit notice, shuts the service down through the helper, and finishes.
			showInfobar(R.string.quit_message);			
			EvrizoServiceHelper.get().shutdown();			
			finish();			
			return true;
		case MENU_ABOUT:
			Intent i = new Intent(this,AboutActivityBuilder.getAboutActivity().getClass());
			startActivity(i);
			break;
		}
		return super.onOptionsItemSelected(item); 
	}

	/*
	 * When user wants to start searching present the search view
	 */
	@Override
	public boolean onSearchRequested() {
		ListView lv = (ListView)findViewById(android.R.id.list);
		// The local search here is the sliding panel, shadowing the EditText field of the same
		// name.
		SlidingPanel search = (SlidingPanel) findViewById(R.id.searchcontainer);
		// Closing the panel hides the keyboard and restores the full list. Opening it empties the
		// list until startSearch installs results.
		if (search.isShown()==true) {
			InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			mgr.hideSoftInputFromWindow(search.getWindowToken(), 0);
			lv.setAdapter(sca);
		} else {
			lv.setAdapter(null);			
		}			
		search.toggle();
		// Returning false tells the framework that no system search was started.
		return false;
	}

	/*
	 * Do the actual searching, contact list's own adapter to be replaced with empty cursor -> search results
	 */
	private void startSearch() {
		ListView lv = (ListView) findViewById(android.R.id.list);

		if (search.getText().toString().length()>0) {
			// The search text is URI-encoded into one path segment, so spaces and slashes stay
			// inside it. Example: ann lee becomes ann%20lee.
			Uri uri = Uri.withAppendedPath(ContactsProvider.CONTACT_URI, Uri.encode(search.getText().toString()));
			Cursor serverContacts = getContentResolver().query(uri, null, null, null, null);
			serverContactAdapter.changeCursor(serverContacts);
			
			// ContactAPI is handed this Activity's resolver before the device query.
			ContactAPI.getAPI().setContentResolver(getContentResolver());			
			Cursor localContacts = ContactAPI.getAPI().getCursor(this.search.getText().toString());			
			localContactAdapter.changeCursor(localContacts);			

			// The merged list is rebuilt on every run in this order: server header, server
			// results, device header, device results.
			MergeAdapter mergeadapter = new MergeAdapter();
					
	 		 View serverContactLabel;
	 
	 		 serverContactLabel=LayoutInflater.from(getApplicationContext()).inflate(R.layout.list_header, null);
	 		 TextView tv = (TextView) serverContactLabel.findViewById(R.id.TextView01);
	 		 tv.setText(getString(R.string.contacts_list_service_contacts, getResources().getString(R.string.vendor)));
	 		 mergeadapter.addView(serverContactLabel);
	 
	 		 mergeadapter.addAdapter(serverContactAdapter);
	 
	 		 View localContactLabel;
	 
	 		 localContactLabel=LayoutInflater.from(getApplicationContext()).inflate(R.layout.list_header, null);
	 		 TextView tv2 = (TextView) localContactLabel.findViewById(R.id.TextView01);
	 		 tv2.setText(getString(R.string.contacts_list_contacts));
	 		 mergeadapter.addView(localContactLabel);
	 
	 		 mergeadapter.addAdapter(localContactAdapter);
	 
	 		 lv.setAdapter(mergeadapter);			
		} else {
			// With empty text, the full list is restored only if another adapter is showing. On
			// the first call from onBinded the adapter is null, which fails instanceof, so sca is
			// installed. The follow-up query is closed unread, as in onResume.
			if ((lv.getAdapter() instanceof ContactCursorAdapter)==false) {
				 lv.setAdapter(sca);
				 getContentResolver().query(ContactsProvider.CONTACT_URI, null, null, null, null).close();
			}
		}
	}	
	

	/**
	 * Binds device contacts from ContactAPI cursors to the shared row layout and marks each tag as
	 * local. Device rows never show presence, chat or SMS capability, and they are never in the
	 * list.
	 */
	private class LocalContactCursorAdapter extends CursorAdapter
	{
	    private final  LayoutInflater mInflater;
		public LocalContactCursorAdapter(Context context, Cursor cursor)
		{
			super(context, cursor);
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// Each child view is looked up once and kept in the tag, so bindView needs no further
			// lookups.
			View view = mInflater.inflate(R.layout.contact_list_listview_row, parent, false);

			ViewTag tag = new ViewTag();
			tag.name = (TextView) view.findViewById(R.id.contact_row_name);
			tag.note = (TextView) view.findViewById(R.id.contact_row_note);
			tag.presence = (TextView) view.findViewById(R.id.contact_row_presence_text);
			tag.availability = (ImageView) view.findViewById(R.id.contact_row_status_avail_image);
			tag.incall = (ImageView) view.findViewById(R.id.contact_row_status_incall_image);
			tag.chat = (ImageView) view.findViewById(R.id.contact_row_status_chat_image);
			tag.photo = (ImageView) view.findViewById(R.id.contact_row_photo);
			
			view.setTag(tag);

			return view;
		}

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
			ViewTag holder = (ViewTag) view.getTag();						
			holder.name.setText(cursor.getString(cursor.getColumnIndex("display_name")));
			holder.availability.setVisibility(View.GONE);
			holder.incall.setVisibility(View.INVISIBLE);
			holder.chat.setVisibility(View.INVISIBLE);
			holder.note.setText("");
			holder.presence.setText("");
			holder.photo.setImageDrawable(fakePhoto);
			// The photo view's tag is the row's _id. SetLocalContactImageTask compares it on
			// completion, so a recycled view does not get another contact's photo.
			holder.photo.setTag(cursor.getString(cursor.getColumnIndex("_id")));
			
			if (imageCache.containsKey(cursor.getString(cursor.getColumnIndex("_id")))) {	
				Drawable d = imageCache.get(cursor.getString(cursor.getColumnIndex("_id")));
				holder.photo.setImageDrawable(d);							
			} else {
				holder.photo.setImageDrawable(fakePhoto);
				new SetLocalContactImageTask().execute(holder.photo);
			}
			
			holder.cap_chat = false;
			holder.cap_sms = false;
			holder.id = cursor.getString(cursor.getColumnIndex("_id"));
			holder.inlist = false;
			holder.type = "local";
			
			// Pass the lookup key to the details intent when the cursor has one
			if (cursor.getColumnIndex("lookup") != -1) {
				holder.lookup = cursor.getString(cursor.getColumnIndex("lookup"));			
			} else {
				holder.lookup = "";
			}

			holder.preferred_number = null;
			// pnumber is optional in this cursor. A missing column or a null value leaves
			// preferred_number null, and the call key then opens the number dialog.
			if (cursor.getColumnIndex("pnumber") != -1 && !cursor.isNull(cursor.getColumnIndex("pnumber"))) {
				holder.preferred_number = cursor.getString(cursor.getColumnIndex("pnumber"));
			}
		}
	}


	/**
	 * Binds server contacts from ContactsProvider rows: name, note, presence activity,
	 * availability, call and chat icons, and the capability flags the context menu reads.
	 */
	private class ContactCursorAdapter extends CursorAdapter
	{
	    private final  LayoutInflater mInflater;
		public ContactCursorAdapter(Context context, Cursor cursor)
		{
			super(context, cursor);
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View view = mInflater.inflate(R.layout.contact_list_listview_row, parent, false);

			ViewTag tag = new ViewTag();
			tag.name = (TextView) view.findViewById(R.id.contact_row_name);
			tag.note = (TextView) view.findViewById(R.id.contact_row_note);
			tag.presence = (TextView) view.findViewById(R.id.contact_row_presence_text);
			tag.availability = (ImageView) view.findViewById(R.id.contact_row_status_avail_image);
			tag.incall = (ImageView) view.findViewById(R.id.contact_row_status_incall_image);
			tag.chat = (ImageView) view.findViewById(R.id.contact_row_status_chat_image);
			tag.photo = (ImageView) view.findViewById(R.id.contact_row_photo);

			view.setTag(tag);
			bindView(view, context, cursor);
			
			return view;
		}

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
			ViewTag holder = (ViewTag) view.getTag();
			
			holder.id = cursor.getString(cursor.getColumnIndex("id"));
			holder.type = cursor.getString(cursor.getColumnIndex("type"));
			
			// Tagging the photo with the id is how SetImageTask learns which photo to load.
			holder.photo.setTag(holder.id);
			
			/*
			 * if image is not found in cache try to load scaled version...
			 */
			if (imageCache.containsKey(holder.id)==false) {
				// A missing photo clears the view and starts a load. The task fills imageCache and
				// notifies sca, and a later bind of this row takes the cached branch.
				Logger.log("evrizo.debug", "imageCache does not have "+holder.id);				
				holder.photo.setImageDrawable(null);
				new SetImageTask().execute(holder.photo);
			} else {
				// check that user is not flinging.. if is no images are changed.
				if (flinging == false) {
					Drawable d = imageCache.get(holder.id);
					holder.photo.setImageDrawable(d);
					
				} else {
					holder.photo.setImageDrawable(null);
				}
			}
			
			/* 
			 * Set contact name to correct views
			 */
			String first = cursor.getString(cursor.getColumnIndex("fname"));
			// Null parts become empty strings. Example: fname null and lname Smith shows " Smith"
			// with a leading space.
			String last = cursor.getString(cursor.getColumnIndex("lname"));
			if (first == null) {
				first = "";
			}
			if (last == null) {
				last = "";
			}						
			holder.name.setText(first+" "+last);
			
			/*
			 *  Set user's extra status note
			 */
			holder.note.setText(cursor.getString(cursor.getColumnIndex("note")));
			
			/*
			 * Personal contacts show no presence activity
			 */
			if ("PERSONAL".equals(holder.type) == false) {
				// act_id maps to a service activity whose name is the presence text. An unknown
				// id, a null name or an IllegalActivityIdException all leave the text blank.
				try {
					String act = cursor.getString(cursor.getColumnIndex("act_id"));
					if (EvrizoServiceHelper.get().getActivityFromId(act) != null) {
						String actname = EvrizoServiceHelper.get().getActivityFromId(act).getName();
						if (actname != null) {
							holder.presence.setText(actname);
						} else {
							holder.presence.setText("");
						}
					} else {
						holder.presence.setText("");
					}
				} catch (IllegalActivityIdException e) {
					holder.presence.setText("");
				}
			} else {
				holder.presence.setText("");
			}
			/*
			 * Set drawable status images, this is a bit complex as we need to determine proper state
			 */
			if ("1".equals(cursor.getString(cursor.getColumnIndex("avail")))) {

				// avail 1 selects the green pair and avail 0 the red pair; act_exp picks within
				// the pair. never gives the plain available or busy icon, and any other non-empty
				// value gives the clock icon. Example: avail 0 with a non-empty expiry shows
				// timedout. Any other avail hides the icon.
				if (cursor.getString(cursor.getColumnIndex("act_exp")).equals("never")) {
					holder.availability.setBackgroundDrawable(available);
					holder.availability.setVisibility(View.VISIBLE);
				} else if (cursor.getString(cursor.getColumnIndex("act_exp")).length()>0) {
					holder.availability.setBackgroundDrawable(timed);
					holder.availability.setVisibility(View.VISIBLE);
				}

			} else if ("0".equals(cursor.getString(cursor.getColumnIndex("avail")))) {

				if (cursor.getString(cursor.getColumnIndex("act_exp")).equals("never")) {
					holder.availability.setBackgroundDrawable(busy);
					holder.availability.setVisibility(View.VISIBLE);
				} else if (cursor.getString(cursor.getColumnIndex("act_exp")).length()>0) {
					holder.availability.setBackgroundDrawable(timedout);
					holder.availability.setVisibility(View.VISIBLE);
				}

			} else {
				holder.availability.setVisibility(View.GONE);				
			}

			if ("1".equals(cursor.getString(cursor.getColumnIndex("incall")))) {
				holder.incall.setBackgroundDrawable(incall);
				holder.incall.setVisibility(View.VISIBLE);
			} else {
				holder.incall.setVisibility(View.INVISIBLE);
			}


			// caps is matched by substring. MESSAGE enables chat and its icon, which shows the
			// idle icon when idle is 1 and the chattable icon otherwise.
			if (cursor.isNull(cursor.getColumnIndex("caps"))==false && cursor.getString(cursor.getColumnIndex("caps")).contains("MESSAGE")) {				
				holder.cap_chat = true;

				if (cursor.isNull(cursor.getColumnIndex("idle"))==false && (cursor.getInt(cursor.getColumnIndex("idle"))==1)) {
					holder.chat.setImageDrawable(away);
				} else {
					holder.chat.setImageDrawable(chattable);
				}
				holder.chat.setVisibility(View.VISIBLE);
			} else {
				holder.cap_chat = false;
				holder.chat.setVisibility(View.INVISIBLE);
			}
			if (cursor.isNull(cursor.getColumnIndex("caps"))==false  && cursor.getString(cursor.getColumnIndex("caps")).contains("SMS")) {				
				holder.cap_sms = true;
			} else {
				holder.cap_sms = false;
			}	

			// inlist 1 makes the context menu offer remove instead of add.
			if (cursor.isNull(cursor.getColumnIndex("inlist"))==false && (cursor.getInt(cursor.getColumnIndex("inlist")))==1) {					
				holder.inlist = true;
			} else {
				holder.inlist = false;
			}

			holder.preferred_number = null;
			// Unlike in the local adapter, pnumber is read here without first checking that the
			// column exists; only a null value is tested.
			if (!cursor.isNull(cursor.getColumnIndex("pnumber"))) {
				holder.preferred_number = cursor.getString(cursor.getColumnIndex("pnumber"));
			}
		}
	}

	/**
	 * The work is posted with runOnUiThread because it touches views and starts activities.
	 */
	@Override
	public void onBinded() {
		runOnUiThread(new Runnable() {
			public void run() {
				if (Log.isLoggable("mobileplusui", Log.DEBUG))
					Log.d(TAG, "onBinded()");
				EvrizoServiceHelper.get().addServiceListener(ContactsActivity.this);
				// Without an initial configuration, the screen hands over to NotConfiguredActivity
				// and finishes. With one, startSearch installs the list and then the last query is
				// restored; that setText goes through the text watcher, which opens the panel and
				// queues a search.
				if (MobileConfig.get().hasInitialConfig()) {					
					startSearch();

					// Restore last search query
					String lastSearch = EvrizoServiceHelper.get().getLastSearchQuery();
					if (lastSearch != null && lastSearch.equals("") == false) {
						ContactsActivity.this.search.setText(lastSearch);
						// The cursor is placed after the restored text.
						ContactsActivity.this.search.setSelection(lastSearch.length());
					}

				} else {
					startActivity(new Intent(ContactsActivity.this, NotConfiguredActivity.class));
					finish();
				}
			}
		});
	}


	public void onServiceDestroyed() {}
	/**
	 * The not-configured dialog leads on to NotConfiguredActivity.
	 */
	public void onUnconfigured() {
		runOnUiThread(new Runnable() {
			public void run() {
				showDialog(DIALOG_NOT_CONFIGURED);

			}
		});
	}


	/**
	 * The cursor is closed unread; only the provider query matters, as in onResume.
	 */
	public void onUserConfigUpdated() {
		runOnUiThread(new Runnable() {
			public void run() {
				Cursor c = getContentResolver().query(ContactsProvider.CONTACT_URI, null, null, null, null);
				c.close();
			}
		});
	}
	public void onUserConfigUpdateFailed(final Bundle data) {
		runOnUiThread(new Runnable() {
			public void run() {
				// Code 403 picks the not-configured dialog. A null bundle or any other code,
				// including a missing code that getInt reads as 0, picks the retry dialog.
				showDialog(data != null && data.getInt("code") == 403 ? DIALOG_NOT_CONFIGURED : DIALOG_USER_CONFIG_ERROR);
			}
		});
	}


	/**
	 * Per-row holder: the child views found in newView, plus the contact data that the click,
	 * context menu and call-key handlers read back from the row. type is local for device rows and
	 * the provider's type column for server rows.
	 */
	private class ViewTag {
		public TextView presence;
		public TextView name;
		public ImageView availability;
		public ImageView chat;
		public ImageView incall;
		public TextView note;
		public ImageView photo;
		public boolean cap_chat;
		public boolean cap_sms;
		public String id;
		public String lookup;
		public boolean inlist;
		public String type;
		public String preferred_number;
	}

	/**
	 * Loads and resizes a device contact photo off the UI thread; the id comes from the ImageView
	 * tag set in bindView.
	 */
	private class SetLocalContactImageTask extends AsyncTask<ImageView, Void, Drawable> {
		private ImageView iv;
		private String id;		

		@Override
		protected Drawable doInBackground(ImageView... params) {
			iv = params[0];
			// The id is read from the tag when the task starts. onPostExecute compares it with the
			// tag at that point, so a view rebound in the meantime keeps its new contact's image,
			// and this photo only goes into the cache.
			id = (String) iv.getTag();
			
			return Util.resizeImage(ContactAPI.getAPI().getContactPhoto(ContactsActivity.this.getApplicationContext(), id), getResources().getDimensionPixelSize(R.dimen.contact_photo_width), -1);
			
			
		}

		protected void onPostExecute(Drawable d) {
			// A null photo is not cached, so the row keeps fakePhoto and a later bind tries again.
			if (d != null) {
				if (id.equals(iv.getTag())) {
					iv.setImageDrawable(d);
				}
				imageCache.put(id, d);
			}
			
		}
	}

	/**
	 * Loads a server contact photo from the provider's image rows by id and scales it. The result
	 * goes only to the cache; it is never drawn into the passed view.
	 */
	private class SetImageTask extends AsyncTask<ImageView, Void, Drawable> {
		private ImageView iv;
		private String id;		

		@Override
		protected Drawable doInBackground(ImageView... params) {
			iv = params[0];
			id = (String) iv.getTag();
			Cursor c = null;

			try {
				c = getApplicationContext().getContentResolver().query(Uri.withAppendedPath(ContactsProvider.IMAGE_URI, id), null, null, null, null);
				// Only the data blob of the first row is used; no rows means no photo.
				if (c.getCount()>0) {
					c.moveToFirst();
					byte[] blob = c.getBlob(c.getColumnIndex("data"));

					DisplayMetrics dm = new DisplayMetrics();
					// Display density goes to scaleContactImage together with the target width.
					ContactsActivity.this.getWindowManager().getDefaultDisplay().getMetrics(dm);
			
					return Util.scaleContactImage(blob, getResources().getDimensionPixelSize(R.dimen.contact_photo_width), dm.densityDpi);
				} else {
					// no photo
					return null;
				}
			} finally {
				// finally closes the cursor on every path, including both returns.
				if (c!=null)
					c.close();
			}
		}

		protected void onPostExecute(Drawable d) {
			if (d != null) {
				// The photo is cached and sca is asked to rebind; this view is not touched. During
				// a fling the refresh is skipped, and the scroll listener applies cached photos
				// once scrolling settles.
				imageCache.put(id, d);

				// check that user does not fling...
				if (flinging == false) {
					sca.notifyDataSetChanged();
				}
			}
		}
	}


	/**
	 * Holder for the detail_row views used by PhoneNumberCursorAdapter.
	 */
	private class DetailViewTag {
		TextView text1;
		TextView text2;
		ImageView secondaryActionButton;
	}

	/**
	 * Lists a contact's numbers, each labelled by its type, with a button that calls or texts
	 * depending on sms.
	 */
	private class PhoneNumberCursorAdapter extends CursorAdapter {
	    private final  LayoutInflater mInflater;
		private boolean sms;
		/**
		 * Label prefix: the call string plus a space in call mode, and empty in SMS mode.
		 */
		private String call = "";
	    
	    /**
	     * Label strings are read when the adapter is built, from the enclosing Activity's
	     * resources.
	     */
	    private final String cell = getResources().getString(R.string.detail_cell_title);
	    private final String home = getResources().getString(R.string.detail_home_title);
	    private final String fax = getResources().getString(R.string.detail_fax_title);
	    private final String work = getResources().getString(R.string.detail_work_title);
	    private final String other = getResources().getString(R.string.detail_other_title);
		
		public PhoneNumberCursorAdapter(Context context, Cursor cursor, boolean sms) {
			super(context, cursor);
			mInflater = LayoutInflater.from(context);
			this.sms = sms;
			if (sms==false) {
				call = getResources().getString(R.string.detail_call)+" ";
			}
		}

		@Override
		public void bindView(View v, Context context, Cursor cursor) {
			final DetailViewTag holder = (DetailViewTag) v.getTag();
			
			final String type = cursor.getString(cursor.getColumnIndex("data2"));
			final String number = cursor.getString(cursor.getColumnIndex("data1"));

			// The data2 label is matched by substring in a fixed order, so the first of cell,
			// home, fax and work found wins, and anything else becomes other. Example: call mode
			// with data2 home shows the call prefix followed by the home title.
			if (type.contains("cell")) {
				holder.text1.setText(call+cell);
			} else if (type.contains("home")) {
				holder.text1.setText(call+home);
			} else if (type.contains("fax")) {
				holder.text1.setText(call+fax);
			} else if (type.contains("work")) {
				holder.text1.setText(call+work);
			} else {
				holder.text1.setText(call+other);
			}
			
			holder.text2.setText(number);
			
			// A new listener is set on every bind because recycled rows show different numbers;
			// number is captured from this bind.
			if (sms == false) {
				holder.secondaryActionButton.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {
						// Same callback-or-direct choice as the call key: callback only when the
						// setup is not direct and a network is connected.
						String cs = MobileConfig.get().getValue(MobileConfig.Keys.CallSetup, "direct");
						ConnectivityManager cManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
						NetworkInfo info = cManager.getActiveNetworkInfo();
						Intent intent;
						
						if (!(cs.equals("direct")) && info != null && info.isConnected()) {
							intent = new Intent(ContactsActivity.this, CallbackCallActivity.class);
							intent.putExtra("number", number);
						} else {
							if (Log.isLoggable("mobileplusui", Log.WARN) && !cs.equals("direct") && (info == null || !info.isConnected())) {
								Log.w(TAG, "Calling direct because we have no network connection.");
							}
							intent = new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", number, null));
						}
						
						ContactsActivity.this.startActivity(intent);							
					}
				});
			} else {					
				holder.secondaryActionButton.setOnClickListener(new View.OnClickListener() {					
					public void onClick(View v) {
						// SMS mode opens a messaging app addressed to the number through
						// ACTION_SENDTO.
						startActivity(new Intent(Intent.ACTION_SENDTO,
								Uri.fromParts("smsto", 
										number, null)));
						
					}
				});
			}
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			final View view = mInflater.inflate(R.layout.detail_row, parent, false);
			
			final DetailViewTag tag = new DetailViewTag();
			tag.text1 = (TextView) view.findViewById(R.id.text1);
			tag.text2 = (TextView) view.findViewById(R.id.text2);
			tag.secondaryActionButton = (ImageView) view.findViewById(R.id.second_action_button);
			
			// The icon is set once per created view, since sms stays fixed for the adapter's life.
			if (sms == false) {
				tag.secondaryActionButton.setImageResource(R.drawable.badge_action_call);				
			} else {
				tag.secondaryActionButton.setImageResource(R.drawable.sym_action_sms);
			}
			
			// The row's first divider is hidden in these number lists.
			view.findViewById(R.id.divider1).setVisibility(View.GONE);
			view.setTag(tag);
			return view;
		}

	}
}
