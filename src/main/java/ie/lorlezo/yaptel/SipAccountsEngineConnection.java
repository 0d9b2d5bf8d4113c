/*
 * Hands the bound engine to the account list, sets its bound flag and only then fills the list, so
 * populateList runs after the engine field is set.
 */
package ie.lorlezo.yaptel;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import co.froute.corelib.BackgroundEngine;

/**
 * The account list's connection to the engine: once bound, the list is populated.
 */
public class SipAccountsEngineConnection implements ServiceConnection {
	private final SipAccountsList list;

	public SipAccountsEngineConnection(SipAccountsList list) {
		this.list = list;
	}

	public void onServiceConnected(ComponentName name, IBinder service) {
		list.engine = ((BackgroundEngine.EngineBinder) service).getService();
		list.bound = true;
		list.populateList();
	}

	public void onServiceDisconnected(ComponentName name) {
		// The engine reference and the rows shown are left as they are.
		list.bound = false;
	}
}
