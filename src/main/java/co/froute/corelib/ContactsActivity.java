package co.froute.corelib;

/**
 * A screen that opens the account list; returningFromAccounts is set when the list closes.
 */
public class ContactsActivity {
	/**
	 * Static, so it outlives the screen. The account list sets it.
	 */
	public static boolean returningFromAccounts = false;
}
