/*
 * Tests of the till choice made at start and of the exit menu. A store with one till sets
 * till_updated without opening a screen. A store with several tills opens the till list, stores
 * the chosen till, and after an exit asks to confirm the last till. A confirmed exit resets the
 * stored device flags.
 */
package de.prirevex.prirevex;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import org.junit.Test;

public class SelectTillActivityTest extends AppTestCase {

	@Test
	public void aSingleTillStoreNeedsNoTillScreen() throws Exception {
		storeKey("SHOP");
		start(MainActivity.class, null);
		assertNull(shadowOf(app()).getNextStartedActivity());
		assertEquals("1", pref("till_updated"));
	}

	/**
	 * Opens the exit item from the options menu and confirms its dialog. The tests call this
	 * between starts because a confirmed exit sets till_updated back to "0".
	 */
	private static void exit(MainActivity main) throws InterruptedException {
		menuItem(main, R.string.exit).invoke();
		press(BUTTON_POSITIVE);
	}

	@Test
	public void aMultiTillDeviceChoosesItsTillFirstAndConfirmsItAfterAnExit() throws Exception {
		storeKey("MULTI");
		MainActivity main = start(MainActivity.class, null);
		SelectTillActivity tills = follow(SelectTillActivity.class);
		ListView list = tills.getListView();
		assertEquals(2, list.getAdapter().getCount());
		// Position 1 is the second till, which the preferences below show as id "2" and name
		// "Back".
		list.performItemClick(null, 1, 1);
		settle();
		assertTrue(tills.isFinishing());
		assertEquals("2", pref("set_till_id"));
		assertEquals("Back", pref("set_till_value"));
		assertEquals("1", pref("till_updated"));

		exit(main);
		main = start(MainActivity.class, null);
		// The confirmation message is the resource text followed directly by the last till's name,
		// with no separator added.
		assertEquals(app().getString(R.string.current_till_alert_msg) + "Back", shadowOf(dialog()).getMessage().toString());
		press(BUTTON_POSITIVE);
		assertEquals("1", pref("till_updated"));

		exit(main);
		start(MainActivity.class, null);
		// Declining the last till leads back to the till list.
		press(BUTTON_NEGATIVE);
		follow(SelectTillActivity.class);
	}

	@Test
	public void confirmedExitResetsTheDeviceFlagsAndLeaves() throws Exception {
		storeKey("SHOP");
		MainActivity main = start(MainActivity.class, null);
		exit(main);
		assertTrue(main.isFinishing());
		assertEquals("0", pref("till_updated"));
		assertEquals("true", pref("firstTime"));
		assertEquals("true", pref("sendAccountLedgerRequest"));
		assertEquals("0", pref("showAccountLedgerBtn"));

		// With a key the server does not know, the exit fails and only the exit error toast
		// appears.
		storeKey("NOT-A-STORE");
		exit(start(MainActivity.class, null));
		assertEquals(app().getString(R.string.exit_error_msg), lastToast());
	}
}
