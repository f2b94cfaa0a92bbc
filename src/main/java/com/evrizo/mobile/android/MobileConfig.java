/*
 * Process-wide settings store backed by the default SharedPreferences, with values addressed by
 * the Keys enum. Reads go straight to the preferences under a read lock, while setValue only
 * stages writes in changes. commit applies them and tells each registered
 * MobileConfigChangeListener which keys changed. While the preferences screen runs, the screen
 * writes the preferences itself, so values are snapshotted at start, edits are mirrored into
 * changes by onSharedPreferenceChanged, and commit only compares. setContext must be called first;
 * until then the getters and register throw and commit returns false.
 */
package com.evrizo.mobile.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class MobileConfig implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Selectors for buildApiUrl; any other value yields just the server address with the ticket.
	 */
	public static final int API_URL_ADD_REMOVE_CONTACT = 0;
	public static final int API_URL_CONTACT_SEARCH = 1;
	public static final int API_URL_USER_CONFIG = 2;
	
	public enum Keys {
		Ticket,
		ServerAddress,
		SessionId,
		UserAgent,
		UserDomain,
		UserName,
		UserDisplayName,
		ImEnabled,
		ContactsViewLayout,
		ImSessionsViewLayout,
		TimeoutUpdateFromServer,
		UseOfflineMode,
		RequestRetries,
		TimeoutUpdateUserConfig,
		CallSetup,
		AnswerPlace,
		RequestTimeoutMillis,
		UserVcardVersion,
		UserPhotoVersion,
		DeviceNumber,
		ticket_bound_to_device,
		deviceid,
		ServerVersion,
		// notification settings
		Notification,
		NotificationIM,
		NotificationActSIM,
		NotificationPresence,
		loggingEnabled
		
	}

	private static final String TAG = "Config";
	
	public static final String DEFAULT_USER_CONFIG_RETRY = "5";
	public static final String DEFAULT_PERSONAL_PRESENCE_RETRY = "5";
	public static final String DEFAULT_TIMEOUT_GETUSERCONFIG = "86400000"; // 1 day. 86400000 milis
	public static final String DEFAULT_CALL_SETUP = "direct";
	public static final String DEFAULT_REQUEST_TIMEOUT_MILLIS = "30000";
	public static final String EXTRA_CONTACT = "contact";
	public static final String EXTRA_CONTACT_ID = "contact.id";
	public static final String EXTRA_CONTACT_PHOTO = "contact.photo";
	public static final String DEFAULT_USER_AGENT_VALUE = "Android";
	
	private static MobileConfig instance = null;
	private SharedPreferences settings;
	private Context context;
	private Vector<MobileConfigChangeListener> listeners = new Vector<MobileConfigChangeListener>();
	/**
	 * Staged key to value pairs waiting for commit, guarded by the write lock.
	 */
	private HashMap<String, String> changes = new HashMap<String, String>();
	/**
	 * Values present when the preferences screen started, used by commit to detect which keys the
	 * screen changed.
	 */
	private HashMap<String, String> backup = new HashMap<String, String>();
	private ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
	/**
	 * True between preferencesActivityStarted and preferencesActivityStopped; switches commit from
	 * writing to comparing.
	 */
	private boolean prefActRunning;
	
	private MobileConfig() {
		// singleton
	}
	
	/**
	 * Lazily creates the single instance on first call.
	 */
	public static MobileConfig get() {
		if (instance == null) {
			instance = new MobileConfig();
		}
		return instance;
	}
	
	public void setContext(Context context) {
		// Only the first context is kept; later calls are ignored.
		if (this.context == null) {
			this.context = context;
			settings = PreferenceManager.getDefaultSharedPreferences(context);
		}
	}
	
	public String getValue(Keys key, String defaultValue) {
		// Throws until setContext has provided the preferences.
		if (settings == null)
			throw new IllegalArgumentException();
		
		String ret;
		lock.readLock().lock();
		// Reads the string stored under the enum name, returning the default when absent.
		ret = settings.getString(key.name(), defaultValue);
		lock.readLock().unlock();
		return ret;
	}
	
	public boolean getBooleanValue(Keys key, boolean defaultValue) {
		if (settings == null)
			throw new IllegalArgumentException();
		
		boolean ret;
		lock.readLock().lock();
		ret = settings.getBoolean(key.name(), defaultValue);
		lock.readLock().unlock();
		return ret;
	}
	
	public String getUserId() {
		// Example: UserName u and UserDomain d give u@d; with neither set the result is just @.
		return getValue(Keys.UserName, "") + "@" + getValue(Keys.UserDomain, "");
	}
	
	public void setValue(Keys key, String value) {
		lock.writeLock().lock();
		// Staged only; nothing is stored or announced until commit.
		changes.put(key.name(), value);
		lock.writeLock().unlock();
	}
	
	public void setValue(String key, String value) {
		lock.writeLock().lock();
		// Keys whose names are not in the enum are dropped silently.
		for (Keys k : Keys.values()) {
			if (k.name().equals(key)) {
				changes.put(k.name(), value);
				break;
			}
		}
		lock.writeLock().unlock();
	}
	
	public void register(MobileConfigChangeListener listener) {
		if (settings == null)
			throw new IllegalArgumentException();
		
		// The preference listener is attached when the first config listener registers and
		// detached when the last one is removed.
		if (listeners.size() == 0) {
			settings.registerOnSharedPreferenceChangeListener(this);
		}
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}
	
	public void unregister(MobileConfigChangeListener listener) {
		listeners.remove(listener);
		if (listeners.size() == 0) {
			settings.unregisterOnSharedPreferenceChangeListener(this);
		}
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		Log.d(TAG, "Config changed for key: " + key + ", new value: " + key.equals(Keys.Notification.name()));
		
		// Only while the preferences screen runs, and never for the four notification keys, is an
		// edit mirrored into changes so commit reports it.
		if (prefActRunning && !key.equals(Keys.Notification.name()) &&
 			!key.equals(Keys.NotificationActSIM.name()) &&
 			!key.equals(Keys.NotificationIM.name()) &&
 			!key.equals(Keys.NotificationPresence.name())) {
			
			String value = sharedPreferences.getString(key, "");
			setValue(key, value);
		
		}
	}
	
	public boolean commit() {
		boolean ret = false;
		if (settings != null) {
			lock.writeLock().lock();
			ArrayList<String> keys = new ArrayList<String>();
			if (!prefActRunning) {
				// write in sharedPreferences if preferences activity is not running. 
				SharedPreferences.Editor editor = settings.edit();
				for (Map.Entry<String, String> entry : changes.entrySet()) {
					String val = settings.getString(entry.getKey(), null);
					if (val == null || !entry.getValue().equals(val)) {
						keys.add(entry.getKey());
						editor.putString(entry.getKey(), entry.getValue());
					}
				}
				editor.commit();
			} else { // only collect the changed keys; values are already stored by the preferences activity.
				for (Map.Entry<String, String> entry : changes.entrySet()) {
					String val = settings.getString(entry.getKey(), null);
					// A key with no snapshot counts as changed; otherwise it counts only when the
					// stored value now differs from the snapshot.
					String oldVal = backup.get(entry.getKey());
					if (oldVal == null) {
						keys.add(entry.getKey());
						continue;
					}
					if (!oldVal.equals(val))
						keys.add(entry.getKey());
				}
			}
			// Staged values are dropped in both branches.
			changes.clear();
			lock.writeLock().unlock();
			// Listeners run after the lock is released and are called even when keys is empty.
			for (MobileConfigChangeListener listener : listeners) {
				listener.onConfigChange(keys);
			}
			// Returns true only if at least one key was reported.
			ret = keys.size() > 0;
			keys.clear();
		}
		return ret;
	}
	
	public boolean parseSchemeConfig(String configurationString) {
		boolean ret = false;
		if (configurationString.contains("://")) {
			String[] split = configurationString.split("://");
			String decodedConfig = null;
			try {
				// Only the text after the first separator, up to any further one, is decoded; a
				// decode failure leaves decodedConfig null and the method returns false.
				decodedConfig = new String(Base64.decode(split[1]));
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			if (decodedConfig != null) {
				// ticket=xyz;temp-ticket=xyz;hostname=xyz.xx.xx;ticket-bound-to-device=xyz;
				String[] params = decodedConfig.split(";");
				HashMap<String, String> keys = new HashMap<String, String>();
				for (String key : params) {
					// Limit 2 keeps any '=' inside the value; example: ticket=ab= maps ticket to
					// ab=, and a part without '=' maps to an empty string.
					String[] values = key.split("=", 2);
					keys.put(values[0], values.length > 1 ? values[1] : "");
					Log.d("Config", "parsed config key: " + values[0]);
				}
				// Only ticket, hostname and ticket-bound-to-device are used; other parsed keys are
				// ignored.
				if (keys.containsKey("ticket")) {
					setValue(Keys.Ticket, keys.get("ticket"));
				}
				if (keys.containsKey("hostname")) {
					setValue(Keys.ServerAddress.name(), keys.get("hostname"));
				}
				if (keys.containsKey("ticket-bound-to-device")) {
					setValue(Keys.ticket_bound_to_device.name(), keys.get("ticket-bound-to-device"));
				}
				// The result is commit's, so it is false when the parsed values match what is
				// already stored.
				ret = commit();
			}
		}
		return ret;
	}
	
	public void preferencesActivityStarted() {
		// The flag is set first so the screen's edits are mirrored from now on, then present keys
		// are snapshotted into backup.
		prefActRunning = true;
		backup.clear();
		for (Keys key : Keys.values()) {
			if (settings.contains(key.name())) {
				if (key == Keys.Notification ||
						key == Keys.NotificationActSIM ||
						key == Keys.NotificationIM ||
						key == Keys.NotificationPresence) {
					return;
				}
				String value = getValue(key, null);
				backup.put(key.name(), value);
			}
		}
	}
	
	public void preferencesActivityStopped() {
		// commit runs while the flag is still true, so it compares against the snapshot instead of
		// writing.
		commit();
		prefActRunning = false;
		backup.clear();
	}
	
	public boolean contains(Keys key) {
		boolean ret;
		lock.readLock().lock();
		ret = settings.contains(key.name());
		lock.readLock().unlock();
		return ret;
	}
	
	public boolean isValidConfig(Keys key) {
		boolean ret;
		lock.readLock().lock();
		// Valid means the key exists and its string value is non-empty.
		if (settings.contains(key.name()) && settings.getString(key.name(), "").length() > 0) {
			if (Log.isLoggable("mobileplus", Log.DEBUG)) {								
				Log.d(TAG, "Found valid configuration: " + key.name());								
			}
			lock.readLock().unlock();
			ret = true;
		} else {
			if (Log.isLoggable("mobileplus", Log.DEBUG)) {								
				Log.d(TAG, "Found NO configuration: " + key.name());								
			}
			lock.readLock().unlock();
			ret = false;
		}
		return ret;
	}
	
	public boolean hasInitialConfig() {
		return isValidConfig(Keys.ServerAddress) && isValidConfig(Keys.Ticket);
	}
	
	public void invalidateTicket() {
		// All stored preferences are erased; listeners then receive a list holding only the Ticket
		// key.
		clearAll();
		ArrayList<String> keys = new ArrayList<String>();
		keys.add(Keys.Ticket.name());
		for (MobileConfigChangeListener listener : listeners) {
			listener.onConfigChange(keys);
		}
	}
	
	public void clearAll() {
		SharedPreferences.Editor ed = settings.edit();
		ed.clear();
		ed.commit();
	}
	
	public String buildApiUrl(int api, String data) {
		// Each URL starts from the server address and ends with the ticket as parameter t.
		String url = settings.getString(Keys.ServerAddress.name(), "");
		switch (api) {
		case API_URL_ADD_REMOVE_CONTACT: {
			// /api/contacts/list/{domain}/{user}/{uri}
			url += "/api/contacts/list/" +
					settings.getString(Keys.UserDomain.name(), "") + "/" +
					settings.getString(Keys.UserName.name(), "") + "/" +
					data;
			break;
		}
		case API_URL_CONTACT_SEARCH: {
			// /api/contacts/list/{domain}/{user}[?query={what}]
			url += "/api/contacts/list/" +
					settings.getString(Keys.UserDomain.name(), "") + "/" +
					settings.getString(Keys.UserName.name(), "");
			// Example: data a b gives ...?query=a%20b, and the ticket is then joined with &.
			if (data.length() > 0) {
				url = url + "?query=" + Uri.encode(data);
			}
			break;
		}
		case API_URL_USER_CONFIG: {
			// Only a stored ServerVersion of exactly 3.4 selects the per-user path; any other
			// value, including the default when absent, uses the mobile config path.
			String serverVersion = settings.getString(Keys.ServerVersion.name(), "3.5");
			if(serverVersion.equals("3.4")){
				Log.d(TAG, "downloading 3.4 config");
				url = url + "/api/config/user/" +
						  settings.getString(Keys.UserDomain.name(), "") + "/" +
						  settings.getString(Keys.UserName.name(), "");
			}else{
				// Without a server address this branch returns null instead of a URL.
				if("".equals(url))
					return null;
				url = url + "/api/mobile/config";
			}
			break;
		}
		}
		// The ticket is joined with ? or & depending on whether a query string is already present.
		if (url.indexOf("?") == -1) {
			url += "?t=" + settings.getString(Keys.Ticket.name(), "");
		} else {
			url += "&t=" + settings.getString(Keys.Ticket.name(), "");
		}
		return url;
	}

}
