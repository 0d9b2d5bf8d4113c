package ie.lorlezo.yaptel;

import android.content.DialogInterface;

/**
 * Yes on the missing-fields dialog: the editor closes without saving the account.
 */
public class DismissProfileYesListener implements DialogInterface.OnClickListener {
	private final SIPAccount account;

	public DismissProfileYesListener(SIPAccount account) {
		this.account = account;
	}

	public void onClick(DialogInterface dialog, int which) {
		// Finishing skips the save, so the profile is never added to the list.
		account.finish();
	}
}
