package co.froute.corelib;

import android.os.Bundle;

/**
 * The dial rules of one account; profile is set before the screen starts, and its name is the
 * title.
 */
public class DialRulesList extends AppBaseActivity {
	/**
	 * Static handoff. It must be set before the screen starts, because onCreate reads its name.
	 */
	public static Profile profile;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(profile.AccountName);
	}
}
