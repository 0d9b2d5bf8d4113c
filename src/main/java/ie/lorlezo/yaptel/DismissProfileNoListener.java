package ie.lorlezo.yaptel;

import android.content.DialogInterface;

/**
 * No on the missing-fields dialog: the dialog closes and editing goes on.
 */
public class DismissProfileNoListener implements DialogInterface.OnClickListener {
	public DismissProfileNoListener(SIPAccount account) {
	}

	public void onClick(DialogInterface dialog, int which) {
		// Only the dialog closes; the editor and its unsaved values stay.
		dialog.dismiss();
	}
}
