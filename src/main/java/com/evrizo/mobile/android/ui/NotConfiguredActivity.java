/*
 * Shows a setup screen whose start panel switches to either a "get started" panel or a "find
 * provider" panel, and can open the provisioning URL in a viewer. The back key returns from either
 * sub-panel to the start panel, and from the start panel it finishes the activity. A receiver,
 * registered in onResume for broadcasts whose action is the MobileConfig class name, finishes the
 * activity once such a broadcast carries an INITIAL_CONFIG extra set to true.
 */
package com.evrizo.mobile.android.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.evrizo.mobile.android.MobileConfig;
import com.evrizo.mobile.android.R;

/**
 * Activity to configure Evrizo on the phone 
 */
public class NotConfiguredActivity extends Activity {
	/**
	 * Created in onCreate, registered in onResume and unregistered in onPause. onDestroy tries to
	 * unregister it again.
	 */
	private BroadcastReceiver br;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(com.evrizo.mobile.android.R.layout.not_configured);

		Button b1 = (Button) findViewById(com.evrizo.mobile.android.R.id.GetStartedButton);
		b1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The start panel is hidden and one sub-panel is shown; onKeyDown undoes this on
				// back.
				findViewById(com.evrizo.mobile.android.R.id.NotCofiguredStart).setVisibility(View.GONE);
				findViewById(com.evrizo.mobile.android.R.id.NotConfiguredGetStarted).setVisibility(View.VISIBLE);

			}
		});

		Button b2 = (Button) findViewById(com.evrizo.mobile.android.R.id.NotInvitedButton);
		b2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				findViewById(com.evrizo.mobile.android.R.id.NotCofiguredStart).setVisibility(View.GONE);
				findViewById(com.evrizo.mobile.android.R.id.NotConfiguredFindProvider).setVisibility(View.VISIBLE);

			}
		});

		Button b3 = (Button) findViewById(com.evrizo.mobile.android.R.id.FindProvider);
		b3.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// This action string equals Intent.ACTION_VIEW, and the URL comes from a string
				// resource.
				Intent intent = new Intent("android.intent.action.VIEW");
				Uri data = Uri.parse(getString(R.string.provisioning_url));
				intent.setData(data);
				startActivity(intent);

			}
		});

		br = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// Because of the hasExtra check, the default of true never applies: a missing
				// extra or a false value keeps the activity open.
				if (intent.hasExtra("INITIAL_CONFIG") && intent.getBooleanExtra("INITIAL_CONFIG", true)) {
					finish();
				}
			}
		};

		((TextView)findViewById(R.id.FinishConfigure)).setText(getString(R.string.not_configured_got_invitation_details, getString(R.string.app_name)));
		((TextView)findViewById(R.id.NotConfiguredFindProviderInfo)).setText(getString(R.string.not_configured_no_invitation_details));

		Eula.show(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back presses are always consumed here; all other keys go to the default handling.
		boolean b = true;
		// isShown is true only when the panel and all its ancestors are visible.
		if (findViewById(com.evrizo.mobile.android.R.id.NotConfiguredGetStarted).isShown() && keyCode == KeyEvent.KEYCODE_BACK) {
			findViewById(com.evrizo.mobile.android.R.id.NotCofiguredStart).setVisibility(View.VISIBLE);
			findViewById(com.evrizo.mobile.android.R.id.NotConfiguredGetStarted).setVisibility(View.GONE);
		} else if (findViewById(com.evrizo.mobile.android.R.id.NotConfiguredFindProvider).isShown() && keyCode == KeyEvent.KEYCODE_BACK) {
			findViewById(com.evrizo.mobile.android.R.id.NotCofiguredStart).setVisibility(View.VISIBLE);
			findViewById(com.evrizo.mobile.android.R.id.NotConfiguredFindProvider).setVisibility(View.GONE);
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		} else {
			b = super.onKeyDown(keyCode, event);
		}

		return b;
	}
	
	@Override
	protected void onDestroy(){
		// onPause has normally unregistered the receiver by this point, so the
		// IllegalArgumentException thrown for an unregistered receiver is caught and dropped.
		try{
			if (br != null){
				unregisterReceiver(br);
			}
		}catch(IllegalArgumentException e){
		}
		super.onDestroy();
		finish();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if (br != null){
			unregisterReceiver(br);
		}	
	}
	

	@Override
	protected void onResume() {
		super.onResume();
		//Listen for configuration changes
		registerReceiver(br, new IntentFilter(MobileConfig.class.getName()));
	}


}
