/*
 * Shows one dialog for editing the user's presence note, prefilled from the note row of the
 * personal presence cursor. A clear icon empties the field; OK compares the text with the note
 * stored at that moment and starts the app's presence update service with "set_note" only when
 * they differ or no note is stored. OK, Cancel and back each finish the activity.
 */
package com.evrizo.mobile.android.widgets;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;

import com.evrizo.mobile.android.R;
import com.evrizo.mobile.android.providers.ContactsProvider;
import com.evrizo.mobile.android.sql.ContactRecord;

public class NoteDialog extends Activity
{
	protected static final int DIALOG_ENTER_NOTE = 3;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Removes the activity's title bar so only the dialog, which has its own title, shows.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		showDialog(DIALOG_ENTER_NOTE);
	}
	
	/**
	 * Leaves the cursor on the first row whose "type" text equals the type number as text, or past
	 * the last row, where getPosition() equals getCount(), when none does.
	 */
	private void setPresenceCursorAt(Cursor presencedata,int contactRecordDatatype) {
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
	
	protected Dialog onCreateDialog(int id)
	{
		AlertDialog dialog = null;
		switch(id) {
			case DIALOG_ENTER_NOTE:
				// The OK handler captures this cursor, and as a managed cursor it is closed along
				// with the activity.
				final Cursor presencedata = getContentResolver().query(
					ContactsProvider.PERSONAL_PRESENCE_URI, null, null, null, null
				);
				startManagingCursor(presencedata);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getResources().getString(R.string.presence_note_tile));
				LayoutInflater inflater = LayoutInflater.from(this);
				View editview = inflater.inflate(R.layout.edittext_with_clear_button, null);
				final EditText edit = (EditText)editview.findViewById(R.id.NoteEditText);
				// Plain text that starts each sentence with a capital.
				edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
				// Shows a Done key on the soft keyboard.
				edit.setImeOptions(EditorInfo.IME_ACTION_DONE);
				setPresenceCursorAt(presencedata, ContactRecord.DATA_TYPE_PRESENCE_NOTE);
				String currentNote = null;
				// A note is read only if the cursor has a data1 column and the seek found a note
				// row; otherwise the field starts empty.
				if (presencedata.getColumnIndex("data1")!=-1) {
					if (presencedata.getCount() > presencedata.getPosition()) {
						currentNote = presencedata.getString(presencedata.getColumnIndex("data1"));
					}
				}
				ImageView imgView = (ImageView) editview.findViewById(R.id.clearButtonImageView);
				// Empties the field without closing the dialog.
				imgView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						edit.setText("");
					}
				});					
				if (currentNote != null) {
					edit.setText(currentNote);
				}
				
				builder.setView(editview);
				builder.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which)
					{
						// Looks the note row up again because the managed cursor can be requeried
						// or moved between building the dialog and the click.
						setPresenceCursorAt(presencedata, ContactRecord.DATA_TYPE_PRESENCE_NOTE);
						String note = null;
						if (presencedata.getColumnIndex("data1")!=-1 && presencedata.getCount() > presencedata.getPosition()) {
							note = presencedata.getString(presencedata.getColumnIndex("data1"));
						}
						String newNote = edit.getText().toString();
						// Example: stored "At lunch" and text "At lunch" sends nothing; text ""
						// sends an empty note; with no stored note any text, even empty, is sent.
						if (note == null || !note.equals(newNote)) {
							Intent intent = new Intent("com.evrizo.mobile.android.provider.contactsprovider.update_presence");
				    		intent.putExtra("set_note", newNote);
				    		intent.setPackage(getPackageName());
				    		startService(intent);
				    	}
			    		// Closes whether or not an update was sent.
			    		NoteDialog.this.finish();
					}
				});
				
				builder.setNegativeButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						NoteDialog.this.finish();
					}
				});
				
				// Back or an outside tap also ends the activity.
				builder.setOnCancelListener(new Dialog.OnCancelListener() {
					public void onCancel(DialogInterface d) {
						NoteDialog.this.finish();
					}
				});
				dialog = builder.create();
		}
		return dialog;
	}

	public void onPrepareDialog(int id, Dialog dialog) {
		switch(id) {
			case DIALOG_ENTER_NOTE:
				final Cursor presencedata = getContentResolver().query(
					ContactsProvider.PERSONAL_PRESENCE_URI, null, null, null, null
				);
				startManagingCursor(presencedata);
				setPresenceCursorAt(presencedata, ContactRecord.DATA_TYPE_PRESENCE_NOTE);
				String storedNote = null;
				if (presencedata.getCount() > presencedata.getPosition()) {
						storedNote = presencedata.getString(presencedata.getColumnIndex("data1"));
				}

				final EditText edit = new EditText(this);
				edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
				if (storedNote != null) {
					edit.setText(storedNote);
				}

				AlertDialog.Builder noteDlgBldr = new AlertDialog.Builder(this);
	   			noteDlgBldr.setTitle(getString(R.string.dialog_enter_note));
				noteDlgBldr.setView(edit);
				noteDlgBldr.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
		    		public void onClick(DialogInterface dialog, int whichButton) {
		    			setPresenceCursorAt(presencedata, ContactRecord.DATA_TYPE_PRESENCE_NOTE);
					    String note1 = null;
						if (presencedata.getColumnIndex("data1")!=-1 && presencedata.getCount() > presencedata.getPosition()) {
							note1 = presencedata.getString(presencedata.getColumnIndex("data1"));
						}
						String newNote = edit.getText().toString();
						if (note1 == null || !note1.equals(newNote)) {
							Intent intent = new Intent("com.evrizo.mobile.android.provider.contactsprovider.update_presence");
				    		intent.putExtra("set_note", newNote);
				    		intent.setPackage(getPackageName());
				    		startService(intent);
				    	}
			    		NoteDialog.this.finish();
		    		}
		    	});
				
				noteDlgBldr.setNegativeButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						NoteDialog.this.finish();
					}
				});
				
				noteDlgBldr.setOnCancelListener(new Dialog.OnCancelListener() {
					public void onCancel(DialogInterface d) {
						NoteDialog.this.finish();
					}
				});
				
				noteDlgBldr.create();
		}
	}
}
