/*
 * Edits one SIP account through Android preference screens by round-tripping a static Profile
 * through the app's default SharedPreferences. The profile is written out to preferences when the
 * screen is created and on each resume. The widgets edit those keys, and the values are read back
 * into the profile on pause, before opening dial rules and on back. A change listener, registered
 * only between onResume and onPause, keeps each widget's summary in step with its stored value.
 * Back checks the required fields, then adds or replaces the profile in SharedSettings and asks
 * the bound BackgroundEngine to save and to add or update the account.
 */
package ie.lorlezo.yaptel;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import co.froute.corelib.BackgroundEngine;
import co.froute.corelib.DialRulesList;
import co.froute.corelib.Profile;
import co.froute.corelib.SharedSettings;

import java.util.Iterator;

public class SIPAccount extends PreferenceActivity implements
		OnSharedPreferenceChangeListener {
	/**
	 * Widget handles looked up by key in onCreate; the change listener uses them to refresh
	 * summaries, so they must be set before onResume registers it.
	 */
	EditTextPreference accountNamePref;
	EditTextPreference usernamePref;
	EditTextPreference passwordPref;
	EditTextPreference displayNamePref;
	EditTextPreference domainPref;
	EditTextPreference proxyPref;
	EditTextPreference authUsernamePref;
	EditTextPreference voicemailPref;

	ListPreference dtmfModePref;
	ListPreference transportPref;

	CheckBoxPreference incomingPref;
	EditTextPreference sipRegisterPref;
	CheckBoxPreference udpPref;
	EditTextPreference intervalPref;
	CheckBoxPreference globalIpPref;
	CheckBoxPreference globalIp3gPref;
	CheckBoxPreference stunPref;
	CheckBoxPreference stun3gPref;
	EditTextPreference stunServerPref;

	/**
	 * The account being edited, shared statically: callers assign it before starting this
	 * activity, and every load, save and check here works on this one object.
	 */
	public static Profile profile;

	/**
	 * The engine and whether it is bound; onStop unbinds only while serviceBound is true.
	 */
	BackgroundEngine backgroundEngine;
	boolean serviceBound = false;

	/**
	 * Read from the launching intent's "newaccount" extra; on back it decides whether the profile
	 * is appended or replaces an entry, and whether the engine adds or updates the account.
	 */
	private boolean newAccount = false;
	
	/**
	 * Makes the Wi-Fi codec list match a checkbox value: adding only when absent keeps each name
	 * at most once, and removing an absent name does nothing.
	 */
	private static void setWifiCodec(String codec, boolean value) {
		if (value == false) {
			if (profile.WifiCodecs.contains(codec))
				profile.WifiCodecs.remove(codec);
		} else {
			if (!profile.WifiCodecs.contains(codec))
				profile.WifiCodecs.add(codec);
		}
	}

	/**
	 * Copies the profile into the default preferences that the widgets read and edit by key. Codec
	 * membership becomes one boolean per codec, with the mobile-network keys carrying a "3G"
	 * suffix, and the two numbers are stored as text because the edit boxes hold strings.
	 */
	private void saveToPreferences() {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);

		SharedPreferences.Editor editor = prefs.edit();

		// Clearing first drops every key in the default preferences file, not only those written
		// below, so what is stored is exactly what follows.
		editor.clear();
		editor.putString("accountname", profile.AccountName);
		editor.putString("username", profile.Username);
		editor.putString("password", profile.Password);
		editor.putString("displayname", profile.Displayname);
		editor.putString("domain", profile.Domain);
		editor.putString("proxy", profile.Proxy);
		editor.putString("authusername", profile.Authuser);
		editor.putString("voicemail", profile.VoicemailNo);
		editor.putString("dtmfmode", profile.DTMFMode);
		editor.putString("transport", profile.Transport);

		// Example: a Wi-Fi list holding g711u and gsm gives g711u and gsm true and g722, g711a and
		// ilbc false.
		if (profile.WifiCodecs.contains("g722"))
			editor.putBoolean("g722", true);
		else
			editor.putBoolean("g722", false);

		if (profile.WifiCodecs.contains("g711u"))
			editor.putBoolean("g711u", true);
		else
			editor.putBoolean("g711u", false);

		if (profile.WifiCodecs.contains("g711a"))
			editor.putBoolean("g711a", true);
		else
			editor.putBoolean("g711a", false);

		if (profile.WifiCodecs.contains("gsm"))
			editor.putBoolean("gsm", true);
		else
			editor.putBoolean("gsm", false);

		if (profile.WifiCodecs.contains("ilbc"))
			editor.putBoolean("ilbc", true);
		else
			editor.putBoolean("ilbc", false);

		if (profile.Codecs3G.contains("g711u"))
			editor.putBoolean("g711u3G", true);
		else
			editor.putBoolean("g711u3G", false);

		if (profile.Codecs3G.contains("g711a"))
			editor.putBoolean("g711a3G", true);
		else
			editor.putBoolean("g711a3G", false);

		if (profile.Codecs3G.contains("g722"))
			editor.putBoolean("g7223G", true);
		else
			editor.putBoolean("g7223G", false);

		if (profile.Codecs3G.contains("ilbc"))
			editor.putBoolean("ilbc3G", true);
		else
			editor.putBoolean("ilbc3G", false);

		if (profile.Codecs3G.contains("gsm"))
			editor.putBoolean("gsm3G", true);
		else
			editor.putBoolean("gsm3G", false);

		editor.putBoolean("incoming", profile.IncomingCalls);
		editor.putString("sipregister", Integer.toString(profile.RegExpiry));
		editor.putBoolean("udp", profile.EnableUdpKeepalives);
		editor.putString("interval", Integer.toString(profile.UdpInterval));
		editor.putBoolean("globalip", profile.GlobalIP);
		editor.putBoolean("globalip3G", profile.GlobalIP3g);
		editor.putBoolean("stun", profile.StunEnabled);
		editor.putBoolean("stun3G", profile.Stun3GEnabled);
		editor.putString("stunserver", profile.StunServer);
		editor.commit();

	}

	/**
	 * Same add-or-remove rule as setWifiCodec, applied to the mobile-network codec list.
	 */
	private static void setCodec3g(String codec, boolean value) {
		if (value == false) {
			if (profile.Codecs3G.contains(codec))
				profile.Codecs3G.remove(codec);
		} else {
			if (!profile.Codecs3G.contains(codec))
				profile.Codecs3G.add(codec);
		}
	}

	/**
	 * Reads every key back into the profile, the inverse of saveToPreferences, then calls
	 * applyChanges once all fields are set. Missing keys fall back to the defaults given here:
	 * empty strings, all codecs off, and incoming calls, UDP keepalives and global IP on.
	 */
	private void loadFromPreferences() {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		profile.AccountName = prefs.getString("accountname", "");
		profile.Username = prefs.getString("username", "");
		profile.Password = prefs.getString("password", "");
		profile.Displayname = prefs.getString("displayname", "");
		profile.Domain = prefs.getString("domain", "");
		profile.Proxy = prefs.getString("proxy", "");
		profile.Authuser = prefs.getString("authusername", "");
		profile.VoicemailNo = prefs.getString("voicemail", "");
		profile.DTMFMode = prefs.getString("dtmfmode", "");
		profile.Transport = prefs.getString("transport", "");
		setWifiCodec("g722", prefs.getBoolean("g722", false));
		setWifiCodec("g711u", prefs.getBoolean("g711u", false));
		setWifiCodec("g711a", prefs.getBoolean("g711a", false));
		setWifiCodec("gsm", prefs.getBoolean("gsm", false));
		setWifiCodec("ilbc", prefs.getBoolean("ilbc", false));
		setCodec3g("g711u", prefs.getBoolean("g711u3G", false));
		setCodec3g("g711a", prefs.getBoolean("g711a3G", false));
		setCodec3g("g722", prefs.getBoolean("g7223G", false));
		setCodec3g("gsm", prefs.getBoolean("gsm3G", false));
		setCodec3g("ilbc", prefs.getBoolean("ilbc3G", false));

		profile.IncomingCalls = prefs.getBoolean("incoming", true);
		// Text that is empty or not a number keeps the profile's current value.
		try {
			// Example: if "sipregister" holds "abc", RegExpiry keeps its earlier value, and the
			// next saveToPreferences writes that number back over the bad text.
			profile.RegExpiry = Integer.parseInt(prefs.getString("sipregister",
					"600"));
		} catch (NumberFormatException ex) {
		}
		profile.EnableUdpKeepalives = prefs.getBoolean("udp", true);
		try {
			// Same rule for the keepalive interval; a missing key parses as 15.
			profile.UdpInterval = Integer.parseInt(prefs.getString("interval", "15"));
		} catch (NumberFormatException ex) {
		}
		profile.GlobalIP = prefs.getBoolean("globalip", true);
		profile.GlobalIP3g = prefs.getBoolean("globalip3G", false);
		profile.StunEnabled = prefs.getBoolean("stun", false);
		profile.Stun3GEnabled = prefs.getBoolean("stun3G", false);
		profile.StunServer = prefs.getString("stunserver", "");
		profile.applyChanges();

	}
	
	/**
	 * Pulls pending edits into the profile first, then hands the same object to the dial rules
	 * screen through its static field before starting it.
	 */
	public final void openDialRules() {
		
		loadFromPreferences();
		Intent intent = new Intent(this, DialRulesList.class);
		DialRulesList.profile = profile;
		startActivity(intent);
		
	}

	/**
	 * Back leaves the screen only when account name, username, password and domain are all
	 * non-empty; otherwise dialog 1 is shown and the screen stays open.
	 */
	public void onBackPressed() {
		try {
			loadFromPreferences();

			if (profile.Username.equals("") || profile.Password.equals("")
					|| profile.AccountName.equals("")
					|| profile.Domain.equals("")) {

				
				showDialog(1);
				

			}

			else {
				SharedSettings settings = SharedSettings.getInstance();

				// A new account is appended and result code 2 set; an existing one replaces the
				// list entry whose ProfileId matches.
				if (newAccount) {

					// A back that failed after the append leaves the profile listed already.
					if (!settings.getProfiles().contains(profile))
						settings.getProfiles().add(profile);
					setResult(2);

				} else {

					Iterator<Profile> i = settings.getProfiles().iterator();
					while (i.hasNext()) {

						Profile p = i.next();

						// Matching is by ProfileId, not by object, so every entry with that id is
						// replaced; with no match the list is unchanged.
						if (p.ProfileId == profile.ProfileId) {
							int index = settings.getProfiles().indexOf(p);
							settings.getProfiles().set(index, profile);
						}
					}
				}

				// A lone profile is made active, e.g. the first account ever added becomes the
				// dialling account.
				if (settings.getProfiles().size() == 1)
					profile.active = true;

				// If backgroundEngine is still null here, the exception lands in the catch below
				// and super.onBackPressed is skipped, so the screen stays open while the list
				// changes above are kept.
				backgroundEngine.saveSettings();

				if (newAccount)
					backgroundEngine.addAccount(profile.ProfileId);
				else
					backgroundEngine.updateAccount(profile.ProfileId);

				super.onBackPressed();

			}
		} catch (Exception ex) {

		}
	}

	/**
	 * Order matters: the profile is written to preferences before the XML is inflated, so each
	 * widget starts from the profile's values, and the summaries are then read from those same
	 * keys.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		
		newAccount = intent.getBooleanExtra("newaccount", false);
		
		saveToPreferences();

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);

		addPreferencesFromResource(R.xml.sipaccount);

		DialRulePreference dialPref = (DialRulePreference) findPreference("dialrulepref");
		dialPref.setAccountActivity(this);

		accountNamePref = (EditTextPreference) findPreference("accountname");
		accountNamePref.setSummary(prefs.getString("accountname", ""));

		usernamePref = (EditTextPreference) findPreference("username");
		usernamePref.setSummary(prefs.getString("username", ""));

		passwordPref = (EditTextPreference) findPreference("password");

		// The summary masks the password with one asterisk per character, e.g. "secret" becomes
		// "******"; null text leaves the summary unset.
		if (passwordPref.getText() != null) {
			String dots = "";
			for (int i = 0; i < passwordPref.getText().length(); i++) {

				dots += "*";
			}

			passwordPref.setSummary(dots);
		}

		displayNamePref = (EditTextPreference) findPreference("displayname");
		displayNamePref.setSummary(prefs.getString("displayname", ""));

		domainPref = (EditTextPreference) findPreference("domain");
		domainPref.setSummary(prefs.getString("domain", ""));

		proxyPref = (EditTextPreference) findPreference("proxy");
		proxyPref.setSummary(prefs.getString("proxy", ""));

		authUsernamePref = (EditTextPreference) findPreference("authusername");
		authUsernamePref.setSummary(prefs.getString("authusername", ""));

		voicemailPref = (EditTextPreference) findPreference("voicemail");
		voicemailPref.setSummary(prefs.getString("voicemail", ""));

		dtmfModePref = (ListPreference) findPreference("dtmfmode");
		dtmfModePref.setSummary(prefs.getString("dtmfmode", ""));

		transportPref = (ListPreference) findPreference("transport");
		
		
		// With no stored transport the first list entry is selected, which also stores its value,
		// so the summary read next shows that entry rather than an empty string.
		if (prefs.getString("transport", "").equals("") )
		{
			transportPref.setValueIndex(0);
		}
		
		transportPref.setSummary(prefs.getString("transport", ""));

	

		incomingPref = (CheckBoxPreference) findPreference("incoming");

		// Checkbox summaries show the checkbox_enabled or checkbox_disabled string; a missing key
		// counts as unchecked.
		if (prefs.getBoolean("incoming", false)) {
			incomingPref.setSummary(this.getString(R.string.checkbox_enabled));

		} else
			incomingPref.setSummary(this.getString(R.string.checkbox_disabled));

		sipRegisterPref = (EditTextPreference) findPreference("sipregister");
		sipRegisterPref.setSummary(prefs.getString("sipregister", ""));

		udpPref = (CheckBoxPreference) findPreference("udp");

		if (prefs.getBoolean("udp", false)) {
			udpPref.setSummary(this.getString(R.string.checkbox_enabled));

		} else
			udpPref.setSummary(this.getString(R.string.checkbox_disabled));

		intervalPref = (EditTextPreference) findPreference("interval");
		intervalPref.setSummary(prefs.getString("interval", ""));

		globalIpPref = (CheckBoxPreference) findPreference("globalip");

		if (prefs.getBoolean("globalip", false)) {
			globalIpPref.setSummary(this.getString(R.string.checkbox_enabled));

		} else
			globalIpPref.setSummary(this.getString(R.string.checkbox_disabled));

		globalIp3gPref = (CheckBoxPreference) findPreference("globalip3G");

		if (prefs.getBoolean("globalip3G", false)) {
			globalIp3gPref.setSummary(this.getString(R.string.checkbox_enabled));

		} else
			globalIp3gPref
					.setSummary(this.getString(R.string.checkbox_disabled));

		stunPref = (CheckBoxPreference) findPreference("stun");

		if (prefs.getBoolean("stun", false)) {
			stunPref.setSummary(this.getString(R.string.checkbox_enabled));

		} else
			stunPref.setSummary(this.getString(R.string.checkbox_disabled));

		stun3gPref = (CheckBoxPreference) findPreference("stun3G");

		if (prefs.getBoolean("stun3G", false)) {
			stun3gPref.setSummary(this.getString(R.string.checkbox_enabled));

		} else
			stun3gPref.setSummary(this.getString(R.string.checkbox_disabled));

		stunServerPref = (EditTextPreference) findPreference("stunserver");
		stunServerPref.setSummary(prefs.getString("stunserver", ""));

		// Registered here and unregistered in onDestroy, so the receiver lives as long as the
		// activity and hears the app-wide stop action.
		IntentFilter filter = new IntentFilter();
		filter.addAction("co.froute.corelib.ACTION_STOP_APP");

		registerReceiver(stopReceiver, filter);

	}

	/**
	 * Only id 1 builds a dialog, the non-cancelable yes/no prompt that onBackPressed shows when
	 * required fields are empty; any other id gives null.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 1:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.dismissprofilemessage)
					.setTitle(R.string.dismissprofiletitle)
					.setCancelable(false)
					.setPositiveButton("Yes", new DismissProfileYesListener(this))
					.setNegativeButton("No", new DismissProfileNoListener(this));
							
					dialog = builder.create();
					break;
					
		default:
			dialog = null;
		}
		return dialog;
	}

	private BroadcastReceiver stopReceiver = new SipAccountStopReceiver(this);

	/**
	 * Result code 2 is set here as well as in onStop; unregistering pairs with the registration in
	 * onCreate.
	 */
	protected void onDestroy() {

		setResult(2);
		unregisterReceiver(stopReceiver);
		stopReceiver = null;
		super.onDestroy();

	}

	/**
	 * Reads edits into the profile before unregistering the listener, so leaving the screen or
	 * opening a sub-screen keeps what was typed.
	 */
	public void onPause() {
		super.onPause();
		loadFromPreferences();
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		prefs.unregisterOnSharedPreferenceChangeListener(this);
	}

	/**
	 * Writes the profile back out, including any number text restored by loadFromPreferences; the
	 * listener is registered only afterwards, so this rewrite triggers no summary updates.
	 */
	public void onResume() {
		super.onResume();

		saveToPreferences();
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		prefs.registerOnSharedPreferenceChangeListener(this);
	}

	/**
	 * Refreshes only the summary of the changed key; codec keys are ignored. The password widget
	 * is looked up again and its new text masked as in onCreate.
	 */
	public void onSharedPreferenceChanged(SharedPreferences sharedPref,
			String key) {

		if (key.equals("accountname")) {
			accountNamePref.setSummary(sharedPref.getString("accountname", ""));
		} else if (key.equals("username")) {
			usernamePref.setSummary(sharedPref.getString("username", ""));
		} else if (key.equals("password")) {
			passwordPref = (EditTextPreference) findPreference("password");

			if (passwordPref.getText() != null) {
				String dots = "";
				for (int i = 0; i < passwordPref.getText().length(); i++) {

					dots += "*";
				}

				passwordPref.setSummary(dots);
			}

		} else if (key.equals("displayname")) {
			displayNamePref.setSummary(sharedPref.getString("displayname", ""));
		} else if (key.equals("domain")) {
			domainPref.setSummary(sharedPref.getString("domain", ""));
		} else if (key.equals("proxy")) {
			proxyPref.setSummary(sharedPref.getString("proxy", ""));
		} else if (key.equals("authusername")) {
			authUsernamePref.setSummary(sharedPref.getString("authusername", ""));
		} else if (key.equals("voicemail")) {
			voicemailPref.setSummary(sharedPref.getString("voicemail", ""));
		} else if (key.equals("dtmfmode")) {
			dtmfModePref.setSummary(sharedPref.getString("dtmfmode", ""));
		} else if (key.equals("transport")) {
			transportPref.setSummary(sharedPref.getString("transport", ""));
		} else if (key.equals("incoming")) {

			if (sharedPref.getBoolean("incoming", false)) {
				incomingPref.setSummary("Enabled");

			} else
				incomingPref.setSummary("Disabled");
		} else if (key.equals("sipregister")) {
			sipRegisterPref.setSummary(sharedPref.getString("sipregister", ""));
		} else if (key.equals("interval")) {
			intervalPref.setSummary(sharedPref.getString("interval", ""));
		}

		else if (key.equals("globalip")) {

			if (sharedPref.getBoolean("globalip", false)) {
				globalIpPref.setSummary("Enabled");

			} else
				globalIpPref.setSummary("Disabled");
		}

		else if (key.equals("globalip3G")) {

			if (sharedPref.getBoolean("globalip3G", false)) {
				globalIp3gPref.setSummary("Enabled");

			} else
				globalIp3gPref.setSummary("Disabled");
		}

		else if (key.equals("stun")) {

			if (sharedPref.getBoolean("stun", false)) {
				stunPref.setSummary("Enabled");

			} else
				stunPref.setSummary("Disabled");
		}

		else if (key.equals("stun3G")) {

			if (sharedPref.getBoolean("stun3G", false)) {
				stun3gPref.setSummary("Enabled");

			} else
				stun3gPref.setSummary("Disabled");
		}

		else if (key.equals("stunserver")) {
			stunServerPref.setSummary(sharedPref.getString("stunserver", ""));
		}

	}

	private ServiceConnection engineConnection = new SipAccountEngineConnection(this);

	/**
	 * Binds through the application context on every start, matching onStop, which unbinds through
	 * the same context with the same connection object.
	 */
	protected void onStart() {
		super.onStart();

		Intent intent=new Intent(this, BackgroundEngine.class); 
		getApplicationContext().bindService(intent, engineConnection, Service.BIND_AUTO_CREATE);

	}

	protected void onStop() {

		try {

			// Unbinding only while serviceBound is true avoids unbinding a connection that never
			// connected; any exception is ignored so onStop still reaches the superclass.
			if (serviceBound) {
				getApplicationContext().unbindService(engineConnection);
				serviceBound = false;

			}
		} catch (Exception ex) {

		}

		setResult(2);
	
		super.onStop();

	}

}
