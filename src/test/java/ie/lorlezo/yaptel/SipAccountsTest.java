/*
 * Drives the account screens end to end under Robolectric and checks the shared settings, the
 * engine's SIP records, broadcasts and the rows on screen. Screens sit in a deque used as a back
 * stack, with the top at the head. Each helper that clicks something calls settle, which creates
 * started screens and removes finished ones in Android's lifecycle order, then returns the new
 * top. Calling startEngine again partway through a test stands for a process restart that reloads
 * only what was written to storage.
 */
package ie.lorlezo.yaptel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import co.froute.corelib.BackgroundEngine;
import co.froute.corelib.ContactsActivity;
import co.froute.corelib.DialRulesList;
import co.froute.corelib.Favorites;
import co.froute.corelib.History;
import co.froute.corelib.Profile;
import co.froute.corelib.SharedSettings;

import java.util.ArrayDeque;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's jobs, from the launcher through its own classes. The test plays Android: it binds the
 * engine and runs each screen's lifecycle as screens open and close.
 */
@RunWith(RobolectricTestRunner.class)
public class SipAccountsTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The singleton outlives each test and each engine, so startEngine empties it.
	 */
	private final SharedSettings settings = SharedSettings.getInstance();
	private final ArrayDeque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
	private BackgroundEngine engine;

	/** Creates the engine, as in a new process: the settings hold only what it loads. */
	@Before
	public void startEngine() {
		// loadSettings replaces the lists only when a settings file exists, so without clearing,
		// profiles left by an earlier test, or from before a restart, would survive and hide a
		// failed save.
		settings.getProfiles().clear();
		settings.getProfileIndexes().clear();
		engine = Robolectric.setupService(BackgroundEngine.class);
		// Sends bindService calls that name the engine to this instance's binder, so the screens'
		// connections receive this engine; onBind ignores its intent, hence null.
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, BackgroundEngine.class), engine.onBind(null));
	}

	/**
	 * Uses the manifest's launcher intent plus the given extras, and pushes the new list over any
	 * screens already open.
	 */
	private SipAccountsList launch(Intent extras) {
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		intent.putExtras(extras);
		screens.push(Robolectric.buildActivity(SipAccountsList.class, intent).setup());
		return (SipAccountsList) settle();
	}

	/** Opens the screens that were started and closes the finished ones; returns the top one. */
	private Activity settle() {
		// Runs queued main-thread work first, so binding callbacks, started activities and finish
		// calls are in place before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent = shadowOf(app).getNextStartedActivity();
		ActivityController<? extends Activity> top = screens.peek();
		if (intent != null) {
			// Follows Android's order: the old top pauses before the new screen is created and
			// resumed, and it stops afterwards.
			top.pause();
			try {
				screens.push(Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
						.asSubclass(Activity.class), intent).setup());
			} catch (ClassNotFoundException ex) {
				throw new AssertionError(ex);
			}
			top.stop();
			// A screen that starts another and then finishes, as NewSipAccounts does, is dropped
			// here, so the stack goes from list straight to editor.
			if (top.get().isFinishing() && screens.remove(top))
				top.destroy();
			return settle();
		}
		if (top.get().isFinishing()) {
			// A finished top that started nothing returns to the screen beneath it, which restarts
			// and resumes before the finished one stops, so a screen must lie beneath any top that
			// finishes.
			screens.pop().pause();
			screens.peek().restart().resume();
			top.stop().destroy();
			return settle();
		}
		return top.get();
	}

	/**
	 * The menu click goes through NewSipAccounts, which starts the editor and finishes, so settle
	 * ends on the editor with a fresh profile.
	 */
	private SIPAccount addFromMenu(SipAccountsList list) {
		shadowOf(list).clickMenuItem(R.id.add_account_menu);
		return (SIPAccount) settle();
	}

	private static void type(SIPAccount account, String key, String text) {
		((EditTextPreference) account.findPreference(key)).setText(text);
	}

	/**
	 * These four keys are the ones the missing-fields dialog checks, so a filled editor saves on
	 * back.
	 */
	private static SIPAccount fill(SIPAccount account, String name) {
		type(account, "accountname", name);
		type(account, "username", name + "-user");
		type(account, "password", "secret");
		type(account, "domain", "example.org");
		return account;
	}

	/**
	 * Back is how the editor saves or asks; the result is the list if the editor closed, or the
	 * editor if a dialog kept it open.
	 */
	private Activity back(SIPAccount account) {
		account.onBackPressed();
		return settle();
	}

	private SipAccountsList save(SIPAccount account, String name) {
		return (SipAccountsList) back(fill(account, name));
	}

	/**
	 * Has Robolectric build the adapter's rows as children, so getChildAt returns one.
	 */
	private static View row(SipAccountsList list, int position) {
		shadowOf(list.listView).populateItems();
		return list.listView.getChildAt(position);
	}

	private static CheckedTextView name(SipAccountsList list, int position) {
		return row(list, position).findViewById(R.id.sip_select_name);
	}

	/** Long-presses a row and picks an item of its menu. */
	private SipAccountsList contextItem(SipAccountsList list, int position, int item) {
		row(list, position).performLongClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
		return (SipAccountsList) settle();
	}

	private static void check(SIPAccount account, String key, boolean checked) {
		((CheckBoxPreference) account.findPreference(key)).setChecked(checked);
	}

	private static String summary(SIPAccount account, String key) {
		return account.findPreference(key).getSummary().toString();
	}

	private SIPAccount open(SipAccountsList list, int position) {
		list.listView.performItemClick(row(list, position), position, position);
		return (SIPAccount) settle();
	}

	@Test
	public void startShowsEmptyTextOrTheAccounts() {
		SipAccountsList list = launch(new Intent());
		// bound being true shows that the connection callback ran during settle.
		assertTrue(list.bound);
		assertEquals(View.VISIBLE, list.findViewById(android.R.id.empty).getVisibility());

		// A profile put straight into the settings, with no engine step, appears after a fresh
		// launch, so the rows come from the settings.
		Profile profile = new Profile();
		profile.AccountName = "home";
		settings.getProfiles().add(profile);
		list = launch(new Intent());
		assertEquals(View.GONE, list.findViewById(android.R.id.empty).getVisibility());
		assertEquals("home", name(list, 0).getText().toString());
	}

	@Test
	public void addedAccountIsListedRegisteredAndActive() {
		SipAccountsList list = save(addFromMenu(launch(new Intent())), "home");
		// With no ids taken, the first account gets ProfileId 0, becomes active and is registered
		// as username@domain.
		Profile profile = settings.getProfiles().get(0);
		assertEquals(0, profile.ProfileId);
		assertTrue(profile.active);
		assertEquals("home", name(list, 0).getText().toString());
		assertTrue(name(list, 0).isChecked());
		assertTrue(engine.getSipEngine().isRegistered(0));
		assertEquals("home-user@example.org", engine.getSipEngine().getAccount(0));
	}

	@Test
	public void savedAccountsComeBackWhenTheEngineIsCreatedAgain() {
		save(addFromMenu(launch(new Intent())), "home");
		// Restart: memory is cleared and a new engine with new SIP records loads the file, so
		// registration can only come from the engine's startup refresh.
		startEngine();
		assertEquals("home-user", settings.getProfiles().get(0).Username);
		assertEquals(Arrays.asList(0), settings.getProfileIndexes());
		assertTrue(engine.getSipEngine().isRegistered(0));
	}

	@Test
	public void editOpensValuesAndReplacesTheSameEntry() {
		SipAccountsList list = save(addFromMenu(launch(new Intent())), "home");
		// The editor receives the very Profile object held in the settings, not a copy.
		assertSame(settings.getProfiles().get(0), open(list, 0).profile);
		list = (SipAccountsList) back((SIPAccount) screens.peek().get());

		((ViewGroup) row(list, 0)).getChildAt(1).performClick();
		SIPAccount account = (SIPAccount) settle();
		assertEquals("home-user", summary(account, "username"));
		// The summary shows one asterisk per character: six for secret, and three for abc further
		// down.
		assertEquals("******", summary(account, "password"));
		type(account, "username", "bob");
		back(account);

		assertEquals(1, settings.getProfiles().size());
		assertEquals("bob@example.org", engine.getSipEngine().getAccount(0));
		assertTrue(engine.getSipEngine().isRegistered(0));
		startEngine();
		assertEquals("bob", settings.getProfiles().get(0).Username);
	}

	@Test
	public void changedSettingsUpdateTheirSummaries() {
		SIPAccount account = addFromMenu(launch(new Intent()));
		// The new profile's defaults: an empty Transport shows as UDP, IncomingCalls true as
		// Enabled and RegExpiry as 600.
		assertEquals("UDP", summary(account, "transport"));
		assertEquals("Enabled", summary(account, "incoming"));
		assertEquals("600", summary(account, "sipregister"));

		type(account, "domain", "example.org");
		type(account, "password", "abc");
		((ListPreference) account.findPreference("dtmfmode")).setValue("Inband");
		check(account, "incoming", false);
		check(account, "stun", true);
		assertEquals("example.org", summary(account, "domain"));
		assertEquals("***", summary(account, "password"));
		assertEquals("Inband", summary(account, "dtmfmode"));
		assertEquals("Disabled", summary(account, "incoming"));
		assertEquals("Enabled", summary(account, "stun"));
	}

	@Test
	public void codecBoxesComeBackOnceEach() {
		SIPAccount account = fill(addFromMenu(launch(new Intent())), "home");
		// Wi-Fi codec keys are plain names and 3G keys add a 3G suffix; ilbc3G is checked before
		// gsm3G, yet Codecs3G holds gsm then ilbc, so the order comes from the editor and not from
		// the clicks.
		check(account, "g722", true);
		check(account, "ilbc3G", true);
		check(account, "gsm3G", true);
		SipAccountsList list = (SipAccountsList) back(account);
		Profile profile = settings.getProfiles().get(0);
		assertEquals(Arrays.asList("g722"), profile.WifiCodecs);
		assertEquals(Arrays.asList("gsm", "ilbc"), profile.Codecs3G);

		account = open(list, 0);
		assertTrue(((CheckBoxPreference) account.findPreference("ilbc3G")).isChecked());
		// Unchecking one box on a reopened account must drop only that codec and leave the others
		// with no duplicates.
		check(account, "gsm3G", false);
		back(account);
		assertEquals(Arrays.asList("g722"), profile.WifiCodecs);
		assertEquals(Arrays.asList("ilbc"), profile.Codecs3G);
	}

	@Test
	public void dialRulesOpenWithTheAccountAsEdited() {
		SIPAccount account = fill(addFromMenu(launch(new Intent())), "home");
		type(account, "accountname", "office");
		// Position 0 of the editor's preference list is the dial rules entry; it is clicked while
		// the account is unsaved, after the name changed from home to office.
		account.getListView().performItemClick(null, 0, 0);
		DialRulesList rules = (DialRulesList) settle();
		// This is the same object as the editor's profile, so the rules screen sees unsaved edits,
		// here the title office.
		assertSame(SIPAccount.profile, DialRulesList.profile);
		assertEquals("office", rules.getTitle().toString());
	}

	@Test
	public void useForDiallingMakesTheAccountTheOnlyActiveOne() {
		SipAccountsList list = save(addFromMenu(launch(new Intent())), "home");
		// The second account, work, sits at position 1 with ProfileId 1; item 0 on its row moves
		// active from home to work.
		list = contextItem(save(addFromMenu(list), "work"), 1, 0);
		assertFalse(settings.getProfiles().get(0).active);
		assertTrue(settings.getProfiles().get(1).active);
		assertEquals(1, engine.getDialList().getDialProfile());
		Intent sent = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
		assertEquals("co.froute.corelib.action.DIAL_ACC_CHANGED", sent.getAction());
		assertEquals(1, sent.getIntExtra("profile", -1));
		assertFalse(name(list, 0).isChecked());
		assertTrue(name(list, 1).isChecked());
	}

	@Test
	public void deleteRemovesTheAccountEverywhere() {
		SipAccountsList list = save(addFromMenu(launch(new Intent())), "home");
		// Three accounts get ids 0 to 2; shop is made active, then home, which is inactive, is
		// deleted.
		list = contextItem(save(addFromMenu(save(addFromMenu(list), "work")), "shop"), 2, 0);
		list = contextItem(list, 0, 1);
		assertFalse(settings.getProfiles().get(0).active);
		// Deleting shop, the active one, leaves work first in the list, and work becomes active.
		list = contextItem(list, 1, 1);
		assertTrue(settings.getProfiles().get(0).active);

		assertEquals(1, list.listView.getAdapter().getCount());
		assertEquals("work", settings.getProfiles().get(0).AccountName);
		// Deleted ids leave the taken list, and the engine both unregisters and forgets account 2;
		// the restart shows that the file was rewritten.
		assertEquals(Arrays.asList(1), settings.getProfileIndexes());
		assertFalse(engine.getSipEngine().isRegistered(2));
		assertNull(engine.getSipEngine().getAccount(2));
		startEngine();
		assertEquals(1, settings.getProfiles().size());
		assertEquals(Arrays.asList(1), settings.getProfileIndexes());
	}

	@Test
	public void stopBroadcastClosesTheEditor() {
		addFromMenu(launch(new Intent()));
		// The broadcast finishes the editor, and settle then returns to the list beneath it.
		app.sendBroadcast(new Intent("co.froute.corelib.ACTION_STOP_APP"));
		assertTrue(settle() instanceof SipAccountsList);
	}

	private void assertTransition(SipAccountsList list, int enter, int exit) {
		assertEquals(enter, shadowOf(list).getPendingTransitionEnterAnimationResourceId());
		assertEquals(exit, shadowOf(list).getPendingTransitionExitAnimationResourceId());
	}

	@Test
	public void launchExtrasPickTransitionsAndMarkTheReturnOnce() {
		SipAccountsList list = launch(new Intent().putExtra("drop", true));
		// With drop, the list slides in from the top over a held screen and, when paused, slides
		// back out the top.
		assertTransition(list, R.anim.slidefromtophigh, R.anim.hold);
		screens.peek().pause();
		assertTransition(list, R.anim.hold, R.anim.slideouttophigh);

		for (String extra : new String[] { "contactlaunch", "historyLaunch", "favoriteLaunch" }) {
			// The flags are static and outlive each launch, so they are reset before each pass.
			ContactsActivity.returningFromAccounts = History.returningFromAccounts = Favorites.returningFromAccounts = false;
			list = launch(new Intent().putExtra(extra, true));
			assertTransition(list, R.anim.slidefromtophigh, R.anim.slideoutbottom);
			screens.peek().pause();
			assertTransition(list, R.anim.slidefrombottom, R.anim.slideouttophigh);
			// Pausing sets only the flag of the screen named by the extra.
			assertEquals(Arrays.asList(extra.equals("contactlaunch"), extra.equals("historyLaunch"), extra.equals("favoriteLaunch")),
					Arrays.asList(ContactsActivity.returningFromAccounts, History.returningFromAccounts, Favorites.returningFromAccounts));
			ContactsActivity.returningFromAccounts = History.returningFromAccounts = Favorites.returningFromAccounts = false;
			// A second pause after resuming leaves every flag false, so the return is marked once
			// per launch.
			screens.peek().resume().pause();
			assertFalse(ContactsActivity.returningFromAccounts || History.returningFromAccounts || Favorites.returningFromAccounts);
		}
	}

	@Test
	public void newAccountsTakeTheNextProfileIdAndOnlyTheFirstIsActive() {
		// Ids 4 and 2 are taken out of order; the new ids are one past the highest, 5 and then 6.
		settings.getProfileIndexes().addAll(Arrays.asList(4, 2));
		save(addFromMenu(launch(new Intent())), "home");
		save(addFromMenu((SipAccountsList) settle()), "work");
		assertEquals(Arrays.asList(4, 2, 5, 6), settings.getProfileIndexes());
		assertTrue(settings.getProfiles().get(0).active);
		assertFalse(settings.getProfiles().get(1).active);
	}

	@Test
	public void emptyRequiredFieldShowsDialogNoStaysYesLeaves() {
		SIPAccount account = addFromMenu(launch(new Intent()));
		for (String key : new String[] { "username", "password", "accountname", "domain" }) {
			// fill restores the key emptied in the previous pass before the next key is cleared.
			type(fill(account, "home"), key, "");
			account.onBackPressed();
			AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			assertTrue(key, dialog.isShowing());
			dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			assertSame(account, settle());
			assertFalse(dialog.isShowing());
		}
		// domain was the last key emptied, so the dialog shows again; Yes leaves without adding a
		// profile or registering id 0.
		account.onBackPressed();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(settle() instanceof SipAccountsList);
		assertTrue(settings.getProfiles().isEmpty());
		assertFalse(engine.getSipEngine().isRegistered(0));
	}

	@Test
	public void clearedNumbersKeepTheirValues() {
		SIPAccount account = fill(addFromMenu(launch(new Intent())), "home");
		// Emptied number fields, one of them across a pause and resume, still let the account
		// save, and they keep their earlier values of 15 and 600.
		type(account, "interval", "");
		screens.peek().pause().resume();
		type(account, "sipregister", "");
		assertTrue(back(account) instanceof SipAccountsList);
		assertEquals(15, settings.getProfiles().get(0).UdpInterval);
		assertEquals(600, settings.getProfiles().get(0).RegExpiry);
	}
}
