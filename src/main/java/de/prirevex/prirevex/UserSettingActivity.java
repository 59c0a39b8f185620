package de.prirevex.prirevex;

import android.os.Bundle;
import android.text.Html;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.google.analytics.tracking.android.EasyTracker;

/**
 * Keeps the store's licence key ("storekey") and store code ("store_code") in the default
 * SharedPreferences, where the other screens read them.
 */
public class UserSettingActivity extends SherlockPreferenceActivity {

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	/**
	 * addPreferencesFromResource is deprecated on PreferenceActivity, but this screen uses it
	 * anyway.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setTitle(Html.fromHtml("<font color='#39B6DB'><strong>" + getResources().getString(R.string.settings) + "</strong></font>"));
		// The entries in user_settings store their values under their own keys in the default
		// SharedPreferences.
		addPreferencesFromResource(R.xml.user_settings);
	}
}
