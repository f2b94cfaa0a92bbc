/*
 * Shows the details of one contact whose id arrives in the "contact.id" intent extra. It loads two
 * cursors: the contact's own row, which is kept at its first position and read by nearly every
 * handler, and that contact's data rows, which feed a list below a header holding the photo, name
 * and two header fields. Each list row is drawn according to its data type and reacts to a tap by
 * calling, opening chat, writing an email or, for mobile numbers, sending an SMS. A long press
 * copies a row's second text line to the clipboard, and the options menu offers to add or to
 * remove the contact depending on its list flag and type. onCreate must run first because it opens
 * the cursors and builds the header that every other method depends on.
 */
package com.evrizo.mobile.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evrizo.mobile.android.IllegalActivityIdException;
import com.evrizo.mobile.android.IllegalRoleIdException;
import com.evrizo.mobile.android.MobileConfig;
import com.evrizo.mobile.android.R;
import com.evrizo.mobile.android.Role;
import com.evrizo.mobile.android.EvrizoService;
import com.evrizo.mobile.android.EvrizoServiceHelper;
import com.evrizo.mobile.android.Util;
import com.evrizo.mobile.android.providers.ContactsProvider;
import com.evrizo.mobile.android.sql.ContactRecord;

/**
 * Every menu, dialog and row listener reads the contact's columns from contactdata at its current
 * position without moving it, so any code that requeries this cursor must move it back to the
 * first row afterwards.
 */
public class ContactDetailsActivity extends Activity {
    // Debug vars
    protected static final String TAG = "evrizo.ContactDetailsActivity";

    /**
     * Passed to showDialog when removal is chosen and matched again in onCreateDialog.
     */
    protected static final int DIALOG_CONFIRM_REMOVE_CONTACT = 0;

    /**
     * The single raw contact row selected by id; its "id", "fname", "lname", "inlist", "type" and
     * "imgver" columns are read throughout the activity.
     */
    private Cursor contactdata;

    /**
     * Data rows for the contact that back the list adapter. In SQL a NULL data1 fails the "!= ''"
     * test as well, so rows with no data1 value are left out together with rows whose data1 is
     * empty.
     */
    private Cursor contactVcardData;

    /**
     * Only one of these two ids is offered at any time, and onPrepareOptionsMenu picks which one.
     */
    private final static int MENU_ADD_CONTACT = 0;
    private final static int MENU_REMOVE_CONTACT = 1;

    /**
     * Inflated once in onCreate, added above the list rows and filled in by popuplateHeader.
     */
    private View header;
    
    /** This is for the context Menu so we know what was selected */
    private static final int CONTEXT_MENU_COPY_ACTION_ID = 100;
    
    /** This is the extra associated with the intent for the context menu. */
    private static final String CONTEXT_MENU_INTENT_TEXT_TO_COPY = "textToCopy";
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The platform requires window features to be requested before any content is set, so this
        // call has to stay ahead of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.details);

        // Get the cursor with the vcard
        Uri uri = Uri.withAppendedPath(ContactsProvider.VCARD_URI, getIntent().getStringExtra("contact.id"));
        // The contact id is appended to the path of the vcard URI, and the selection drops rows
        // whose data1 is empty.
        contactVcardData = getContentResolver().query(uri, null, "data1 != ?", new String[]{ "" }, null);

        contactdata = getContentResolver().query(ContactsProvider.RAW_CONTACT_URI, null, "id = ?", new String[]{ getIntent().getStringExtra("contact.id") }, null);
        // The rest of the activity assumes a row exists for this id; with no match the cursor
        // stays off any row and later column reads fail.
        contactdata.moveToFirst();

        // Header
        header = LayoutInflater.from(this).inflate(R.layout.details_header2, null);
        ListView lv = (ListView) this.findViewById(android.R.id.list);
        // On older platform versions header views must be added before setAdapter. The header
        // takes list position 0, so adapter rows start at position 1.
        lv.addHeaderView(header);

        // Setup the view
        lv.setAdapter(new VcardDataCursorAdapter(this, contactVcardData));

        // Enable the contextMenu
        registerForContextMenu(lv);

        // Populate Header fields.
        popuplateHeader();

        // Manage the contact cursor
        startManagingCursor(contactdata);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // requery can leave the cursor off its row, so it is moved back to the first row to keep
        // later column reads valid.
        if (contactdata != null) {
            contactdata.requery();
            contactdata.moveToFirst();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        contactVcardData.close();
        contactdata.close();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Only presses on adapter views carry this info type; a press that carries none gets no
        // menu items.
        if (menuInfo instanceof AdapterView.AdapterContextMenuInfo) {
            // Get the menuInfo from the proper class
            AdapterView.AdapterContextMenuInfo mi = (AdapterView.AdapterContextMenuInfo) menuInfo;
            View selected = mi.targetView;
            // The header view has no ViewTag, so a long press on it yields null here and no item
            // is added.
            ViewTag tag = (ViewTag) selected.getTag();
            // if there's no text... don't add a menu
            if (tag != null && tag.text2 != null && tag.text2.length() != 0) {
                MenuItem menuItem = menu.add(0, CONTEXT_MENU_COPY_ACTION_ID, 0, getString(R.string.context_menu_copy_string, tag.text2.getText()));
                // The intent only carries the text to onContextItemSelected, which reads it back
                // from the same extra key.
                Intent intent = new Intent(this, EvrizoService.class);
                intent.putExtra(CONTEXT_MENU_INTENT_TEXT_TO_COPY, tag.text2.getText());
                menuItem.setIntent(intent);
            }
        }
    }

    /**
     * The appropriate action for the context menu items.  Will be called when the user
     * has selected a context menu item.
     * 
     * @param item the menu item that was selected
     * 
     * @return always true
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean ret = true;
        // Ids other than the copy id fall through and still return true.
        switch (item.getItemId()) {
            case CONTEXT_MENU_COPY_ACTION_ID:
                // Get the extra info from the context menu
                String s = item.getIntent().getStringExtra(CONTEXT_MENU_INTENT_TEXT_TO_COPY);
                // The legacy text clipboard API replaces any current clipboard content with the
                // copied string.
                ClipboardManager mgr = (ClipboardManager) this.getSystemService(Context.CLIPBOARD_SERVICE);
                mgr.setText(s);
        }
        return ret;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is rebuilt every time it is prepared, so old items are removed first.
        menu.clear();
        // Requerying picks up changes made since the last display, such as an add done by the
        // service, before the flags are checked.
        contactdata.requery();
        contactdata.moveToFirst();
        // Cases: inlist "1" and type other than "INHERITED" shows Remove; inlist "1" with type
        // "INHERITED" shows nothing; inlist not "1" with type "local" shows nothing; every other
        // combination shows Add.
        if ("1".equals(contactdata.getString(contactdata.getColumnIndex("inlist"))) || "local".equals(contactdata.getString(contactdata.getColumnIndex("type")))) {
            if ("1".equals(contactdata.getString(contactdata.getColumnIndex("inlist")))
                    && !contactdata.getString(contactdata.getColumnIndex("type")).equals("INHERITED")) {
                menu.add(0, MENU_REMOVE_CONTACT, 1, R.string.context_menu_remove).setIcon(R.drawable.ic_menu_removecontact);
            }
        } else {
            menu.add(0, MENU_ADD_CONTACT, 1, R.string.context_menu_add).setIcon(android.R.drawable.ic_menu_add);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case MENU_ADD_CONTACT:
                // setPackage limits this implicit action to this application's own package, and
                // the service receives the contact id in the "contact_id" extra.
                Intent intent = new Intent("com.evrizo.mobile.android.provider.contactsprovider.add");
                intent.putExtra("contact_id", contactdata.getString(contactdata.getColumnIndex("id")));
                intent.setPackage(getPackageName());

                startService(intent);
                handled = true;
                break;
            case MENU_REMOVE_CONTACT:
                // No deletion happens here; it runs only from the positive button of the
                // confirmation dialog.
                showDialog(DIALOG_CONFIRM_REMOVE_CONTACT);
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Unknown ids return null, so no dialog is shown for them.
        Dialog dialog = null;

        switch (id) {
            case DIALOG_CONFIRM_REMOVE_CONTACT:
                // Managed dialogs are created once for each id and then reused, so the message is
                // built with the contact id the first time the dialog is shown. That id does not
                // change while the activity lives.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.dialog_removing_contact_title));
                builder.setMessage(getString(R.string.dialog_removing_contact_message,
                        contactdata.getString(contactdata.getColumnIndex("id"))));
                builder.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Remove the entry in the Contacts ContentProvider
                        getContentResolver().delete(
                                Uri.withAppendedPath(ContactsProvider.CONTACT_URI, contactdata.getString(contactdata.getColumnIndex("id"))), "",
                                new String[] {});
                        getContentResolver().notifyChange(
                                Uri.withAppendedPath(ContactsProvider.CONTACT_URI, contactdata.getString(contactdata.getColumnIndex("id"))), null);
                        getContentResolver().notifyChange(ContactsProvider.RAW_CONTACT_URI, null);
                    }
                });
                builder.setNegativeButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                dialog = builder.create();
                break;
        }

        return dialog;
    }

    /**
     * newView builds a row and its ViewTag once for each recycled view; bindView then fills that
     * same view for whichever cursor row it currently shows.
     */
    private class VcardDataCursorAdapter extends CursorAdapter {
        private final LayoutInflater mInflater;

        public VcardDataCursorAdapter(Context c, Cursor cursor) {
            super(c, cursor);
            mInflater = LayoutInflater.from(c);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {

            // Inflating against the parent without attaching gives the row the list's layout
            // parameters; the ListView attaches it itself.
            final View view = mInflater.inflate(R.layout.detail_row, parent, false);
            ViewTag tag = new ViewTag();
            tag.text1 = (TextView) view.findViewById(R.id.text1);
            tag.text2 = (TextView) view.findViewById(R.id.text2);
            tag.presence_icon = (ImageView) view.findViewById(R.id.presence_icon);
            tag.action_icon = (ImageView) view.findViewById(R.id.action_icon);
            tag.second_action_button = (ImageView) view.findViewById(R.id.second_action_button);
            tag.divider = view.findViewById(R.id.divider1);
            // The listener is created once for each view but reads the tag when the click happens,
            // so it acts on whatever row the recycled view is bound to at that moment.
            tag.onClickListener = new View.OnClickListener() {
                public void onClick(View v) {
                    if (view.getTag() != null && view.getTag() instanceof ViewTag) {
                        ViewTag tag = (ViewTag) view.getTag();
                        // Note, activity, role, custom field and unknown rows have no case here,
                        // so tapping them does nothing.
                        switch (tag.type) {
                            case ContactRecord.DATA_TYPE_PREFERRED_NUMBER:
                                // Protect the call or call directly
                                // we need to check the preference for the callsetup
                                // if it's not direct, and we have a connection, we'll fire a callback. 
                                Intent intent;
                                // Any CallSetup value other than "direct" sends the call through
                                // CallbackCallActivity, but only when a connected network exists.
                                // For example, a value that is not "direct" with no active network
                                // falls back to a direct call and logs a warning.
                                String cs = MobileConfig.get().getValue(MobileConfig.Keys.CallSetup, "direct");
                                NetworkInfo info = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
                                if (!cs.equals("direct") && info != null && info.isConnected()) {
                                    intent = new Intent(ContactDetailsActivity.this, CallbackCallActivity.class);
                                    intent.putExtra("number", tag.prefNum);
                                    intent.putExtra("contact.id", contactdata.getString(contactdata.getColumnIndex("id")));
                                } else {
                                    if (!cs.equals("direct") && (info == null || !info.isConnected()) && Log.isLoggable("mobileplusui", Log.WARN)) {
                                        Log.w(TAG, "Calling direct because we have no network connection.");
                                    }
                                    // ACTION_CALL starts dialing right away without showing the
                                    // dialer first.
                                    intent = new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", tag.prefNum, null));
                                }
                                startActivity(intent);
                                break;
                            case ContactRecord.DATA_TYPE_CHAT:
                                // Start a chat
                                Intent chatIntent = new Intent(ContactDetailsActivity.this, ChatActivity.class);
                                chatIntent.putExtra("contact.id", contactdata.getString(contactdata.getColumnIndex("id")));
                                String lname = contactdata.getString(contactdata.getColumnIndex("lname"));
                                // Produces "first last" when lname is present and just the first
                                // name when lname is null.
                                chatIntent.putExtra("contact", contactdata.getString(contactdata.getColumnIndex("fname"))
                                        + (lname != null ? " " + lname : ""));
                                startActivity(chatIntent);
                                break;
                            case ContactRecord.DATA_TYPE_EMAIL:

                                // Uses the address that bindView stored in the tag, so what is
                                // mailed matches the text shown in the row.
                                startActivity(new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", ((ViewTag) view.getTag()).email, null)));
                                break;
                            case ContactRecord.DATA_TYPE_PHONENUMBER:
                                Intent i;
                                // Protect the call or call directly
                                // we need to check the preference for the callsetup
                                // if it's not direct, and we have a connection, we'll fire a callback. 
                                String cv = MobileConfig.get().getValue(MobileConfig.Keys.CallSetup, "direct");
                                NetworkInfo cinfo = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
                                if (!cv.equals("direct") && cinfo != null && cinfo.isConnected()) {
                                    i = new Intent(ContactDetailsActivity.this, CallbackCallActivity.class);
                                    i.putExtra("contact.id", contactdata.getString(contactdata.getColumnIndex("id")));
                                    i.putExtra("number", tag.number);
                                } else {
                                    if (!cv.equals("direct") && (cinfo == null || !cinfo.isConnected()) && Log.isLoggable("mobileplusui", Log.WARN)) {
                                        Log.w(TAG, "Calling direct because we have no network connection.");
                                    }
                                    i = new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", tag.number, null));
                                }
                                startActivity(i);
                                break;
                        }
                    }
                }
            };
            // bindView attaches this to each row so that long presses on a row build the same copy
            // menu through the activity's handler.
            tag.onContext = new View.OnCreateContextMenuListener() {
                public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                    ContactDetailsActivity.this.onCreateContextMenu(menu, v, menuInfo);
                }
            };

            // The tag is how bindView, both click listeners and the context menu find this row's
            // views and its current values.
            view.setTag(tag);

            return view;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ViewTag holder = (ViewTag) view.getTag();
            // Recycled views still carry the visibility, icons, listeners and text of the row they
            // showed before, so all of it is reset ahead of the switch. Without this, a view
            // reused from a mobile number row would keep its SMS button.
            holder.divider.setVisibility(View.GONE); // by Default it's not
            // visible.
            holder.second_action_button.setVisibility(View.GONE);
            holder.action_icon.setImageDrawable(null);
            holder.second_action_button.setImageBitmap(null);
            holder.second_action_button.setOnClickListener(null);
            holder.action_icon.setOnClickListener(null);
            holder.presence_icon.setImageDrawable(null);
            holder.presence_icon.setVisibility(View.GONE);
            holder.text1.setText("");
            holder.text2.setText("");
            holder.text2.setVisibility(View.VISIBLE);
            // The type is stored in the tag because the click listener picks its action from it
            // later.
            holder.type = cursor.getInt(cursor.getColumnIndex("type"));

            view.setOnClickListener(holder.onClickListener);
            view.setOnCreateContextMenuListener(holder.onContext);

            switch (holder.type) {
                case ContactRecord.DATA_TYPE_PREFERRED_NUMBER:
                    String prefNumber = cursor.getString(cursor.getColumnIndex("data1"));
                    holder.prefNum = prefNumber;
                    holder.text1.setText(getResources().getString(R.string.detail_call_title));
                    holder.action_icon.setImageResource(R.drawable.badge_action_call_preferred);
                    holder.action_icon.setClickable(false);
                    // A data2 of 1 shows the in-call text; otherwise text2 is hidden and stays
                    // empty, which also keeps the copy item away.
                    if (cursor.getInt(cursor.getColumnIndex("data2")) == 1) {
                        holder.text2.setText(getResources().getString(R.string.detail_start_call_incall));
                    } else { // We are not in a call so we don't need to show
                        // a state at this place. Everything is shown by
                        // the icon.
                        holder.text2.setVisibility(View.GONE);
                    }
                    break;
                case ContactRecord.DATA_TYPE_CHAT:
                    holder.text1.setText(getResources().getString(R.string.detail_start_chat_title));
                    holder.action_icon.setImageResource(R.drawable.chat_indication);
                    holder.action_icon.setClickable(false);
                    // A data2 of 1 shows the away text; any other value hides the second line.
                    if (cursor.getInt(cursor.getColumnIndex("data2")) == 1) {
                        holder.text2.setText(getResources().getString(R.string.detail_start_chat_state_away));
                    } else {
                        holder.text2.setVisibility(View.GONE);
                    }
                    break;
                case ContactRecord.DATA_TYPE_EMAIL:
                    String email = cursor.getString(cursor.getColumnIndex("data1"));
                    // Saved in the tag for the email click handler; the same data1 value is also
                    // shown as the row's text.
                    holder.email = email;
                    holder.text1.setText(R.string.detail_email_title);
                    holder.text2.setText(cursor.getString(cursor.getColumnIndex("data1")));
                    holder.action_icon.setImageResource(R.drawable.sym_action_email);
                    holder.action_icon.setClickable(false);
                    break;
                case ContactRecord.DATA_TYPE_PRESENCE_NOTE:
                    holder.text1.setText(getString(R.string.detail_note_tile));
                    holder.text2.setText(cursor.getString(cursor.getColumnIndex("data1")));
                    break;
                case ContactRecord.DATA_TYPE_PRESENCE_ACTIVITY:
                    String act_text = "";
                    holder.text1.setText(getString(R.string.detail_activity_title));
                    // data2 holds availability and data3 is either "never" or a UTC time string.
                    // For example, a named activity whose data3 is a time shows the name followed
                    // by that time in local form, while with "never" only the name is shown.
                    int avail = cursor.getInt(cursor.getColumnIndex("data2"));
                    boolean never_expires = "never".equals(cursor.getString(cursor
                            .getColumnIndex("data3")));
                    try {
                        // A lookup that returns null leaves act_text empty, so the row shows a
                        // blank second line.
                        if (EvrizoServiceHelper.get().getActivityFromId(cursor.getString(cursor.getColumnIndex("data1"))) != null) {
                            act_text = EvrizoServiceHelper.get().getActivityFromId(cursor.getString(cursor.getColumnIndex("data1"))).getName();
                            if (!never_expires) {
                                // Append the expiry time unless the activity never expires.
                                act_text += " "
                                        + Util.dateToLocalizedString(
                                                Util.UtcStringToDate(cursor.getString(cursor
                                                        .getColumnIndex("data3"))), getApplicationContext());
                            }
                        }
                    } catch (IllegalActivityIdException e) {
                        // This can be safely ignored, as an not existing activity will be skipped. 
                    }
                    holder.text2.setText(act_text);
                    // Availability 1 uses green icons and 0 uses red ones, a clock when the
                    // activity expires and a plain presence icon when it never does. Any other
                    // value sets no image, yet the icon is still made visible with its cleared
                    // drawable.
                    if (avail == 1) {
                        if (never_expires)
                        {
                        	holder.presence_icon.setImageResource(R.drawable.ic_menu_presence_green);
                        } 
                        else 
                        {
                            holder.presence_icon.setImageResource(R.drawable.ic_menu_clock_green);
                        }
                    } else if (avail == 0) {
                        if (never_expires) 
                        {
                            holder.presence_icon.setImageResource(R.drawable.ic_menu_presence_red);
                        } 
                        else 
                        {
                            holder.presence_icon.setImageResource(R.drawable.ic_menu_clock_red);
                        }
                    }
                    holder.presence_icon.setVisibility(View.VISIBLE);
                    break;
                case ContactRecord.DATA_TYPE_PRESENCE_ROLE:
                    holder.text1.setText(getString(R.string.detail_role_title));
                    try {
                        // A null role, a role id that is not recognised or a null pointer during
                        // lookup all leave text2 as the empty string set during the reset.
                        Role r = EvrizoServiceHelper.get().getRoleFromId(cursor.getString(cursor.getColumnIndex("data1")));
                        if (r != null) {
                            holder.text2.setText(r.getName());
                        }
                    } catch (IllegalRoleIdException f) {
                        // Unknown roles are left blank.
                    } catch (NullPointerException e) {
                        // Unknown roles are left blank.
                    }
                    break;
                case ContactRecord.DATA_TYPE_PHONENUMBER:
                    holder.number = cursor.getString(cursor.getColumnIndex("data1"));
                    // A data2 containing "cell" adds the divider and the SMS button. The button's
                    // listener takes the tag from its parent, so in the row layout the button has
                    // to stay a direct child of the LinearLayout that holds the ViewTag.
                    if ((cursor.getString(cursor.getColumnIndex("data2")).contains("cell"))) {
                        holder.divider.setVisibility(View.VISIBLE);
                        holder.second_action_button.setVisibility(View.VISIBLE);
                        holder.second_action_button.setImageResource(R.drawable.sym_action_sms);
                        holder.second_action_button.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                Object t = ((LinearLayout) v.getParent()).getTag();
                                if (t != null && t instanceof ViewTag) {
                                    ViewTag tag = (ViewTag) t;
                                    startActivity(new Intent(Intent.ACTION_SENDTO, Uri.fromParts("smsto", tag.number, null)));
                                }
                            }
                        });
                    }
                    // The number is kept in the tag for the tap handler, which either calls it
                    // directly or routes it through the callback screen.
                    holder.text1.setText(R.string.detail_call_title);
                    holder.text2.setText(cursor.getString(cursor.getColumnIndex("data1")));
                    holder.action_icon.setImageResource(R.drawable.badge_action_call);
                    break;
                case ContactRecord.DATA_TYPE_EVRIZO_FIELD_1:
                    // Custom fields are labelled with the shared title plus their index, for
                    // example the title followed by "1" for the first field.
                    holder.text1.setText(getString(R.string.detail_field_title) + "1");
                    holder.text2.setText(cursor.getString(cursor.getColumnIndex("data1")));
                    break;
                case ContactRecord.DATA_TYPE_EVRIZO_FIELD_2:
                    holder.text1.setText(getString(R.string.detail_field_title) + "2");
                    holder.text2.setText(cursor.getString(cursor.getColumnIndex("data1")));
                    break;
                case ContactRecord.DATA_TYPE_EVRIZO_FIELD_3:
                    holder.text1.setText(getString(R.string.detail_field_title) + "3");
                    holder.text2.setText(cursor.getString(cursor.getColumnIndex("data1")));
                    break;
                case ContactRecord.DATA_TYPE_EVRIZO_FIELD_4:
                    holder.text1.setText(getString(R.string.detail_field_title) + "4");
                    holder.text2.setText(cursor.getString(cursor.getColumnIndex("data1")));
                    break;
                case ContactRecord.DATA_TYPE_EVRIZO_FIELD_5:
                    holder.text1.setText(getString(R.string.detail_field_title) + "5");
                    holder.text2.setText(cursor.getString(cursor.getColumnIndex("data1")));
                    break;
                case ContactRecord.DATA_TYPE_EVRIZO_FIELD_6:
                    holder.text1.setText(getString(R.string.detail_field_title) + "6");
                    holder.text2.setText(cursor.getString(cursor.getColumnIndex("data1")));
                    break;
                // Address, organisation and name rows bind nothing after the reset, so they show
                // as blank rows.
                case ContactRecord.DATA_TYPE_ADDRESS:
                case ContactRecord.DATA_TYPE_ORG:
                case ContactRecord.DATA_TYPE_NAME:
                    break;
                default:
                    // Any type not listed above still shows its raw data1 value, under a fixed
                    // "Unknown" label.
                    holder.text1.setText("Unknown");
                    holder.text2.setText(cursor.getString(cursor.getColumnIndex("data1")));
            }
        }
    }

    /**
     * Sets the placeholder photo first, then starts a background load of the stored photo when one
     * exists, then fills in the name and two header fields from this contact's data row of type
     * 100.
     */
    private void popuplateHeader() {
        // Fill the photo, name and header fields.
        // Set the default image
        Drawable image = Util.loadBitmap(getApplicationContext(), R.drawable.contact_detail_photo_big, getResources()
                .getDimensionPixelSize(R.dimen.presence_photo_width), -1);
        ImageView iv = (ImageView) header.findViewById(R.id.detail_header_photo);
        if (iv != null && image != null) {
            iv.setImageDrawable(image);
            iv.setScaleType(ImageView.ScaleType.CENTER);
        }

        // A non-null imgver means a stored image exists; the photo view's tag carries the contact
        // id that SetImageTask reads.
        if (contactdata.getString(contactdata.getColumnIndex("imgver")) != null) {
            // Fire the async thread to get the image
            ImageView imv = (ImageView) header.findViewById(R.id.detail_header_photo);
            // Set the id so we can process this special pic
            imv.setTag(contactdata.getString(contactdata.getColumnIndex("id")));
            // Fire the async task
            new SetImageTask().execute(imv);
        }

        // Render the name
        TextView nameView = (TextView) header.findViewById(R.id.detail_header_name);
        if (nameView != null) {
            String name = contactdata.getString(contactdata.getColumnIndex("fname"));

            if (contactdata.getString(contactdata.getColumnIndex("lname")) != null) {
                // Same joining rule as the chat title: the last name is appended after a space
                // only when it is present.
                name = name + " " + contactdata.getString(contactdata.getColumnIndex("lname"));
            }

            nameView.setText(name);
        }

        // Render the header fields
        Cursor cursor = getContentResolver().query(ContactsProvider.RAW_DATA_URI, null, "type = 100 AND cid = ?",
                new String[] { contactdata.getString(contactdata.getColumnIndex("id")) }, null);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();

            TextView headerField1 = (TextView) header.findViewById(R.id.detail_header_field1);
            if (headerField1 != null) {
                headerField1.setText(cursor.getString(cursor.getColumnIndex("data2")));
                headerField1.setVisibility(View.VISIBLE);
            }

            TextView headerField2 = (TextView) header.findViewById(R.id.detail_header_field2);
            if (headerField2 != null) {
                headerField2.setText(cursor.getString(cursor.getColumnIndex("data1")));
                headerField2.setVisibility(View.VISIBLE);
            }
        }
        // This cursor is not managed by the activity, so it is closed here on both the empty and
        // the non-empty path.
        cursor.close();
    }

    /**
     * Holds the row's views, which are found once in newView, and the per-row values type, number,
     * email and prefNum, which bindView writes and the click listeners read.
     */
    private class ViewTag {
        TextView text1;
        TextView text2;
        ImageView presence_icon;
        ImageView action_icon;
        View divider;
        int type;
        String number;
        String email;
        String prefNum;
        ImageView second_action_button;
        View.OnClickListener onClickListener;
        View.OnCreateContextMenuListener onContext;
    }

    /**
     * Loads the contact photo away from the UI thread and sets it in onPostExecute, which runs on
     * the UI thread; the placeholder from popuplateHeader stays when no image is found.
     */
    private class SetImageTask extends AsyncTask<ImageView, Void, Drawable> {
        private ImageView iv;
        private String id;

        @Override
        protected Drawable doInBackground(ImageView... params) {
            Cursor c = null;
            iv = params[0];
            // The id comes from the tag that popuplateHeader set on the photo view before starting
            // the task.
            id = (String) iv.getTag();

            try {
                c = getApplicationContext().getContentResolver().query(Uri.withAppendedPath(ContactsProvider.IMAGE_URI, id), null, null, null, null);
                // No image row for this id means null, which leaves the placeholder in place.
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    byte[] blob = c.getBlob(c.getColumnIndex("data"));

                    DisplayMetrics dm = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(dm);

                    // The blob is scaled to the configured photo width while taking the screen's
                    // density into account.
                    return Util.scaleContactImage(blob, getResources().getDimensionPixelSize(R.dimen.presence_photo_width), dm.densityDpi);
                } else {
                    return null;
                }
            } finally {
                // The finally block closes the cursor on both the image path and the null return
                // path.
                if (c != null) {
                    c.close();
                }
            }
        }

        @Override
        protected void onPostExecute(Drawable d) {
            // A null result keeps the placeholder image already shown.
            if (d != null) {
                iv.setImageDrawable(d);
            }
        }
    }
}
