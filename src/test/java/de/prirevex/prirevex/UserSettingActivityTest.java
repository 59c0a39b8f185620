/*
 * Tests of the "yes" path of the key prompt. A key and code entered in the settings screen are
 * stored as preferences. When the main screen resumes, it shows the scan button and hides the
 * prompt. Without network, the prompt only toasts.
 */
package de.prirevex.prirevex;

import static org.junit.Assert.assertEquals;

import android.preference.EditTextPreference;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class UserSettingActivityTest extends AppTestCase {

	@Test
	@SuppressWarnings("deprecation")
	public void theStoredKeyOpensTheGateBackOnMainActivity() throws Exception {
		// The controller is kept, not just the activity, so the same instance can later be paused
		// and resumed.
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		click(main.get(), R.id.btn_is_already_yes);
		UserSettingActivity settings = follow(UserSettingActivity.class);
		((EditTextPreference) settings.findPreference("storekey")).setText("SHOP");
		((EditTextPreference) settings.findPreference("store_code")).setText("S-1");
		assertEquals("SHOP", pref("storekey"));
		assertEquals("S-1", pref("store_code"));

		// The main screen picks up the new key only after this pause and resume. Its buttons are
		// asserted after that.
		main.pause().resume();
		settle();
		assertEquals(View.VISIBLE, visibility(main.get(), R.id.scan_button));
		assertEquals(View.GONE, visibility(main.get(), R.id.info_is_already));
	}

	@Test
	public void withoutNetworkThePromptOnlyToasts() throws Exception {
		MainActivity main = start(MainActivity.class, null);
		offline();
		click(main, R.id.btn_is_already_yes);
		assertEquals(app().getString(R.string.internet_not_connected), lastToast());
	}
}
