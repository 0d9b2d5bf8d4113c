package ie.lorlezo.yaptel;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

/**
 * The Dial rules entry of the account editor; a click opens the dial rules of the account.
 */
public class DialRulePreference extends Preference {
	private SIPAccount accountActivity;

	public DialRulePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAccountActivity(SIPAccount accountActivity) {
		this.accountActivity = accountActivity;
	}

	/**
	 * setAccountActivity must run before any click, because the XML constructor leaves this field
	 * null.
	 */
	protected void onClick() {
		accountActivity.openDialRules();
	}
}
