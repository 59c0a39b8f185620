package de.prirevex.prirevex;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start (see README): launches the manifest's launcher activity under Robolectric and
 * prints its title and the texts its screen shows. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

	/**
	 * Prints the launcher activity's title and visible texts; it asserts nothing.
	 */
	@Test
	public void launch() throws Exception {
		// getLaunchIntentForPackage gives null when no activity is a launcher, and getComponent
		// below would then throw.
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
			.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Class<? extends Activity> activityClass = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(activityClass, launcher).setup().get();
		// Holds only while the launcher is a SherlockActivity; any other launcher throws
		// ClassCastException here.
		System.out.println("Title: " + ((SherlockActivity) activity).getSupportActionBar().getTitle());
		print(activity.findViewById(android.R.id.content));
	}

	/**
	 * Walks the tree depth first, so texts print in layout order.
	 */
	private static void print(View view) {
		// isShown is false when the view or any ancestor is hidden, so only texts on screen print.
		if (view instanceof TextView && view.isShown())
			System.out.println("  " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
