package co.froute.corelib;

import java.util.ArrayList;

/**
 * The process-wide settings: the profiles in the order the account list shows them, and the
 * ProfileIds already taken.
 */
public class SharedSettings {
	/**
	 * One per process. The engine fills these lists in place and never replaces them.
	 */
	private static final SharedSettings instance = new SharedSettings();

	private final ArrayList<Profile> profiles = new ArrayList<Profile>();
	private final ArrayList<Integer> profileIndexes = new ArrayList<Integer>();

	public static SharedSettings getInstance() {
		return instance;
	}

	/**
	 * Returns the live list, so callers change it directly.
	 */
	public ArrayList<Profile> getProfiles() {
		return profiles;
	}

	public ArrayList<Integer> getProfileIndexes() {
		return profileIndexes;
	}
}
