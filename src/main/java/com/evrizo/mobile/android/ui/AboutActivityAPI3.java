package com.evrizo.mobile.android.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evrizo.mobile.android.R;

import java.util.ArrayList;
import java.util.List;

public class AboutActivityAPI3 extends Activity {

    /**
     * Initialized with the field, so each instance starts empty and onCreate adds the two rows.
     */
    private ArrayList<RowEntry> entries = new ArrayList<RowEntry>();
    private AboutListAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_api3);
        setTitle(R.string.about_title);

        addEntries();
        // The adapter keeps this list, so the rows are added before it is created and set on the
        // list.
        adapter = new AboutListAdapter(entries);
        ListView lv = (ListView) findViewById(android.R.id.list);
        if(lv != null) {
            lv.setAdapter(adapter);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void addEntries() {
        RowEntry re = new RowEntry(getApplicationContext());

        String version = "unknown";
        try {
            // The text is versionName(versionCode); for example name 3.0 and code 7 give 3.0(7).
            // If the package lookup throws, the row reads unknown.
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName + "(" + getPackageManager().getPackageInfo(getPackageName(), 0).versionCode + ")";
        } catch(Exception e) {
            //checked exception
        }
        re.text1 = getString(R.string.about_version);
        re.text2 = version;
        entries.add(re);

        // A new RowEntry is needed because the list holds references, and changing re would change
        // the version row.
        re = new RowEntry(getApplicationContext());
        re.text1 = getString(R.string.about_copyright_title);
        re.text2 = getString(R.string.about_copyright_message);
        entries.add(re);
    }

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

            // A recycled view is reused only when its tag is a cache whose entry has the same
            // type; the cache then points at the new entry.
            if(v != null) {
                rvc = (RowViewCache) v.getTag();
                if(rvc == null || rvc.entry.type != re.type) {
                    v = null;
                    rvc = null;
                } else {
                    rvc.entry = re;
                }
            }

            if(v == null) {
                switch(re.type) {
                    case Standard:
                        // Child views are found once per inflated row and kept in the cache for
                        // later binds.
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
                        break;
                }
            }

            // Text fields are set only when both the entry value and the view are present; web
            // URLs in text2 are linkified.
            if(re != null && re.type == RowEntry.Type.Standard) {
                if(re.text1 != null && rvc.text1 != null) {
                    rvc.text1.setText(re.text1);
                }
                if(re.text2 != null && rvc.text2 != null) {
                    rvc.text2.setText(re.text2);
                    Linkify.addLinks(rvc.text2, Linkify.WEB_URLS);
                }
                if(re.footer != null) {
                    if(rvc.footer != null) {
                        rvc.footer.setText(re.footer);
                    }
                } else {
                    if(rvc.footer != null) {
                        rvc.footer.setVisibility(View.GONE);
                    }
                }
            }

            // hide all optional views for now
            rvc.footer.setVisibility(View.GONE);
            // Every bind ends with the footer, icon, button and divider views hidden.
            rvc.actionIcon.setVisibility(View.GONE);
            rvc.secondaryActionButton.setVisibility(View.GONE);
            rvc.secondaryActionDivider.setVisibility(View.GONE);
            rvc.presenceIcon.setVisibility(View.GONE);

            return v;
        }
    }
}
