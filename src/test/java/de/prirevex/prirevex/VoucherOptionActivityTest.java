/*
 * Tests of the voucher option screen. They check which buttons and validity texts each sample
 * voucher shows, and how each kind of voucher changes its balance: a chosen amount, a one-time
 * use, a season use, scan counts and day counts. They also cover the history list and the two
 * old-voucher dialogs, one setting a value and one moving the balance to a newly scanned voucher.
 * Amounts are checked in the formatted field or in the plain hidden one.
 */
package de.prirevex.prirevex;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

public class VoucherOptionActivityTest extends AppTestCase {
	/**
	 * Every action button on the screen. assertButtons checks all of them, so a voucher's call
	 * lists only those that must be visible.
	 */
	private static final int[] BUTTONS = { R.id.voucherUsed, R.id.voucherOneTimeUsed, R.id.voucherSeasonUsed, R.id.voucherNoOfScanUsed,
		R.id.voucherNoOfDaysUsed, R.id.voucherOfflineActivation, R.id.voucherHistory };

	/**
	 * Expects VISIBLE for each id in shown and GONE for every other button. No ids means all
	 * buttons are hidden. The message names the code and resource entry, so a failure shows which
	 * button differs.
	 */
	private static void assertButtons(String code, Integer... shown) throws InterruptedException {
		VoucherOptionActivity activity = voucher(code);
		for (int id : BUTTONS)
			assertEquals(code + " " + activity.getResources().getResourceEntryName(id),
				Arrays.asList(shown).contains(id) ? View.VISIBLE : View.GONE, visibility(activity, id));
	}

	/**
	 * Checks the validity text and its colour together, since expired, used and blocked vouchers
	 * all show red.
	 */
	private static void assertValid(String code, String text, int color) throws InterruptedException {
		TextView valid = (TextView) voucher(code).findViewById(R.id.voucherValid);
		assertEquals(text, valid.getText().toString());
		assertEquals(color, valid.getCurrentTextColor());
	}

	@Test
	public void summaryShowsEachKindOfVoucherAsTheCodeSays() throws Exception {
		assertButtons("V1", R.id.voucherUsed, R.id.voucherHistory);
		assertValid("V1", "OK", Color.GREEN);
		assertEquals("€50.00", text(voucher("V1"), R.id.voucherBalance));
		assertButtons("V2", R.id.voucherOneTimeUsed);
		assertButtons("V3", R.id.voucherSeasonUsed);
		assertButtons("V4", R.id.voucherNoOfScanUsed, R.id.voucherHistory);
		assertButtons("V5", R.id.voucherNoOfDaysUsed);
		// V99 is the voucher not yet activated, so offline activation is its only action.
		assertButtons("V99", R.id.voucherOfflineActivation);
		assertButtons("VEXP", R.id.voucherHistory);
		assertValid("VEXP", "Voucher is expired", Color.RED);
		assertButtons("VUSED", R.id.voucherHistory);
		assertValid("VUSED", "Voucher is used", Color.RED);
		assertButtons("VBLOCK");
		assertValid("VBLOCK", "Voucher is blocked", Color.RED);
		assertButtons("NOPE");
		// An unknown code shows no buttons and toasts the server's text instead.
		assertEquals("Unknown voucher", lastToast());

		// V91 and V92 hide the whole screen and open a dialog instead. V91's dialog asks for the
		// old voucher's value, and V92's asks to scan a new voucher.
		assertEquals(View.INVISIBLE, visibility(voucher("V91"), R.id.activity_voucher_option));
		assertEquals(app().getString(R.string.update_old_voucher_value), shadowOf(dialog()).getTitle().toString());
		assertEquals(View.INVISIBLE, visibility(voucher("V92"), R.id.activity_voucher_option));
		assertEquals(app().getString(R.string.scan_new_offline_voucher), shadowOf(dialog()).getTitle().toString());
	}

	/**
	 * Taps redeem, types the amount into the activity's input field and confirms. For a valid
	 * amount a second dialog follows, which the callers confirm themselves.
	 */
	private static void redeem(VoucherOptionActivity activity, String amount) throws InterruptedException {
		click(activity, R.id.voucherUsed);
		activity.input.setText(amount);
		press(BUTTON_POSITIVE);
	}

	@Test
	public void aConfirmedAmountLowersTheBalance() throws Exception {
		VoucherOptionActivity activity = voucher("V1");
		redeem(activity, "12.5");
		press(BUTTON_POSITIVE);
		// 50.00 minus 12.5 gives €37.50.
		assertEquals("€37.50", text(activity, R.id.voucherBalance));
		assertEquals(app().getString(R.string.voucher_is_used), lastToast());
	}

	@Test
	@Config(qualifiers = "es")
	public void aLocaleWithADecimalCommaTakesTheCommaForAmounts() throws Exception {
		VoucherOptionActivity activity = voucher("V1");
		redeem(activity, "12,5");
		press(BUTTON_POSITIVE);
		assertEquals("37.50", text(activity, R.id.voucherBalanceHidden));
		// The old-voucher value dialog reads the comma too, so 12,5 becomes 12.50.
		oldVoucherValue("12,5");
		assertEquals("12.50", text(follow(VoucherOptionActivity.class), R.id.voucherBalanceHidden));
	}

	@Test
	public void anAmountAboveTheBalanceOrZeroIsRefused() throws Exception {
		VoucherOptionActivity activity = voucher("V1");
		// 50.01 is one cent above the €50.00 balance, and 0 is not a positive amount. Both are
		// refused.
		for (String amount : new String[] { "50.01", "0" }) {
			int toasts = ShadowToast.shownToastCount();
			redeem(activity, amount);
			// Each attempt gives exactly one toast, and the dialog stays open so the amount can be
			// corrected.
			assertEquals(toasts + 1, ShadowToast.shownToastCount());
			assertEquals(app().getString(R.string.amount_not_possible_txt), lastToast());
			assertTrue(dialog().isShowing());
		}
		assertEquals("€50.00", text(activity, R.id.voucherBalance));
	}

	@Test
	public void withoutNetworkAButtonOnlyToasts() throws Exception {
		VoucherOptionActivity activity = voucher("V1");
		offline();
		click(activity, R.id.voucherUsed);
		assertEquals(app().getString(R.string.internet_not_connected), lastToast());
	}

	@Test
	public void aOneTimeVoucherGivesItsWholeBalance() throws Exception {
		VoucherOptionActivity activity = voucher("V2");
		click(activity, R.id.voucherOneTimeUsed);
		assertEquals(View.GONE, visibility(activity, R.id.voucherOneTimeUsed));
		// A one-time voucher gives all its balance in one use. It drops to €0.00 and its button
		// hides.
		assertEquals("€0.00", text(activity, R.id.voucherBalance));
	}

	@Test
	public void aSeasonUseIsRecordedAndTheBalanceShows() throws Exception {
		VoucherOptionActivity activity = voucher("V3");
		click(activity, R.id.voucherSeasonUsed);
		// No amount is asked for a season use. The balance shown afterwards is €120.00.
		assertEquals("€120.00", text(activity, R.id.voucherBalance));
		assertEquals(app().getString(R.string.voucher_is_used), lastToast());
	}

	@Test
	public void eachScanLowersTheCountAndTheLastHidesTheButton() throws Exception {
		VoucherOptionActivity activity = voucher("V4");
		click(activity, R.id.voucherNoOfScanUsed);
		// For a scan-count voucher the balance field holds a plain count, and each scan takes one
		// off.
		assertEquals("1", text(activity, R.id.voucherBalance));
		assertEquals(View.VISIBLE, visibility(activity, R.id.voucherNoOfScanUsed));
		click(activity, R.id.voucherNoOfScanUsed);
		assertEquals("0", text(activity, R.id.voucherBalance));
		// At zero the voucher counts as used: red text, and the scan button is hidden.
		assertEquals("Voucher is used", text(activity, R.id.voucherValid));
		assertEquals(Color.RED, ((TextView) activity.findViewById(R.id.voucherValid)).getCurrentTextColor());
		assertEquals(View.GONE, visibility(activity, R.id.voucherNoOfScanUsed));
	}

	@Test
	public void theLastDayHidesTheDaysButton() throws Exception {
		VoucherOptionActivity activity = voucher("V5");
		click(activity, R.id.voucherNoOfDaysUsed);
		// Like the scan count, each day used takes one off the plain number in the balance field.
		assertEquals("1", text(activity, R.id.voucherBalance));
		click(activity, R.id.voucherNoOfDaysUsed);
		assertEquals("0", text(activity, R.id.voucherBalance));
		assertEquals("Voucher is used", text(activity, R.id.voucherValid));
		assertEquals(Color.RED, ((TextView) activity.findViewById(R.id.voucherValid)).getCurrentTextColor());
		assertEquals(View.GONE, visibility(activity, R.id.voucherNoOfDaysUsed));
	}

	@Test
	public void historyListsTheBookingsAndTheBalance() throws Exception {
		VoucherOptionActivity activity = voucher("V1");
		redeem(activity, "20");
		press(BUTTON_POSITIVE);
		click(activity, R.id.voucherHistory);
		ListView list = follow(VoucherHistoryActivity.class).getListView();
		// Row 1 is the €20.00 redeemed, and the last row, 2, is the €30.00 left (50 − 20).
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("€20.00", row(list, 1).get(Constants.ACC_LEDGER_AMOUNT));
		assertEquals("€30.00", row(list, 2).get(Constants.ACC_LEDGER_AMOUNT));
	}

	@SuppressWarnings("unchecked")
	static HashMap<String, String> row(ListView list, int position) {
		return (HashMap<String, String>) list.getAdapter().getItem(position);
	}

	/**
	 * Opens V91, accepts its first dialog, types the value into the activity's old-voucher field
	 * and confirms it.
	 */
	private static VoucherOptionActivity oldVoucherValue(String value) throws InterruptedException {
		VoucherOptionActivity activity = voucher("V91");
		press(BUTTON_POSITIVE);
		activity.oldvoucher_input.setText(value);
		press(BUTTON_POSITIVE);
		return activity;
	}

	@Test
	public void anOldVoucherTakesAValueUpToItsBalance() throws Exception {
		oldVoucherValue("50");
		// The value must not exceed the old voucher's balance. 50 is refused here and 25 is
		// accepted below.
		assertEquals(app().getString(R.string.amount_not_possible_txt), lastToast());
		oldVoucherValue("25");
		// After a valid value, the screen reloads as an ordinary voucher with that balance and the
		// redeem button.
		VoucherOptionActivity reloaded = follow(VoucherOptionActivity.class);
		assertEquals("€25.00", text(reloaded, R.id.voucherBalance));
		assertEquals(View.VISIBLE, visibility(reloaded, R.id.voucherUsed));
	}

	@Test
	public void anOldVoucherWithoutValueIsUsedUp() throws Exception {
		voucher("V91");
		// Declining the value dialog uses the voucher up.
		press(BUTTON_NEGATIVE);
		assertEquals("Voucher is used", text(follow(VoucherOptionActivity.class), R.id.voucherValid));
	}

	@Test
	public void anOldVoucherIsConvertedToAScannedNewOne() throws Exception {
		// Activity checking on imitates a device with no scanner app. It is turned off afterwards
		// so the scan intent can be captured.
		shadowOf(app()).checkActivities(true);
		voucher("V92");
		press(BUTTON_POSITIVE); // without a scanner app the tap does nothing
		shadowOf(app()).checkActivities(false);
		VoucherOptionActivity activity = voucher("V92");
		press(BUTTON_POSITIVE);
		Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
		shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "V99B"));
		settle();
		VoucherOptionActivity reloaded = follow(VoucherOptionActivity.class);
		assertEquals("V99B", text(reloaded, R.id.voucherScanResult));
		// The scanned voucher V99B is reloaded carrying the old voucher's €15.00.
		assertEquals("€15.00", text(reloaded, R.id.voucherBalance));
	}
}
