package co.froute.corelib;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the native SIP stack, which can't be had here. It sends nothing on a network: it
 * keeps, per ProfileId, the account it was given (user@domain) and whether that account is
 * registered. The background engine starts one when it is created; getInstance() is the running one.
 */
public class SipEngine {
	private static SipEngine instance;

	private final Map<Integer, String> accounts = new HashMap<Integer, String>();
	private final Set<Integer> registered = new HashSet<Integer>();

	public SipEngine() {
		instance = this;
	}

	public static SipEngine getInstance() {
		return instance;
	}

	/** Takes the account and registers it. */
	public void addAccount(Profile profile) {
		accounts.put(profile.ProfileId, profile.Username + "@" + profile.Domain);
		registered.add(profile.ProfileId);
	}

	/** Takes new settings for an account it holds. */
	public void updateProfile(Profile profile) {
		if (accounts.containsKey(profile.ProfileId))
			accounts.put(profile.ProfileId, profile.Username + "@" + profile.Domain);
	}

	/** The account held for the ProfileId, as user@domain, or null. */
	public String getAccount(int profileId) {
		return accounts.get(profileId);
	}

	public boolean isRegistered(int profileId) {
		return registered.contains(profileId);
	}

	/** Unregisters the account. */
	public void removeAccount(int profileId) {
		registered.remove(profileId);
	}

	/** Forgets the account. */
	public void RemoveProfile(int profileId) {
		accounts.remove(profileId);
	}
}
