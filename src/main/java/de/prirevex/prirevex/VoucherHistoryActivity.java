/*
 * Shows one voucher's booking history. onCreate takes the scanned code and store key from the
 * intent and starts a task that GETs "vouchers/<code>/history". onPostExecute builds a header row,
 * then one row per transaction with code, date and amount. It hands the rows to the adapter and
 * layout that the ledger's voucher detail also uses.
 */
package de.prirevex.prirevex;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;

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
 * Lists a voucher's bookings; the last row is the remaining balance.
 */
public class VoucherHistoryActivity extends SherlockListActivity {

	final Context context = this;
	private String voucher_scan_result;
	private String store_key;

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
		setContentView(R.layout.activity_account_ledger_list_voucher_detail);
		getSupportActionBar().setTitle(Html.fromHtml("<font color='#39B6DB'><strong>" + getResources().getString(R.string.voucher_history) + "</strong></font>"));
		Bundle extras = getIntent().getExtras();
		// The scanned code goes straight into the request path in doInBackground.
		voucher_scan_result = (String) extras.get("scan_result");
		store_key = (String) extras.get("store_key");
		new ProgressTaskVoucherHistory(this).execute();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Any action bar item, the home-as-up arrow included, acts as Back.
		onBackPressed();
		return super.onOptionsItemSelected(item);
	}

	public class ProgressTaskVoucherHistory extends AsyncTask<Void, Void, JSONObject> {
		private Activity activity;
		private ProgressDialog dialog;

		public ProgressTaskVoucherHistory(Activity activity) {
			this.activity = activity;
			dialog = new ProgressDialog(context, ProgressDialog.THEME_HOLO_LIGHT);
		}

		@Override
		protected void onPreExecute() {
			dialog.setCancelable(false);
			dialog.show();
			dialog.setContentView(R.layout.progressdialog);
		}

		@Override
		protected JSONObject doInBackground(Void... args) {
			List<NameValuePair> params = RESTapi.params(activity, store_key);
			// The scanned code sits between "vouchers/" and "/history"; for example, code V2 asks
			// for "vouchers/V2/history".
			return new RESTapi().call("vouchers/" + voucher_scan_result + "/history", params, "GET", activity);
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			// Built fresh on each run, so the list holds only this reply's rows.
			ArrayList<HashMap<String, String>> listData = new ArrayList<HashMap<String, String>>();
			try {
				// Without a "transactions" array, as in the empty object of a failed request, this
				// throws before the header is added, and the list is set with no rows.
				JSONArray transactions = result.getJSONArray("transactions");
				HashMap<String, String> row = new HashMap<String, String>();
				row.put(Constants.ACC_LEDGER_VOUCHER_CODE, "<strong>" + getResources().getString(R.string.account_ledger_voucher_code_title) + "</strong>");
				row.put(Constants.ACC_LEDGER_DATE, "<strong>" + getResources().getString(R.string.account_ledger_voucher_date_title) + "</strong>");
				row.put(Constants.ACC_LEDGER_AMOUNT, "<strong>" + getResources().getString(R.string.account_ledger_voucher_amount_title) + "</strong>");
				listData.add(row);
				for (int i = 0; i < transactions.length(); i++) {
					row = new HashMap<String, String>();
					// optString gives "" for a missing field, so an incomplete transaction still
					// produces a row.
					row.put(Constants.ACC_LEDGER_VOUCHER_CODE, transactions.getJSONObject(i).optString("voucherCode"));
					row.put(Constants.ACC_LEDGER_DATE, transactions.getJSONObject(i).optString("date"));
					row.put(Constants.ACC_LEDGER_AMOUNT, transactions.getJSONObject(i).optString("amount"));
					listData.add(row);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Set outside the try, so the adapter is replaced even when parsing failed.
			setListAdapter(new AccountLedgerListVoucherDetailArrayAdapter(activity, listData));
			super.onPostExecute(result);
		}
	}
}
