/*
 * Robolectric tests of the main screen. They check that the scan and manual-entry buttons appear
 * only once a store key is stored, and that a scanned or typed voucher number opens the voucher
 * screen. They also cover how a scan tap behaves with no scanner app or no network. Each test
 * stores the key it needs before it starts the activity.
 */
package de.prirevex.prirevex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;

public class MainActivityTest extends AppTestCase {

	@Test
	public void withoutStoreKeyOnlyThePromptShowsAndWithOneScanAndManualDo() throws Exception {
		MainActivity main = start(MainActivity.class, null);
		assertEquals(View.VISIBLE, main.findViewById(R.id.info_is_already).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.scan_button).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.manual_button).getVisibility());

		// The activity is started again because the visibilities asserted below belong to a start
		// made after the key is stored.
		storeKey("SHOP");
		main = start(MainActivity.class, null);
		assertEquals(View.GONE, main.findViewById(R.id.info_is_already).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.scan_button).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.manual_button).getVisibility());
	}

	@Test
	public void aScannedNumberOpensTheVoucher() throws Exception {
		storeKey("SHOP");
		MainActivity main = start(MainActivity.class, null);
		click(main, R.id.scan_button);
		Intent scan = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
		// The scanner's reply carries spaces around the number, yet the voucher screen below shows
		// it trimmed to V1.
		shadowOf(main).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", " V1 ").putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
		VoucherOptionActivity voucher = follow(VoucherOptionActivity.class);
		assertEquals("V1", text(voucher, R.id.voucherScanResult));
		assertEquals("€50.00", text(voucher, R.id.voucherBalance));

		// checkActivities(true) makes Robolectric refuse an intent that no activity resolves,
		// which imitates a device with no scanner installed.
		shadowOf(app()).checkActivities(true);
		click(main, R.id.scan_button); // without a scanner app the tap does nothing
		// Even with a key stored, a scan tap without network gives only the not-connected toast.
		offline();
		click(main, R.id.scan_button);
		assertEquals(app().getString(R.string.internet_not_connected), lastToast());
	}

	@Test
	public void aNumberEnteredByHandKeepsLettersDigitsAndDashOnly() throws Exception {
		storeKey("SHOP");
		MainActivity main = start(MainActivity.class, null);
		click(main, R.id.manual_button);
		EditText input = (EditText) shadowOf(dialog()).getView();
		input.setText("V1!");
		// A character outside letters, digits and dash rejects the whole text, so the field ends
		// empty rather than keeping "V1".
		assertEquals("", input.getText().toString());
		input.setText("V-1");
		assertEquals("V-1", input.getText().toString());
		input.setText("V1");
		// Confirming the typed number opens the voucher screen the same way a scan result does.
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("V1", text(follow(VoucherOptionActivity.class), R.id.voucherScanResult));
	}
}
