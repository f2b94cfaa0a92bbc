/*
 * Lists active chat sessions, newest first. Each row shows the contact photo, the name, a count of
 * messages, and the last message with its time. Tapping a row opens ChatActivity for that contact,
 * and the context and options menus end one session or all of them by setting active to false. Two
 * content observers are registered in onResume and removed in onPause; when images or messages
 * change they requery the sessions cursor on the UI thread, so rows are rebuilt only while the
 * list is visible.
 */
package com.evrizo.mobile.android.ui;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evrizo.mobile.android.ChatsManager;
import com.evrizo.mobile.android.NotificationHandler;
import com.evrizo.mobile.android.R;
import com.evrizo.mobile.android.EvrizoService;
import com.evrizo.mobile.android.Util;
import com.evrizo.mobile.android.providers.ContactsProvider;

import java.util.Date;
import java.util.HashMap;

public class ChatsActivity extends Activity {

  private static final String TAG = ChatsActivity.class.getName();
  private static final int CONTEXT_MENU_END_SESSION = 1;
  private static final int MENU_SETTINGS = 4;
  private static final int MENU_QUIT = 5;
  private static final int MENU_END_ALL = 6;

  private Cursor sessions;
  /**
   * Built with a null handler, so onChange is not delivered on the main thread; runOnUiThread
   * moves the requery to the thread where the adapter reads the cursor.
   */
  private ContentObserver im = new ContentObserver(null) {
    @Override
    public void onChange(boolean selfChange) {
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          sessions.requery();
        }
      });
    }
  };
  /**
   * Requeries when a photo row changes, so rebinding can pick up new images.
   */
  private ContentObserver images = new ContentObserver(null) {
    @Override
    public void onChange(boolean selfChange) {
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          sessions.requery();
        }
      });
    }
  };

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (Log.isLoggable("mobileplusui", Log.DEBUG)) {
      Log.d(TAG, "onCreate");
    }
    setContentView(R.layout.im_sessions_listview);

    final ListView lv = (ListView) findViewById(android.R.id.list);
    lv.setEmptyView(findViewById(android.R.id.empty));
    lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position,
          long id) {
        final Intent intent = new Intent(ChatsActivity.this, ChatActivity.class);
        // The contact id comes from the row's tag, which bindView set; ChatActivity then finds or
        // creates that contact's active session.
        intent.putExtra("contact.id", ((ImSessionsViewTag) view.getTag()).contactId);
        startActivityForResult(intent, 0);
      }
    });
    registerForContextMenu(lv);
    // Only active sessions, ordered by time with the newest first.
    sessions = getContentResolver().query(ContactsProvider.IM_SESSIONS_URI, null, "active = 1",
        null, "time DESC");
    lv.setAdapter(new ImSessionsCursorAdapter(getApplicationContext(), sessions));
    startManagingCursor(sessions);
  }

  @Override
  public void onResume() {
    super.onResume();
    // Observers exist only while resumed; the extra requery catches changes made while paused,
    // such as a session ended inside ChatActivity. The IM notification is then cleared.
    getContentResolver().registerContentObserver(ContactsProvider.IMAGE_URI, true, images);
    getContentResolver().registerContentObserver(ContactsProvider.IM_MESSAGES_URI, true, im);
    sessions.requery();
    NotificationHandler.get(getApplicationContext()).removeNotification(NotificationHandler.NOTIFICATION_ID_IM);
  }

  @Override
  public void onPause() {
    super.onPause();
    getContentResolver().unregisterContentObserver(images);
    getContentResolver().unregisterContentObserver(im);
  }

  @Override
  public void onCreateContextMenu(final ContextMenu menu, final View v,
      final ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);
    final AdapterView.AdapterContextMenuInfo mi = (AdapterView.AdapterContextMenuInfo) menuInfo;
    final View selected = mi.targetView;
    final ImSessionsViewTag tag = (ImSessionsViewTag) selected.getTag();
    final MenuItem endSession = menu.add(Menu.NONE, CONTEXT_MENU_END_SESSION, Menu.NONE,
        getString(R.string.context_menu_end_session));
    final Intent intent = new Intent(this, EvrizoService.class);
    // The extra is named contact_id but holds the session's localCpt, which onContextItemSelected
    // matches against the localCpt column.
    intent.putExtra("contact_id", tag.sessionId);
    endSession.setIntent(intent);
  }

  @Override
  public boolean onContextItemSelected(final MenuItem item) {
    boolean handled = true;
    switch (item.getItemId()) {
      case CONTEXT_MENU_END_SESSION:
        final ContentValues cv = new ContentValues();
        cv.put("active", false);
        // Deactivates the chosen session, then notifies and requeries so its row leaves the list
        // at once.
        getContentResolver().update(ContactsProvider.IM_SESSIONS_URI, cv, "localCpt = ?",
          new String[] { item.getIntent().getStringExtra("contact_id") });
        getContentResolver().notifyChange(ContactsProvider.IM_SESSIONS_URI, null);
        sessions.requery();
        break;
      default:
        handled = super.onContextItemSelected(item);
    }
    return (handled);
  }

  @Override
  public boolean onCreateOptionsMenu(final Menu menu) {
    final MenuItem miSettings = menu.add(Menu.NONE, MENU_SETTINGS, 9, R.string.menu_settings);
    miSettings.setIcon(android.R.drawable.ic_menu_preferences);
    menu.add(Menu.NONE, MENU_END_ALL, 11, R.string.menu_end_all_chats);

    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = true;
    switch (item.getItemId()) {
      case MENU_SETTINGS:
        final Intent intent = new Intent(this, SettingsActivity.class);
        startActivityForResult(intent, 0);
        break;
      case MENU_QUIT:
        break;
      case MENU_END_ALL:
        final ContentValues cv = new ContentValues();
        cv.put("active", false);
        // With a null selection the update sets active to false on every session row.
        this.getContentResolver().update(ContactsProvider.IM_SESSIONS_URI, cv, null, null);
        getContentResolver().notifyChange(ContactsProvider.IM_SESSIONS_URI, null);
        sessions.requery();
        break;
      default:
        handled = super.onOptionsItemSelected(item);
    }
    return handled;
  }

  /**
   * Row holder; bindView copies sessionId and contactId from the cursor so click and context menu
   * handlers can read them from the view.
   */
  class ImSessionsViewTag {
    TextView tvUsername;
    TextView tvUnread;
    TextView unread;
    TextView tvLast;
    ImageView photo;
    String sessionId;
    String contactId;
  }

  class ImSessionsCursorAdapter extends CursorAdapter {

    /**
     * Maps contact id to a scaled photo; SetImageTask fills it and all rows share it.
     */
    private HashMap<String, Drawable> imageCache = new HashMap<String, Drawable>();
    private Drawable fakePhoto;

    public ImSessionsCursorAdapter(Context context, Cursor c) {
      super(context, c);
      fakePhoto = Util.loadBitmap(ChatsActivity.this, R.drawable.contact_detail_photo,
          getResources().getDimensionPixelSize(R.dimen.contact_photo_width), -1);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
      View v = LayoutInflater.from(context).inflate(
          R.layout.im_sessions_row, parent, false);
      final ImSessionsViewTag tag = new ImSessionsViewTag();
      tag.photo = (ImageView) v.findViewById(R.id.contact_row_photo);
      tag.tvUsername = (TextView) v.findViewById(R.id.contact_row_name);
      tag.tvUnread = (TextView) v.findViewById(R.id.imsession_rom_unread);
      tag.tvLast = (TextView) v.findViewById(R.id.imsession_row_last_message);
      tag.unread = (TextView) v.findViewById(R.id.NumberOfMessages);
      v.setTag(tag);
      return v;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
      final ImSessionsViewTag holder = (ImSessionsViewTag) view.getTag();
      holder.sessionId = cursor.getString(cursor.getColumnIndex("localCpt"));
      holder.contactId = cursor.getString(cursor.getColumnIndex("cid"));
      // SetImageTask reads this contact id and checks it again when the load finishes.
      holder.photo.setTag(cursor.getString(cursor.getColumnIndex("cid")));
      if (imageCache.containsKey(cursor.getString(cursor.getColumnIndex("cid")))) {
        holder.photo.setImageDrawable(imageCache.get(cursor.getString(cursor.getColumnIndex("cid"))));
      } else {
        holder.photo.setImageDrawable(fakePhoto);
        new SetImageTask().execute(holder.photo);
      }
      holder.tvUsername.setText(cursor.getString(cursor.getColumnIndex("dispName")));

      // Counts this session's messages with isRead = 1 and shows that count; with zero, the badge
      // becomes INVISIBLE and keeps its space. Both message queries run on the UI thread for every
      // bind.
      final Cursor messageInfo = getContentResolver().query(
          ContactsProvider.IM_MESSAGES_URI, new String[] { "isRead" },
          "session = ? AND isRead = 1",
          new String[] { cursor.getString(cursor.getColumnIndex("localCpt")) }, null);
      if (messageInfo.getCount() > 0) {
        holder.unread.setText("" + messageInfo.getCount());
        holder.unread.setVisibility(View.VISIBLE);
      } else {
        holder.unread.setVisibility(View.INVISIBLE);
      }
      messageInfo.close();

      final Cursor lastMessage = getContentResolver().query(
          ContactsProvider.IM_MESSAGES_URI, null, "session = ? ", new String[] { holder.sessionId }, "time DESC LIMIT 1");

      if (lastMessage.getCount() > 0) {
        lastMessage.moveToFirst();
        String lastm = lastMessage.getString(lastMessage.getColumnIndex("mData"));
        // For multi-line text only the part after the last newline is shown: "hi\nthere" becomes
        // "there", because substring keeps the newline and trim then removes it.
        if (lastm.contains("\n")) {
          lastm = lastm.substring(lastm.lastIndexOf("\n")).trim();
        }
        // Outgoing last messages get the "me" prefix; incoming ones show the bare text.
        holder.tvUnread.setText((ChatsManager.MessageType.OUTGOING_MESSAGE.name().equals(lastMessage.getString(
              lastMessage.getColumnIndex("mType")))
                      ? getString(R.string.im_message_me) + ": "
                      : "") + lastm);
        holder.tvLast.setText(Util.dateToImString(
            new Date(lastMessage.getLong(lastMessage.getColumnIndex("time"))),
            getApplicationContext()));
      }
      lastMessage.close();
    }

    /**
     * Same photo loader as in ChatActivity: reads the blob for the tagged contact id off the main
     * thread and scales it for the screen density.
     */
    private class SetImageTask extends AsyncTask<ImageView, Void, Drawable> {
      private String id;
      private ImageView iv;

      @Override
      protected Drawable doInBackground(final ImageView... params) {
        iv = params[0];
        id = (String) iv.getTag();
        Cursor c = null;
        try {
          final Uri uri = Uri.withAppendedPath(ContactsProvider.IMAGE_URI, id);
          c = getApplicationContext().getContentResolver().query(uri, null, null, null, null);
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
          // A view rebound to another contact keeps its current photo; the result is still cached
          // under the loaded id.
          if (id.equals(iv.getTag())) {
            iv.setImageDrawable(d);
          }
          imageCache.put(id, d);
        }
      }
    }
  }
}
