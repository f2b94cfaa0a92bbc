/*
 * Shows one chat conversation with a contact whose id and name come from the launching intent.
 * onCreate finds the contact's active session row in the contacts provider, inserts one with a
 * fresh random localCpt key if there is none, and then loads that session's messages by time into
 * a list adapter. Typed text goes to the app's own service in a send_message intent, and this
 * screen never writes messages itself. The session's localCpt value links the message queries, the
 * ACTIVE_CHAT broadcasts in onResume and onPause, and ending the session, so the session cursor
 * must stay on its first row.
 */
package com.evrizo.mobile.android.ui;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.Spannable;
import android.text.style.StyleSpan;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evrizo.mobile.android.ChatsManager;
import com.evrizo.mobile.android.R;
import com.evrizo.mobile.android.EvrizoService;
import com.evrizo.mobile.android.Util;
import com.evrizo.mobile.android.providers.ContactsProvider;

import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

public class ChatActivity extends Activity {

  /**
   * Columns that MessagesCursorAdapter reads; CursorAdapter itself needs the "_id" column.
   */
  private static final String[] projection = new String[] {
    "_id", "cid", "mId", "mData", "time", "mType", "isRead" };
  private static final String TAG = ChatActivity.class.getSimpleName();

  private static final int MENU_END_SESSION = 1;
  private static final int MENU_SWTICH_SESSION = 2;

  private static final int CONTEXT_MENU_COPY_ACTION_ID = 100;
  private static final String CONTEXT_MENU_INTENT_TEXT_TO_COPY = "textToCopy";

  protected static final int MSG_MESSAGE_TIMEOUT = 0;
  
  /**
   * Taken from the session row's dispName and used as the bold prefix of incoming messages.
   */
  private String displayName;
  private String contactId;
  /**
   * Kept on its first row; each later read of localCpt depends on that position.
   */
  private Cursor session;
  private Cursor messages;

  /** Called when the activity is first created. */
  @SuppressWarnings("deprecation")
  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.im2);

    contactId = getIntent().getStringExtra("contact.id");
    final String name = getIntent().getStringExtra("contact");

    // If several active sessions match the contact, only the first row is used after moveToFirst.
    session = this.getContentResolver().query(ContactsProvider.IM_SESSIONS_URI,
        null, "cid = ? AND active = 1",
        new String[] { contactId }, null);
    // With no active session, a new row gets the current time, the contact id, the intent's name
    // and a random UUID as localCpt; requery then reloads the cursor so moveToFirst lands on that
    // new row.
    if (session.getCount() < 1) {
      final ContentValues cv = new ContentValues();
      cv.put("time", System.currentTimeMillis());
      cv.put("cid", contactId);
      cv.put("dispName", name);
      cv.put("localCpt", UUID.randomUUID().toString());
      cv.put("active", true);

      // Notifies on the inserted row's URI so observers of the sessions table see the new session.
      getContentResolver().notifyChange(getContentResolver().insert(ContactsProvider.IM_SESSIONS_URI, cv), null);
      session.requery();
    }
    session.moveToFirst();
    // Selects this session's messages by its localCpt and orders them by time, so the oldest is at
    // the top.
    messages = this.getContentResolver().query(ContactsProvider.IM_MESSAGES_URI, projection, "session = ?",
            new String[] { session.getString(session.getColumnIndex("localCpt")) }, "time");
    // Read from the session row, not the intent, so an existing session keeps the name it was
    // stored with.
    this.displayName = session.getString(session.getColumnIndex("dispName"));
    final ListView lv = (ListView) findViewById(R.id.im_list);
    lv.setAdapter(new MessagesCursorAdapter(this, messages));
    // Long presses on message rows open the copy menu built in onCreateContextMenu.
    registerForContextMenu(lv);
    
    final TextView title = (TextView) findViewById(R.id.IMTitle);
    title.setText(getString(R.string.chat_with, displayName));

    final EditText et = (EditText) findViewById(R.id.EditText01);
    et.requestFocus();
    et.setOnKeyListener(new View.OnKeyListener() {
      @Override
      public boolean onKey(final View view, final int keyCode, final KeyEvent event) {
       final boolean handled;
       // onKey fires for both the down and the up event, so sendMessage runs twice. The second
       // call finds the field already empty and sends nothing.
       if (keyCode == KeyEvent.KEYCODE_ENTER) {
         sendMessage();
         handled = true;
       } else {
         handled = false;
       }
       // Returning true for Enter consumes the key, so it does not reach the field as typed input.
       return handled;
      }
    });

    final Button b = (Button) findViewById(R.id.send_im_button);
    b.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        sendMessage();
      }
    });

    // Lets the activity deactivate and requery both cursors along with its own lifecycle.
    startManagingCursor(session);
    startManagingCursor(messages);
  }

  /**
   * Trims the typed text and only starts the service when something is left: "  hi " is sent as
   * "hi", while "   " sends nothing. The field is cleared in both cases, and setPackage keeps the
   * intent inside this app.
   */
  private void sendMessage() {
    final Intent sendIntent = new Intent(
        "com.evrizo.mobile.android.immanager.send_message");
    sendIntent.putExtra("contact_id", contactId);
    sendIntent.setPackage(getPackageName());
    final EditText et = (EditText) findViewById(R.id.EditText01);
    final String text = et.getText().toString().trim();
    sendIntent.putExtra("message_data", text);
    if (text.length() > 0) {
      startService(sendIntent);
    }
    et.setText("");
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Tells listeners which session is on screen by its localCpt; onPause sends an empty id to
    // clear it.
    final Intent broadcastActive = new Intent("ACTIVE_CHAT");
    broadcastActive.putExtra("CHAT_ID", session.getString(session.getColumnIndex("localCpt")));
    sendBroadcast(broadcastActive);

    // Requery and moveToFirst so later localCpt reads see current data from the first row.
    if (session != null) {
      session.requery();
      session.moveToFirst();
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    final Intent broadcastActive = new Intent("ACTIVE_CHAT");
    broadcastActive.putExtra("CHAT_ID", "");
    this.sendBroadcast(broadcastActive);
    // The screen finishes whenever it leaves the foreground, so each return to a chat goes through
    // onCreate again.
    this.finish();
    final ContentValues cv = new ContentValues();
    // Sets isRead to false on every message of this session and notifies observers of the messages
    // URI.
    cv.put("isRead", false);
    this.getContentResolver().update(ContactsProvider.IM_MESSAGES_URI, cv, "session = ?",
        new String[] { session.getString(session.getColumnIndex("localCpt")) });
    this.getContentResolver().notifyChange(ContactsProvider.IM_MESSAGES_URI, null);
    final Cursor c = this.getContentResolver().query(ContactsProvider.IM_MESSAGES_URI, new String[] { "isRead" },
        "session = ?", new String[] { session.getString(session.getColumnIndex("localCpt")) }, null);
    // A session that ends up with no messages is deleted, so opening a chat and leaving without
    // sending leaves no session row behind.
    if (c.getCount() == 0) {
    this.getContentResolver().delete(ContactsProvider.IM_SESSIONS_URI, "localCpt = ?",
          new String[] { session.getString(session.getColumnIndex("localCpt")) });
    }
    c.close();
  }
  
  /**
   * Row view holder stored as the row view's tag; onCreateContextMenu checks for this type before
   * building the copy item.
   */
  protected class ViewTag {
    TextView mess;
    TextView time;
    ImageView pict;
    boolean showTimeStamp;
  }
  /**
   * Builds one row per message. imageCache maps contact id to a scaled photo, is shared by all
   * rows and is filled by SetImageTask.
   */
  class MessagesCursorAdapter extends CursorAdapter {

    private HashMap<String, Drawable> imageCache = new HashMap<String, Drawable>();
    private LayoutInflater inflater;
    private Drawable fakePhoto;

    public MessagesCursorAdapter(final Context context, final Cursor c) {
      super(context, c);
      inflater = LayoutInflater.from(context);
      // Placeholder photo scaled to the contact photo width, shown until a real photo is loaded.
      fakePhoto = Util.loadBitmap(context, R.drawable.contact_detail_photo,
          getResources().getDimensionPixelSize(R.dimen.contact_photo_width), -1);
    }

    @Override
    public View newView(final Context context, final Cursor cursor,
        final ViewGroup parent) {
      final View v = inflater.inflate(R.layout.im_message, parent, false);
      final ViewTag tag = new ViewTag();
      tag.mess = (TextView) v.findViewById(R.id.message);
      tag.time = (TextView) v.findViewById(R.id.timestamp);
      tag.pict = (ImageView) v.findViewById(R.id.contact_row_photo);
      v.setTag(tag);
      return v;
    }

    @Override
    public void bindView(final View view, final Context context,
        final Cursor cursor) {
      // Views are reused across rows, so every bind sets visibility and showTimeStamp again
      // instead of keeping old values.
      final ViewTag holder = (ViewTag) view.getTag();
      holder.showTimeStamp = true;

        holder.pict.setVisibility(View.VISIBLE);
        // The contact id on the photo view is read by SetImageTask and compared again in
        // onPostExecute to detect a view rebound to another row.
        holder.pict.setTag(cursor.getString(cursor.getColumnIndex("cid")));
        final String messageType = cursor.getString(cursor.getColumnIndex("mType"));
        // Outgoing messages get the "me" string as a prefix, incoming ones the display name; any
        // other type shows the raw text with no photo and no timestamp.
        if (ChatsManager.MessageType.OUTGOING_MESSAGE.name().equals(messageType)) {
          holder.mess.setText(getString(R.string.im_message_me)
                  + ": " + cursor.getString(cursor.getColumnIndex("mData")), TextView.BufferType.SPANNABLE);
          Spannable spannable = (Spannable)holder.mess.getText();
          // The bold span ends one character before the end of the prefix: for "Me: " (length 4)
          // it covers indexes 0 to 2, that is "Me:" without the space.
          spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, (getString(R.string.im_message_me) + ": ").length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
          spannable.setSpan(new StyleSpan(Typeface.NORMAL), (getString(R.string.im_message_me) + ": ").length(), spannable.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
          holder.mess.setText(spannable);
        } else if (ChatsManager.MessageType.INCOMING_MESSAGE.name().equals(messageType)) {
          holder.mess.setText(displayName
              + ": " + cursor.getString(cursor.getColumnIndex("mData")), TextView.BufferType.SPANNABLE);
          Spannable spannable = (Spannable)holder.mess.getText();
          spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, (displayName + ": ").length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
          spannable.setSpan(new StyleSpan(Typeface.NORMAL), (displayName + ": ").length(), spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
          holder.mess.setText(spannable);
          } else {
          holder.mess.setText(cursor.getString(cursor.getColumnIndex("mData")));
          holder.pict.setVisibility(View.GONE);
          holder.showTimeStamp = false;
        }
        // Turns web URLs in the final text into clickable links, after the spans are set.
        Linkify.addLinks(holder.mess, Linkify.WEB_URLS);

        
        holder.time.setText(Util.dateToImString(
            new Date(cursor.getLong(cursor.getColumnIndex("time"))),
            getApplicationContext()));
        // INVISIBLE rather than GONE keeps the timestamp's space in the row layout.
        if (holder.showTimeStamp) {
        holder.time.setVisibility(View.VISIBLE);
        } else {
          holder.time.setVisibility(View.INVISIBLE);
        }

      // A cached photo is used at once; otherwise the placeholder is shown and a background load
      // starts for this view.
      if (imageCache.containsKey(cursor.getString(cursor.getColumnIndex("cid")))) {
        holder.pict.setImageDrawable(imageCache.get(cursor.getString(cursor.getColumnIndex("cid"))));
      } else {
        holder.pict.setImageDrawable(fakePhoto);
        new SetImageTask().execute(holder.pict);
      }
    }


    /**
     * Loads the photo blob from IMAGE_URI plus the contact id off the main thread and scales it to
     * the contact photo width at the screen density.
     */
    private class SetImageTask extends AsyncTask<ImageView, Void, Drawable> {
      private String imageId;
      private ImageView iv;

      @Override
      protected Drawable doInBackground(final ImageView... params) {
        // Both fields are set on the background thread and read back in onPostExecute on the UI
        // thread.
        iv = params[0];
        imageId = (String) iv.getTag();
        Cursor c = null;
        try {
          final Uri uri = Uri.withAppendedPath(ContactsProvider.IMAGE_URI, imageId);
          c = getApplicationContext().getContentResolver().query(
              uri, null, null, null, null);
          // If there is no image row, null is returned, the placeholder stays and nothing is
          // cached, so the next bind tries again.
          if (c.getCount() > 0) {
            c.moveToFirst();
            final byte[] blob = c.getBlob(c.getColumnIndex("data"));
            final DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            return Util.scaleContactImage(blob,
                getResources().getDimensionPixelSize(R.dimen.contact_photo_width), dm.densityDpi);
          }
        } finally {
          if (c != null) {
            c.close();
          }
        }
        return null;
      }

      @Override
      protected void onPostExecute(final Drawable d) {
        if (d != null) {
          // The view may have been rebound while loading, so the photo is set only if its tag
          // still holds the same contact id; the cache is updated either way.
          if (imageId.equals(iv.getTag())) {
            iv.setImageDrawable(d);
          getContentResolver().notifyChange(ContactsProvider.IM_MESSAGES_URI, null);
          }
          imageCache.put(imageId, d);
        }
      }
    }
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);
    
    // Only list rows with a ViewTag get the copy item. The shown text, prefix included, travels in
    // the item's intent extra for onContextItemSelected to read back.
    if(menuInfo instanceof AdapterView.AdapterContextMenuInfo)
    {
      final AdapterView.AdapterContextMenuInfo mi = (AdapterView.AdapterContextMenuInfo) menuInfo;  
      final View view = mi.targetView;
      if(view.getTag() != null && view.getTag() instanceof ViewTag)
      {
        MenuItem menuItem = menu.add(Menu.NONE, CONTEXT_MENU_COPY_ACTION_ID, Menu.NONE,
            getString(R.string.context_menu_copy_string, ((ViewTag)view.getTag()).mess.getText().toString()));
        Intent intent = new Intent(this, EvrizoService.class);
        intent.putExtra(CONTEXT_MENU_INTENT_TEXT_TO_COPY, ((ViewTag)view.getTag()).mess.getText().toString());
        menuItem.setIntent(intent);
      }
    }
  }
  
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    if (item.getItemId() == CONTEXT_MENU_COPY_ACTION_ID)
    {
      String s = item.getIntent().getStringExtra(CONTEXT_MENU_INTENT_TEXT_TO_COPY);
      ClipboardManager mgr = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
      mgr.setText(s);
    }
    // Always returns true, so the framework never starts the item's intent; the intent only
    // carries the text to copy.
    return true;
  }
  
  @Override
  public boolean onCreateOptionsMenu(final Menu menu) {
    menu.add(Menu.NONE, MENU_END_SESSION, 1, R.string.context_menu_end_session);
    menu.add(Menu.NONE, MENU_SWTICH_SESSION, 2, R.string.menu_chat_sessions);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    switch (item.getItemId()) {
      case MENU_END_SESSION:
        // The session is marked inactive by its localCpt after finish(), since finish does not end
        // this method; the next chat with this contact creates a new session.
        finish();
        final ContentValues cv = new ContentValues();
        cv.put("active", false);
        this.getContentResolver().update(ContactsProvider.IM_SESSIONS_URI, cv, "localCpt = ?",
            new String[] { session.getString(session.getColumnIndex("localCpt")) });
        break;
      case MENU_SWTICH_SESSION:
        // Opens the session list with ntype 1 and closes this chat.
        final Intent showSessionIntent = new Intent(ChatActivity.this,
            TabHostActivity.class);
        showSessionIntent.putExtra("ntype", 1);
        startActivityForResult(showSessionIntent, 0);
        finish();
        break;
      default:
    }
    return (super.onOptionsItemSelected(item));
  }
}
