package ie.lorlezo.yaptel;

import android.view.View;
import android.widget.AdapterView;

/**
 * A tap on a row opens that account in the editor, as the row's Edit button does.
 */
public class SipAccountClickListener implements AdapterView.OnItemClickListener {
	private final SipAccountsList list;

	public SipAccountClickListener(SipAccountsList list) {
		this.list = list;
	}

	public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
		// sipdetailClick gets the row's name view, not the row itself.
		list.sipdetailClick(row.findViewById(R.id.sip_select_name));
	}
}
