/*
 * Drives the ledger screens end to end against the test server. One test checks that the ledger
 * menu entry is absent for one store. One locks the open ledger, then inspects the closed ledger
 * and its redeemed vouchers. One holds back the detail task's background work until after the
 * screen's first layout.
 */
package de.prirevex.prirevex;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class AccountLedgerListActivityTest extends AppTestCase {

	/**
	 * performItemClick reaches onListItemClick, which starts the detail activity; follow then
	 * builds that activity from the recorded intent.
	 */
	private static AccountLedgerListDetailActivity open(AccountLedgerListActivity ledgers, int position) throws InterruptedException {
		ledgers.getListView().performItemClick(null, position, 0);
		return follow(AccountLedgerListDetailActivity.class);
	}

	@Test
	public void theLedgerMenuItemShowsOnlyWhenTheServerAllowsIt() throws Exception {
		// The ledger item is expected to be absent for the "MULTI" store key.
		storeKey("MULTI");
		assertNull(menuItem(start(MainActivity.class, null), R.string.account_ledger));
	}

	@Test
	public void theOpenLedgerIsLockedAndAClosedOneListsItsRedemptions() throws Exception {
		// Marking voucher V2 as used first gives the open ledger a redemption to report.
		click(voucher("V2"), R.id.voucherOneTimeUsed);
		storeKey("SHOP");
		menuItem(start(MainActivity.class, null), R.string.account_ledger).invoke();
		AccountLedgerListActivity ledgers = follow(AccountLedgerListActivity.class);
		// Two rows: the header and the one open ledger.
		assertEquals(2, ledgers.getListView().getAdapter().getCount());

		AccountLedgerListDetailActivity detail = open(ledgers, 1);
		assertEquals("€30.00", text(detail, R.id.accountLedgerListDetailTotalRedeemed));
		assertEquals(View.GONE, visibility(detail, R.id.sendEmailBtnRow));
		click(detail, R.id.lockBtn);
		// Confirms the lock dialog; press settles the request it starts.
		press(BUTTON_POSITIVE);
		assertEquals("The ledger has been locked.", lastToast());
		// Advances the main looper three seconds of simulated time, after which the ledger list is
		// expected to have been started again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		ledgers = follow(AccountLedgerListActivity.class);
		// Three rows now: the header and two ledgers.
		assertEquals(3, ledgers.getListView().getAdapter().getCount());

		// Row 1 is now a closed ledger, so it shows no lock row and no total-sold button.
		detail = open(ledgers, 1);
		assertEquals(View.GONE, visibility(detail, R.id.lockBtnRow));
		assertEquals(View.GONE, visibility(detail, R.id.totalSoldBtn));
		click(detail, R.id.sendEmailBtn);
		assertEquals("Ledger 1 would be sent by mail (no mail is sent here).", lastToast());
		click(detail, R.id.totalRedeemedBtn);
		// Three rows are expected: the header, then V2's code in row 1 and €30.00 as row 2's
		// amount.
		ListView redeemed = follow(AccountLedgerListVoucherDetailActivity.class).getListView();
		assertEquals(3, redeemed.getAdapter().getCount());
		assertEquals("V2", VoucherOptionActivityTest.row(redeemed, 1).get(Constants.ACC_LEDGER_VOUCHER_CODE));
		assertEquals("€30.00", VoucherOptionActivityTest.row(redeemed, 2).get(Constants.ACC_LEDGER_AMOUNT));
	}

	/** On a device the detail task's background thread may run only after the screen's first layout. */
	@Test
	public void theDetailIsFilledWhenItsTaskRunsAfterTheFirstLayout() throws Exception {
		List<Runnable> held = new ArrayList<Runnable>();
		// Every task submitted from here on is stored instead of run, so the activity finishes
		// setup before its background work.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		AccountLedgerListDetailActivity detail = start(AccountLedgerListDetailActivity.class, new Intent().putExtra("showHideLockBtn", 0)
			.putExtra("showTotalSoldBtn", 1).putExtra("showTotalRedeemedBtn", 0).putExtra("selectedItemFrom", "01.12.2026"));
		// The held runnable runs on a real thread, as on a device; settle then delivers what it
		// posted to the main looper.
		Thread background = new Thread(held.get(0));
		background.start();
		background.join();
		settle();
		assertEquals("01.12.2026", text(detail, R.id.accountLedgerListDetailFrom));
	}
}
