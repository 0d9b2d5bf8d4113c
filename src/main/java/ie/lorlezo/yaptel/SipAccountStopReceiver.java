/*
 * A broadcast receiver that holds the account editor it closes; on any broadcast it receives, it
 * finishes that editor and does not read the intent.
 */
package ie.lorlezo.yaptel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Closes the account editor on the co.froute.corelib.ACTION_STOP_APP broadcast.
 */
public class SipAccountStopReceiver extends BroadcastReceiver {
	private final SIPAccount account;

	public SipAccountStopReceiver(SIPAccount account) {
		this.account = account;
	}

	public void onReceive(Context context, Intent intent) {
		account.finish();
	}
}
