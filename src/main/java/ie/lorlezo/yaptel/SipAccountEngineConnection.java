/*
 * Stores the bound engine on the account editor and keeps the editor's serviceBound flag in step
 * with the connection; the editor reads both fields directly.
 */
package ie.lorlezo.yaptel;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import co.froute.corelib.BackgroundEngine;

/**
 * The account editor's connection to the engine.
 */
public class SipAccountEngineConnection implements ServiceConnection {
	private final SIPAccount account;

	public SipAccountEngineConnection(SIPAccount account) {
		this.account = account;
	}

	public void onServiceConnected(ComponentName name, IBinder service) {
		account.backgroundEngine = ((BackgroundEngine.EngineBinder) service).getService();
		account.serviceBound = true;
	}

	public void onServiceDisconnected(ComponentName name) {
		// backgroundEngine keeps its last value; only the flag marks the engine as gone.
		account.serviceBound = false;
	}
}
