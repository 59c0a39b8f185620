/*
 * Tests of activating a voucher that is not yet activated, reached from voucher V99's option
 * screen. The chosen product sets either a fixed price or a min/max range with an entry field. The
 * discount checkbox lowers the shown price, and a confirmed submit activates the voucher. A
 * Spanish-locale test checks that amounts take a decimal comma.
 */
package de.prirevex.prirevex;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.annotation.Config;

public class VoucherOfflineActivationActivityTest extends AppTestCase {

	/**
	 * Opens V99's activation screen and selects the product at the given spinner position. The
	 * tests rely on positions 0 to 2 being a fixed-price product and two ranged ones.
	 */
	private static VoucherOfflineActivationActivity activation(int product) throws InterruptedException {
		click(voucher("V99"), R.id.voucherOfflineActivation);
		VoucherOfflineActivationActivity activity = follow(VoucherOfflineActivationActivity.class);
		((Spinner) activity.findViewById(R.id.spinnerProductList)).setSelection(product);
		settle();
		return activity;
	}

	@Test
	public void aFixedPriceProductWithPercentageDiscountActivatesTheVoucher() throws Exception {
		VoucherOfflineActivationActivity activity = activation(0);
		assertEquals("€25.00", text(activity, R.id.textPrice));
		click(activity, R.id.checkboxGiveFacebookDiscount);
		// €2.50 off €25.00 is a tenth, so the shown price drops to €22.50.
		assertEquals("€2.50", text(activity, R.id.textDiscountPrice));
		assertEquals("€22.50", text(activity, R.id.textPrice));
		click(activity, R.id.offlineVoucherActivateSubmit);
		press(BUTTON_POSITIVE);
		assertEquals("The voucher has been activated.", lastToast());
		assertEquals(MainActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
		// The balance becomes the €25.00 price, not the discounted €22.50. The discount lowers
		// what is charged, not the voucher's value.
		assertEquals("€25.00", text(voucher("V99"), R.id.voucherBalance));
	}

	@Test
	public void rangedPricesSplitAtDashOrSemicolonAndKeepTheirBounds() throws Exception {
		VoucherOfflineActivationActivity activity = activation(1);
		// The product's range is kept in hidden min and max fields, here 10 and 100.
		assertEquals("10", text(activity, R.id.textPriceMinHidden));
		assertEquals("100", text(activity, R.id.textPriceHidden));
		assertEquals(View.VISIBLE, visibility(activity, R.id.editTextPrice));
		EditText price = (EditText) activity.findViewById(R.id.editTextPrice);

		click(activity, R.id.offlineVoucherActivateSubmit);
		// An empty amount is refused at once, before any confirmation dialog.
		assertEquals(app().getString(R.string.please_enter_amount), lastToast());
		price.setText("5");
		click(activity, R.id.offlineVoucherActivateSubmit);
		// 5 is below the minimum of 10. The range toast comes only after the confirmation is
		// pressed.
		press(BUTTON_POSITIVE);
		assertEquals(app().getString(R.string.price_between_min_and_max), lastToast());

		price.setText("50");
		click(activity, R.id.checkboxGiveFacebookDiscount);
		// For an entered 50, the discount is €5.00 (10%) and the price €45.00.
		assertEquals("€5.00", text(activity, R.id.textDiscountPrice));
		assertEquals("€45.00", text(activity, R.id.textPrice));

		// Product 2 covers the other range form named in the test title, with bounds 20 and 80. It
		// offers no discount, so its checkbox is hidden.
		activity = activation(2);
		assertEquals("20", text(activity, R.id.textPriceMinHidden));
		assertEquals("80", text(activity, R.id.textPriceHidden));
		assertEquals(View.INVISIBLE, visibility(activity, R.id.checkboxGiveFacebookDiscount));
	}

	@Test
	@Config(qualifiers = "es")
	public void aLocaleWithADecimalCommaTakesTheCommaForTheAmount() throws Exception {
		VoucherOfflineActivationActivity activity = activation(1);
		EditText price = (EditText) activity.findViewById(R.id.editTextPrice);
		price.setText("1.5");
		// In the Spanish locale a dot is rejected outright, leaving the field empty.
		assertEquals("", price.getText().toString());
		price.setText("12,5");
		click(activity, R.id.offlineVoucherActivateSubmit);
		press(BUTTON_POSITIVE);
		// The comma amount 12,5 ends as balance 12.50, written with a dot and two decimals in the
		// hidden field.
		assertEquals("12.50", text(voucher("V99"), R.id.voucherBalanceHidden));
	}
}
