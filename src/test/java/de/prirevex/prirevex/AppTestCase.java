/*
 * Gives every Robolectric test a running server at server_url's port, plus helpers that drive
 * screens as a user would. The helpers that start work (start, follow, click and press) end with
 * settle. It waits until the AsyncTask pool is idle and the main looper has run what the tasks
 * posted, so assertions see the finished screen. Preferences, toasts and dialogs are read from
 * Robolectric's shadows of the shared application.
 */
package de.prirevex.prirevex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.internal.view.menu.MenuItemImpl;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import vendorserver.VendorServer;

/** Each test gets a fresh server stand-in on the port of server_url, loaded with stores.json. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	/**
	 * Started before and stopped after each test, so no server state carries over between tests.
	 */
	private VendorServer server;

	/** Names the networks' types as a device does (Robolectric's carry no name), and starts the server. */
	@Before
	public void startServer() throws Exception {
		for (NetworkInfo network : networks())
			ReflectionHelpers.setField(network, "mTypeName", network.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
		// Only the port is taken from server_url; the server listens on it.
		int port = Uri.parse(app().getString(R.string.server_url)).getPort();
		server = VendorServer.start(port, new File("src/test/resources/stores.json"));
	}

	@After
	public void stopServer() {
		server.stop();
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static void storeKey(String key) {
		// commit() writes synchronously, so the key is stored before the next screen reads it.
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("storekey", key).commit();
	}

	static String pref(String key) {
		// A missing key gives the string "null", because String.valueOf turns null into it.
		return String.valueOf(PreferenceManager.getDefaultSharedPreferences(app()).getAll().get(key));
	}

	static NetworkInfo[] networks() {
		return ((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).getAllNetworkInfo();
	}

	static void offline() {
		for (NetworkInfo network : networks())
			shadowOf(network).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
	}

	/** Waits for the AsyncTasks' background work and runs what they post to the main looper. */
	static void settle() throws InterruptedException {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// Stops after three passes in a row with no active or queued task, or after 500 passes.
		// Each pass advances the looper 20 ms and sleeps 10 ms in real time, so the limit is about
		// five seconds of sleep.
		for (int quiet = 0, i = 0; quiet < 3 && i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			// A busy pass resets the count to 0, so a task that posts new work mid-settle restarts
			// the wait.
			quiet = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() ? quiet + 1 : 0;
			Thread.sleep(10);
		}
	}

	static <T extends Activity> T start(Class<T> activityClass, Intent intent) throws InterruptedException {
		// setup() runs create, start and resume and makes the activity visible.
		T activity = Robolectric.buildActivity(activityClass, intent).setup().get();
		settle();
		return activity;
	}

	/** Starts the activity the given one started last, as the system would. */
	static <T extends Activity> T follow(Class<T> activityClass) throws InterruptedException {
		// Takes the next recorded activity start and removes it from the record, so each started
		// screen is followed once.
		Intent intent = shadowOf(app()).getNextStartedActivity();
		// Fails the test when a different screen was started.
		assertEquals(activityClass.getName(), intent.getComponent().getClassName());
		return start(activityClass, intent);
	}

	static VoucherOptionActivity voucher(String code) throws InterruptedException {
		return start(VoucherOptionActivity.class, new Intent().putExtra("scan_result", code)
			.putExtra("scan_result_format", "").putExtra("storekey", "SHOP"));
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Presses a button of the dialog shown last, and lets what it starts finish. */
	static void press(int whichButton) throws InterruptedException {
		dialog().getButton(whichButton).performClick();
		settle();
	}

	static void click(Activity activity, int id) throws InterruptedException {
		activity.findViewById(id).performClick();
		settle();
	}

	static int visibility(Activity activity, int id) {
		return activity.findViewById(id).getVisibility();
	}

	/** Builds MainActivity's options menu as the action bar does; answers the item with that title, or null. */
	static MenuItemImpl menuItem(MainActivity main, int title) {
		MenuBuilder menu = new MenuBuilder(main);
		// Calls onCreateOptionsMenu directly, so the menu reflects the activity's state at the
		// time of the call.
		main.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getTitle().toString().equals(app().getString(title)))
				return (MenuItemImpl) menu.getItem(i);
		return null;
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static String lastToast() {
		// Reads the text view of the custom toast layout, so only toasts built with it, such as
		// showToast's, can be read.
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_custom_layout_textview)).getText().toString();
	}
}
