package co.froute.corelib;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

/**
 * The background engine: it saves and loads the settings, registers the accounts with the SIP
 * engine and holds the dial list. Binding to it gives the running service.
 */
public class BackgroundEngine extends Service {
	/**
	 * Save and load both use this name in the app's private storage.
	 */
	private static final String SETTINGS_FILE = "settings";

	private final IBinder binder = new EngineBinder();
	private final DialList dialList = new DialList();
	private final SipEngine sipEngine = new SipEngine();

	public class EngineBinder extends Binder {
		public BackgroundEngine getService() {
			return BackgroundEngine.this;
		}
	}

	public void onCreate() {
		super.onCreate();
		// Loading comes first, so that refreshAccounts registers the profiles just read from
		// storage.
		loadSettings();
		refreshAccounts();
	}

	public IBinder onBind(Intent intent) {
		return binder;
	}

	public DialList getDialList() {
		return dialList;
	}

	public SipEngine getSipEngine() {
		return sipEngine;
	}

	/**
	 * Writes the profiles and profile indexes to the app's private storage.
	 */
	public void saveSettings() {
		SharedSettings settings = SharedSettings.getInstance();
		// The order is profiles, then indexes. loadSettings reads them back in the same order.
		try (ObjectOutputStream out = new ObjectOutputStream(openFileOutput(SETTINGS_FILE, MODE_PRIVATE))) {
			out.writeObject(settings.getProfiles());
			out.writeObject(settings.getProfileIndexes());
		} catch (Exception ex) {
			Log.e("BackgroundEngine", "settings not saved", ex);
		}
	}

	@SuppressWarnings("unchecked")
	private void loadSettings() {
		SharedSettings settings = SharedSettings.getInstance();
		// Both objects are read before either list is cleared. If a read fails, the settings keep
		// what they held.
		try (ObjectInputStream in = new ObjectInputStream(openFileInput(SETTINGS_FILE))) {
			ArrayList<Profile> profiles = (ArrayList<Profile>) in.readObject();
			ArrayList<Integer> indexes = (ArrayList<Integer>) in.readObject();
			settings.getProfiles().clear();
			settings.getProfiles().addAll(profiles);
			settings.getProfileIndexes().clear();
			settings.getProfileIndexes().addAll(indexes);
		} catch (FileNotFoundException ex) {
			// Nothing saved yet.
		} catch (Exception ex) {
			Log.e("BackgroundEngine", "settings not loaded", ex);
		}
	}

	/**
	 * Returns null when no profile has this id.
	 */
	private Profile findProfile(int profileId) {
		for (Profile p : SharedSettings.getInstance().getProfiles()) {
			if (p.ProfileId == profileId)
				return p;
		}
		return null;
	}

	public void addAccount(int profileId) {
		getSipEngine().addAccount(findProfile(profileId));
	}

	/**
	 * Registers the account again with its current settings.
	 */
	public void updateAccount(int profileId) {
		// Unregisters first, then adds again from the profile as it now stands in the settings.
		getSipEngine().removeAccount(profileId);
		addAccount(profileId);
	}

	/**
	 * Registers every listed profile that is not registered.
	 */
	public void refreshAccounts() {
		for (Profile p : SharedSettings.getInstance().getProfiles()) {
			// Profiles that are already registered are skipped, so calling this again never adds
			// an account twice.
			if (!getSipEngine().isRegistered(p.ProfileId))
				getSipEngine().addAccount(p);
		}
	}
}
