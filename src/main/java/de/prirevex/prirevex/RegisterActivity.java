/*
 * Runs a free-trial sign-up. The button checks that name and email are filled in, then a
 * background task POSTs them to "register" along with the common request parameters. A reply
 * carrying "message1" opens the success screen and closes this one. Any other reply is shown as a
 * toast through showToast, which also shows the empty-field warning.
 */
package de.prirevex.prirevex;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Free-trial sign-up: sends name and email to the server's "register" and shows its answer.
 */
public class RegisterActivity extends SherlockActivity {

	final Context context = this;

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
		setContentView(R.layout.activity_register);
		getSupportActionBar().setTitle(Html.fromHtml("<font color='#39B6DB'><strong>" + getResources().getString(R.string.free_trial) + "</strong></font>"));

		Button btn_register = (Button) findViewById(R.id.registerBtn);
		btn_register.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Both fields are trimmed, so input of only spaces counts as empty.
				String name = ((EditText) findViewById(R.id.registerName)).getText().toString().trim();
				String email = ((EditText) findViewById(R.id.registerEmail)).getText().toString().trim();
				if (name.equals("") || email.equals("")) {
					showToast(getResources().getString(R.string.fill_all_fields));
				} else {
					// Each tap builds a new task, because an AsyncTask instance can run only once.
					new ProgressTaskRegister(RegisterActivity.this, name, email).execute();
				}
			}
		});
	}

	public class ProgressTaskRegister extends AsyncTask<Void, Void, JSONObject> {
		private Activity activity;
		private ProgressDialog dialog;
		private String name, email;

		public ProgressTaskRegister(Activity activity, String name, String email) {
			this.activity = activity;
			this.name = name;
			this.email = email;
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
			// The store key is read from the "storekey" preference and is "" when none is saved.
			List<NameValuePair> params = RESTapi.params(activity, PreferenceManager.getDefaultSharedPreferences(activity).getString("storekey", ""));
			// Name and email are appended after the common parameters and travel in the
			// form-encoded POST body.
			params.add(new BasicNameValuePair("name", name));
			params.add(new BasicNameValuePair("email", email));
			return new RESTapi().call("register", params, "POST", activity);
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			// Dismissed before the reply is read, so the dialog goes away on every outcome.
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			try {
				// A sign-up that went through answers two messages; a refusal answers one.
				if (result.has("message1")) {
					Intent registerSuccessIntent = new Intent(activity, RegisterSuccessActivity.class);
					registerSuccessIntent.putExtra("message", result.getString("message"));
					registerSuccessIntent.putExtra("message1", result.getString("message1"));
					startActivity(registerSuccessIntent);
					// finish() removes this screen, so Back from the success screen does not
					// return to the form.
					finish();
				} else {
					// An empty reply from a failed request has no "message", so getString throws
					// and the catch shows nothing.
					showToast(result.getString("message"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			super.onPostExecute(result);
		}
	}

	public void showToast(String showToastText) {
		LayoutInflater inflater = getLayoutInflater();
		// Inflated with the toast layout's own root; the text view found here is the one the
		// tests' lastToast reads.
		View layout = inflater.inflate(R.layout.custom_toast, (ViewGroup) findViewById(R.id.toast_custom_layout_root));
		TextView text = (TextView) layout.findViewById(R.id.toast_custom_layout_textview);
		text.setText(showToastText);
		Toast toast = new Toast(getApplicationContext());
		// Shown at the bottom, 100 pixels up, for the long duration.
		toast.setGravity(Gravity.BOTTOM, 0, 100);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(layout);
		toast.show();
	}
}
