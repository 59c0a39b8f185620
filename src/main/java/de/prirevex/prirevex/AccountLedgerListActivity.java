/*
 * Fetches the store's ledgers with one GET "ledgers" call on a background task and shows them in a
 * list headed by a From/To row. onCreate reads the store key from the intent and starts the task.
 * The task's onPostExecute fills listData and sets the adapter. onListItemClick later reads the
 * same listData by list position and hands that ledger's fields to the detail screen. Because the
 * header sits at index 0, list positions and listData indices line up, and the header is the only
 * row without ids or totals.
 */
package de.prirevex.prirevex;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the store's account ledgers under a From/To header row; a tap opens the ledger's detail.
 */
public class AccountLedgerListActivity extends SherlockListActivity {

	final Context context = this;
	private String store_key;
	/**
	 * Shared by the loading task, which appends the header and one map per ledger, and by the
	 * click handler, which looks rows up by list position.
	 */
	private final ArrayList<HashMap<String, String>> listData = new ArrayList<HashMap<String, String>>();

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

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setTitle(Html.fromHtml("<font color='#39B6DB'><strong>" + getResources().getString(R.string.account_ledger) + "</strong></font>"));
		// The key arrives as the "store_key" extra; it is sent with the ledger request and passed
		// on to the detail screen.
		store_key = (String) getIntent().getExtras().get("store_key");
		// The request runs off the main thread; the list has no adapter until onPostExecute sets
		// one.
		new ProgressTaskAccountLedgerList(this).execute();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Any action bar item, including the home-as-up arrow enabled in onCreate, leaves this
		// screen as Back would.
		onBackPressed();
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Row 0 is the header; a ledger without "To" is the open one, which can be locked.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The header row holds only From and To, so the parseInt calls below would fail on its
		// missing quantities.
		if (position == 0)
			return;
		HashMap<String, String> item = listData.get(position);
		Intent ledgerDetailIntent = new Intent(this, AccountLedgerListDetailActivity.class);
		// optString gives "" for a ledger without "to", so only that case sets 1; a ledger with
		// any "to" value gives 0.
		ledgerDetailIntent.putExtra("showHideLockBtn", item.get(Constants.ACC_LEDGER_LIST_TO).equals("") ? 1 : 0);
		// Quantities default to "0" when absent, so parseInt always gets a number here; a quantity
		// of 5 gives 1 and 0 gives 0.
		ledgerDetailIntent.putExtra("showTotalSoldBtn", Integer.parseInt(item.get(Constants.ACC_LEDGER_LIST_TOTAL_QTY_SOLD)) > 0 ? 1 : 0);
		ledgerDetailIntent.putExtra("showTotalRedeemedBtn", Integer.parseInt(item.get(Constants.ACC_LEDGER_LIST_TOTAL_QTY_REDEEMED)) > 0 ? 1 : 0);
		ledgerDetailIntent.putExtra("store_key", store_key);
		ledgerDetailIntent.putExtra("ledgerId", item.get(Constants.ACC_LEDGER_LIST_REC_ID));
		ledgerDetailIntent.putExtra("selectedItemFrom", item.get(Constants.ACC_LEDGER_LIST_FROM));
		ledgerDetailIntent.putExtra("selectedItemTo", item.get(Constants.ACC_LEDGER_LIST_TO));
		ledgerDetailIntent.putExtra("selectedItemTotalSold", item.get(Constants.ACC_LEDGER_LIST_TOTAL_SOLD));
		ledgerDetailIntent.putExtra("selectedItemTotalSoldFormatted", item.get(Constants.ACC_LEDGER_LIST_TOTAL_SOLD_FORMATTED));
		ledgerDetailIntent.putExtra("selectedItemTotalRedeemed", item.get(Constants.ACC_LEDGER_LIST_TOTAL_REDEEMED));
		ledgerDetailIntent.putExtra("selectedItemTotalRedeemedFormatted", item.get(Constants.ACC_LEDGER_LIST_TOTAL_REDEEMED_FORMATTED));
		ledgerDetailIntent.putExtra("selectedItemTotalQtySold", item.get(Constants.ACC_LEDGER_LIST_TOTAL_QTY_SOLD));
		ledgerDetailIntent.putExtra("selectedItemTotalQtyRedeemed", item.get(Constants.ACC_LEDGER_LIST_TOTAL_QTY_REDEEMED));
		startActivity(ledgerDetailIntent);
	}

	public class ProgressTaskAccountLedgerList extends AsyncTask<Void, Void, JSONObject> {
		private Activity activity;
		private ProgressDialog dialog;

		public ProgressTaskAccountLedgerList(Activity activity) {
			this.activity = activity;
			// Built in the constructor with the activity's context, so the dialog exists before
			// onPreExecute shows it.
			dialog = new ProgressDialog(context, ProgressDialog.THEME_HOLO_LIGHT);
		}

		@Override
		protected void onPreExecute() {
			// The user cannot dismiss the dialog; only onPostExecute does.
			dialog.setCancelable(false);
			dialog.show();
			// The custom layout is set after show(), once the dialog's window exists.
			dialog.setContentView(R.layout.progressdialog);
		}

		@Override
		protected JSONObject doInBackground(Void... args) {
			// The common parameters (store key, store code, device id and language) go out as the
			// GET query.
			List<NameValuePair> params = RESTapi.params(activity, store_key);
			return new RESTapi().call("ledgers", params, "GET", activity);
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			// Dismissed before parsing, so a parse failure does not leave the dialog on screen.
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			try {
				// A failed request answers an empty object. This then throws JSONException, and
				// the catch leaves the screen without an adapter.
				JSONArray ledgers = result.getJSONArray("ledgers");
				HashMap<String, String> header = new HashMap<String, String>();
				// The header stores titles wrapped in strong tags where ledgers store values, and
				// it has no id or totals.
				header.put(Constants.ACC_LEDGER_LIST_FROM, "<strong>" + getResources().getString(R.string.account_ledger_from_title) + "</strong>");
				header.put(Constants.ACC_LEDGER_LIST_TO, "<strong>" + getResources().getString(R.string.account_ledger_to_title) + "</strong>");
				listData.add(header);
				for (int i = 0; i < ledgers.length(); i++) {
					JSONObject ledger = ledgers.getJSONObject(i);
					HashMap<String, String> item = new HashMap<String, String>();
					item.put(Constants.ACC_LEDGER_LIST_REC_ID, ledger.optString("id"));
					item.put(Constants.ACC_LEDGER_LIST_FROM, ledger.optString("from"));
					item.put(Constants.ACC_LEDGER_LIST_TO, ledger.optString("to"));
					item.put(Constants.ACC_LEDGER_LIST_TOTAL_SOLD, ledger.optString("totalSold"));
					item.put(Constants.ACC_LEDGER_LIST_TOTAL_SOLD_FORMATTED, ledger.optString("totalSoldFormatted"));
					item.put(Constants.ACC_LEDGER_LIST_TOTAL_REDEEMED, ledger.optString("totalRedeemed"));
					item.put(Constants.ACC_LEDGER_LIST_TOTAL_REDEEMED_FORMATTED, ledger.optString("totalRedeemedFormatted"));
					// The "0" defaults keep the click handler's parseInt working when the server
					// omits a quantity.
					item.put(Constants.ACC_LEDGER_LIST_TOTAL_QTY_SOLD, ledger.optString("totalQtySold", "0"));
					item.put(Constants.ACC_LEDGER_LIST_TOTAL_QTY_REDEEMED, ledger.optString("totalQtyRedeemed", "0"));
					listData.add(item);
				}
				// The adapter gets the same listData the click handler reads, so the row at
				// position n is listData.get(n).
				setListAdapter(new AccountLedgerListArrayAdapter(activity, listData));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			super.onPostExecute(result);
		}
	}
}
