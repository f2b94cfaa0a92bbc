/*
 * Displays the signed-in user's own presence entries and detail fields in a list under a header
 * with name, photo and two fields, and lets the user change the activity (with an optional end
 * time), the role or the note through dialogs. Cursors from ContactsProvider feed the list
 * adapter, and content observers requery or redraw the header when the provider reports changes.
 * Dialog choices are posted as messages to messageHandler, which turns them into an
 * update_presence intent started as a service. Sync-state and HTTP error broadcasts, received only
 * between onResume and onPause, show or hide an animated info bar through the same handler.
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
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.text.InputType;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.evrizo.mobile.android.Broadcast;
import com.evrizo.mobile.android.IllegalActivityIdException;
import com.evrizo.mobile.android.IllegalRoleIdException;
import com.evrizo.mobile.android.MobileConfig;
import com.evrizo.mobile.android.NotificationHandler;
import com.evrizo.mobile.android.R;
import com.evrizo.mobile.android.Role;
import com.evrizo.mobile.android.EvrizoService;
import com.evrizo.mobile.android.EvrizoServiceHelper;
import com.evrizo.mobile.android.UserActivity;
import com.evrizo.mobile.android.Util;
import com.evrizo.mobile.android.providers.ContactsProvider;
import com.evrizo.mobile.android.sql.ContactRecord;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;

public class PersonalPresenceActivity extends Activity implements
		DatePicker.OnDateChangedListener, TimePicker.OnTimeChangedListener {

	/**
	 * Ids for Android's managed dialogs: onCreateDialog builds each dialog once, and
	 * onPrepareDialog refreshes it before every showing.
	 */
	protected static final int DIALOG_SET_ROLE = 0;
	protected static final int DIALOG_SET_ACTIVITY = 1;
	protected static final int DIALOG_SET_TIMED = 2;
	protected static final int DIALOG_ENTER_NOTE = 3;

	/**
	 * Values for msg.arg1, chosen so they do not collide with the MSG_SET_* values that share the
	 * same handler switch.
	 */
	private static final int MSG_SHOW_PROGRESS = 4;
	private static final int MSG_HIDE_PROGRESS = 5;

	/**
	 * Each value is stored in both msg.arg1 and msg.what: the handler dispatches on arg1, while
	 * sendSetPresenceIntent picks the intent extra by what, so a message with only one of them set
	 * would go wrong.
	 */
	private static final int MSG_SET_ACTIVITY = 0;
	private static final int MSG_SET_NOTE = 3;
	private static final int MSG_SET_ROLE = 2;

	private View header;
	private Cursor contactVcardData;
	private Cursor presencedata;

	private static final int CONTEXT_MENU_COPY_ACTION_ID = 100;

	private static final String CONTEXT_MENU_INTENT_TEXT_TO_COPY = "textToCopy";

	private Dialog setTimedDialog;

	/**
	 * Holds the end date and time chosen in the timed dialog; the picker listeners write into it,
	 * and sendSetPresenceIntent reads it when setTime is true.
	 */
	private Calendar currentTimeDatePickerValues = Calendar.getInstance();

	/** Reloads the header on image changes; unregistered in onDestroy. */
	private ContentObserver imageObserver;

	/**
	 * True only while the "set end" radio button is chosen; it decides whether set_timed carries a
	 * UTC date or "never".
	 */
	private boolean setTime;

	/**
	 * Maps PRESENCE_SYNC_STATE broadcasts to the info bar; intents without a "state" extra are
	 * ignored.
	 */
	private BroadcastReceiver syncStateReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			if (intent.hasExtra("state")) {
				int state = intent.getIntExtra("state", -1);
				switch (state) {
				case Broadcast.STATE_IN_PROGRESS:
					showProgress(R.string.info_updating);
					break;
				case Broadcast.STATE_SUCCEEDED:
					hideProgress();
					break;
				// On failure, notifying both URIs makes the registered cursor observers requery or
				// redraw, so the list falls back to the provider's current data.
				case Broadcast.STATE_FAILED:
					// tell the data provider to refresh
					getContentResolver().notifyChange(
							ContactsProvider.PERSONAL_PRESENCE_URI, null);
					getContentResolver().notifyChange(
							ContactsProvider.PERSONAL_DETAILS_URI, null);

					hideProgress();
					break;
				default:
					hideProgress();
					break;
				}
			}

		}

	};
	protected UserActivity userActivity;
	/**
	 * Created on the main thread, so every message it handles, including the delayed progress
	 * messages and the content observer callbacks, runs on the UI thread.
	 */
	private Handler messageHandler = new Handler() {
		public void handleMessage(Message msg) {
			// Dispatches on arg1; the three presence cases all go to sendSetPresenceIntent, which
			// tells them apart by msg.what.
			switch (msg.arg1) {
			case MSG_SET_ACTIVITY:
				sendSetPresenceIntent(msg);
				break;
			case MSG_SET_ROLE:
				sendSetPresenceIntent(msg);
				break;
			case MSG_SET_NOTE:
				sendSetPresenceIntent(msg);
				break;
			// Sets the info bar text, and if the bar is hidden, makes it visible and slides it
			// down from one bar height above its place over 300 ms.
			case MSG_SHOW_PROGRESS:
				((TextView) findViewById(R.id.infobar_message))
						.setText((String) msg.obj);
				final RelativeLayout v = (RelativeLayout) findViewById(R.id.infobar);
				if (!v.isShown()) {
					v.setVisibility(View.VISIBLE);
					TranslateAnimation anim = new TranslateAnimation(0, 0,
							-v.getLayoutParams().height, 0);
					if (anim != null) {
						anim.setDuration(300);
						anim.setInterpolator(new AccelerateInterpolator(1.0f));
						v.startAnimation(anim);
					}
				}

				break;
			// Slides the visible bar up by its own height over 300 ms and sets it to GONE only
			// when the animation ends, so the slide stays visible.
			case MSG_HIDE_PROGRESS:
				final RelativeLayout v2 = (RelativeLayout) findViewById(R.id.infobar);
				if (v2.isShown()) {
					TranslateAnimation anim2 = new TranslateAnimation(0, 0, 0,
							-v2.getLayoutParams().height);
					anim2.setAnimationListener(new Animation.AnimationListener() {
						public void onAnimationEnd(Animation animation) {
							v2.setVisibility(View.GONE);
						}

						public void onAnimationRepeat(Animation animation) {
						}

						public void onAnimationStart(Animation animation) {
						}
					});
					if (anim2 != null) {
						anim2.setDuration(300);
						anim2.setInterpolator(new AccelerateInterpolator(1.0f));
						v2.startAnimation(anim2);
					}
				}
				break;
			}
		}

	};

	/**
	 * Backing lists for the two dialog adapters; they are cleared and refilled in place so that
	 * the adapters, which were built on these same list objects, see the new items.
	 */
	private ArrayList<AdapterListItem> userActivityListItemObjects = new ArrayList<AdapterListItem>();

	private ArrayList<AdapterListItem> userRoleListItemObjects = new ArrayList<AdapterListItem>();

	private UserListAdapter userActivityAdapter = null;

	private UserListAdapter userRoleAdapter = null;

	/**
	 * Hides the info bar whenever an HTTP_ERROR broadcast arrives, so a failed request does not
	 * leave the bar showing.
	 */
	private BroadcastReceiver networkErrorReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {

			runOnUiThread(new Runnable() {
				public void run() {
					hideProgress();
				}
			});
		}
	};

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Sets up two provider cursors with observers, the list header, item clicks and the
		// context menu, then fills the header once.
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.presence);

		// query db for contact
		contactVcardData = getContentResolver().query(
				ContactsProvider.PERSONAL_DETAILS_URI, null,
				"cid = ? OR cid IS NULL",
				new String[] { MobileConfig.get().getUserId() }, null);

		// A change to the personal details data redraws the header; the list itself is fed by the
		// same cursor through the adapter.
		contactVcardData
				.registerContentObserver(new ContentObserver(messageHandler) {

					@Override
					public void onChange(boolean selfChange) {
						popuplateHeader();
					}
				});

		// Registered with notifyForDescendants set to true, so a change to any URI below
		// IMAGE_URI, such as one with a user id appended, also reloads the header photo.
		getContentResolver().registerContentObserver(
				ContactsProvider.IMAGE_URI, true,
				imageObserver = new ContentObserver(messageHandler) {
					@Override
					public void onChange(boolean selfChange) {
						popuplateHeader();
					}
				});

		// The presence cursor is used only for lookups by setPresenceCursorAt; it is not shown in
		// the list directly.
		presencedata = getContentResolver().query(
				ContactsProvider.PERSONAL_PRESENCE_URI, null, null, null, null);

		// When presence data changes, the cursor is requeried and the info bar is hidden, since
		// the change means an update has arrived.
		presencedata.registerContentObserver(new ContentObserver(messageHandler) {

			@Override
			public void onChange(boolean selfChange) {
				/* we see the updated presence data requery the cursor */
				presencedata.requery();
				hideProgress();
			}
		});

		// Managed cursors are deactivated, requeried and closed by the activity along with its
		// lifecycle.
		this.startManagingCursor(presencedata);
		this.startManagingCursor(contactVcardData);

		// The header is inflated without a parent and added to the list before the adapter is set.
		header = LayoutInflater.from(getApplicationContext()).inflate(
				R.layout.details_header2, null);

		// A placeholder photo is shown at first; SetImageTask replaces it when a stored image
		// exists.
		Drawable image = Util.loadBitmap(
				getApplicationContext(),
				R.drawable.contact_detail_photo_big,
				getResources()
						.getDimensionPixelSize(R.dimen.presence_photo_width),
				-1);

		ImageView iv = (ImageView) header
				.findViewById(R.id.detail_header_photo);
		if (iv != null && image != null) {
			iv.setImageDrawable(image);
			iv.setScaleType(ImageView.ScaleType.CENTER);
		}

		ListView lv = (ListView) findViewById(android.R.id.list);
		lv.addHeaderView(header);

		// Clicks are routed by the ViewTag type of the row: the activity, role and note rows each
		// open their own dialog, and the field rows open nothing.
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				try {
					// The header view carries no ViewTag, so clicking it throws the
					// NullPointerException caught below and nothing happens.
					ViewTag tag = (ViewTag) view.getTag();
					// the row type decides which dialog is opened
					switch (tag.type) {
					case ContactRecord.DATA_TYPE_PRESENCE_ACTIVITY:
						showDialog(DIALOG_SET_ACTIVITY);
						break;
					case ContactRecord.DATA_TYPE_PRESENCE_ROLE:
						showDialog(DIALOG_SET_ROLE);
						break;
					case ContactRecord.DATA_TYPE_PRESENCE_NOTE:
						showDialog(DIALOG_ENTER_NOTE);
						break;

					}

				} catch (NullPointerException e) {
				}
			}

		});
		lv.setAdapter(new VcardDataCursorAdapter(this, contactVcardData));
		this.registerForContextMenu(lv);

		popuplateHeader();

	}

	/**
	 * Receivers are registered here and unregistered in onPause; the two calls must stay paired,
	 * because unregistering a receiver that is not registered throws IllegalArgumentException.
	 */
	protected void onResume() {

		// listen for broadcast intents
		registerReceiver(networkErrorReceiver, new IntentFilter(
				"HTTP_ERROR"));

		registerReceiver(syncStateReceiver, new IntentFilter(
				"PRESENCE_SYNC_STATE"));

		// Both query results are closed at once without being read, so these calls serve only
		// whatever the provider does when it is queried.
		getContentResolver().query(
				ContactsProvider.PERSONAL_DETAILS_URI,
				null,
				"cid = ? OR cid IS NULL",
				new String[] { MobileConfig.get().getUserId() }, null).close();
		getContentResolver().query(
				ContactsProvider.PERSONAL_PRESENCE_URI, null, null, null, null)
				.close();

		// Opening the screen clears the presence notification.
		NotificationHandler.get(getApplicationContext()).removeNotification(NotificationHandler.NOTIFICATION_ID_PRESENCE);

		super.onResume();

	}

	protected void onStart() {
		super.onStart();

	}

	/**
	 * Unregister listening to events.
	 */
	protected void onPause() {
		// The hide message is posted with the same 400 ms delay as a show message, so a pending
		// show posted earlier still runs first and the bar ends up hidden.
		hideProgress();
		unregisterReceiver(syncStateReceiver);

		unregisterReceiver(networkErrorReceiver);
		super.onPause();
	}

	protected void onStop() {
		super.onStop();
		hideProgress();
	}

	/**
	 * Calendar.MONTH and DatePicker months are both zero-based, so monthOfYear is stored as given;
	 * the dialog title then shows the chosen date and time.
	 */
	public void onDateChanged(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		currentTimeDatePickerValues.set(Calendar.YEAR, year);
		currentTimeDatePickerValues.set(Calendar.MONTH, monthOfYear);
		currentTimeDatePickerValues.set(Calendar.DAY_OF_MONTH, dayOfMonth);

		setTimedDialog.setTitle(Util.dateToLocalizedString(
				currentTimeDatePickerValues.getTime(),
				PersonalPresenceActivity.this));
	}

	public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
		currentTimeDatePickerValues.set(Calendar.HOUR_OF_DAY, hourOfDay);
		currentTimeDatePickerValues.set(Calendar.MINUTE, minute);

		setTimedDialog.setTitle(Util.dateToLocalizedString(
				currentTimeDatePickerValues.getTime(),
				PersonalPresenceActivity.this));
	}

	/**
	 * Only the image observer is registered on the resolver itself; the cursor observers go with
	 * their cursors.
	 */
	protected void onDestroy() {
		getContentResolver().unregisterContentObserver(imageObserver);
		super.onDestroy();
	}

	/**
	 * Adds a copy entry only for list rows whose second text view has text, for example "Busy"
	 * under the activity row.
	 */
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menuInfo instanceof AdapterView.AdapterContextMenuInfo) {

			// create the context menu option depending on which view was
			// clicked
			AdapterView.AdapterContextMenuInfo mi = (AdapterView.AdapterContextMenuInfo) menuInfo;
			View selected = mi.targetView;

			// The tag may be null for rows without a ViewTag, such as the header.
			ViewTag tag = (ViewTag) selected.getTag();

			// if the row has text that can be copied
			if (tag != null && tag.text2 != null
					&& tag.text2.getText().length() != 0) {

				MenuItem menuItem = menu.add(Menu.NONE,
						CONTEXT_MENU_COPY_ACTION_ID, Menu.NONE,
						getString(R.string.context_menu_copy_string, tag.text2
								.getText()));
				
				// The intent is used only to carry the text; onContextItemSelected reads it back
				// from the menu item and returns true.
				Intent intent = new Intent(this, EvrizoService.class);
				intent.putExtra(CONTEXT_MENU_INTENT_TEXT_TO_COPY, tag.text2
						.getText());

				menuItem.setIntent(intent);

			}
		}
	}

	/**
	 * Puts the carried text on the clipboard, and returns true for every item, so no later handler
	 * processes the selection.
	 */
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		case CONTEXT_MENU_COPY_ACTION_ID:
			String s = item.getIntent().getStringExtra(
					CONTEXT_MENU_INTENT_TEXT_TO_COPY);

			ClipboardManager mgr = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
			mgr.setText(s);

			break;

		default:
			break;

		}
		return true;
	}

	/**
	 * Clearing the menu each time it is prepared means no options menu items are ever shown.
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.clear();

		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Builds each dialog the first time it is shown; the contents that change between showings are
	 * refreshed in onPrepareDialog.
	 */
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder = null;
		Dialog dialog = null;

		switch (id) {
		case DIALOG_SET_ROLE:

			updateUserRoleList();

			// The adapter is created once over userRoleListItemObjects and later refreshed with
			// notifyDataSetChanged.
			if (userRoleAdapter == null) {
				userRoleAdapter = new UserListAdapter(this,
						android.R.layout.select_dialog_item,
						userRoleListItemObjects);
			}

			builder = new AlertDialog.Builder(this)
					.setTitle(R.string.dialog_set_role_title).setAdapter(
							userRoleAdapter,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int item) {
									// The role id is looked up by the clicked position, which
									// matches the adapter's order because both use the same list.
									Message msg = Message.obtain();
									msg.arg1 = MSG_SET_ROLE;
									msg.what = MSG_SET_ROLE;
									msg.obj = ((UserRoleListItem) userRoleListItemObjects.get(item)).role
											.getId();
									messageHandler.sendMessage(msg);
									dialog.dismiss();
								}
							});

			dialog = builder.create();

			break;
		case DIALOG_SET_ACTIVITY:

			updateUserActivityList();

			// Starts with no end time; a choice in the timed dialog can set it to true.
			setTime = false;

			if (userActivityAdapter == null) {
				userActivityAdapter = new UserListAdapter(this,
						android.R.layout.select_dialog_item,
						userActivityListItemObjects);
			}

			builder = new AlertDialog.Builder(this)
					.setTitle(R.string.dialog_set_activity).setAdapter(
							userActivityAdapter,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int item) {

									// The chosen activity is kept in a field because the timed
									// dialog opened next needs both its name and its id.
									userActivity = ((UserActivityListItem) userActivityListItemObjects
											.get(item)).ua;

									dialog.dismiss();

									showDialog(DIALOG_SET_TIMED);

								}
							});

			dialog = builder.create();

			break;
		case DIALOG_SET_TIMED:

			// The timed dialog has no builder buttons; its own OK button in the layout sends the
			// activity change.
			builder = new AlertDialog.Builder(this);

			builder.setTitle(R.string.dialog_set_end_time);

			final View view = LayoutInflater.from(this).inflate(
					R.layout.datetime, (ViewGroup) findViewById(R.id.LinearLayout01));

			TextView tv = (TextView) view.findViewById(R.id.TextView01);
			// Moves the presence cursor to the type 5 row before the dialog text is built; nothing
			// is read from the cursor here.
			setPresenceCursorAt(5);
			tv.setText(getString(R.string.dialog_set_end_time_message,
					userActivity.getName()));

			final RadioButton noend = (RadioButton) view
					.findViewById(R.id.RadioButton02);
			final RadioButton setend = (RadioButton) view
					.findViewById(R.id.RadioButton01);

			// set listener
			noend.setOnClickListener(new View.OnClickListener() {
				// "No end" hides the date and time pickers, unchecks the other button and restores
				// the plain title.
				public void onClick(View v) {
					setTime = false;
					setend.setChecked(false);

					view.findViewById(R.id.LinearLayout01).setVisibility(
							View.GONE);

					setTimedDialog.setTitle(R.string.dialog_set_end_time);
				}
			});

			// "Set end" shows the pickers and titles the dialog with the currently held end date
			// and time.
			setend.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					noend.setChecked(false);
					setTime = true;

					view.findViewById(R.id.LinearLayout01).setVisibility(
							View.VISIBLE);
					view.findViewById(R.id.TimePicker01).setSelected(true);

					setTimedDialog.setTitle(Util.dateToLocalizedString(
							currentTimeDatePickerValues.getTime(),
							PersonalPresenceActivity.this));
				}
			});

			builder.setView(view);

			Button bv = ((Button) view.findViewById(R.id.OkButton));
			bv.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					// Posts MSG_SET_ACTIVITY with the chosen activity id; setTime at that moment
					// decides the set_timed extra.
					Message msg = Message.obtain();
					msg.arg1 = MSG_SET_ACTIVITY;
					msg.what = MSG_SET_ACTIVITY;
					msg.obj = userActivity.getId();
					messageHandler.sendMessage(msg);

					setTimedDialog.dismiss();
				}
			});

			// Kept in a field as well, because the picker and radio button listeners change its
			// title.
			setTimedDialog = builder.create();
			dialog = setTimedDialog;

			break;
		case DIALOG_ENTER_NOTE:

			AlertDialog.Builder customBuilder = new AlertDialog.Builder(this);
			customBuilder
					.setTitle(getResources().getString(
							R.string.presence_note_tile));

			View editview = LayoutInflater.from(this).inflate(
					R.layout.edittext_with_clear_button, null);

			final EditText edit = (EditText) editview
					.findViewById(R.id.NoteEditText);
			edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);

			edit.setImeOptions(EditorInfo.IME_ACTION_DONE);

			// Fills the edit field with the note stored in data1 of the type 4 presence row, when
			// that column exists.
			setPresenceCursorAt(4);
			String note = null;

			if (presencedata
					.getColumnIndex("data1") != -1) {
				note = presencedata
						.getString(presencedata
								.getColumnIndex("data1"));
			}

			ImageView clearbutton = (ImageView) editview
					.findViewById(R.id.clearButtonImageView);
			clearbutton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					edit.setText("");

				}

			});

			if (note != null) {
				edit.setText(note);
			}

			customBuilder.setView(editview);
			customBuilder.setPositiveButton(getString(R.string.button_ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

							setPresenceCursorAt(4);
							String note = null;

							if (presencedata
									.getColumnIndex("data1") != -1) {
								note = presencedata
										.getString(presencedata
												.getColumnIndex("data1"));
							}

							String newNote = edit.getText().toString();

							// Sends a change only when the text differs from the stored note or no
							// note is stored; for example, stored "Out" and typed "Out" sends
							// nothing, while an empty text with no stored note is still sent.
							if (note == null || !note.equals(newNote)) {
								Message msg = Message.obtain();
								msg.arg1 = MSG_SET_NOTE;
								msg.what = MSG_SET_NOTE;
								msg.obj = newNote;
								messageHandler.sendMessage(msg);
							}

						}
					});
			customBuilder.setNegativeButton(getString(R.string.button_cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});


			dialog = customBuilder.create();

			break;
		default:
			dialog = null;
		}

		return dialog;
	}

	/**
	 * Called before every showing of a managed dialog, so lists, radio buttons and pickers are
	 * reset here rather than in onCreateDialog.
	 */
	public void onPrepareDialog(int id, Dialog dialog) {

		switch (id) {

		case DIALOG_SET_ROLE:

			// Rebuilds the role items in place, so the current role's check mark follows the
			// latest presence data.
			updateUserRoleList();
			userRoleAdapter.notifyDataSetChanged();

			break;
		case DIALOG_SET_ACTIVITY:

			updateUserActivityList();
			setTime = false;
			userActivityAdapter.notifyDataSetChanged();

			break;
		case DIALOG_SET_TIMED:

			dialog.findViewById(R.id.LinearLayout01).setVisibility(View.GONE);

			final RadioButton noend = (RadioButton) dialog
					.findViewById(R.id.RadioButton02);
			final RadioButton setend = (RadioButton) dialog
					.findViewById(R.id.RadioButton01);
			noend.setChecked(true);
			setend.setChecked(false);

			// The pickers and currentTimeDatePickerValues both start at the present moment, and
			// "no end" is checked again each time the dialog is shown.
			Calendar c = Calendar.getInstance();
			// The chosen end starts from the same date and time that the pickers show.
			currentTimeDatePickerValues.setTime(c.getTime());
			// init also registers this activity as the date listener.
			DatePicker dp = (DatePicker) dialog
					.findViewById(R.id.DatePicker01);
			dp.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c
					.get(Calendar.DAY_OF_MONTH), this);

			TimePicker tp = (TimePicker) dialog
					.findViewById(R.id.TimePicker01);
			tp.setCurrentHour(c.get(Calendar.HOUR_OF_DAY));
			tp.setCurrentMinute(c.get(Calendar.MINUTE));

			tp.setOnTimeChangedListener(this);
			tp.setIs24HourView(DateFormat
					.is24HourFormat(getApplicationContext()));

			// The end-time message is set again here because userActivity may be a different
			// activity than when the dialog was built.
			View view = dialog.findViewById(R.id.SetTime);

			TextView tv = (TextView) view.findViewById(R.id.TextView01);

			tv.setText(getString(R.string.dialog_set_end_time_message,
					userActivity.getName()));
			setTimedDialog.setTitle(R.string.dialog_set_end_time);

			break;
		case DIALOG_ENTER_NOTE:

			// Reloads the stored note on each showing and puts the caret at its end; for a note
			// "Out" the selection is at position 3.
			setPresenceCursorAt(4);
			EditText edit = (EditText) dialog.findViewById(R.id.NoteEditText);
			String note = null;

			if (presencedata
					.getColumnIndex("data1") != -1) {
				note = presencedata
						.getString(presencedata
								.getColumnIndex("data1"));
			}

			edit.setText(note);
			if (note != null) {
				edit.setSelection(note.length());
			}

			break;

		}
	}

	/**
	 * Starts loading the photo for the user id held in the image view's tag, sets the display
	 * name, and fills the two header fields from the first raw-data row of the given type for this
	 * user.
	 */
	private void popuplateHeader() {
		// popupate header
		ImageView imv = ((ImageView) header
				.findViewById(R.id.detail_header_photo));
		imv
				.setTag(MobileConfig.get().getUserId());

		// The photo loads on a background thread; the image view's tag carries the user id that
		// SetImageTask queries.
		new SetImageTask().execute(imv);

		TextView nameView = (TextView) header
				.findViewById(R.id.detail_header_name);
		if (nameView != null) {
			nameView.setText(MobileConfig.get().getValue(MobileConfig.Keys.UserDisplayName,
					""));
		}

		Cursor cursor = getContentResolver().query(
				ContactsProvider.RAW_DATA_URI,
				null,
				"type = 100 AND cid = ?",
				new String[] { MobileConfig.get().getUserId() }, null);

		// With no matching row, the header fields keep their previous text and visibility.
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();

			TextView headerField1 = (TextView) header
					.findViewById(R.id.detail_header_field1);
			if (headerField1 != null) {
				headerField1.setText(cursor.getString(cursor
						.getColumnIndex("data2")));

				headerField1.setVisibility(View.VISIBLE);
			}

			TextView headerField2 = (TextView) header
					.findViewById(R.id.detail_header_field2);
			if (headerField2 != null) {

				headerField2.setText(cursor.getString(cursor
						.getColumnIndex("data1")));

				headerField2.setVisibility(View.VISIBLE);

			}
		}
		cursor.close();

	}

	private void showProgress(int id) {
		showProgress(getResources().getString(id));
	}

	/**
	 * Posts the show message with a 400 ms delay; the handler does the view work on the UI thread.
	 */
	private void showProgress(String message) {

		Message msg = Message.obtain();

		msg.arg1 = PersonalPresenceActivity.MSG_SHOW_PROGRESS;
		msg.obj = message;

		messageHandler.sendMessageDelayed(msg, 400);

	}

	/**
	 * Posts with the same 400 ms delay as showProgress, so show and hide run in the order they
	 * were posted.
	 */
	private void hideProgress() {

		Message msg = Message.obtain();
		msg.arg1 = PersonalPresenceActivity.MSG_HIDE_PROGRESS;
		messageHandler.sendMessageDelayed(msg, 400);

	}

	/**
	 * Rebuilds the activity choices from the service helper, checking the one whose id matches
	 * data1 of the type 5 presence row and giving each a green or red icon from its availability.
	 */
	private void updateUserActivityList() {

		UserActivity currentActivity = new UserActivity();

		setPresenceCursorAt(5);
		currentActivity.setId(presencedata
				.getString(presencedata
						.getColumnIndex("data1")));

		Collection<UserActivity> uas = EvrizoServiceHelper.get()
				.getUserActivities();

		if (userActivityListItemObjects == null) {
			userActivityListItemObjects = new ArrayList<AdapterListItem>();

		} else {
			userActivityListItemObjects.clear();
		}

		// When no current id is stored or no activities are returned, the list is left empty.
		if (currentActivity != null && currentActivity.getId() != null
				&& uas != null) {

			for (UserActivity ua : uas) {

				UserActivityListItem item = new UserActivityListItem();
				item.ua = ua;
				if (currentActivity.getId().equals(ua.getId())) {
					item.checked = true;
				}
				if (ua.getAvailability()) {
					item.icon = R.drawable.ic_menu_presence_green;
				} else {
					item.icon = R.drawable.ic_menu_presence_red;
				}
				userActivityListItemObjects.add(item);
			}
		}
	}

	/**
	 * Rebuilds the role choices, checking the one whose id matches data1 of the type 6 presence
	 * row; roles get no icon, so icon stays 0 and no left drawable is drawn.
	 */
	private void updateUserRoleList() {

		Role currentRole = new Role();

		setPresenceCursorAt(6);
		currentRole.setId(presencedata
				.getString(presencedata
						.getColumnIndex("data1")));

		Collection<Role> roles = EvrizoServiceHelper.get().getUserRoles();

		if (userRoleListItemObjects == null) {
			userRoleListItemObjects = new ArrayList<AdapterListItem>();
		} else {
			userRoleListItemObjects.clear();
		}

		if (currentRole != null && currentRole.getId() != null) {

			for (Role role : roles) {

				UserRoleListItem item = new UserRoleListItem();
				item.role = role;
				if (currentRole.getId().equals(role.getId())) {
					item.checked = true;
				}

				userRoleListItemObjects.add(item);

			}
		}
	}

	/* this method sets the cursor position to the record with type datatype */
	private void setPresenceCursorAt(int contactRecordDatatype) {
		// Starting before the first row lets the loop test every row, including the first; if no
		// row matches, the loop ends with the cursor past the last row.
		presencedata.moveToPosition(-1);

		while (presencedata.moveToNext()
				&& !Integer.toString(contactRecordDatatype)
						.equals(
								presencedata
										.getString(presencedata
												.getColumnIndex("type")))) {
		}
	}

	/**
	 * Builds the update_presence intent from the message: the activity id with set_timed as a UTC
	 * date or "never", the role id, or the note text.
	 */
	private void sendSetPresenceIntent(Message msg) {
		Intent intent = new Intent("com.evrizo.mobile.android.provider.contactsprovider.update_presence");

		switch (msg.what) {
		case MSG_SET_ACTIVITY:
			intent.putExtra("set_act", (String) msg.obj);
			if (setTime) {
				intent.putExtra("set_timed", Util
						.dateToUtcString(currentTimeDatePickerValues.getTime()));
			} else {
				intent.putExtra("set_timed", "never");
			}
			break;
		case MSG_SET_ROLE:
			intent.putExtra("set_role", (String) msg.obj);
			break;
		case MSG_SET_NOTE:
			intent.putExtra("set_note", (String) msg.obj);
			break;
		}
		// Limiting the intent to this app's package makes startService resolve it only within this
		// app.
		intent.setPackage(getPackageName());
		startService(intent);
	}

	/**
	 * Per-row view holder for the list; type stores the row's data type so that clicks can choose
	 * a dialog.
	 */
	private class ViewTag {
		TextView text1;
		TextView text2;
		ImageView action_icon;
		ImageView presence_icon;
		ImageView second_action_button;
		View divider;
		int type;
		
	}

	/**
	 * Binds every row of the personal details cursor to a detail_row view, choosing the labels,
	 * the text and the icons from the row's type column.
	 */
	private class VcardDataCursorAdapter extends CursorAdapter {
		private final LayoutInflater mInflater;

		public VcardDataCursorAdapter(Context context, Cursor cursor) {
			super(context, cursor);
			mInflater = LayoutInflater.from(context);
		}

		/**
		 * Looks up the child views once and keeps them in a ViewTag, so bindView does not search
		 * the view again.
		 */
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View view = mInflater.inflate(R.layout.detail_row, parent, false);
			ViewTag tag = new ViewTag();

			tag.text1 = (TextView) view.findViewById(R.id.text1);
			tag.text2 = (TextView) view.findViewById(R.id.text2);
			tag.presence_icon = (ImageView) view
					.findViewById(R.id.presence_icon);
			tag.action_icon = (ImageView) view.findViewById(R.id.action_icon);
			tag.second_action_button = (ImageView) view
					.findViewById(R.id.second_action_button);
			tag.divider = view.findViewById(R.id.divider1);
			view.setTag(tag);

			return view;
		}

		public void bindView(View view, Context context, Cursor cursor) {

			ViewTag holder = (ViewTag) view.getTag();

			// Rows are reused across types, so every icon, listener and visibility is reset before
			// the type-specific code runs.
			holder.action_icon.setImageDrawable(null);
			holder.second_action_button.setImageBitmap(null);
			holder.second_action_button.setOnClickListener(null);
			holder.second_action_button.setVisibility(View.GONE);
			holder.divider.setVisibility(View.GONE);
			holder.action_icon.setOnClickListener(null);
			holder.presence_icon.setImageDrawable(null);
			holder.presence_icon.setVisibility(View.GONE);
			holder.divider.setVisibility(View.GONE);
			holder.text2.setText("");
			holder.text2.setVisibility(View.VISIBLE);
			holder.text2.setId(R.id.text2);

			// The text2 id was reset to R.id.text2 above because some row types below give it a
			// different id.
			int type = cursor
					.getInt(cursor
							.getColumnIndex("type"));

			holder.type = type;

			switch (type) {
			case ContactRecord.DATA_TYPE_PRESENCE_ACTIVITY: {

				holder.text1.setText(getString(R.string.detail_activity_title));

				int avail = cursor
						.getInt(cursor
								.getColumnIndex("data2"));

				// A data3 value of "never" means no end time; any other value is parsed as a UTC
				// date for the "ends" text.
				boolean never_expires = "never"
						.equals(cursor
								.getString(cursor
										.getColumnIndex("data3")));

				String act_text = "";

				try {
					if (EvrizoServiceHelper.get().getActivityFromId(
							cursor
									.getString(cursor
											.getColumnIndex("data1"))) != null) {
						String actname = EvrizoServiceHelper
								.get()
								.getActivityFromId(
										cursor
												.getString(cursor
														.getColumnIndex("data1")))
								.getName();

						if (actname != null) {

							act_text = EvrizoServiceHelper
									.get()
									.getActivityFromId(
											cursor
													.getString(cursor
															.getColumnIndex("data1")))
									.getName();

							// For a timed activity the text becomes the name, the localized "ends"
							// string and the localized end date; if the lookup fails, text2 stays
							// empty.
							if (!never_expires) {
								act_text = act_text
										+ " "
										+ getString(R.string.presence_activity_ends)
										+ " "
										+ Util
												.dateToLocalizedString(
														Util
																.UtcStringToDate(cursor
																		.getString(cursor
																				.getColumnIndex("data3"))),
														getApplicationContext());
							}
						}
					}
				} catch (IllegalActivityIdException e) {
					// ignore
				} catch (NullPointerException e) {
					// ignore
				}

				holder.text2.setText(act_text);
				holder.text2.setId(5);

				// data2 of 1 gives a green icon and 0 a red one, each as a clock when an end time
				// is set; for any other value no image is set, although the view is still made
				// visible.
				if (avail == 1) {
					if (never_expires) {
						holder.presence_icon
								.setImageResource(R.drawable.ic_menu_presence_green);
					} else {
						holder.presence_icon
								.setImageResource(R.drawable.ic_menu_clock_green);
					}
				} else if (avail == 0) {
					if (never_expires) {
						holder.presence_icon
								.setImageResource(R.drawable.ic_menu_presence_red);
					} else {
						holder.presence_icon
								.setImageResource(R.drawable.ic_menu_clock_red);
					}
				}
				holder.presence_icon.setVisibility(View.VISIBLE);
				holder.action_icon
						.setImageDrawable(new MoreDrawable(context));

				holder.action_icon.setVisibility(View.VISIBLE);
				holder.action_icon.setClickable(false);
				break;
			}
			case ContactRecord.DATA_TYPE_PRESENCE_ROLE:

				holder.text1.setText(getString(R.string.detail_role_title));

				try {
					holder.text2
							.setText(EvrizoServiceHelper
									.get()
									.getRoleFromId(
											cursor
													.getString(cursor
															.getColumnIndex("data1")))
									.getName());
					holder.text2.setId(6);
				} catch (IllegalRoleIdException e) {
					// ignore
				} catch (NullPointerException e) {
					// ignore
				}

				holder.action_icon
						.setImageDrawable(new MoreDrawable(context));

				holder.action_icon.setVisibility(View.VISIBLE);
				holder.action_icon.setClickable(false);
				break;
			// The note row shows data1 as stored, and its text can be copied through the context
			// menu.
			case ContactRecord.DATA_TYPE_PRESENCE_NOTE:

				holder.text1.setText(getString(R.string.detail_note_tile));
				holder.text2
						.setText(cursor
								.getString(cursor
										.getColumnIndex("data1")));
				holder.text2.setId(4);

				holder.action_icon
						.setImageDrawable(new MoreDrawable(context));

				holder.action_icon.setVisibility(View.VISIBLE);
				holder.action_icon.setClickable(false);
				break;

			// The six field rows are labeled with the field title and their number and show only
			// data1, with no action icon.
			case ContactRecord.DATA_TYPE_EVRIZO_FIELD_1:
				holder.text1.setText(getString(R.string.detail_field_title)
						+ "1");
				holder.text2
						.setText(cursor
								.getString(cursor
										.getColumnIndex("data1")));
				break;
			case ContactRecord.DATA_TYPE_EVRIZO_FIELD_2:
				holder.text1.setText(getString(R.string.detail_field_title)
						+ "2");
				holder.text2
						.setText(cursor
								.getString(cursor
										.getColumnIndex("data1")));
				break;
			case ContactRecord.DATA_TYPE_EVRIZO_FIELD_3:
				holder.text1.setText(getString(R.string.detail_field_title)
						+ "3");
				holder.text2
						.setText(cursor
								.getString(cursor
										.getColumnIndex("data1")));
				break;
			case ContactRecord.DATA_TYPE_EVRIZO_FIELD_4:
				holder.text1.setText(getString(R.string.detail_field_title)
						+ "4");
				holder.text2
						.setText(cursor
								.getString(cursor
										.getColumnIndex("data1")));
				break;
			case ContactRecord.DATA_TYPE_EVRIZO_FIELD_5:
				holder.text1.setText(getString(R.string.detail_field_title)
						+ "5");
				holder.text2
						.setText(cursor
								.getString(cursor
										.getColumnIndex("data1")));
				break;
			case ContactRecord.DATA_TYPE_EVRIZO_FIELD_6:
				holder.text1.setText(getString(R.string.detail_field_title)
						+ "6");
				holder.text2
						.setText(cursor
								.getString(cursor
										.getColumnIndex("data1")));
				break;
			// Any other type is labeled "Unknown" but still shows its data1 text.
			default:
				holder.text1.setText("Unknown");
				holder.text2
						.setText(cursor
								.getString(cursor
										.getColumnIndex("data1")));

			}
		}

	}

	/**
	 * The adapter renders each item through toString, so the role or activity name is the row
	 * text.
	 */
	class UserRoleListItem extends AdapterListItem {
		Role role;

		public String toString() {
			return role.getName();
		}
	}

	class UserActivityListItem extends AdapterListItem {
		UserActivity ua;

		public String toString() {
			return ua.getName();
		}
	}

	/**
	 * Base for dialog list items: checked adds a check mark on the right, and icon is a drawable
	 * resource for the left, where 0 means none.
	 */
	class AdapterListItem {

		boolean checked;
		int icon;

	}

	/**
	 * ArrayAdapter over the same list object the activity refills, so notifyDataSetChanged is
	 * enough to show rebuilt items.
	 */
	class UserListAdapter extends ArrayAdapter<AdapterListItem> {

		private ArrayList<AdapterListItem> objects;

		public UserListAdapter(Context context, int textViewResourceId,
				ArrayList<AdapterListItem> objects) {
			super(context, textViewResourceId, objects);
			this.objects = objects;
		}

		// this only changes the icon of the item depending on item state
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The default select_dialog_item view supplies the text; only the compound drawables
			// and their padding are changed.
			View v = super.getView(position, convertView, parent);

			TextView tv = (TextView) v.findViewById(android.R.id.text1);

			// Stays 0 for unchecked items, which leaves no right-hand drawable.
			int checked = 0;

			if (objects.get(position).checked) {
				checked = R.drawable.btn_check_buttonless_on;
			}

			// For example, at density 1.5 the padding below is 5 × 1.5 + 0.5 = 8.0, which becomes
			// 8 px; at 2.0 it is 10.5, which becomes 10 px.
			tv.setCompoundDrawablesWithIntrinsicBounds(objects.get(position).icon, 0, checked, 0);

			// convert 5dp to pixels for the device density
			int dp5 = (int) (5 * getResources().getDisplayMetrics().density + 0.5f);
			tv.setCompoundDrawablePadding(dp5);

			return v;
		}

	}

	/**
	 * Loads the stored photo for the user id held in the image view's tag off the UI thread, then
	 * sets the scaled image on the UI thread.
	 */
	private class SetImageTask extends AsyncTask<ImageView, Void, Drawable> {
		private String id;
		private ImageView iv;

		@Override
		protected Drawable doInBackground(ImageView... params) {
			// The view is kept in a field so that onPostExecute can set the result on it.
			iv = params[0];
			id = (String) iv.getTag();
			Cursor c = null;
			try {
				c = getApplicationContext().getContentResolver().query(
						Uri
								.withAppendedPath(ContactsProvider.IMAGE_URI,
										id), null, null, null, null);

				// Reads the "data" blob of the first row and scales it to the presence photo width
				// for the display's density.
				if (c.getCount() > 0) {

					c.moveToFirst();
					byte[] blob = c
							.getBlob(c
									.getColumnIndex("data"));

					// getWindowManager is called on the worker thread here only to read the
					// display's metrics.
					DisplayMetrics dm = new DisplayMetrics();
					getWindowManager().getDefaultDisplay().getMetrics(dm);

					// return scaled image
					return Util.scaleContactImage(blob, getResources()
							.getDimensionPixelSize(
									R.dimen.presence_photo_width),
							dm.densityDpi);
				}
				return null;

			} finally {
				if (c != null) {
					c.close();
				}
			}
		}

		/**
		 * A null result keeps the placeholder photo set in onCreate.
		 */
		@Override
		protected void onPostExecute(Drawable d) {
			if (d != null) {
				iv.setImageDrawable(d);
			}
		}
	}

}
