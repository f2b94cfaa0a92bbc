/*
 * Shows a calling screen while a callback call is placed through EvrizoServiceHelper. onCreate
 * resolves the display name and contact id from the app's contact table, falling back to
 * ContactAPI, shows a photo or placeholder, and starts listening to phone state. onStart registers
 * the activity as a CallListener and places the call once, guarded by hasCalled. The screen closes
 * when the phone goes off hook, when ringing stops unanswered, or 30 seconds after a resume, and
 * it shows a message if the callback fails.
 */
package com.evrizo.mobile.android.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrizo.mobile.android.R;
import com.evrizo.mobile.android.EvrizoServiceHelper;
import com.evrizo.mobile.android.Util;
import com.evrizo.mobile.android.call.CallListener;
import com.evrizo.mobile.android.call.FailedCallbackTryingDirectException;
import com.evrizo.mobile.android.contacts.ContactAPI;
import com.evrizo.mobile.android.providers.ContactsProvider;

public class CallbackCallActivity extends Activity implements CallListener {

    protected static final String TAG = "CallbackCallActivity";
    protected Handler exitHandler = null;
    protected Runnable exitRunnable = null;
    private TelephonyManager telephonyManager;
    private String number;
    private boolean hasCalled;
    private String contactId;
    private boolean local;
    /**
     * Closes the screen once a call goes off hook or stops ringing; curState keeps the previous
     * state, so an idle report closes it only if it follows ringing.
     */
    PhoneStateListener phoneStateListener = new PhoneStateListener() {
        private int curState;

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    // ringing stopped without the call being answered
                    if (curState == TelephonyManager.CALL_STATE_RINGING) {
                        CallbackCallActivity.this.finish();
                    }
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    CallbackCallActivity.this.finish();
                    break;
                default:
                    break;
            }
            curState = state;
            super.onCallStateChanged(state, incomingNumber);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.calling);

        // Intent extras give the number and an optional contact id; saved state stores the id
        // under the key contact, not contact.id.
        number = getIntent().getStringExtra("number");
        contactId = getIntent().getStringExtra("contact.id");
        // Restored here, because onStart reads the flag before onRestoreInstanceState runs.
        if (savedInstanceState != null) {
            hasCalled = savedInstanceState.getBoolean("hasCalled");
        }
        String name = number;
        String firstname, lastname;
        final String[] nameProjection = {"fname", "lname", "id"};
        Cursor c = null;
        // Looks the name up in the app's own contact table by id when one is given, otherwise by
        // phone number.
        if (contactId != null) {
            c = this.getContentResolver().query(ContactsProvider.RAW_CONTACT_URI, nameProjection, "id = ?", new String[]{contactId}, null);
        } else {
            c = this.getContentResolver().query(ContactsProvider.RAW_CONTACT_URI, nameProjection, "pnumber = ?", new String[]{number}, null);
        }
        // With no match in the app table, the lookup falls back to ContactAPI, and local marks the
        // result as coming from there, which later skips the background photo task.
        if (c == null || c.getCount() <= 0) {
            if (c != null) {
                c.close();
            }
            if (contactId != null) {
                c = ContactAPI.getAPI().getContactById(getApplicationContext(), contactId, null);
                local = true;
            } else {
                c = ContactAPI.getAPI().getContactByNumber(getApplicationContext(), number, contactId);
                local = true;
            }
        }
        // Uses the first row: fname alone, or fname, a space and lname when that column exists, so
        // Ann and Lee give Ann Lee. With no row the name stays the number.
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            firstname = c.getString(c.getColumnIndex("fname"));
            name = firstname;
            if (c.getColumnIndex("lname") != -1) {
                lastname = c.getString(c.getColumnIndex("lname"));
                name += " " + lastname;
            }
            // Without an id from the intent, the id is taken from a cid column if present,
            // otherwise from id.
            if (contactId == null) {
                if (c.getColumnIndex("cid") != -1) {
                    contactId = c.getString(c.getColumnIndex("cid"));
                } else if (c.getColumnIndex("id") != -1) {
                    contactId = c.getString(c.getColumnIndex("id"));
                }
            }
        }
        if (c != null) {
            c.close();
        }
        telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // Registered here and unregistered in onDestroy.
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

        TextView tv = (TextView) findViewById(R.id.calling_name);
        tv.setText(name);

        // The standby text depends on whether the service reports itself active.
        if (EvrizoServiceHelper.get().isActive()) {
            tv = (TextView) findViewById(R.id.calling_standby);
            tv.setText(getString(R.string.calling_message));
        } else {
            tv = (TextView) findViewById(R.id.calling_standby);
            tv.setText(getString(R.string.calling_message_inactive));
        }

        tv = (TextView) findViewById(R.id.calling_to_message);
        tv.setText(getString(R.string.calling_to_message));

        ImageView iv = (ImageView) findViewById(R.id.Calling_contact);
        Drawable image = null;
        //check local contact photo
        if (contactId != null) {
            //identify requested image size
            int imageWidth = -1;
            int imageHeight = -1;
            // Only the width comes from the dimension resource; the height is passed as -1.
            imageWidth = getResources().getDimensionPixelSize(R.dimen.detail_photo_width);
            image = Util.resizeImage(ContactAPI.getAPI().getContactPhoto(getApplicationContext(), contactId), imageWidth, imageHeight);
        }
        //use placeholder
        if (image == null) {
            // Placeholder used when no image was obtained above, including when no contact id is
            // known.
            image = Util.loadBitmap(this, R.drawable.contact_detail_photo, getResources().getDimensionPixelSize(R.dimen.detail_photo_width), -1);
        }
        if (iv != null && image != null) {
            iv.setImageDrawable(image);
            iv.setScaleType(ImageView.ScaleType.CENTER);
        }
        // Only contacts from the app's table get the background photo load; the id reaches the
        // task through the view's tag.
        if (contactId != null && !local) {
            iv.setTag(contactId);
            new SetImageTask().execute(iv);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        EvrizoServiceHelper.get().addCallListener(this);
        // hasCalled limits the call to one per screen, even though onStart runs again after each
        // stop and after recreation.
        if (!hasCalled) {
            hasCalled = true;
            EvrizoServiceHelper.get().call(number);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume posts a finish 30000 ms (30 seconds) later on a new Handler.
        exitHandler = new Handler();
        exitHandler.postDelayed(new Runnable() {
            public void run() {
                CallbackCallActivity.this.finish();
            }
        }, 30000);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pairs with addCallListener in onStart, so no call events arrive while the activity is
        // stopped.
        EvrizoServiceHelper.get().removeCallListener(this);
    }

    @Override
    protected void onDestroy() {
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the number, id and hasCalled flag so a recreated screen does not place the call
        // again.
        outState.putString("number", number);
        outState.putString("contact", contactId);
        outState.putBoolean("hasCalled", hasCalled);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        number = savedInstanceState.getString("number");
        contactId = savedInstanceState.getString("contact");
        hasCalled = savedInstanceState.getBoolean("hasCalled");
        super.onRestoreInstanceState(savedInstanceState);
    }

    // ------------------------------ CallListener ------------------------------

    @Override
    public void onCallbackCall() {
        // do nothing
    }

    @Override
    public void onCallbackCallFailed(final Throwable exception) {
        // runOnUiThread moves the view update onto the UI thread, whatever thread calls the
        // listener.
        runOnUiThread(new Runnable() {
            public void run() {
                TextView tv = (TextView) findViewById(R.id.calling_message);
                // The callback failed; CallManager dials directly instead through ACTION_CALL on
                // a tel: URI.
                if (exception instanceof FailedCallbackTryingDirectException) {
                    if (tv != null) {
                        tv.setText(R.string.calling_callback_failed);
                    }
                } else if (exception instanceof ActivityNotFoundException) {
                    if (tv != null) {
                        tv.setText(R.string.calling_calldirect_failed);
                    }
                }
            }
        });
    }

    /**
     * Loads the contact photo from the app's image table in the background and sets it on the
     * ImageView when it is done.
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
                // The image row is found by appending the tag's id to IMAGE_URI; the blob in
                // column data is scaled to the detail photo width for the display density.
                c = CallbackCallActivity.this.getApplicationContext().getContentResolver().query(Uri.withAppendedPath(ContactsProvider.IMAGE_URI, id), null, null, null, null);
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    byte[] data = c.getBlob(c.getColumnIndex("data"));

                    // apply image scaling
                    DisplayMetrics dm = new DisplayMetrics();
                    CallbackCallActivity.this.getWindowManager().getDefaultDisplay().getMetrics(dm);
                    return Util.scaleContactImage(data, CallbackCallActivity.this.getResources().getDimensionPixelSize(R.dimen.detail_photo_width), dm.densityDpi);
                } else {
                    return null;
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }

        @Override
        protected void onPostExecute(Drawable d) {
            // A null result, returned when no image row exists, keeps the placeholder.
            if (d != null) {
                iv.setImageDrawable(d);
            }
        }
    }
}
