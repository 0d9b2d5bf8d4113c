package co.froute.corelib;

import android.app.Application;

/**
 * The application; getInstance() returns the running one.
 */
public class SessionTalkApp extends Application {
	private static SessionTalkApp instance;

	public static SessionTalkApp getInstance() {
		return instance;
	}

	public void onCreate() {
		super.onCreate();
		// Stays null until the application's onCreate has run.
		instance = this;
	}
}
