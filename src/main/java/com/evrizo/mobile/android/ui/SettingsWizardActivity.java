/*
 * Runs a settings wizard inside a SafeViewFlipper whose pages cover sync, quick search box and
 * call-setup choices. When the starting intent carries a "sync", "search" or "callsetup" extra, it
 * instead shows only that one page as a standalone dialog. In wizard mode setStrings configures
 * every page: it fills the texts, rebinds the shared Next and Back buttons, and writes sync and
 * call-setup choices as soon as a radio button is checked. The standalone show methods hold the
 * choice in the radio buttons and write it through SyncHelper or MobileConfig only when OK is
 * pressed. onBackPressed uses the same extras to decide between closing and stepping back a page.
 */
package com.evrizo.mobile.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evrizo.mobile.android.MobileConfig;
import com.evrizo.mobile.android.R;
import com.evrizo.mobile.android.sync.SyncHelper;

/**
 * Declares no fields. All state lives in the flipper's displayed child, the radio buttons' checked
 * states and the stores behind SyncHelper and MobileConfig, so re-entering a page rebuilds its
 * listeners from that state.
 */
public class SettingsWizardActivity extends Activity 
{

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_sync_settings);
		// The standalone jumps below rely on child positions 1, 2 and 3 in the layout, while
		// setStrings dispatches by view id, so only these jumps depend on page order.
		SafeViewFlipper vf = (SafeViewFlipper) findViewById(R.id.viewFlipper1);
		
		// Extras are checked in this order, so an intent carrying both "sync" and "search" opens
		// only the sync page. Only the key's presence matters, not its value.
		if (getIntent().hasExtra("sync"))
		{
			vf.setDisplayedChild(1);
			showSyncSettings(vf.getCurrentView());
		}
		
		else if (getIntent().hasExtra("search"))
		{
			vf.setDisplayedChild(2);
			showSearchSettings(vf.getCurrentView());
		}
		
		else if (getIntent().hasExtra("callsetup"))
		{
			vf.setDisplayedChild(3);
			showCallSetupSettings(vf.getCurrentView());
		}
		
		else 
		{
			// Without any of the three extras, the wizard starts from whichever child the flipper
			// shows first, and setStrings picks the page logic from that view's id.
			setStrings(vf.getCurrentView());
		}
	}
	
	/**
	 * Replaces the default back handling without calling super, so the activity only closes
	 * through the explicit finish call below.
	 */
	public void onBackPressed()
	{
		// Standalone pages have no previous page, so back closes them. For the sync and call-setup
		// dialogs this drops any unsaved choice, because only their OK handlers write.
		if (getIntent().hasExtra("sync") || getIntent().hasExtra("search") || getIntent().hasExtra("callsetup"))
		{
			finish();
		}
		
		else 
		{

			SafeViewFlipper vf = (SafeViewFlipper) findViewById(R.id.viewFlipper1);
			
			// On child 0 nothing happens, so back on the first wizard page leaves the activity
			// open.
			if (vf.getDisplayedChild() != 0)
			{
				vf.showPrevious();
				// setStrings must run after the flip so the shared buttons get the labels and
				// listeners of the page now shown.
				setStrings(vf.getCurrentView());
			}			
		}
	}

	
	/**
	 * Configures whichever wizard page is shown. It matches current's id against five page ids,
	 * sets the shared title and button labels, and replaces the OK and cancel listeners, since
	 * setOnClickListener keeps only the last one set. Every navigation handler calls it again
	 * after showNext or showPrevious, so a page is rebuilt on each visit. A view whose id matches
	 * no branch only has its scroll position reset.
	 */
	private void setStrings(View current) {
		
		final String appname = getString(R.string.app_name);
		// btn_done and btn_cancel sit outside the flipper and are shared by every page, which is
		// why each branch rebinds both of them.
		final Button ok = (Button) findViewById(R.id.btn_done);
		final Button cancel = (Button) findViewById(R.id.btn_cancel);
		((ScrollView) findViewById(R.id.scrollView1)).scrollTo(0, 0);
		
		
		
		//start
		if (current.getId() == R.id.view_settings_start)
		{
			((Button) findViewById(R.id.btn_cancel)).setText(R.string.settings_wizard_button_skip);
			((Button) findViewById(R.id.btn_cancel)).setVisibility(View.INVISIBLE);
			((Button) findViewById(R.id.btn_done)).setText(R.string.settings_wizard_button_next);
			
			((TextView) findViewById(R.id.settings_wizard_title)).setText(getString(R.string.settings_wizard_start_title, appname));
			((TextView) current.findViewById(R.id.settings_wizard_start_summary)).setText(getString(R.string.settings_wizard_start_summary, appname, appname));
			((TextView) current.findViewById(R.id.settings_wizard_start_summary2)).setText(getString(R.string.settings_wizard_start_summary_2, appname));
		
			// Next moves one page forward and re-enters setStrings for the new page.
			ok.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					SafeViewFlipper vf = (SafeViewFlipper) findViewById(R.id.viewFlipper1);
					vf.showNext();
					setStrings(vf.getCurrentView());
				}
			});
			// This listener finishes the activity, but the button was just made invisible, and
			// invisible views take no taps, so it cannot fire on this page.
			cancel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					finish();
				}
			});			
		}
		
		//syncsettings
		else if (current.getId() == R.id.view_sync_settings)
		{
			final RadioButton sync = (RadioButton) current.findViewById(R.id.radioButtonSync);
			final RadioButton nosync = (RadioButton) current.findViewById(R.id.radioButtonNoSync);
			final RadioButton syncContacts = (RadioButton) current.findViewById(R.id.radioButtonSyncContacts);
			
			final View moresum = current.findViewById(R.id.sync_settings_summary);
			final TextView rm = (TextView) current.findViewById(R.id.readMoreText);
			
			
			// Build.VERSION.SDK is the API level as a string; parsing it keeps the check usable on
			// levels that lack SDK_INT. Below Eclair the else branch hides the radio rows and
			// attaches none of these listeners.
			if(Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.ECLAIR)
			{
				// Checking sync-all takes effect at once: it clears the other two radios and turns
				// on automatic sync, ungrouped visibility and contact-list visibility. Unchecking
				// writes nothing, so only the newly checked radio's listener changes stored state.
				sync.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		                if (isChecked)
		                {
		                	// These setChecked(false) calls fire the other radios' listeners with
		                	// isChecked false. Those listeners return without acting, so the
		                	// clearing does not cascade.
		                	syncContacts.setChecked(false);
		                	nosync.setChecked(false);
		                	
		                	SyncHelper.getAPI().setSyncAutomatically(getApplicationContext(), true);
		                	SyncHelper.getAPI().setUngroupedVisible(getApplicationContext(), true);
		                	SyncHelper.getAPI().setContactListVisible(getApplicationContext(), true);
		                }
		            
		            }
		        });
				
				// No-sync turns off automatic sync and ungrouped visibility but leaves
				// contact-list visibility as it was last set.
				nosync.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		                if (isChecked)
		                {
		                	syncContacts.setChecked(false);
		                	sync.setChecked(false);
		                	
		                	SyncHelper.getAPI().setSyncAutomatically(getApplicationContext(), false);
		                	SyncHelper.getAPI().setUngroupedVisible(getApplicationContext(), false);
		                }
		            }
		        });
				
				// These listeners are attached before syncContacts.performClick() below. That
				// default click runs this listener and writes the contacts-only sync state as soon
				// as the page is first shown.
				syncContacts.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		            // Contacts-only differs from sync-all only in hiding ungrouped contacts: sync
		            // on, ungrouped off, contact list on.
		            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		                if (isChecked)
		                {
		                	nosync.setChecked(false);
		                	sync.setChecked(false);
		                	
		                	SyncHelper.getAPI().setSyncAutomatically(getApplicationContext(), true);
		                	SyncHelper.getAPI().setUngroupedVisible(getApplicationContext(), false);
		                	SyncHelper.getAPI().setContactListVisible(getApplicationContext(), true);
		                }
		            }
		        });
				
				
				// Each row forwards a tap to its radio, so tapping anywhere on the row selects it.
				// A RadioButton click never unchecks an already checked button, so tapping the
				// current choice again fires no listener and writes nothing.
				current.findViewById(R.id.RadioLayout1).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						sync.performClick();
					}
				});
				
				current.findViewById(R.id.RadioLayout2).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						nosync.performClick();
					}
				});
				
				current.findViewById(R.id.RadioLayout3).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						syncContacts.performClick();
					}
				});
				
				//sync contacts selected by default, unless another choice was made on an earlier showing
				if (!sync.isChecked() && !nosync.isChecked()) {
					// Example: on first entry no radio is checked, so this click checks
					// contacts-only and writes sync on, ungrouped off, contact list on. If the
					// user later picks no-sync, moves forward and then back, nosync is still
					// checked and the click is skipped. If contacts-only is already checked, the
					// click leaves it checked and writes nothing.
					syncContacts.performClick();
				}
				
				// Toggles the long summary. The link text always names the opposite of the
				// summary's current state: "read less" while it is shown, "read more" while it is
				// gone.
				current.findViewById(R.id.readMoreText).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (moresum.getVisibility()==View.GONE){
							rm.setText(R.string.sync_settings_read_less);
							moresum.setVisibility(View.VISIBLE);
							}
						else
						{
							moresum.setVisibility(View.GONE);
							rm.setText(R.string.sync_settings_read_more);
						}
					}
				});
				
			}
			
			else 
			{
				// Only two radios are disabled; the contacts-only radio is just hidden along with
				// its row. Nothing is written to SyncHelper on this path.
				sync.setEnabled(false);
				nosync.setEnabled(false);
				
				current.findViewById(R.id.RadioLayout1).setVisibility(View.GONE);
				current.findViewById(R.id.RadioLayout2).setVisibility(View.GONE);
				current.findViewById(R.id.RadioLayout3).setVisibility(View.GONE);
				current.findViewById(R.id.separator1).setVisibility(View.GONE);
				current.findViewById(R.id.separator2).setVisibility(View.GONE);
				current.findViewById(R.id.separator3).setVisibility(View.GONE);
				current.findViewById(R.id.separator4).setVisibility(View.GONE);
			}
			
			// Next moves forward. The radios keep their checked state across visits because the
			// flipper reuses the same child views.
			ok.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					SafeViewFlipper vf = (SafeViewFlipper) findViewById(R.id.viewFlipper1);
					vf.showNext();
					setStrings(vf.getCurrentView());
				}
			});
			// Back returns one page and rebuilds that page through setStrings.
			cancel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					SafeViewFlipper vf = (SafeViewFlipper) findViewById(R.id.viewFlipper1);
					vf.showPrevious();
					setStrings(vf.getCurrentView());
				}
			});
			
			((Button) findViewById(R.id.btn_cancel)).setText(R.string.settings_wizard_button_back);
			((Button) findViewById(R.id.btn_cancel)).setVisibility(View.VISIBLE);
			
			((Button) findViewById(R.id.btn_done)).setText(R.string.settings_wizard_button_next);
	
			
			((TextView) findViewById(R.id.settings_wizard_title)).setText(getString(R.string.sync_settings_title, appname));
			((TextView) current.findViewById(R.id.sync_setting_sync_all_title)).setText(getString(R.string.sync_settings_sync_all_title, appname));
			((TextView) current.findViewById(R.id.sync_setting_sync_all_summary)).setText(getString(R.string.sync_settings_sync_all_summary, appname, appname));
			((TextView) current.findViewById(R.id.sync_setting_no_sync_title)).setText(getString(R.string.sync_settings_no_sync_title, appname));
			((TextView) current.findViewById(R.id.sync_setting_no_sync_summary)).setText(getString(R.string.sync_settings_no_sync_summary, appname, appname));
			((TextView) current.findViewById(R.id.sync_setting_sync_contacts_title)).setText(getString(R.string.sync_settings_sync_contacts, appname));
			((TextView) current.findViewById(R.id.sync_setting_sync_contact_summary)).setText(getString(R.string.sync_settings_sync_contact_summary, appname));
			
			// The same level check picks the summary text. Below Eclair the summary states that
			// the feature is unavailable.
			if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.ECLAIR)
			{
				((TextView) current.findViewById(R.id.sync_settings_summary)).setText(getString(R.string.sync_settings_summary, appname));
			}
			
			else 
			{
				((TextView) current.findViewById(R.id.sync_settings_summary)).setText(getString(R.string.not_available_in_this_version));
			}
			
		}
		
		//qsb
		else if (current.getId() == R.id.view_settings_qsb)
		{
			// readMoreText also exists on the sync page, so these lookups are scoped to current to
			// reach this page's copy. The shortcut button below is looked up from the whole
			// activity.
			final View moresum2 = current.findViewById(R.id.settings_wizard_qsb_summary2);
			final TextView rm2 = (TextView) current.findViewById(R.id.readMoreText);
			
			ok.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					SafeViewFlipper vf = (SafeViewFlipper) findViewById(R.id.viewFlipper1);
					vf.showNext();
					setStrings(vf.getCurrentView());
				}
			});
			cancel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					SafeViewFlipper vf = (SafeViewFlipper) findViewById(R.id.viewFlipper1);
					vf.showPrevious();
					setStrings(vf.getCurrentView());
				}
			});
			
			// The search settings shortcut needs Donut or later. Below it, the shortcut and second
			// summary are hidden and no read-more listener is attached.
			if(Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.DONUT)
			{
			
				final Button sc = (Button) findViewById(R.id.qsb_shortcut);
				sc.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						
						// Opens the system search settings by intent action. Nothing is saved
						// here, and startActivity throws ActivityNotFoundException if no activity
						// handles the action.
						Intent open_search_settings = new Intent("android.search.action.SEARCH_SETTINGS");
						startActivity(open_search_settings);
					}
				});
				
				current.findViewById(R.id.readMoreText).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (moresum2.getVisibility()==View.GONE){
							rm2.setText(R.string.sync_settings_read_less);
							moresum2.setVisibility(View.VISIBLE);
							}
						else
						{
							moresum2.setVisibility(View.GONE);
							rm2.setText(R.string.sync_settings_read_more);
						}
					}
				});
				
				((Button) findViewById(R.id.btn_cancel)).setText(R.string.settings_wizard_button_back);
				
				((Button) findViewById(R.id.btn_done)).setText(R.string.settings_wizard_button_next);
		
				((TextView) findViewById(R.id.settings_wizard_title)).setText(getString(R.string.settings_wizard_qsb_title, appname));
				((TextView) current.findViewById(R.id.settings_wizard_qsb_summary)).setText(getString(R.string.settings_wizard_qsb_summary, appname));
				((TextView) current.findViewById(R.id.settings_wizard_qsb_summary2)).setText(getString(R.string.settings_wizard_qsb_summary_2, appname));
				((Button) current.findViewById(R.id.qsb_shortcut)).setText(getString(R.string.settings_wizard_qsb_shortcut));
			}
			
			else 
			{
				((Button) findViewById(R.id.btn_cancel)).setText(R.string.settings_wizard_button_back);
				
				((Button) findViewById(R.id.btn_done)).setText(R.string.settings_wizard_button_next);
		
				((TextView) findViewById(R.id.settings_wizard_title)).setText(getString(R.string.settings_wizard_qsb_title, appname));
				((TextView) current.findViewById(R.id.settings_wizard_qsb_summary)).setText(getString(R.string.not_available_in_this_version));
				
				((Button) current.findViewById(R.id.qsb_shortcut)).setVisibility(View.INVISIBLE);
				((TextView) current.findViewById(R.id.settings_wizard_qsb_summary2)).setVisibility(View.INVISIBLE);
			}
		}
		
		//callsetupsettings
		else if (current.getId() == R.id.view_callsetup_settings)
		{
		
			((Button) findViewById(R.id.btn_cancel)).setText(R.string.settings_wizard_button_back);
			
			((Button) findViewById(R.id.btn_done)).setText(R.string.settings_wizard_button_next);
	
			((TextView) findViewById(R.id.settings_wizard_title)).setText(getString(R.string.call_setup_settings_title, appname));
			((TextView) current.findViewById(R.id.call_setup_settings_summary)).setText(getString(R.string.call_setup_settings_summary, appname));
			
			((TextView) current.findViewById(R.id.call_setup_settings_callback)).setText(getString(R.string.call_setup_settings_callback));
			((TextView) current.findViewById(R.id.call_setup_settings_callback_summary)).setText(getString(R.string.call_setup_settings_callback_summary));
			
			((TextView) current.findViewById(R.id.call_setup_settings_direct_title)).setText(getString(R.string.call_setup_settings_direct_title));
			((TextView) current.findViewById(R.id.call_setup_settings_direct_summary)).setText(getString(R.string.call_setup_settings_direct_summary));
			
			
			
			
			
			// The wizard's call-setup page keeps its two radios exclusive by hand and saves each
			// choice as soon as it is checked.
			final RadioButton callback = (RadioButton) current.findViewById(R.id.radioButtonCallback);
			final RadioButton direct = (RadioButton) current.findViewById(R.id.radioDirect);
			
			// Any stored value other than "direct" selects callback. Example: a stored "callback"
			// fails equals("direct") and checks callback. "direct" is the default passed to
			// getValue.
			if (MobileConfig.get().getValue(MobileConfig.Keys.CallSetup, "direct").equals("direct"))
			{
				// These initial checks run before the listeners below are attached, so merely
				// showing the page writes nothing to MobileConfig.
				direct.setChecked(true);
				callback.setChecked(false);
			}
			
			else 
			{
				direct.setChecked(false);
				callback.setChecked(true);	
			}
			
			// Checking callback clears direct, then sets and commits the CallSetup key right away.
			// The direct listener mirrors this for "direct".
			callback.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	                if (isChecked)
	                {
	                	direct.setChecked(false);
	                	MobileConfig.get().setValue(MobileConfig.Keys.CallSetup, "callback");
		            	MobileConfig.get().commit();
	                }
	            }
	        });
			
			direct.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	                if (isChecked)
	                {
	                	callback.setChecked(false);
	                	MobileConfig.get().setValue(MobileConfig.Keys.CallSetup, "direct");
		            	MobileConfig.get().commit();
	                }
	            }
	        });
			
			// Row taps forward to the matching radio, as on the sync page.
			current.findViewById(R.id.RadioLayout1).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					callback.performClick();
				}
			});	
			
			current.findViewById(R.id.RadioLayout2).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					direct.performClick();
				}
			});

			// Next leaves the call-setup page; its choice is already committed by the
			// checked-change listeners.
			ok.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					SafeViewFlipper vf = (SafeViewFlipper) findViewById(R.id.viewFlipper1);
					vf.showNext();
					setStrings(vf.getCurrentView());
				}
			});
			cancel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					SafeViewFlipper vf = (SafeViewFlipper) findViewById(R.id.viewFlipper1);
					vf.showPrevious();
					setStrings(vf.getCurrentView());
				}
			});			
			
		}
		
		
		//done
		else if (current.getId() == R.id.view_settings_done)
		{
			// Finish closes the wizard. Every choice on earlier pages was already written when it
			// was made, so nothing remains to save.
			ok.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					
					finish();
				}
			});
			// Back from the last page returns one step and rebuilds that page.
			cancel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					SafeViewFlipper vf = (SafeViewFlipper) findViewById(R.id.viewFlipper1);
					vf.showPrevious();
					setStrings(vf.getCurrentView());
				}
			});
			
			((Button) findViewById(R.id.btn_cancel)).setText(R.string.settings_wizard_button_back);
			
			((Button) findViewById(R.id.btn_done)).setText(R.string.settings_wizard_button_finish);
		
		
			((TextView) findViewById(R.id.settings_wizard_title)).setText(getString(R.string.settings_wizard_done_title, appname));
			((TextView) current.findViewById(R.id.settings_wizard_done_summary)).setText(getString(R.string.settings_wizard_done_summary, appname));
			
		}
		
		
	}
	
	/**
	 * Standalone sync dialog. It mirrors the wizard's sync page, but starts from the stored sync
	 * state and writes only when OK is pressed; cancel or back discards the selection.
	 */
	private void showSyncSettings(View current)
	{
		final String appname = getString(R.string.app_name);
		final Button ok = (Button) findViewById(R.id.btn_done);
		final Button cancel = (Button) findViewById(R.id.btn_cancel);
		
		((Button) findViewById(R.id.btn_cancel)).setText(R.string.button_cancel);
		((Button) findViewById(R.id.btn_done)).setText(R.string.button_ok);
		
		
		((TextView) findViewById(R.id.settings_wizard_title)).setText(getString(R.string.sync_settings_title, appname));
		((TextView) current.findViewById(R.id.sync_settings_summary)).setText(getString(R.string.sync_settings_summary, appname));
		
		((TextView) current.findViewById(R.id.sync_setting_sync_all_title)).setText(getString(R.string.sync_settings_sync_all_title, appname));
		((TextView) current.findViewById(R.id.sync_setting_sync_all_summary)).setText(getString(R.string.sync_settings_sync_all_summary, appname, appname));
		((TextView) current.findViewById(R.id.sync_setting_no_sync_title)).setText(getString(R.string.sync_settings_no_sync_title, appname));
		((TextView) current.findViewById(R.id.sync_setting_no_sync_summary)).setText(getString(R.string.sync_settings_no_sync_summary, appname, appname));
		((TextView) current.findViewById(R.id.sync_setting_sync_contacts_title)).setText(getString(R.string.sync_settings_sync_contacts, appname));
		((TextView) current.findViewById(R.id.sync_setting_sync_contact_summary)).setText(getString(R.string.sync_settings_sync_contact_summary, appname));
		
		
		final RadioButton sync = (RadioButton) current.findViewById(R.id.radioButtonSync);		
		final RadioButton nosync = (RadioButton) current.findViewById(R.id.radioButtonNoSync);
		
		final RadioButton syncContacts = (RadioButton) current.findViewById(R.id.radioButtonSyncContacts);
		
		
		// Maps stored state to one radio: automatic sync with ungrouped visible selects sync-all,
		// and automatic sync with ungrouped hidden selects contacts-only. Sync off selects no-sync
		// whatever the visibility flags say. These checks run before any listener exists, so
		// nothing is written here.
		if(SyncHelper.getAPI().getSyncAutomatically())
		{
			if(SyncHelper.getAPI().isUngroupedVisible(getApplicationContext()))
			{
				syncContacts.setChecked(false);
				sync.setChecked(true);
			}
			
			else 
			{
				syncContacts.setChecked(true);
				sync.setChecked(false);
			}
			
			nosync.setChecked(false);
		}
		
		else 
		{
			syncContacts.setChecked(false);
			sync.setChecked(false);
			nosync.setChecked(true);
		}
		

		
		
		// These listeners only keep the three radios mutually exclusive; saving waits for OK.
		sync.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                {
                	syncContacts.setChecked(false);
                	nosync.setChecked(false);
                }
                	
            }
        });
		
		nosync.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                {
                	syncContacts.setChecked(false);
                	sync.setChecked(false);
                }
            }
        });
		
		syncContacts.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                {
                	nosync.setChecked(false);
                	sync.setChecked(false);
                }
            }
        });
		
		
		// Row taps forward to the radios, so a tap on a row behaves like a tap on its button.
		current.findViewById(R.id.RadioLayout1).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sync.performClick();
			}
		});
		
		current.findViewById(R.id.RadioLayout2).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				nosync.performClick();
			}
		});
		
		current.findViewById(R.id.RadioLayout3).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				syncContacts.performClick();
			}
		});
		
		
		
		
		// Writes all three flags from the checked radio. Example: contacts-only checked gives sync
		// on, ungrouped off, contact list on. With neither sync nor contacts-only checked, the
		// else branch turns all three off. This no-sync path also hides the contact list, which
		// the wizard's no-sync listener leaves untouched.
		ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				if (sync.isChecked())
				{
					SyncHelper.getAPI().setSyncAutomatically(getApplicationContext(), true);
					SyncHelper.getAPI().setUngroupedVisible(getApplicationContext(), true);
					SyncHelper.getAPI().setContactListVisible(getApplicationContext(), true);
				}
				else if(syncContacts.isChecked())
				{
					SyncHelper.getAPI().setSyncAutomatically(getApplicationContext(), true);
					SyncHelper.getAPI().setUngroupedVisible(getApplicationContext(), false);
					SyncHelper.getAPI().setContactListVisible(getApplicationContext(), true);
				}
				else
				{
					SyncHelper.getAPI().setSyncAutomatically(getApplicationContext(), false);
					SyncHelper.getAPI().setUngroupedVisible(getApplicationContext(), false);
					SyncHelper.getAPI().setContactListVisible(getApplicationContext(), false);
				}
				
				finish();
			}
		});
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		// Same read-more toggle as the wizard, scoped to this page's summary and link.
		final View moresum = current.findViewById(R.id.sync_settings_summary);
		final TextView rm = (TextView) current.findViewById(R.id.readMoreText);
		current.findViewById(R.id.readMoreText).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (moresum.getVisibility()==View.GONE){
						rm.setText(R.string.sync_settings_read_less);
						moresum.setVisibility(View.VISIBLE);
					}
				else
				{
					moresum.setVisibility(View.GONE);
					rm.setText(R.string.sync_settings_read_more);
				}
			}
		});
		
		// Below Eclair the choice rows are hidden, and the long summary is forced visible with an
		// unavailable notice while the short summary and read-more link are removed. The OK
		// handler stays bound, so OK still writes whatever radio state was loaded above.
		if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.ECLAIR)
		{
			((TextView) current.findViewById(R.id.sync_settings_summary)).setText(getString(R.string.not_available_in_this_version));
			((TextView) current.findViewById(R.id.sync_settings_summary)).setVisibility(View.VISIBLE);
			((TextView) current.findViewById(R.id.shortSummary)).setVisibility(View.GONE);
			((TextView) current.findViewById(R.id.readMoreText)).setVisibility(View.GONE);
			current.findViewById(R.id.RadioLayout1).setVisibility(View.GONE);
			current.findViewById(R.id.RadioLayout2).setVisibility(View.GONE);
			current.findViewById(R.id.RadioLayout3).setVisibility(View.GONE);
			current.findViewById(R.id.separator1).setVisibility(View.GONE);
			current.findViewById(R.id.separator2).setVisibility(View.GONE);
			current.findViewById(R.id.separator3).setVisibility(View.GONE);
			current.findViewById(R.id.separator4).setVisibility(View.GONE);
		}
		
	}
	
	/**
	 * Standalone quick-search page. It stores nothing, so OK and cancel both just close it, and
	 * the shortcut into system search settings is its only action.
	 */
	private void showSearchSettings(View current)
	{

		final String appname = getString(R.string.app_name);
		final Button ok = (Button) findViewById(R.id.btn_done);
		final Button cancel = (Button) findViewById(R.id.btn_cancel);
		
		ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
			// The shortcut button is looked up from the activity, not from current.
			final Button sc = (Button) findViewById(R.id.qsb_shortcut);
			sc.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					
					Intent open_search_settings = new Intent("android.search.action.SEARCH_SETTINGS");
					startActivity(open_search_settings);
				}
			});
			
			final View moresum2 = current.findViewById(R.id.settings_wizard_qsb_summary2);
			final TextView rm2 = (TextView) current.findViewById(R.id.readMoreText);
			current.findViewById(R.id.readMoreText).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (moresum2.getVisibility()==View.GONE){
						rm2.setText(R.string.sync_settings_read_less);
						moresum2.setVisibility(View.VISIBLE);
						}
					else
					{
						moresum2.setVisibility(View.GONE);
						rm2.setText(R.string.sync_settings_read_more);
					}
				}
			});
		
			((Button) findViewById(R.id.btn_cancel)).setText(R.string.button_cancel);
			((Button) findViewById(R.id.btn_done)).setText(R.string.button_ok);
			
			((TextView) findViewById(R.id.settings_wizard_title)).setText(getString(R.string.settings_wizard_qsb_title, appname));
			((TextView) current.findViewById(R.id.settings_wizard_qsb_summary)).setText(getString(R.string.settings_wizard_qsb_summary, appname));
			((TextView) current.findViewById(R.id.settings_wizard_qsb_summary2)).setText(getString(R.string.settings_wizard_qsb_summary_2, appname));
			((Button) current.findViewById(R.id.qsb_shortcut)).setText(getString(R.string.settings_wizard_qsb_shortcut));
			
			// Below Donut part of the text set above is overwritten: the summary becomes an
			// unavailable notice, and the shortcut, second summary and read-more link are removed
			// after their listeners were attached.
			if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.DONUT)
			{
				((TextView) current.findViewById(R.id.settings_wizard_qsb_summary)).setText(getString(R.string.not_available_in_this_version));
				current.findViewById(R.id.settings_wizard_qsb_summary2).setVisibility(View.GONE);
				current.findViewById(R.id.qsb_shortcut).setVisibility(View.GONE);
				rm2.setVisibility(View.GONE);
			}
	}
	
	/**
	 * Standalone call-setup dialog. It loads the CallSetup key into the two radios and saves only
	 * on OK, while cancel or back leaves the stored value unchanged.
	 */
	private void showCallSetupSettings(View current)
	{
		final String appname = getString(R.string.app_name);
		final Button ok = (Button) findViewById(R.id.btn_done);
		final Button cancel = (Button) findViewById(R.id.btn_cancel);
		
		((Button) findViewById(R.id.btn_cancel)).setText(R.string.button_cancel);
		((Button) findViewById(R.id.btn_done)).setText(R.string.button_ok);
		
		
		((TextView) findViewById(R.id.settings_wizard_title)).setText(getString(R.string.call_setup_settings_title, appname));
		((TextView) current.findViewById(R.id.call_setup_settings_summary)).setText(getString(R.string.call_setup_settings_summary, appname));
		
		((TextView) current.findViewById(R.id.call_setup_settings_callback)).setText(getString(R.string.call_setup_settings_callback));
		((TextView) current.findViewById(R.id.call_setup_settings_callback_summary)).setText(getString(R.string.call_setup_settings_callback_summary));
		
		((TextView) current.findViewById(R.id.call_setup_settings_direct_title)).setText(getString(R.string.call_setup_settings_direct_title));
		((TextView) current.findViewById(R.id.call_setup_settings_direct_summary)).setText(getString(R.string.call_setup_settings_direct_summary));
		
		
		
		
		
		final RadioButton callback = (RadioButton) current.findViewById(R.id.radioButtonCallback);
		final RadioButton direct = (RadioButton) current.findViewById(R.id.radioDirect);
		
		// As in the wizard, any stored value other than "direct" selects callback, with "direct"
		// as the default.
		if (MobileConfig.get().getValue(MobileConfig.Keys.CallSetup, "direct").equals("direct"))
		{
			direct.setChecked(true);
			callback.setChecked(false);
		}
		
		else 
		{
			direct.setChecked(false);
			callback.setChecked(true);	
		}
		
		// Here the listeners only keep the two radios exclusive; the write happens in the OK
		// handler.
		callback.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                	direct.setChecked(false);
            }
        });
		
		direct.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                	callback.setChecked(false);
            }
        });

		
		ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Whenever callback is unchecked, "direct" is saved, so OK commits the loaded
				// value again even if nothing changed.
				if (callback.isChecked())
				{
	            	MobileConfig.get().setValue(MobileConfig.Keys.CallSetup, "callback");
	            	MobileConfig.get().commit();
				}
				else 
				{
	            	MobileConfig.get().setValue(MobileConfig.Keys.CallSetup, "direct");
	            	MobileConfig.get().commit();
				}
				
				finish();
			}
		});
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		// Row taps forward to the radios, as on the other pages.
		current.findViewById(R.id.RadioLayout1).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				callback.performClick();
			}
		});
		
		current.findViewById(R.id.RadioLayout2).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				direct.performClick();
			}
		});
		
	}
}
