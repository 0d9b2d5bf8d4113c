/*
 * Makes a blank profile with the next free ProfileId, hands it to the editor through the editor's
 * static field, starts the editor marked as a new account and closes itself.
 */
package ie.lorlezo.yaptel;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import co.froute.corelib.Profile;
import co.froute.corelib.SharedSettings;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Creates a new profile, with the next free ProfileId, and opens it in the editor.
 */
public class NewSipAccounts extends Activity {

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ArrayList<Integer> indexes = SharedSettings.getInstance().getProfileIndexes();
		Profile profile = new Profile();
		// The new id is one past the highest taken id, not the count: taken [4, 2] gives 5, and
		// none taken gives 0.
		profile.ProfileId = indexes.isEmpty() ? 0 : Collections.max(indexes) + 1;
		// The id is recorded at once, so the next new account gets a higher one.
		indexes.add(profile.ProfileId);

		SIPAccount.profile = profile;
		Intent intent = new Intent(this, SIPAccount.class);
		intent.putExtra("newaccount", true);
		startActivity(intent);
		finish();
	}
}
