/*
 * Runs a two-step presence picker made of dialogs: the first lists the activities passed in the
 * "acts" extra and marks the one stored in the personal presence cursor, and the second asks
 * whether that activity ends at a chosen date and time. The picked activity is held in
 * userActivity between the two dialogs, while the date and time picker listeners keep
 * currentTimeDatePickerValues and the dialog title in step. Confirming starts the app's presence
 * update service with the activity id and end time and finishes; cancelling either dialog finishes
 * without sending anything.
 */
package com.evrizo.mobile.android.widgets;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.TimePicker;

import com.evrizo.mobile.android.R;
import com.evrizo.mobile.android.Role;
import com.evrizo.mobile.android.UserActivity;
import com.evrizo.mobile.android.Util;
import com.evrizo.mobile.android.providers.ContactsProvider;
import com.evrizo.mobile.android.sql.ContactRecord;

import java.util.ArrayList;
import java.util.Calendar;

public class ActivityDialog extends ListActivity implements DatePicker.OnDateChangedListener, TimePicker.OnTimeChangedListener {

	protected static final int DIALOG_SET_TIMED = 2;
	protected static final int DIALOG_SET_ACTIVITY = 1;
	/**
	 * Set by a tap in the first dialog or the list; the timed dialog's message and OK handler read
	 * it, so DIALOG_SET_TIMED must only be shown after it is set.
	 */
	protected UserActivity userActivity;
	/**
	 * True while "set end" is chosen; decides whether the OK handler sends a UTC time or "never".
	 */
	private boolean setTime;
	/**
	 * Kept so the radio, picker and OK handlers, which run after onCreateDialog returns, can
	 * retitle or dismiss the timed dialog.
	 */
	private Dialog setTimedDialog;
	private ArrayList<AdapterListItem> userActivityListItemObjects = new ArrayList<AdapterListItem>();
	private UserListAdapter userActivityAdapter = null;
	private Cursor presencedata;
	/**
	 * Only onDateChanged and onTimeChanged change it, so until the user edits a picker it holds
	 * the moment this activity was created.
	 */
	private Calendar currentTimeDatePickerValues = Calendar.getInstance();
	private ArrayList<UserActivity> activities = new ArrayList<UserActivity>();

	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Without the "acts" extra the list stays empty and the first dialog has no entries.
		if (getIntent().hasExtra("acts")) { 
			activities = getIntent().getParcelableArrayListExtra("acts"); 
		}
		// Rows are later matched by their "type" column and read from "data1"; the managed cursor
		// is closed along with the activity.
		presencedata = getContentResolver().query(ContactsProvider.PERSONAL_PRESENCE_URI, null, null, null, null);
		startManagingCursor(presencedata);
		showDialog(DIALOG_SET_ACTIVITY);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Same path as tapping an entry in the first dialog; the cast holds because
		// updateUserActivityList adds only UserActivityListItem objects.
		userActivity = ((UserActivityListItem) userActivityListItemObjects.get(position)).ua;
		showDialog(DIALOG_SET_TIMED);
	}

	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
			case DIALOG_SET_TIMED:
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.dialog_set_end_time);
				LayoutInflater inflater = LayoutInflater.from(this);
				View view = inflater.inflate(R.layout.datetime, (ViewGroup) findViewById(R.id.LinearLayout01));
				TextView tv = (TextView) view.findViewById(R.id.TextView01);
				// select the presence datatype in presencedata cursor
				setPresenceCursorAt(ContactRecord.DATA_TYPE_PRESENCE_ACTIVITY);
				tv.setText(getString(R.string.dialog_set_end_time_message, userActivity.getName()));
				final RadioButton noend = (RadioButton)view.findViewById(R.id.RadioButton02);
				final RadioButton setend = (RadioButton)view.findViewById(R.id.RadioButton01);
				// The two radio buttons are kept exclusive by hand: each unchecks the other, sets
				// setTime and shows or hides the LinearLayout01 picker block.
				noend.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						setTime = false;
						setend.setChecked(false);
				        view.findViewById(R.id.LinearLayout01).setVisibility(android.view.View.GONE);
						setTimedDialog.setTitle(R.string.dialog_set_end_time);
					}
				});
				setend.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						noend.setChecked(false);
						setTime = true;
				        view.findViewById(R.id.LinearLayout01).setVisibility(android.view.View.VISIBLE);
						view.findViewById(R.id.TimePicker01).setSelected(true);
						// Shows the end time currently held as the title as soon as the user opts
						// for one.
						setTimedDialog.setTitle(Util.dateToLocalizedString(currentTimeDatePickerValues.getTime(), ActivityDialog.this));
					}
				});
				
				builder.setView(view);
				Button bv = (Button)view.findViewById(R.id.OkButton);
				bv.setOnClickListener(new View.OnClickListener() {
			        @Override
			        public void onClick(View v) {
			        	// The service gets "set_act" with the activity id and "set_timed" with
			        	// either a UTC string of the picked time or the literal "never";
			        	// setPackage limits delivery to this app's package.
			        	Intent intent = new Intent("com.evrizo.mobile.android.provider.contactsprovider.update_presence");
			        	intent.putExtra("set_act", userActivity.getId());
			        	if (setTime) {
			        		intent.putExtra("set_timed", Util.dateToUtcString(currentTimeDatePickerValues.getTime()));
			        	} else {
			        		intent.putExtra("set_timed", "never");
			        	}
			    		intent.setPackage(getPackageName());
			    		startService(intent);
			    		finish();
			    		setTimedDialog.dismiss();
			        }
			    });
				builder.setOnCancelListener(new Dialog.OnCancelListener() {
					public void onCancel(DialogInterface d) {
						ActivityDialog.this.finish();
					}
				});
				setTimedDialog = builder.create();
				dialog = setTimedDialog;
				break;
			}
			case DIALOG_SET_ACTIVITY:
				// Filled before the adapter is built; ArrayAdapter keeps this same list object, so
				// later clear-and-refill calls show after notifyDataSetChanged.
				updateUserActivityList();
				// Each new activity choice starts with no end time.
				setTime = false;
				if(userActivityAdapter == null) {
					userActivityAdapter = new UserListAdapter(this, android.R.layout.select_dialog_item, userActivityListItemObjects);
				}

				AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setTitle(R.string.dialog_set_activity)
				.setAdapter(userActivityAdapter, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						userActivity = ((UserActivityListItem) userActivityListItemObjects.get(item)).ua;
						dialog.dismiss();
						showDialog(DIALOG_SET_TIMED);
					}
				});
				builder.setOnCancelListener(new Dialog.OnCancelListener() {
					public void onCancel(DialogInterface d) {
						ActivityDialog.this.finish();
					}
				});
				dialog = builder.create();
				break;
		default:
			dialog = null;
		}
		return dialog;
	}

	public void onPrepareDialog(int id, Dialog dialog) {
		switch(id) {
			case DIALOG_SET_TIMED:
			{
		        // Runs on every show of the cached dialog, so each visit starts with "no end"
		        // checked, the pickers hidden and set to now; the picker listeners are attached
		        // here.
		        dialog.findViewById(R.id.LinearLayout01).setVisibility(android.view.View.GONE);
		        RadioButton noend = (RadioButton)dialog.findViewById(R.id.RadioButton02);
		        RadioButton setend = (RadioButton)dialog.findViewById(R.id.RadioButton01);
		        noend.setChecked(true);
		        setend.setChecked(false);
		        Calendar c = Calendar.getInstance();
		        DatePicker dp = (DatePicker)dialog.findViewById(R.id.DatePicker01);
		        dp.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH),
						c.get(Calendar.DAY_OF_MONTH), ActivityDialog.this);
		        TimePicker tp = (TimePicker)dialog.findViewById(R.id.TimePicker01);
		        tp.setCurrentHour(c.get(Calendar.HOUR_OF_DAY));
		        tp.setCurrentMinute(c.get(Calendar.MINUTE));
		        tp.setOnTimeChangedListener(ActivityDialog.this);
		        // Follows the system 12/24-hour setting.
		        tp.setIs24HourView(DateFormat.is24HourFormat(getApplicationContext()));
				View view = dialog.findViewById(R.id.SetTime);
				TextView tv = (TextView) view.findViewById(R.id.TextView01);
				tv.setText(getString(R.string.dialog_set_end_time_message, userActivity.getName()));
				setTimedDialog.setTitle(R.string.dialog_set_end_time);
				break;
			}
			
			case DIALOG_SET_ACTIVITY:
				// Refreshes the check mark from the cursor before the cached list dialog is shown
				// again.
				updateUserActivityList();
				userActivityAdapter.notifyDataSetChanged();
				break;
		}
	}

	private void updateUserActivityList()
	{
		UserActivity currentActivity = new UserActivity();
		// With no activity row the seek ends past the last row: with 3 rows and no match the
		// position is 3, 3 > 3 is false, and the id stays null.
		setPresenceCursorAt(ContactRecord.DATA_TYPE_PRESENCE_ACTIVITY);
		if (presencedata.getCount() > presencedata.getPosition()) {
			currentActivity.setId(presencedata.getString(presencedata.getColumnIndex("data1")));
		}
		// Cleared in place when present because the adapter wraps this same list.
		if (userActivityListItemObjects == null) {
			userActivityListItemObjects = new ArrayList<AdapterListItem>();
		} else {
			userActivityListItemObjects.clear();
		}
		// The list is filled only when the current activity id is known, so a presence cursor
		// without an activity row leaves the dialog with no entries.
		if (currentActivity != null && currentActivity.getId() != null) {
			for (UserActivity ua : activities){
				UserActivityListItem item = new UserActivityListItem();
				item.ua = ua;
				if (currentActivity.getId().equals(ua.getId())) {
					item.checked = true;
				}
				// Green icon for activities that report availability, red for the rest.
				if(ua.getAvailability()) 	{
					item.icon = R.drawable.ic_menu_presence_green;
				} else {
					item.icon = R.drawable.ic_menu_presence_red;
				}
				userActivityListItemObjects.add(item);
			}
		}
	}

	/**
	 * Leaves the cursor on the first row whose "type" text equals the number as text, e.g. type 5
	 * matches "5", or past the last row when none matches; callers tell these apart with
	 * getCount() > getPosition().
	 */
	private void setPresenceCursorAt(int contactRecordDatatype) {
		// select the presence datatype in presencedata cursor
		presencedata.moveToPosition(-1);
		while (presencedata.moveToNext()) {
			// iterate over presences till the desired presence datatype is found
			if(Integer.toString(contactRecordDatatype).equals(
							presencedata.getString(presencedata.getColumnIndex("type")))) {
				break;
			}
		}
	}

	@Override
	public void onBackPressed() {
		finish();
	}
	
    /**
     * ArrayAdapter fills text1 with each item's toString; this adds the presence icon on the left
     * and a check mark on the right for the current activity.
     */
    class UserListAdapter extends ArrayAdapter<AdapterListItem>
    {
    	private ArrayList<AdapterListItem> objects;

    	public UserListAdapter(Context context, int textViewResourceId, ArrayList<AdapterListItem> objects) {
    		super(context, textViewResourceId, objects);
    		this.objects = objects;
    	}

    	public View getView(final int position, View convertView, ViewGroup parent)
    	{
    		View v = super.getView(position, convertView, parent);
			TextView tv = (TextView) v.findViewById(android.R.id.text1);
			// 0 means no drawable to setCompoundDrawablesWithIntrinsicBounds, so unchecked rows
			// show no check mark.
			int checked = 0;
			if(objects.get(position).checked) {
				checked = R.drawable.btn_check_buttonless_on;
			}
			tv.setCompoundDrawablesWithIntrinsicBounds(objects.get(position).icon, 0, checked, 0);
			// Converts 5 dp to pixels, rounding half up: at density 1.5, (int)(7.5 + 0.5) gives 8.
			final int dp5 = (int)(5*getResources().getDisplayMetrics().density + 0.5f);
			tv.setCompoundDrawablePadding(dp5);
    		return v;
    	}
    }

    class AdapterListItem
    {
    	boolean checked;
    	int icon;
    }

    class UserRoleListItem extends AdapterListItem
    {
    	Role role;
    	public String toString() {
    		return role.getName();
    	}
    }

    class UserActivityListItem extends AdapterListItem
    {
    	UserActivity ua;
    	public String toString() {
    		return ua.getName();
    	}
    }

	@Override
	public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		// Only the date fields change; hour and minute keep what onTimeChanged last set.
		currentTimeDatePickerValues.set(Calendar.YEAR, year);
		currentTimeDatePickerValues.set(Calendar.MONTH, monthOfYear);
		currentTimeDatePickerValues.set(Calendar.DAY_OF_MONTH, dayOfMonth);
		setTimedDialog.setTitle(Util.dateToLocalizedString(currentTimeDatePickerValues.getTime(), ActivityDialog.this));
	}

	@Override
	public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
		// Only hour and minute change; the date keeps what onDateChanged last set.
		currentTimeDatePickerValues.set(Calendar.HOUR_OF_DAY, hourOfDay);
		currentTimeDatePickerValues.set(Calendar.MINUTE, minute);
		setTimedDialog.setTitle(Util.dateToLocalizedString(currentTimeDatePickerValues.getTime(), ActivityDialog.this));
		
	}
}
