/*
 * Lists the account names from SharedSettings and lets the user open, add, delete or pick an
 * account for dialling. Rows are built in profile order, so a row's position is used directly as
 * the profile's index in SharedSettings. The BackgroundEngine is bound in onResume and unbound in
 * onPause, where settings are saved, and the menu actions call that engine. Launch flags from the
 * intent choose the screen transitions and, on pause, set a returning flag on the screen that
 * opened this one.
 */
package ie.lorlezo.yaptel;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import co.froute.corelib.AppBaseActivity;
import co.froute.corelib.BackgroundEngine;
import co.froute.corelib.ContactsActivity;
import co.froute.corelib.Favorites;
import co.froute.corelib.History;
import co.froute.corelib.Profile;
import co.froute.corelib.SessionTalkApp;
import co.froute.corelib.SharedSettings;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;

import java.util.ArrayList;
import java.util.Iterator;

public class SipAccountsList extends AppBaseActivity {

	ListView listView;
	ArrayAdapter adapter;
	BackgroundEngine engine;
	boolean bound = false;
	/**
	 * Launch-origin flags read once in onCreate; the contact, history and favourite ones are
	 * cleared in onPause after their return is signalled.
	 */
	private boolean dropLaunch = false;
	private boolean contactLaunch = false;
	private boolean historyLaunch = false;
	private boolean favoriteLaunch = false;
	private ServiceConnection engineConnection = new SipAccountsEngineConnection(this);

	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.siplist);

		listView = (ListView) findViewById(R.id.sipaccountslist);

		TextView emptyText = (TextView) findViewById(android.R.id.empty);
		listView.setEmptyView(emptyText);

		listView.setDividerHeight(1);

		Intent intent = getIntent();
		dropLaunch = intent.getBooleanExtra("drop", false);
		contactLaunch = intent.getBooleanExtra("contactlaunch", false);
		historyLaunch = intent.getBooleanExtra("historyLaunch", false);
		favoriteLaunch = intent.getBooleanExtra("favoriteLaunch", false);

	}

	/**
	 * populateList: Populates the ListView with the account names and sets
	 * the item click listener.
	 */
	
	public final void populateList() {
		ListView accountsView = (ListView) findViewById(R.id.sipaccountslist);
		// Names are added in profile order, keeping row position equal to profile index for the
		// context menu and sipdetailClick; e.g. profiles Home and Work give rows 0 and 1, which
		// map back to get(0) and get(1).
		ArrayList<String> names = new ArrayList<String>();

		Iterator<Profile> it = SharedSettings.getInstance().getProfiles().iterator();

		while (it.hasNext()) {

			Profile profile = it.next();

			names.add(profile.AccountName);
		}
		this.adapter = new SipAccountsAdapter(this, names);

		this.listView = accountsView;
		accountsView.setAdapter(this.adapter);
		registerForContextMenu(accountsView);
		this.listView.setOnItemClickListener(new SipAccountClickListener(this));

		this.adapter.notifyDataSetChanged();

	}

	private static final int USE_FOR_DIALLING = 0;
	private static final int DELETE = 1;

	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.add(0, USE_FOR_DIALLING, 0, this.getResources().getString(R.string.use_for_dialling));
		menu.add(0, DELETE, 0, this.getResources().getString(R.string.delete));
	}
	
	public boolean onContextItemSelected(MenuItem item) 
	{
	     // info.position is the long-pressed row, used as the index into the profile list.
	     AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
	
	  
	        switch (item.getItemId()) 
	        {
	        
	            case USE_FOR_DIALLING:
	            {
	            	
					// Marks the chosen profile active and every profile with another ProfileId
					// inactive; e.g. ids 3, 5 and 7 with row 1 chosen leave only 5 active.
					SharedSettings settings = SharedSettings.getInstance();
					Profile profile = settings.getProfiles().get(info.position);
					
					profile.active = true;
					
					int activeId = profile.ProfileId;
					
					Iterator<Profile> i = settings.getProfiles().iterator();
					while (i.hasNext())
					{
						Profile p = i.next();
					
						if (p.ProfileId != activeId)
						{
							p.active = false;
						}
					}
				
	            	profile = settings.getProfiles().get(info.position);
	     			profile.active = true;
	     			
	            		 // Both the engine's dial list and a DIAL_ACC_CHANGED broadcast carrying
	            		 // the ProfileId learn the new dialling account; invalidateViews then
	            		 // redraws the rows from the updated profiles.
	            		 Intent dialChanged = new Intent("co.froute.corelib.action.DIAL_ACC_CHANGED");
	    				 dialChanged.putExtra("profile", profile.ProfileId); 
	    				 engine.getDialList().setDialProfile(profile.ProfileId); 
	    				 SessionTalkApp.getInstance().getApplicationContext().sendBroadcast(dialChanged);
	            	 	listView.invalidateViews();
	            	 
	            	 return true;
	            }
	          
	            case DELETE:
	            {
				    SharedSettings settings = SharedSettings.getInstance();
	        		Profile profile = settings.getProfiles().get(info.position);
	        		engine.getSipEngine().RemoveProfile(profile.ProfileId);	        		
	        		// Integer.valueOf makes this remove(Object), deleting the id value itself; a
	        		// bare int would remove by position instead.
	        		settings.getProfileIndexes().remove(Integer.valueOf(profile.ProfileId));
	        		// Removal is by row position, which equals the profile index because rows
	        		// follow list order.
	        		settings.getProfiles().remove(info.position);
	        		
	        		engine.getSipEngine().removeAccount(profile.ProfileId);
	        	
	        		// This save runs before the active fix-up below, so that later change is
	        		// stored by the next saveSettings, such as the one in onPause.
	        		engine.saveSettings();
	        		
					// After a delete, the first remaining profile is marked active unless another
					// one still is; with no profiles left, nothing is marked.
					boolean anyActive = false;
					for (Profile p : settings.getProfiles())
						anyActive |= p.active;
					if (settings.getProfiles().size() != 0 && !anyActive) {
						profile = settings.getProfiles().get(0);
						profile.active = true;
					}

	        		populateList();
	        		engine.refreshAccounts();
	            	return true;
	            }

	        }
	        return super.onContextItemSelected(item);
	}
	
	
	protected void onResume() {

		super.onResume();

		// Binding through the application context here pairs with the unbind in onPause, which
		// checks bound first.
		Intent intent = new Intent(this, BackgroundEngine.class);

		getApplicationContext().bindService(intent, engineConnection,
				Service.BIND_AUTO_CREATE);

		// The entry animation depends on where the screen was launched from; with no launch flag
		// the default transition is used.
		if (dropLaunch)
			overridePendingTransition(R.anim.slidefromtophigh, R.anim.hold);

		else if (contactLaunch || historyLaunch || favoriteLaunch)
			overridePendingTransition(R.anim.slidefromtophigh,
					R.anim.slideoutbottom);

	}

	protected void onStart() {

		super.onStart();

	}

	protected void onStop() {

		super.onStop();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.siplist_menu, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		// Handle item selection
		boolean retValue = true;
		switch (item.getItemId()) {

		case R.id.add_account_menu:
			{
				// When the whitelabel string is "No", the add screen is started by class;
				// otherwise it is named as the running package plus ".NewSipAccounts", so it
				// resolves in whichever package this build runs as.
				if (getString(R.string.whitelabel).equals("No")) {
					Intent intent = new Intent(this, NewSipAccounts.class);
					startActivity(intent);
				}
                else {
                	 Intent internalIntent = new Intent();
                	 internalIntent.setComponent(new ComponentName(getPackageName(), getPackageName() + ".NewSipAccounts"));
                	 startActivity(internalIntent); 
                }

				return true;
			}

		default:
			retValue = super.onOptionsItemSelected(item);
		}
		return retValue;
	}

	protected void onPause() {

		super.onPause();

		// Only while bound: the service is unbound and settings saved through the engine reference
		// still held in the field.
		try {

			if (bound) {
				getApplicationContext().unbindService(engineConnection);
				bound = false;
				engine.saveSettings();
			}

			// The exit animation mirrors the entry chosen in onResume; the origin screen's
			// returningFromAccounts flag is set and the launch flag cleared, so this happens once
			// per launch.
			if (dropLaunch)
				overridePendingTransition(R.anim.hold, R.anim.slideouttophigh);

			else if (contactLaunch) {
				overridePendingTransition(R.anim.slidefrombottom,
						R.anim.slideouttophigh);

				ContactsActivity.returningFromAccounts = true;
				contactLaunch = false;
			} else if (historyLaunch) {
				overridePendingTransition(R.anim.slidefrombottom,
						R.anim.slideouttophigh);

				History.returningFromAccounts = true;
				historyLaunch = false;
			} else if (favoriteLaunch) {
				overridePendingTransition(R.anim.slidefrombottom,
						R.anim.slideouttophigh);

				Favorites.returningFromAccounts = true;
				favoriteLaunch = false;
			}
		} catch (Exception ex) {

		}

	}

	/**
	 * Finds the row holding the tapped detail view and opens that profile for editing. The profile
	 * goes by reference through SIPAccount's static field, so edits there change the same object
	 * held in SharedSettings.
	 */
	public void sipdetailClick(View view) {
		View parentRow = (View) view.getParent();
		final int position = listView.getPositionForView(parentRow);

		Profile profile = SharedSettings.getInstance().getProfiles().get(position);

		Intent intent = new Intent(this, SIPAccount.class);
		SIPAccount.profile = profile;
		startActivity(intent);

	}

}
