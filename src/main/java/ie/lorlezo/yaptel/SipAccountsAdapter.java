package ie.lorlezo.yaptel;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import co.froute.corelib.SharedSettings;

import java.util.ArrayList;

/**
 * The account names on the list's rows; the row of the active profile is checked.
 */
public class SipAccountsAdapter extends ArrayAdapter<String> {

	public SipAccountsAdapter(SipAccountsList list, ArrayList<String> names) {
		super(list, R.layout.siprow, R.id.sip_select_name, names);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// Rows can be reused, so the check is set on every call, to false as well as true.
		View row = super.getView(position, convertView, parent);
		CheckedTextView name = row.findViewById(R.id.sip_select_name);
		// Looks up the profile by position, so names must list the profiles in the same order and
		// number.
		name.setChecked(SharedSettings.getInstance().getProfiles().get(position).active);
		return row;
	}
}
