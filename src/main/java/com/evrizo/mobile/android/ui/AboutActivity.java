package com.evrizo.mobile.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.gesture.Gesture;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.gesture.Prediction;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evrizo.mobile.android.MobileConfig;
import com.evrizo.mobile.android.R;
import com.evrizo.mobile.android.log.Logger;
import com.evrizo.mobile.android.providers.ContactsProvider;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.ligi.tracedroid.collecting.TraceDroidMetaInfo;

public class AboutActivity extends Activity implements GestureOverlayView.OnGesturePerformedListener {

    /**
     * Id of the managed debug dialog; showDialog, removeDialog, dismissDialog and both dialog
     * callbacks key on it.
     */
    private static final int DIALOG_DEBUG = 1;

    private AboutListAdapter adapter;
    private ArrayList<RowEntry> entries;
    /**
     * Gesture set read from R.raw.gestures; it can only match gestures after load() succeeds in
     * onCreate.
     */
    private final GestureLibrary gestures = GestureLibraries.fromRawResource(this, R.raw.gestures);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
        setTitle(R.string.about_title);

        // The rows are added before the adapter is created, so the adapter sees the filled list
        // from its first getCount.
        if (adapter == null) {
            entries = new ArrayList<RowEntry>();
            addEntries();
            adapter = new AboutListAdapter(entries);
        }

        // The list is found by the platform id android.R.id.list; if the layout lacks it, no rows
        // show but the screen still opens.
        ListView lv = (ListView) findViewById(android.R.id.list);
        if (lv != null) {
            lv.setAdapter(adapter);
        }

        GestureOverlayView overlay = (GestureOverlayView) findViewById(R.id.TestGestureOverlay);
        overlay.addOnGesturePerformedListener(this);
        // A transparent stroke colour lets the overlay catch gestures without drawing them, so the
        // trigger stays invisible.
        overlay.setGestureColor(Color.TRANSPARENT);

        // Without a loaded library there is nothing to match a gesture against, so the activity
        // closes instead.
        if (!gestures.load()) {
            finish();
        }
    }

    @Override
    public void onDestroy() {
        // Removing the managed dialog drops the cached instance, so a later showDialog calls
        // onCreateDialog again instead of reusing it.
        removeDialog(DIALOG_DEBUG);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Also removed on pause, so a dialog left open is not kept while the activity is out of
        // the foreground; the next gesture builds it afresh.
        removeDialog(DIALOG_DEBUG);
        super.onPause();
    }

    private void addEntries() {
        RowEntry re = new RowEntry(getApplicationContext());

        String version = "unknown";
        try {
            // Joins versionName and versionCode as name(code); for example versionName 2.1 and
            // versionCode 15 give 2.1(15). Any exception from the lookup leaves the text unknown.
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName + "(" + getPackageManager().getPackageInfo(getPackageName(), 0).versionCode + ")";
        } catch (Exception e) {
            //checked exception
        }
        re.text1 = getString(R.string.about_version);
        re.text2 = version;
        entries.add(re);

        // A fresh RowEntry is needed because entries holds references, so reusing re would
        // overwrite the version row.
        re = new RowEntry(getApplicationContext());
        re.text1 = getString(R.string.about_copyright_title);
        re.text2 = getString(R.string.about_copyright_message);
        entries.add(re);
    }

    @Override
    public void onGesturePerformed(GestureOverlayView overlay, Gesture gesture) {
        // Only the first prediction is checked, and its score must be above 1.6 to open the debug
        // dialog; an empty list or a lower score does nothing.
        final ArrayList<Prediction> predictions = gestures.recognize(gesture);
        if (predictions.size() > 0) {
            final Prediction prediction = predictions.get(0);
            if (prediction.score > 1.6) {
                showDialog(DIALOG_DEBUG);
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_DEBUG:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Debug menu");
                // Inflates the debug_menu layout and wires its three buttons: send log, clear
                // cache and toggle logging.
                View dv = LayoutInflater.from(getApplicationContext()).inflate(R.layout.debug_menu, null);
                View b1 = dv.findViewById(R.id.debug_menu_send_log_btn);
                b1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        final ArrayList<String> list = new ArrayList<String>();
                        // The log is read on a background thread by CollectLogTask, and this
                        // button leaves the dialog open while it runs.
                        new CollectLogTask().execute(list);
                    }
                });
                b1 = dv.findViewById(R.id.debug_menu_clear_cache);
                b1.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        // A null selection deletes every row at each of the three provider URIs;
                        // the dialog closes afterwards.
                        getContentResolver().delete(ContactsProvider.RAW_CONTACT_URI, null, null);
                        getContentResolver().delete(ContactsProvider.RAW_DATA_URI, null, null);
                        getContentResolver().delete(ContactsProvider.IMAGE_URI, null, null);
                        dismissDialog(DIALOG_DEBUG);
                    }
                });
                final View b3 = dv.findViewById(R.id.debug_menu_enable_logging);
                // The label follows the loggingEnabled config value, with a missing value read as
                // false, and offers the opposite of the current state.
                if ("false".equals(MobileConfig.get().getValue(MobileConfig.Keys.loggingEnabled, "false"))) {
                    ((TextView) b3.findViewById(R.id.text1)).setText("Enable logging");
                } else {
                    ((TextView) b3.findViewById(R.id.text1)).setText("Disable logging");
                }
                b3.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Re-reads the config at click time, flips logging through Logger and
                        // updates the label to match before the dialog closes.
                        if ("false".equals(MobileConfig.get().getValue(MobileConfig.Keys.loggingEnabled, "false"))) {
                            Logger.get().setLoggingEnabled(true);
                            ((TextView) b3.findViewById(R.id.text1)).setText("Disable logging");
                        } else {
                            Logger.get().setLoggingEnabled(false);
                            ((TextView) b3.findViewById(R.id.text1)).setText("Enable logging");
                        }
                        dismissDialog(DIALOG_DEBUG);
                    }
                });
                builder.setView(dv);
                dialog = builder.create();
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        switch (id) {
            case DIALOG_DEBUG:
                // onPrepareDialog runs before every showing of the cached dialog, so the label is
                // refreshed here; onCreateDialog sets it only when the dialog is first built.
                final View b3 = dialog.findViewById(R.id.debug_menu_enable_logging);
                if ("false".equals(MobileConfig.get().getValue(MobileConfig.Keys.loggingEnabled, "false"))) {
                    ((TextView) b3.findViewById(R.id.text1)).setText("Enable logging");
                } else {
                    ((TextView) b3.findViewById(R.id.text1)).setText("Disable logging");
                }
                break;
        }
    }

    /**
     * Collects a filtered logcat dump in the background, then on the UI thread passes it to an
     * email sender.
     */
    private class CollectLogTask extends AsyncTask<ArrayList<String>, Void, StringBuilder> {

        @Override
        protected StringBuilder doInBackground(ArrayList<String>... params) {
            final StringBuilder log = new StringBuilder();
            Process process = null;
            BufferedReader bufferedReader = null;
            try {
                // -d dumps the current buffer and exits, so the read loop ends. -v time adds
                // timestamps and *:S silences all tags. The later filters let through
                // AndroidRuntime from debug level and the three evrizo tags from info level.
                String cmd = "logcat -d ";
                cmd += "-v time ";
                cmd += "*:S ";
                cmd += "AndroidRuntime:D ";
                cmd += "evrizo.eventchannel:I ";
                cmd += "evrizo.network:I ";
                cmd += "evrizo.http:I ";

                process = Runtime.getRuntime().exec(cmd);
                bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));

                String line;
                // Each line gets the platform line separator back, because readLine strips it.
                while ((line = bufferedReader.readLine()) != null) {
                    log.append(line);
                    log.append(System.getProperty("line.separator"));
                }
            } catch (IOException e) {
                // After an IOException the text read so far, possibly empty, is still returned and
                // sent.
                Log.e("AboutActivity", "CollectLogTask.doInBackground failed", e);
            } finally {
                if (bufferedReader != null) {
                    try {
                        bufferedReader.close();
                    } catch (IOException ignored) {
                        // the process below is destroyed either way
                    }
                }
                // Destroying the process, after the reader is closed, ends logcat even if reading
                // stopped early.
                if (process != null) {
                    process.destroy();
                }
            }
            return log;
        }

        @Override
        protected void onPostExecute(StringBuilder log) {
            if (log != null) {
                // Builds a SENDTO intent on a mailto URI and starts it. The subject is made of the
                // Android and app versions from TraceDroidMetaInfo, and the body is the collected
                // log.
                final Intent i = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "problem.report@support.example", null));
                i.putExtra(Intent.EXTRA_SUBJECT, "Logfile " + TraceDroidMetaInfo.getAndroidVersion() + ":" + TraceDroidMetaInfo.getAppVersion());
                i.putExtra(Intent.EXTRA_TEXT, log.toString());
                startActivity(i);
            }
        }
    }

    /**
     * List adapter over RowEntry items; it reuses row views through a RowViewCache kept in each
     * view's tag.
     */
    private class AboutListAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        private List<RowEntry> items;

        public AboutListAdapter(List<RowEntry> entries) {
            this.inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.items = entries;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int index) {
            return items.get(index);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int index, View convertView, ViewGroup parent) {
            View v = convertView;
            RowViewCache rvc = null;

            final RowEntry re = items.get(index);

            // A recycled view is reused only if its tag holds a cache for an entry of the same
            // type; otherwise it is dropped and a new row is inflated.
            if (v != null) {
                rvc = (RowViewCache) v.getTag();
                if (rvc == null || rvc.entry.type != re.type) {
                    v = null;
                    rvc = null;
                } else {
                    rvc.entry = re;
                }
            }

            if (v == null) {
                switch (re.type) {
                    case Standard:
                        // Child views are looked up once and kept in the cache, so later binds
                        // skip findViewById.
                        v = inflater.inflate(R.layout.detail_row, null);
                        rvc = new RowViewCache();
                        rvc.entry = re;
                        rvc.text1 = (TextView) v.findViewById(R.id.text1);
                        rvc.text2 = (TextView) v.findViewById(R.id.text2);
                        rvc.footer = (TextView) v.findViewById(R.id.footer);
                        rvc.actionIcon = (ImageView) v.findViewById(R.id.action_icon);
                        rvc.secondaryActionButton = (ImageView) v.findViewById(R.id.second_action_button);
                        rvc.secondaryActionDivider = v.findViewById(R.id.divider1);
                        rvc.presenceIcon = (ImageView) v.findViewById(R.id.presence_icon);
                        v.setTag(rvc);
                        break;
                    default:
                        v = inflater.inflate(R.layout.detail_row, null);
                        break;
                }
            }

            // Text is set only when both the entry value and the target view exist; text2 is
            // linkified so web URLs in it become tappable.
            if (re != null && re.type == RowEntry.Type.Standard) {
                if(re.text1 != null && rvc.text1 != null) {
                    rvc.text1.setText(re.text1);
                }
                if(re.text2 != null && rvc.text2 != null) {
                    rvc.text2.setText(re.text2);
                    Linkify.addLinks(rvc.text2, Linkify.WEB_URLS);
                }
                if (re.footer != null) {
                    if (rvc.footer != null) {
                        rvc.footer.setText(re.footer);
                    }
                } else {
                    if (rvc.footer != null) {
                        rvc.footer.setVisibility(View.GONE);
                    }
                }
            }

            // hide all optional views for now
            rvc.footer.setVisibility(View.GONE);
            // Every bind ends by hiding the action icon, secondary button, divider and presence
            // icon along with the footer.
            rvc.actionIcon.setVisibility(View.GONE);
            rvc.secondaryActionButton.setVisibility(View.GONE);
            rvc.secondaryActionDivider.setVisibility(View.GONE);
            rvc.presenceIcon.setVisibility(View.GONE);

            return v;
        }
    }
}
