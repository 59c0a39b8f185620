/*
 * Lets the device pick its cash till. ProgressTaskTill does both network steps. Built with a null
 * position, it GETs "cashtills" and fills the parallel tillIds and tillNames lists and the
 * adapter. Built with a row position, it PUTs "devices" with that till's id. On a "success" reply
 * the choice is saved to the default preferences and the screen finishes.
 */
package de.prirevex.prirevex;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListActivity;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the store's cash tills; a tap makes that till this device's till and closes the screen.
 */
public class SelectTillActivity extends SherlockListActivity {

	final Context context = this;
	private String store_key;
	/**
	 * Kept index-aligned with tillNames, which backs the adapter, so a list position picks the id
	 * of the name that was tapped.
	 */
	private final List<String> tillIds = new ArrayList<String>();
	private final List<String> tillNames = new ArrayList<String>();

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
		getSupportActionBar().setTitle(Html.fromHtml("<font color='#39B6DB'><strong>" + getResources().getString(R.string.select_till) + "</strong></font>"));
		// This screen reads the key from the "storekey" extra.
		store_key = (String) getIntent().getExtras().get("storekey");
		// A null position marks this first run as the list load.
		new ProgressTaskTill(this, null).execute();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Each tap starts its own task with the tapped position. The lists are already filled,
		// since rows exist only after the load.
		new ProgressTaskTill(this, position).execute();
	}

	/**
	 * GET "cashtills" fills the list; PUT "devices" with a till's id makes it this device's till.
	 */
	public class ProgressTaskTill extends AsyncTask<Void, Void, JSONObject> {
		private Activity activity;
		private ProgressDialog dialog;
		private Integer position;

		public ProgressTaskTill(Activity activity, Integer position) {
			this.activity = activity;
			this.position = position;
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
			if (position == null) {
				return new RESTapi().call("cashtills", params, "GET", activity);
			}
			// The till id goes beside the common parameters in the PUT body.
			params.add(new BasicNameValuePair("cash_till_id", tillIds.get(position)));
			return new RESTapi().call("devices", params, "PUT", activity);
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			try {
				if (position == null) {
					JSONArray tills = result.getJSONArray("tills");
					for (int i = 0; i < tills.length(); i++) {
						// getString throws if a till lacks "id" or "name"; the catch then leaves
						// the lists partly filled and sets no adapter.
						tillIds.add(tills.getJSONObject(i).getString("id"));
						tillNames.add(tills.getJSONObject(i).getString("name"));
					}
					setListAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, tillNames));
				} else if (result.getString("response").equals("success")) {
					// commit() writes synchronously, so the till id, name and the "till_updated"
					// flag are stored before finish() closes the screen.
					PreferenceManager.getDefaultSharedPreferences(activity).edit()
						.putString("set_till_id", tillIds.get(position))
						.putString("set_till_value", tillNames.get(position))
						.putString("till_updated", "1")
						.commit();
					finish();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			super.onPostExecute(result);
		}
	}
}
