package co.froute.corelib;

/**
 * The dial list; it keeps which account places calls.
 */
public class DialList {
	/**
	 * Stays -1 until an account is chosen for dialling.
	 */
	private int dialProfile = -1;

	public void setDialProfile(int profileId) {
		dialProfile = profileId;
	}

	public int getDialProfile() {
		return dialProfile;
	}
}
