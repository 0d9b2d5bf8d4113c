package co.froute.corelib;

import com.actionbarsherlock.app.SherlockActivity;

/**
 * The base of the app's screens, with ActionBarSherlock's action bar and menus.
 */
public class AppBaseActivity extends SherlockActivity {
}
