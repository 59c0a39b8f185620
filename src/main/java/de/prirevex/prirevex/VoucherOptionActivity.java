/*
 * Shows one scanned voucher as the server reports it and offers the redemption actions that fit
 * its cert_type. onCreate takes the voucher number and store key from the launching intent, sends
 * them with the stored store code and a device identifier to the vouchers endpoint, and fills the
 * labels and button visibility from the JSON reply. Several TextViews double as shared state: the
 * scan result, store key, hidden balance and hidden currency views are written in onCreate and
 * read back by onClick, the dialogs and the AsyncTask subclasses. Each task shows a progress
 * dialog and sends a PUT request in the background, then either updates the balance views or
 * restarts this activity with fresh extras so the voucher is looked up again.
 */
package de.prirevex.prirevex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.NavUtils;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;

import java.net.NetworkInterface;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class is its own View.OnClickListener, so the seven action buttons wired in onCreate all
 * land in onClick, which tells them apart by view id. The AsyncTask classes below are inner
 * classes, so they call this activity's findViewById, showToast, getIntent and finish directly.
 */
@SuppressLint("NewApi")
public class VoucherOptionActivity extends SherlockActivity implements View.OnClickListener {
	/**
	 * Amount field of the deduct dialog opened from the voucherUsed button. It is a field rather
	 * than a local so that the confirmation listener, two anonymous classes deeper, can parse the
	 * same text again before deducting.
	 */
	EditText input;
	/**
	 * Amount field of the dialog that sets the remaining value of a cert_type 91 voucher. A new
	 * EditText is assigned each time the positive button of the first 91 dialog is pressed, so it
	 * always belongs to the newest amount dialog.
	 */
	EditText oldvoucher_input;
	ProgressDialog main_progress_dialog;
	/**
	 * Points at this activity. Inside anonymous listeners and the task constructors, this names
	 * the listener or task, so dialogs, EditTexts and ProgressDialogs are built from this field
	 * instead.
	 */
	final Context context = this;
	
	/**
	 * Paired with activityStop in onStop, so the analytics tracker records each span in which this
	 * screen is visible; removing one half leaves a start without a stop or the reverse.
	 */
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
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the display on for as long as this window is shown, including while dialogs wait
		// for input or a request is running.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_voucher_option);
		// The title goes through Html.fromHtml so the font tag colours it and the strong tag makes
		// it bold. The resource text is placed inside the markup as it is, so any angle brackets
		// in it would be read as markup too.
		getSupportActionBar().setTitle(Html.fromHtml("<font color='#39B6DB'><strong>"+getResources().getString(R.string.voucher_summary)+"</strong></font>"));
		
		// Precondition: the launching intent must carry extras. scan_result is the voucher number
		// and storekey the store key; the reload code in the tasks writes these same keys back
		// into getIntent before starting the activity again.
		Bundle extras = getIntent().getExtras();
		String voucher_scan_result = (String) extras.get("scan_result");
		String	scanResultFormat = (String)extras.get("scan_result_format");
		String storekey = (String)extras.get("storekey");
		
		TextView tvVoucherResult = (TextView)findViewById(R.id.voucherScanResult);
		TextView tvVoucherName = (TextView)findViewById(R.id.voucherName);
		TextView tvVoucherEmail = (TextView)findViewById(R.id.voucherEmail);
		TextView tvVoucherArticle = (TextView)findViewById(R.id.voucherArticle);
		TextView tvVoucherPurchsedOn = (TextView)findViewById(R.id.voucherPurchsedOn);
		TextView tvVoucherSoldBy = (TextView)findViewById(R.id.voucherSoldBy);
		TextView tvVoucherBalance = (TextView)findViewById(R.id.voucherBalance);
		// voucherBalanceHidden holds the balance exactly as the server sent it, for example
		// "25.5", while voucherBalance shows the formatted text. The amount checks compare against
		// this raw value with Float.parseFloat, so it has to stay a plain dot-decimal number.
		TextView tvVoucherBalanceHidden = (TextView)findViewById(R.id.voucherBalanceHidden);
		// Holds the currency code from the reply, such as "EUR"; the deduct dialog in onClick
		// formats its confirmation amount with it.
		TextView tvVoucherCurrencyHidden = (TextView)findViewById(R.id.voucherCurrencyHidden);
		TextView tvVoucherValid = (TextView)findViewById(R.id.voucherValid);
		// The store key is shown in a view so that later handlers can read it back by id.
		TextView tvStoreKey = (TextView)findViewById(R.id.store_key);
		TextView tvInfoVoucherName = (TextView)findViewById(R.id.infoVoucherName);
		TextView tvInfoVoucherEmail = (TextView)findViewById(R.id.infoVoucherEmail);
		
		Button btn_used_voucher = (Button) findViewById(R.id.voucherUsed);
		Button btn_used_one_time_voucher = (Button) findViewById(R.id.voucherOneTimeUsed);
		Button btn_used_no_of_scan_voucher = (Button) findViewById(R.id.voucherNoOfScanUsed);
		Button btn_used_no_of_days_voucher = (Button) findViewById(R.id.voucherNoOfDaysUsed);
		Button btn_used_season_voucher = (Button) findViewById(R.id.voucherSeasonUsed);
		Button btn_history_voucher = (Button) findViewById(R.id.voucherHistory);
		Button btn_offline_activation = (Button) findViewById(R.id.voucherOfflineActivation);
		
		
		// All seven buttons share this activity as listener; the visibility set further down
		// decides which of them the user can reach for a given voucher.
		btn_used_voucher.setOnClickListener(this);
		btn_used_one_time_voucher.setOnClickListener(this);
		btn_used_no_of_scan_voucher.setOnClickListener(this);
		btn_used_no_of_days_voucher.setOnClickListener(this);
		btn_used_season_voucher.setOnClickListener(this);
		btn_history_voucher.setOnClickListener(this);
		btn_offline_activation.setOnClickListener(this);
		// The voucher number and store key are parked in views because onClick, the history and
		// offline-activation intents and every task read them back from there rather than from the
		// intent.
		tvVoucherResult.setText(voucher_scan_result);
		tvStoreKey.setText(storekey);
		//Get the IMEI
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The device identifier starts as the stored preference imei_regenerated_hidden, or
		// "empty" when none is stored. Each later step overwrites it only when it succeeds, so an
		// exception inside the try block leaves this value or the last one assigned.
		String IMEI = prefs.getString("imei_regenerated_hidden", "empty");
		
		//Try getting the IMEI
	    try {
	        // First choice is the telephony device id. If this call throws, the empty catch keeps
	        // the preference value; if it returns null, the Wi-Fi branch is tried.
	        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
	        String imeinumber = tm.getDeviceId();
	        if (imeinumber != null) {
	            IMEI = imeinumber;
	        }
	        else
	        {
				//Generate Mac Identifier
				WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
				WifiInfo wInfo = wifiManager.getConnectionInfo();
			
				// Second choice is the Wi-Fi MAC address. A null address would throw at equals
				// below and end in the catch, which keeps the preference value.
				String macAddress = wInfo.getMacAddress();
				// When the reported address is exactly 02:00:00:00:00:00, the code reads the
				// hardware address of the network interface named wlan0 instead, matching the name
				// case-insensitively.
				if (macAddress.equals("02:00:00:00:00:00")) {
					List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());

					StringBuilder res1 = new StringBuilder();

					for (NetworkInterface nif : all) {
						if (nif.getName().equalsIgnoreCase("wlan0")) {
							byte[] macBytes = nif.getHardwareAddress();
							// An interface named wlan0 without a readable hardware address is
							// skipped and the search goes on; if no interface yields bytes,
							// macAddress keeps 02:00:00:00:00:00 and the serial fallback below
							// applies.
							if (macBytes == null) {
								continue;
							}

							for (byte b : macBytes) {
								// Each byte is masked to 0..255 and written in lowercase hex
								// without zero padding, followed by a colon. For example the bytes
								// 0x0A, 0x1B, 0xC2 give "a:1b:c2:" before the trim below.
								res1.append(Integer.toHexString(b & 0xFF) + ":");
							}
						
							// Removes the trailing colon, so "a:1b:c2:" becomes "a:1b:c2". The
							// length check keeps an empty builder from throwing on deleteCharAt.
							if (res1.length() > 0) {
								res1.deleteCharAt(res1.length() - 1);
							}
						
							macAddress = res1.toString();
							break;
						}							
					}
				}

				// With no usable address, Build.SERIAL is used when it is not empty, otherwise
				// Settings.Secure.ANDROID_ID. Any other address becomes the identifier as it is.
				if (macAddress.equals("") || macAddress.equals("02:00:00:00:00:00")) {
					final String serialNumber = Build.SERIAL;
				
					if (!serialNumber.equals("")) {
						IMEI = serialNumber;
					} else {
						IMEI = Settings.Secure.getString(getApplicationContext().getContentResolver(),
			                  Settings.Secure.ANDROID_ID); 
					}
				}
				else {
					IMEI = macAddress;
				}
	        }
	    } catch (Exception e) {

	    }
		
		//Get Store Code
	    String store_code = prefs.getString("store_code", "NULL");
	    
		try {
			// Lookup parameters: the store key from the intent, the store code from preferences
			// (the text "NULL" when none is saved), the device identifier just resolved and the
			// language code of the default locale.
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("store_key", storekey));
			params.add(new BasicNameValuePair("store_code", store_code));
			params.add(new BasicNameValuePair("imei", IMEI));
			// getLanguage returns the lowercase language part of the default locale, for example
			// "de" on a German device.
			params.add(new BasicNameValuePair("lang", Locale.getDefault().getLanguage().toString()));
			RESTapi restapi = new RESTapi();
			// The voucher number goes into the path and the request uses GET. The call runs inline
			// in onCreate, so everything below waits until RESTapi hands back its JSONObject.
			JSONObject jsonresult = restapi.call("vouchers/"+voucher_scan_result+"/", params, "GET", this);

			// An error reply hides the plain deduct and history buttons and shows the server
			// message. The code then goes on to read isValid; if the reply has no such key,
			// getString throws JSONException and the catch at the end skips the rest of the setup.
			if (jsonresult.has("error"))
			{
				if (jsonresult.getString("error").toString().equals("true"))
				{
					btn_used_voucher.setVisibility(View.GONE);
					btn_history_voucher.setVisibility(View.GONE);
					showToast(jsonresult.getString("message").toString());
				}
			}
			
			// isValid equal to "OK" selects the layout by cert_type; any other text is handled in
			// the else branch. Each cert_type test below is a separate if, but cert_type holds one
			// value, so at most one of them matches.
			if (jsonresult.getString("isValid").toString().equals("OK"))
			{
				// cert_type 1 keeps the default button set from the layout and shows the balance
				// as currency. voucherValid gets its colour both before and after its text is set.
				if (jsonresult.getString("cert_type").toString().equals("1"))
				{
					tvVoucherValid.setTextColor(Color.GREEN);
					tvVoucherName.setText(jsonresult.getString("name"));
					tvVoucherEmail.setText(jsonresult.getString("email"));
					tvVoucherArticle.setText(jsonresult.getString("product_name"));
					tvVoucherPurchsedOn.setText(jsonresult.getString("order_date"));
					tvVoucherSoldBy.setText(jsonresult.getString("sold_by"));
					// The balance is formatted with the device locale and the voucher's own
					// currency. For balance "25.5" and currency "EUR" a German device shows "25,50
					// €" and a US device "€25.50". The string passes through Float first, so long
					// decimals are rounded to float precision before display.
					NumberFormat formattedBalance = NumberFormat.getCurrencyInstance(Locale.getDefault());
					formattedBalance.setCurrency(Currency.getInstance(jsonresult.getString("currency").toString()));
					tvVoucherBalance.setText(formattedBalance.format(new Float(jsonresult.getString("balance").toString()).doubleValue()));
					// The raw string is kept next to the formatted one because the amount checks
					// in the dialogs need a number Float.parseFloat can read, which "25,50 €" is
					// not.
					tvVoucherBalanceHidden.setText(jsonresult.getString("balance").toString());
					tvVoucherCurrencyHidden.setText(jsonresult.getString("currency").toString());
					// isValid goes through Html.fromHtml, so markup in the server text is rendered
					// rather than shown literally.
					tvVoucherValid.setText(Html.fromHtml(jsonresult.getString("isValid")));
					tvVoucherValid.setTextColor(Color.GREEN);
					
					// An empty name hides both the value and its label, so no blank row is left;
					// otherwise both are made visible. The email block below follows the same
					// rule.
					if (jsonresult.getString("name").equals(""))
					{
						tvVoucherName.setVisibility(View.GONE);
						tvInfoVoucherName.setVisibility(View.GONE);
					}
					else
					{
						tvVoucherName.setVisibility(View.VISIBLE);
						tvInfoVoucherName.setVisibility(View.VISIBLE);
					}
					
					if (jsonresult.getString("email").equals(""))
					{
						tvVoucherEmail.setVisibility(View.GONE);
						tvInfoVoucherEmail.setVisibility(View.GONE);
					}
					else
					{
						tvVoucherEmail.setVisibility(View.VISIBLE);
						tvInfoVoucherEmail.setVisibility(View.VISIBLE);
					}
				}
			
				// cert_type 2 replaces the deduct and history buttons with the one-time button,
				// whose handler in onClick deducts the whole raw balance in one request.
				if (jsonresult.getString("cert_type").toString().equals("2"))
				{
					btn_used_voucher.setVisibility(View.GONE);
					btn_history_voucher.setVisibility(View.GONE);
					btn_used_one_time_voucher.setVisibility(View.VISIBLE);
					tvVoucherValid.setTextColor(Color.GREEN);
					tvVoucherName.setText(jsonresult.getString("name"));
					tvVoucherEmail.setText(jsonresult.getString("email"));
					tvVoucherArticle.setText(jsonresult.getString("product_name"));
					tvVoucherPurchsedOn.setText(jsonresult.getString("order_date"));
					tvVoucherSoldBy.setText(jsonresult.getString("sold_by"));
					NumberFormat formattedBalance = NumberFormat.getCurrencyInstance(Locale.getDefault());
					formattedBalance.setCurrency(Currency.getInstance(jsonresult.getString("currency").toString()));
					tvVoucherBalance.setText(formattedBalance.format(new Float(jsonresult.getString("balance").toString()).doubleValue()));
					tvVoucherBalanceHidden.setText(jsonresult.getString("balance").toString());
					tvVoucherCurrencyHidden.setText(jsonresult.getString("currency").toString());
					tvVoucherValid.setText(Html.fromHtml(jsonresult.getString("isValid")));
					tvVoucherValid.setTextColor(Color.GREEN);
					
					if (jsonresult.getString("name").equals(""))
					{
						tvVoucherName.setVisibility(View.GONE);
						tvInfoVoucherName.setVisibility(View.GONE);
					}
					else
					{
						tvVoucherName.setVisibility(View.VISIBLE);
						tvInfoVoucherName.setVisibility(View.VISIBLE);
					}
					
					if (jsonresult.getString("email").equals(""))
					{
						tvVoucherEmail.setVisibility(View.GONE);
						tvInfoVoucherEmail.setVisibility(View.GONE);
					}
					else
					{
						tvVoucherEmail.setVisibility(View.VISIBLE);
						tvInfoVoucherEmail.setVisibility(View.VISIBLE);
					}
				}

				// cert_type 3 shows the season button. Here and for types 4 and 5 the balance is
				// shown as the raw server string, not as currency, so a value such as "3" appears
				// exactly as sent.
				if (jsonresult.getString("cert_type").toString().equals("3"))
				{
					btn_used_voucher.setVisibility(View.GONE);
					btn_history_voucher.setVisibility(View.GONE);
					btn_used_season_voucher.setVisibility(View.VISIBLE);
					tvVoucherValid.setTextColor(Color.GREEN);
					tvVoucherName.setText(jsonresult.getString("name"));
					tvVoucherEmail.setText(jsonresult.getString("email"));
					tvVoucherArticle.setText(jsonresult.getString("product_name"));
					tvVoucherPurchsedOn.setText(jsonresult.getString("order_date"));
					tvVoucherSoldBy.setText(jsonresult.getString("sold_by"));
					tvVoucherBalance.setText(jsonresult.getString("balance").toString());
					tvVoucherBalanceHidden.setText(jsonresult.getString("balance"));
					tvVoucherCurrencyHidden.setText(jsonresult.getString("currency").toString());
					tvVoucherValid.setText(Html.fromHtml(jsonresult.getString("isValid")));
					tvVoucherValid.setTextColor(Color.GREEN);
					
					if (jsonresult.getString("name").equals(""))
					{
						tvVoucherName.setVisibility(View.GONE);
						tvInfoVoucherName.setVisibility(View.GONE);
					}
					else
					{
						tvVoucherName.setVisibility(View.VISIBLE);
						tvInfoVoucherName.setVisibility(View.VISIBLE);
					}
					
					if (jsonresult.getString("email").equals(""))
					{
						tvVoucherEmail.setVisibility(View.GONE);
						tvInfoVoucherEmail.setVisibility(View.GONE);
					}
					else
					{
						tvVoucherEmail.setVisibility(View.VISIBLE);
						tvInfoVoucherEmail.setVisibility(View.VISIBLE);
					}
				}
				
				// cert_type 4 hides only the deduct button; the history button stays visible next
				// to the number-of-scans button.
				if (jsonresult.getString("cert_type").toString().equals("4"))
				{
					btn_used_voucher.setVisibility(View.GONE);
					btn_used_no_of_scan_voucher.setVisibility(View.VISIBLE);
					tvVoucherValid.setTextColor(Color.GREEN);
					tvVoucherName.setText(jsonresult.getString("name"));
					tvVoucherEmail.setText(jsonresult.getString("email"));
					tvVoucherArticle.setText(jsonresult.getString("product_name"));
					tvVoucherPurchsedOn.setText(jsonresult.getString("order_date"));
					tvVoucherSoldBy.setText(jsonresult.getString("sold_by"));
					tvVoucherBalance.setText(jsonresult.getString("balance").toString());
					tvVoucherBalanceHidden.setText(jsonresult.getString("balance"));
					tvVoucherCurrencyHidden.setText(jsonresult.getString("currency").toString());
					tvVoucherValid.setText(Html.fromHtml(jsonresult.getString("isValid")));
					tvVoucherValid.setTextColor(Color.GREEN);
					
					if (jsonresult.getString("name").equals(""))
					{
						tvVoucherName.setVisibility(View.GONE);
						tvInfoVoucherName.setVisibility(View.GONE);
					}
					else
					{
						tvVoucherName.setVisibility(View.VISIBLE);
						tvInfoVoucherName.setVisibility(View.VISIBLE);
					}
					
					if (jsonresult.getString("email").equals(""))
					{
						tvVoucherEmail.setVisibility(View.GONE);
						tvInfoVoucherEmail.setVisibility(View.GONE);
					}
					else
					{
						tvVoucherEmail.setVisibility(View.VISIBLE);
						tvInfoVoucherEmail.setVisibility(View.VISIBLE);
					}
				}

				// cert_type 5 hides deduct and history and shows the number-of-days button
				// instead.
				if (jsonresult.getString("cert_type").toString().equals("5"))
				{
					btn_used_voucher.setVisibility(View.GONE);
					btn_history_voucher.setVisibility(View.GONE);
					btn_used_no_of_days_voucher.setVisibility(View.VISIBLE);
					tvVoucherValid.setTextColor(Color.GREEN);
					tvVoucherName.setText(jsonresult.getString("name"));
					tvVoucherEmail.setText(jsonresult.getString("email"));
					tvVoucherArticle.setText(jsonresult.getString("product_name"));
					tvVoucherPurchsedOn.setText(jsonresult.getString("order_date"));
					tvVoucherSoldBy.setText(jsonresult.getString("sold_by"));
					tvVoucherBalance.setText(jsonresult.getString("balance").toString());
					tvVoucherBalanceHidden.setText(jsonresult.getString("balance"));
					tvVoucherCurrencyHidden.setText(jsonresult.getString("currency").toString());
					tvVoucherValid.setText(Html.fromHtml(jsonresult.getString("isValid")));
					tvVoucherValid.setTextColor(Color.GREEN);
					
					if (jsonresult.getString("name").equals(""))
					{
						tvVoucherName.setVisibility(View.GONE);
						tvInfoVoucherName.setVisibility(View.GONE);
					}
					else
					{
						tvVoucherName.setVisibility(View.VISIBLE);
						tvInfoVoucherName.setVisibility(View.VISIBLE);
					}
					
					if (jsonresult.getString("email").equals(""))
					{
						tvVoucherEmail.setVisibility(View.GONE);
						tvInfoVoucherEmail.setVisibility(View.GONE);
					}
					else
					{
						tvVoucherEmail.setVisibility(View.VISIBLE);
						tvInfoVoucherEmail.setVisibility(View.VISIBLE);
					}
				}

				
				// cert_type 99 shows only the offline activation button. The balance view receives
				// the currency code and is made invisible; onClick later passes that view's text
				// as the currency extra to VoucherOfflineActivationActivity.
				if (jsonresult.getString("cert_type").toString().equals("99"))
				{
					btn_used_voucher.setVisibility(View.GONE);
					btn_history_voucher.setVisibility(View.GONE);
					btn_offline_activation.setVisibility(View.VISIBLE);
					tvVoucherBalance.setText(jsonresult.getString("currency").toString());
					tvVoucherCurrencyHidden.setText(jsonresult.getString("currency").toString());
					tvVoucherBalance.setVisibility(View.INVISIBLE);
					tvVoucherValid.setVisibility(View.INVISIBLE);
				}

				// cert_type 91 hides the whole screen and asks, in a chain of dialogs, whether the
				// old voucher still has value. Yes leads to an amount dialog and
				// ProgressTaskUpdateOldVoucherValueYes; No starts
				// ProgressTaskUpdateOldVoucherValueNo. Both tasks end by restarting this activity.
				if (jsonresult.getString("cert_type").toString().equals("91"))
				{
					RelativeLayout activity_voucher_option_layout = (RelativeLayout) findViewById(R.id.activity_voucher_option);
					// The root layout is made invisible so only the dialogs are seen; the views
					// inside still hold their values, and the dialog message reads the formatted
					// balance back from tvVoucherBalance.
					activity_voucher_option_layout.setVisibility(RelativeLayout.INVISIBLE);
					btn_used_voucher.setVisibility(View.GONE);
					btn_history_voucher.setVisibility(View.GONE);
					NumberFormat formattedBalance = NumberFormat.getCurrencyInstance(Locale.getDefault());
					formattedBalance.setCurrency(Currency.getInstance(jsonresult.getString("currency").toString()));
					// The balance is formatted here, before the dialog is built, because the
					// dialog message below takes its text from this view.
					tvVoucherBalance.setText(formattedBalance.format(new Float(jsonresult.getString("balance").toString()).doubleValue()));
					tvVoucherBalanceHidden.setText(jsonresult.getString("balance"));
					tvVoucherCurrencyHidden.setText(jsonresult.getString("currency").toString());
					tvVoucherBalance.setVisibility(View.INVISIBLE);
					tvVoucherValid.setVisibility(View.INVISIBLE);
					
					// setCancelable(false) keeps back and outside taps from closing the dialog, so
					// the user has to answer Yes or No. The buttons get null listeners here and
					// their real listeners after show.
					final AlertDialog oldvoucher_alert = new AlertDialog.Builder(this)
					.setCancelable(false)
					.setTitle(R.string.update_old_voucher_value)
					.setMessage(getResources().getString(R.string.update_old_voucher_value_message1)+tvVoucherBalance.getText().toString()+"\n"+getResources().getString(R.string.update_old_voucher_value_message2))
					.setPositiveButton(R.string.yes_txt, null)
					.setNegativeButton(R.string.no_txt, null)
					.create();
					// show has to come before getButton, because the buttons only exist once the
					// dialog has been created and shown. Setting a View.OnClickListener on the
					// button replaces the dialog's own handler, so tapping Yes does not dismiss
					// this first dialog; the amount dialog opens on top of it.
					oldvoucher_alert.show();
					oldvoucher_alert.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
					    public void onClick(View v) {
					    	// Connectivity is checked on every tap; without a connection only a
					    	// toast appears and the first dialog stays open for another try.
					    	if (isInternetOn())
							{
								// A fresh lookup of the balance view, shadowing the outer local,
								// used for the formatted amount in the new dialog message.
								TextView tvVoucherBalance = (TextView)findViewById(R.id.voucherBalance);
								//Let's get the text fom the user
								oldvoucher_input = new EditText(context);
								InputFilter filter = new InputFilter() {  
						            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {  
							           // The allowed decimal separator follows the device
							           // locale: a comma where its decimal separator is one, as in
							           // German, a dot everywhere else. Any inserted text that does
							           // not match is rejected as a whole by returning "".
							           Pattern mPattern = Pattern.compile("^[0-9.]*$");	//For English US
							            if (DecimalFormatSymbols.getInstance(Locale.getDefault()).getDecimalSeparator() == ',')
											mPattern = Pattern.compile("^[0-9,]*$");	//For German, French, Spanish, ...
							            // Each pass tests the whole inserted text, so the loop
							            // only decides whether a check runs at all: a deletion has
							            // start equal to end, no pass runs and null keeps the
							            // change.
							            for (int i = start; i < end; i++) {  
							                Matcher matcher = mPattern.matcher(source);  
							                if (!matcher.matches()) {  
							                    return "";  
							                }  
							            }  
							            return null;  
							        }  
							    };  
							    oldvoucher_input.setFilters(new InputFilter[]{filter});  
						        // The raw input type is set first and setInputType right after,
						        // and the later call decides the input class, so the field uses
						        // the phone class. The InputFilter above still limits which
						        // characters are accepted.
						        oldvoucher_input.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
				                oldvoucher_input.setInputType(InputType.TYPE_CLASS_PHONE);  
								// The message repeats the first dialog's opening and balance and
								// adds a prompt, with oldvoucher_input as the dialog view. This
								// local shadows the outer dialog of the same name, so the negative
								// listener below dismisses only this inner dialog.
								final AlertDialog oldvoucher_alert = new AlertDialog.Builder(context)
								.setCancelable(false)
								.setTitle(R.string.current_voucher_value)
								.setMessage(getResources().getString(R.string.update_old_voucher_value_message1)+tvVoucherBalance.getText().toString()+"\n"+getResources().getString(R.string.current_voucher_value_message))
								.setPositiveButton(R.string.ok_txt, null)
								.setNegativeButton(R.string.cancel_txt, null)
								.setView(oldvoucher_input)
								.create();
								oldvoucher_alert.show();
								// As with the first dialog, this listener replaces the default
								// one, so OK does not close the dialog; on an invalid amount it
								// stays open for a correction.
								oldvoucher_alert.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
								    public void onClick(View v) {
								    	if (isInternetOn())
										{
								    		try{
								    			// Hides the soft keyboard of the amount field before
								    			// a toast or the progress dialog appears.
								    			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
										        imm.hideSoftInputFromWindow(oldvoucher_input.getWindowToken(), 0);
											    TextView tvVoucherBalanceHidden = (TextView)findViewById(R.id.voucherBalanceHidden);
												String updatedValue = oldvoucher_input.getText().toString();
												// The amount is parsed with the default locale's
												// rules. For example, "12,50" in German becomes
												// 12.5. A ParseException shows a toast, and the
												// dialog stays open.
												NumberFormat localeFormat = NumberFormat.getInstance(Locale.getDefault());
												Number numberUpdatedValue = localeFormat.parse(updatedValue);
												float floatupdatedvalue =(float)numberUpdatedValue.doubleValue();
												// The amount has to be above 0 and at most the
												// stored raw balance. With hidden balance "50", an
												// entry of "30" starts the Yes task with 30.0, while
												// "0" and "60" show amount_not_possible_txt. Only
												// ParseException is caught here, so the hidden
												// balance has to be parseable.
												if(floatupdatedvalue > 0 && floatupdatedvalue <=Float.parseFloat(tvVoucherBalanceHidden.getText().toString()))
												{
													//Update the old voucher with the entered value
									    			new ProgressTaskUpdateOldVoucherValueYes(VoucherOptionActivity.this, floatupdatedvalue).execute();
									    		} else {
									    			showToast(getResources().getString(R.string.amount_not_possible_txt));
									    		}
									    	} catch (ParseException e) {
												e.printStackTrace();
												showToast(getResources().getString(R.string.please_enter_valid_amount));
									    	}
									    } else {
					    					showToast(getResources().getString(R.string.internet_not_connected));
										}
								    }
								});
								// The negative button's listener was
								// replaced, so the dialog has to be dismissed here by hand.
								oldvoucher_alert.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
								    public void onClick(View v) {
								    	oldvoucher_alert.dismiss();
								    }
								});
					        } else {
		    					showToast(getResources().getString(R.string.internet_not_connected));
							}
					    }
					});
					

					// No dismisses the first dialog at once and, when online, starts the No task
					// with amount 0. Offline, the dialog is already gone and only the toast
					// remains over the hidden screen.
					oldvoucher_alert.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
					    public void onClick(View v) {
					    	oldvoucher_alert.dismiss();
					    	if (isInternetOn())
							{
						    	//Update Old Voucher with 0 Value
								new ProgressTaskUpdateOldVoucherValueNo(VoucherOptionActivity.this, 0).execute();
							} else {
		    					showToast(getResources().getString(R.string.internet_not_connected));
							}
					    }
					});
					
				}

				// cert_type 92 hides the screen and asks for a new voucher to be scanned; the scan
				// result comes back in onActivityResult, which converts the old voucher to the
				// scanned one.
				if (jsonresult.getString("cert_type").toString().equals("92"))
				{
					RelativeLayout activity_voucher_option_layout = (RelativeLayout) findViewById(R.id.activity_voucher_option);
					activity_voucher_option_layout.setVisibility(RelativeLayout.INVISIBLE);
					btn_used_voucher.setVisibility(View.GONE);
					btn_history_voucher.setVisibility(View.GONE);
					// The raw balance and currency are stored even though the screen stays hidden.
					tvVoucherBalanceHidden.setText(jsonresult.getString("balance"));
					tvVoucherBalance.setText(jsonresult.getString("currency").toString());
					tvVoucherCurrencyHidden.setText(jsonresult.getString("currency").toString());
					tvVoucherBalance.setVisibility(View.INVISIBLE);
					tvVoucherValid.setVisibility(View.INVISIBLE);
					
					// A single OK button whose listener is replaced after show; the dialog closes
					// first, then the scan starts or, offline, a toast is shown.
					final AlertDialog oldvoucher_alert = new AlertDialog.Builder(this)
					.setCancelable(false)
					.setTitle(R.string.scan_new_offline_voucher)
					.setMessage(R.string.scan_new_offline_voucher_message)
					.setPositiveButton(R.string.ok_txt, null)
					.create();
					oldvoucher_alert.show();
					oldvoucher_alert.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
					    public void onClick(View v) {
					    	oldvoucher_alert.dismiss();
					    	if (isInternetOn())
							{
					        	// The scanner is started through an action string rather than a
					        	// class, so whichever installed app handles that action answers.
					        	Intent scan_intent = new Intent("com.google.zxing.client.android.SCAN");
								try {
									// Request code 0 is what onActivityResult checks for. If no
									// app handles the action, ActivityNotFoundException is only
									// printed and the screen stays hidden with the dialog closed.
									startActivityForResult(scan_intent, 0);
								} catch (ActivityNotFoundException anfe) {
									anfe.printStackTrace();
								}
							} else {
		    					showToast(getResources().getString(R.string.internet_not_connected));
							}
					    }
					});
				}
			}
			else
			{
				// The status texts are compared with exact English and German wording; any other
				// wording or language falls through to the final else. Expired vouchers still show
				// their details, with the status in red.
				if(jsonresult.getString("isValid").toString().equals("Voucher is expired") ||
					jsonresult.getString("isValid").toString().equals("Gutschein abgelaufen ist"))
				{
					btn_used_voucher.setVisibility(View.GONE);
					// The history button is moved directly above the balance view, full width with
					// 15-pixel side margins, taking the place of the hidden deduct button.
					// setMargins takes pixels, not density-independent units.
					RelativeLayout.LayoutParams btnParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					btnParams.setMargins(15, 0, 15, 0);
					btnParams.addRule(RelativeLayout.ABOVE, R.id.voucherBalance);
					btn_history_voucher.setLayoutParams(btnParams);
					tvVoucherValid.setText(Html.fromHtml(jsonresult.getString("isValid").toString()));
					tvVoucherValid.setTextColor(Color.RED);
					tvVoucherName.setText(jsonresult.getString("name"));
					tvVoucherEmail.setText(jsonresult.getString("email"));
					tvVoucherArticle.setText(jsonresult.getString("product_name"));
					tvVoucherPurchsedOn.setText(jsonresult.getString("order_date"));
					tvVoucherSoldBy.setText(jsonresult.getString("sold_by"));
					
					if (jsonresult.getString("name").equals(""))
					{
						tvVoucherName.setVisibility(View.GONE);
						tvInfoVoucherName.setVisibility(View.GONE);
					}
					else
					{
						tvVoucherName.setVisibility(View.VISIBLE);
						tvInfoVoucherName.setVisibility(View.VISIBLE);
					}
					
					if (jsonresult.getString("email").equals(""))
					{
						tvVoucherEmail.setVisibility(View.GONE);
						tvInfoVoucherEmail.setVisibility(View.GONE);
					}
					else
					{
						tvVoucherEmail.setVisibility(View.VISIBLE);
						tvInfoVoucherEmail.setVisibility(View.VISIBLE);
					}
					
					// Formatted the same way as in the valid branch; the status text is set once
					// more after the balance.
					NumberFormat formattedBalance = NumberFormat.getCurrencyInstance(Locale.getDefault());
					formattedBalance.setCurrency(Currency.getInstance(jsonresult.getString("currency").toString()));
					tvVoucherBalance.setText(formattedBalance.format(new Float(jsonresult.getString("balance").toString()).doubleValue()));
					tvVoucherBalanceHidden.setText(jsonresult.getString("balance"));
					tvVoucherCurrencyHidden.setText(jsonresult.getString("currency").toString());
					tvVoucherValid.setText(Html.fromHtml(jsonresult.getString("isValid")));
				}
				
				else if(jsonresult.getString("isValid").toString().equals("Voucher is used") ||
						jsonresult.getString("isValid").toString().equals("Gutschein verwendet"))
				{
					// A used voucher gets the same treatment as an expired one: deduct hidden,
					// history moved above the balance, details and balance filled in.
					btn_used_voucher.setVisibility(View.GONE);
					RelativeLayout.LayoutParams btnParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					btnParams.setMargins(15, 0, 15, 0);
					btnParams.addRule(RelativeLayout.ABOVE, R.id.voucherBalance);
					btn_history_voucher.setLayoutParams(btnParams);
					tvVoucherValid.setText(Html.fromHtml(jsonresult.getString("isValid").toString()));
					tvVoucherValid.setTextColor(Color.RED);
					tvVoucherName.setText(jsonresult.getString("name"));
					tvVoucherEmail.setText(jsonresult.getString("email"));
					tvVoucherArticle.setText(jsonresult.getString("product_name"));
					tvVoucherPurchsedOn.setText(jsonresult.getString("order_date"));
					tvVoucherSoldBy.setText(jsonresult.getString("sold_by"));
					
					NumberFormat formattedBalance = NumberFormat.getCurrencyInstance(Locale.getDefault());
					formattedBalance.setCurrency(Currency.getInstance(jsonresult.getString("currency").toString()));
					tvVoucherBalance.setText(formattedBalance.format(new Float(jsonresult.getString("balance").toString()).doubleValue()));
					tvVoucherBalanceHidden.setText(jsonresult.getString("balance"));
					tvVoucherCurrencyHidden.setText(jsonresult.getString("currency").toString());
					tvVoucherValid.setText(Html.fromHtml(jsonresult.getString("isValid")));
					
					if (jsonresult.getString("name").equals(""))
					{
						tvVoucherName.setVisibility(View.GONE);
						tvInfoVoucherName.setVisibility(View.GONE);
					}
					else
					{
						tvVoucherName.setVisibility(View.VISIBLE);
						tvInfoVoucherName.setVisibility(View.VISIBLE);
					}
					
					if (jsonresult.getString("email").equals(""))
					{
						tvVoucherEmail.setVisibility(View.GONE);
						tvInfoVoucherEmail.setVisibility(View.GONE);
					}
					else
					{
						tvVoucherEmail.setVisibility(View.VISIBLE);
						tvInfoVoucherEmail.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					// Any other status hides deduct and history and only shows the reason in red;
					// name, email and balance keep their layout defaults.
					btn_used_voucher.setVisibility(View.GONE);
					btn_history_voucher.setVisibility(View.GONE);
					tvVoucherValid.setText(Html.fromHtml(jsonresult.getString("isValid").toString()));
					tvVoucherValid.setTextColor(Color.RED);
				}
			}
			
		} catch (JSONException e) {
			// JSON errors are only printed; the screen keeps whatever was set before the failing
			// key was read.
			e.printStackTrace();
		}
		
		// Enables the up arrow handled in onOptionsItemSelected. It sits after the try block, so a
		// JSON error does not stop it.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	/**
	 * Receives the result of the scanner started from the cert_type 92 dialog. Only request code 0
	 * with RESULT_OK is handled; a cancelled scan leaves the hidden screen as it is.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		if (requestCode == 0)
		{
			if (resultCode == RESULT_OK)
			{
				// SCAN_RESULT is the scanned text and becomes the new voucher number sent to the
				// convert task.
				String contents = intent.getStringExtra("SCAN_RESULT");
				String format = intent.getStringExtra("SCAN_RESULT_FORMAT");
				TextView view = (TextView) findViewById(R.id.voucherScanResult);
				// On success that task restarts this activity with the new number as scan_result,
				// so the converted voucher is loaded from scratch.
				new ProgressTaskConvertOldVoucherOk(VoucherOptionActivity.this, contents).execute();
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean ret = false;
		switch (item.getItemId()) {
	    case android.R.id.home:
	    	NavUtils.navigateUpFromSameTask(this);
	    	ret = true;
	    	break;
		default:    
	        ret = super.onOptionsItemSelected(item);
	    }
	    return ret;
	}
	
	/**
	 * Returns true when Double.parseDouble rejects the text. "12.5" and " 3 " give false, "12,5"
	 * and "" give true; a null string makes parseDouble throw NullPointerException, which is not
	 * caught here.
	 */
	public static boolean isNotNumeric(String str)  
	{  
		try  
		{  
			Double.parseDouble(str);  
		}  
		catch(NumberFormatException nfe)  
		{  
			return true;  
		}  
		return false;  
	}
	
	/**
	 * Every button first needs a connection; offline, a toast is shown and none of the branches
	 * run. The id checks are separate ifs, each matching one button.
	 */
	public void onClick(View v) {
		if (isInternetOn())
		{
			if(v.getId()==R.id.voucherUsed)
			{
				Button currentbtn=(Button)findViewById(v.getId());
				// The button is disabled while the dialog is built and enabled again at the end of
				// this branch, which runs right after the dialog is shown, not when it closes.
				currentbtn.setEnabled(false);
				//Let's get the text fom the user
				input = new EditText(this);
				// Example on a German device: typing "1" or "," is kept, while pasting "1.5" or
				// "12a" returns "" and nothing is inserted. On a US device the same holds with the
				// dot allowed and the comma rejected.
				InputFilter filter = new InputFilter() {  
		            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {  
		            	Pattern mPattern = Pattern.compile("^[0-9.]*$"); //For English US
		            	if (DecimalFormatSymbols.getInstance(Locale.getDefault()).getDecimalSeparator() == ',')
		            		mPattern = Pattern.compile("^[0-9,]*$");	//For German, French, Spanish, ...
		            	for (int i = start; i < end; i++) {  
		            		Matcher matcher = mPattern.matcher(source);
		            		if (!matcher.matches()) {
		            			return "";  
		            		}
		            	}
		            	return null;  
		            }  
		        };  
		        input.setFilters(new InputFilter[]{filter});
		        // As in the old-voucher dialog, the later setInputType call decides the class, so
		        // the phone keypad is used.
		        input.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		        input.setInputType(InputType.TYPE_CLASS_PHONE);
				// Amount dialog; its buttons get their real listeners after show, so OK can keep
				// it open on a bad entry.
				final AlertDialog alert = new AlertDialog.Builder(VoucherOptionActivity.this)
				.setTitle(R.string.use_voucher)
				.setMessage(R.string.use_voucher_description)
				.setPositiveButton(R.string.ok_txt, null)
				.setNegativeButton(R.string.cancel_txt, null)
				.setView(input)
				.create();
				alert.show();
				alert.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
				    public void onClick(View v) {
				    	if (isInternetOn())
						{
				    		try{
				    			// The entered text is parsed with the default locale's
				    			// NumberFormat, so "12,50" on a German device gives 12.5, and an
				    			// empty entry throws ParseException, caught below as
				    			// please_enter_valid_amount.
				    			String deductValue = input.getText().toString();
				    			Resources res = getResources();
				    			TextView tvVoucherBalanceHidden = (TextView)findViewById(R.id.voucherBalanceHidden);
				    			TextView tvVoucherCurrencyHidden = (TextView)findViewById(R.id.voucherCurrencyHidden);
				    			NumberFormat formattedBalance = NumberFormat.getCurrencyInstance(Locale.getDefault());
				    			// The confirmation shows the amount in the voucher's currency,
				    			// taken from the hidden currency view; an empty or unknown code
				    			// makes Currency.getInstance throw, which also lands in the catch
				    			// below.
				    			formattedBalance.setCurrency(Currency.getInstance(tvVoucherCurrencyHidden.getText().toString()));
				    			NumberFormat localeFormat = NumberFormat.getInstance(Locale.getDefault());
				    			Number numberDeductValue = localeFormat.parse(deductValue);
				    			float floatdeductvalue =(float)numberDeductValue.doubleValue();
				    			
				    			
				    			// First range check, above 0 and at most the raw balance. With
				    			// hidden balance "20", entering "12,50" on a German device asks to
				    			// confirm 12,50 €, while "25" shows amount_not_possible_txt.
				    			if(floatdeductvalue > 0 && floatdeductvalue <=Float.parseFloat(tvVoucherBalanceHidden.getText().toString()))
				    			{
				    				// Confirmation dialog, not cancelable. Its listeners are set
				    				// through the builder and keep the default behaviour, so
				    				// tapping either button closes it after the listener runs.
				    				new AlertDialog.Builder(VoucherOptionActivity.this)
				    				.setMessage(res.getString(R.string.use_voucher_confirmation)+" "+formattedBalance.format(floatdeductvalue)+" "+res.getString(R.string.use_voucher_confirmation_two))
				    				.setCancelable(false)
				    				.setPositiveButton(R.string.yes_txt, new DialogInterface.OnClickListener() {
				    					// Both buttons are disabled first so a second tap cannot
				    					// start a second deduction before the dialog closes. The
				    					// input is then parsed and checked again before the task
				    					// starts.
				    					public void onClick(DialogInterface dialog, int id) {
							    			((AlertDialog)dialog).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
							    			((AlertDialog)dialog).getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(false);
				    						if (isInternetOn())
											{
				    							try{
				    								TextView tvVoucherBalance = (TextView)findViewById(R.id.voucherBalance);
				    								TextView tvVoucherBalanceHidden = (TextView)findViewById(R.id.voucherBalanceHidden);
				    								TextView tvVoucherResult = (TextView)findViewById(R.id.voucherScanResult);
				    								TextView tvStoreKey = (TextView)findViewById(R.id.store_key);
				    								String deductValue = input.getText().toString();
				    								NumberFormat localeFormat = NumberFormat.getInstance(Locale.getDefault());
				    								Number numberDeductValue = localeFormat.parse(deductValue);
				    								float floatdeductvalue =(float)numberDeductValue.doubleValue();
				    								// Repeats the range check against the hidden balance
				    								// as it is at this moment. Any exception here ends
				    								// in an empty catch, so nothing is shown.
				    								if(floatdeductvalue > 0 && floatdeductvalue <=Float.parseFloat(tvVoucherBalanceHidden.getText().toString()))
				    								{
				    									//Deduct the value	
				    									new ProgressTaskVoucherDeduct(VoucherOptionActivity.this, floatdeductvalue).execute();
				    									// Starts the deduction and closes the amount dialog;
				    									// the confirmation dialog closes by itself once this
				    									// listener returns.
				    									alert.dismiss();
				    								} else {
				    									showToast(getResources().getString(R.string.amount_not_possible_txt));
				    								}
				    							} catch (Exception e) {
				    	
				    							}
				    						} else {
				    							showToast(getResources().getString(R.string.internet_not_connected));
				    						}
				    					}
				    				})
				    				.setNegativeButton(R.string.no_txt, new DialogInterface.OnClickListener() {
				    					// cancel closes only the confirmation; the amount dialog
				    					// stays open for a new entry.
				    					public void onClick(DialogInterface dialog, int id) {
				    						dialog.cancel();
				    					}
				    				}).show();
				    			} else {
			    					showToast(getResources().getString(R.string.amount_not_possible_txt));
				    			}
				    		} catch (Exception e) {
				    			showToast(getResources().getString(R.string.please_enter_valid_amount));
			    			}
					    } else {
   							showToast(getResources().getString(R.string.internet_not_connected));
				    	}
				    }
				});
				
				// Because the negative button's default listener was replaced, it
				// dismisses the dialog itself.
				alert.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
				    public void onClick(View v) {
				    	alert.dismiss();
				    }
				});
				// Runs right after the dialog and its listeners are set up.
				currentbtn.setEnabled(true);
			}


			// Opens the history screen for this voucher. The extra names differ from this
			// activity's own: the history screen gets store_key, while this activity reads
			// storekey.
			if(v.getId()==R.id.voucherHistory)
			{
				TextView tvVoucherResult = (TextView)findViewById(R.id.voucherScanResult);
				TextView tvStoreKey = (TextView)findViewById(R.id.store_key);
					
				Intent voucherHistoryIntent = new Intent(VoucherOptionActivity.this, VoucherHistoryActivity.class);
				// getText returns a CharSequence, so putExtra stores a CharSequence extra rather
				// than a String.
				voucherHistoryIntent.putExtra("scan_result", tvVoucherResult.getText());
				voucherHistoryIntent.putExtra("store_key", tvStoreKey.getText());
				startActivity(voucherHistoryIntent);
			}

			// One-time use: the whole remaining balance is deducted in one step without an amount
			// dialog.
			if(v.getId()==R.id.voucherOneTimeUsed)
			{
				Button currentbtn=(Button)findViewById(v.getId());
				// The button is disabled only while the task is created and started; it is enabled
				// again at the end of this branch, before the request finishes.
				currentbtn.setEnabled(false);
				try{
					TextView tvVoucherBalance = (TextView)findViewById(R.id.voucherBalance);
					TextView tvVoucherBalanceHidden = (TextView)findViewById(R.id.voucherBalanceHidden);
					TextView tvVoucherResult = (TextView)findViewById(R.id.voucherScanResult);
					TextView tvStoreKey = (TextView)findViewById(R.id.store_key);
					//Get the IMEI
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
					// Same identifier order as in onCreate: stored preference, telephony id, Wi-Fi
					// MAC, wlan0 hardware address, Build.SERIAL, ANDROID_ID. The task started
					// below resolves the identifier again in doInBackground.
					String IMEI = prefs.getString("imei_regenerated_hidden", "empty");
					
					//Try getting the IMEI
				    try {
				        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
				        String imeinumber = tm.getDeviceId();
				        if (imeinumber != null) {
				            IMEI = imeinumber;
				        }
				        else
				        {
							//Generate Mac Identifier
							WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
							WifiInfo wInfo = wifiManager.getConnectionInfo();
						
							String macAddress = wInfo.getMacAddress();
							if (macAddress.equals("02:00:00:00:00:00")) {
								List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
			
								StringBuilder res1 = new StringBuilder();
			
								for (NetworkInterface nif : all) {
									if (nif.getName().equalsIgnoreCase("wlan0")) {
										byte[] macBytes = nif.getHardwareAddress();
										if (macBytes == null) {
											continue;
										}
			
										for (byte b : macBytes) {
											res1.append(Integer.toHexString(b & 0xFF) + ":");
										}
									
										if (res1.length() > 0) {
											res1.deleteCharAt(res1.length() - 1);
										}
									
										macAddress = res1.toString();
										break;
									}							
								}
							}
			
							if (macAddress.equals("") || macAddress.equals("02:00:00:00:00:00")) {
								final String serialNumber = Build.SERIAL;
							
								if (!serialNumber.equals("")) {
									IMEI = serialNumber;
								} else {
									IMEI = Settings.Secure.getString(getApplicationContext().getContentResolver(),
							                  Settings.Secure.ANDROID_ID); 
								}
							}
							else {
								IMEI = macAddress;
							}
				        }
				    } catch (Exception e) {
			
				    }
					
					// The amount is the raw hidden balance, so a stored "1" becomes 1.0 and is
					// sent as "1.0". A non-numeric value throws and the empty catch skips the
					// task.
					float floatdeductvalue =Float.parseFloat(tvVoucherBalanceHidden.getText().toString());
					new ProgressTaskTicketDeduct(VoucherOptionActivity.this, floatdeductvalue).execute();
					
					
				} catch (Exception e) {
	
				}
				currentbtn.setEnabled(true);
			}

			
			// Season use starts the season task with amount 0; the balance shown afterwards comes
			// from the reply.
			if(v.getId()==R.id.voucherSeasonUsed)
			{
				Button currentbtn=(Button)findViewById(v.getId());
				currentbtn.setEnabled(false);
				try{
					TextView tvVoucherBalance = (TextView)findViewById(R.id.voucherBalance);
					TextView tvVoucherBalanceHidden = (TextView)findViewById(R.id.voucherBalanceHidden);
					TextView tvVoucherResult = (TextView)findViewById(R.id.voucherScanResult);
					TextView tvStoreKey = (TextView)findViewById(R.id.store_key);
					Button btn_used_no_of_scan_voucher = (Button) findViewById(R.id.voucherNoOfScanUsed);
					//Get the IMEI
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
					String IMEI = prefs.getString("imei_regenerated_hidden", "empty");
					//Try getting the IMEI
				    try {
				        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
				        String imeinumber = tm.getDeviceId();
				        if (imeinumber != null) {
				            IMEI = imeinumber;
				        }
				        else
				        {
							//Generate Mac Identifier
							WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
							WifiInfo wInfo = wifiManager.getConnectionInfo();
						
							String macAddress = wInfo.getMacAddress();
							if (macAddress.equals("02:00:00:00:00:00")) {
								List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
			
								StringBuilder res1 = new StringBuilder();
			
								for (NetworkInterface nif : all) {
									if (nif.getName().equalsIgnoreCase("wlan0")) {
										byte[] macBytes = nif.getHardwareAddress();
										if (macBytes == null) {
											continue;
										}
			
										for (byte b : macBytes) {
											res1.append(Integer.toHexString(b & 0xFF) + ":");
										}
									
										if (res1.length() > 0) {
											res1.deleteCharAt(res1.length() - 1);
										}
									
										macAddress = res1.toString();
										break;
									}							
								}
							}
			
							if (macAddress.equals("") || macAddress.equals("02:00:00:00:00:00")) {
								final String serialNumber = Build.SERIAL;
							
								if (!serialNumber.equals("")) {
									IMEI = serialNumber;
								} else {
									IMEI = Settings.Secure.getString(getApplicationContext().getContentResolver(),
							                  Settings.Secure.ANDROID_ID); 
								}
							}
							else {
								IMEI = macAddress;
							}
				        }
				    } catch (Exception e) {
			
				    }
					
					// Amount 0 is sent as "0.0" in voucherDeductAmount with the action
					// voucherDeduct.
					new ProgressTaskVoucherSeasonUsed(VoucherOptionActivity.this, 0).execute();
					
					
				} catch (Exception e) {
	
				}
				currentbtn.setEnabled(true);
			}
			
			// Number-of-scans use, like the season branch a zero-amount deduction; the reply
			// decides whether the button and history stay visible.
			if(v.getId()==R.id.voucherNoOfScanUsed)
			{
				Button currentbtn=(Button)findViewById(v.getId());
				currentbtn.setEnabled(false);
				try{
					TextView tvVoucherBalance = (TextView)findViewById(R.id.voucherBalance);
					TextView tvVoucherBalanceHidden = (TextView)findViewById(R.id.voucherBalanceHidden);
					TextView tvVoucherResult = (TextView)findViewById(R.id.voucherScanResult);
					TextView tvStoreKey = (TextView)findViewById(R.id.store_key);
					Button btn_used_no_of_scan_voucher = (Button) findViewById(R.id.voucherNoOfScanUsed);
					
					//Get the IMEI
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
					String IMEI = prefs.getString("imei_regenerated_hidden", "empty");
					//Try getting the IMEI
				    try {
				        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
				        String imeinumber = tm.getDeviceId();
				        if (imeinumber != null) {
				            IMEI = imeinumber;
				        }
				        else
				        {
							//Generate Mac Identifier
							WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
							WifiInfo wInfo = wifiManager.getConnectionInfo();
						
							String macAddress = wInfo.getMacAddress();
							if (macAddress.equals("02:00:00:00:00:00")) {
								List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
			
								StringBuilder res1 = new StringBuilder();
			
								for (NetworkInterface nif : all) {
									if (nif.getName().equalsIgnoreCase("wlan0")) {
										byte[] macBytes = nif.getHardwareAddress();
										if (macBytes == null) {
											continue;
										}
			
										for (byte b : macBytes) {
											res1.append(Integer.toHexString(b & 0xFF) + ":");
										}
									
										if (res1.length() > 0) {
											res1.deleteCharAt(res1.length() - 1);
										}
									
										macAddress = res1.toString();
										break;
									}							
								}
							}
			
							if (macAddress.equals("") || macAddress.equals("02:00:00:00:00:00")) {
								final String serialNumber = Build.SERIAL;
							
								if (!serialNumber.equals("")) {
									IMEI = serialNumber;
								} else {
									IMEI = Settings.Secure.getString(getApplicationContext().getContentResolver(),
							                  Settings.Secure.ANDROID_ID); 
								}
							}
							else {
								IMEI = macAddress;
							}
				        }
				    } catch (Exception e) {
			
				    }

					// ProgressTaskVoucherNoOfScanUsed hides this button and the history button
					// when the reply's isValid is no longer "OK".
					new ProgressTaskVoucherNoOfScanUsed(VoucherOptionActivity.this, 0).execute();
					
					
				} catch (Exception e) {
	
				}
				currentbtn.setEnabled(true);
			}
		
			// Number-of-days use, a zero-amount deduction; the reply's isValid decides whether the
			// button stays.
			if(v.getId()==R.id.voucherNoOfDaysUsed)
			{
				Button currentbtn=(Button)findViewById(v.getId());
				currentbtn.setEnabled(false);
				try{
					TextView tvVoucherBalance = (TextView)findViewById(R.id.voucherBalance);
					TextView tvVoucherBalanceHidden = (TextView)findViewById(R.id.voucherBalanceHidden);
					TextView tvVoucherResult = (TextView)findViewById(R.id.voucherScanResult);
					TextView tvStoreKey = (TextView)findViewById(R.id.store_key);
					Button btn_used_no_of_days_voucher = (Button) findViewById(R.id.voucherNoOfDaysUsed);
					
					
					//Get the IMEI
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
					String IMEI = prefs.getString("imei_regenerated_hidden", "empty");
					//Try getting the IMEI
				    try {
				        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
				        String imeinumber = tm.getDeviceId();
				        if (imeinumber != null) {
				            IMEI = imeinumber;
				        }
				        else
				        {
							//Generate Mac Identifier
							WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
							WifiInfo wInfo = wifiManager.getConnectionInfo();
						
							String macAddress = wInfo.getMacAddress();
							if (macAddress.equals("02:00:00:00:00:00")) {
								List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
			
								StringBuilder res1 = new StringBuilder();
			
								for (NetworkInterface nif : all) {
									if (nif.getName().equalsIgnoreCase("wlan0")) {
										byte[] macBytes = nif.getHardwareAddress();
										if (macBytes == null) {
											continue;
										}
			
										for (byte b : macBytes) {
											res1.append(Integer.toHexString(b & 0xFF) + ":");
										}
									
										if (res1.length() > 0) {
											res1.deleteCharAt(res1.length() - 1);
										}
									
										macAddress = res1.toString();
										break;
									}							
								}
							}
			
							if (macAddress.equals("") || macAddress.equals("02:00:00:00:00:00")) {
								final String serialNumber = Build.SERIAL;
							
								if (!serialNumber.equals("")) {
									IMEI = serialNumber;
								} else {
									IMEI = Settings.Secure.getString(getApplicationContext().getContentResolver(),
							                  Settings.Secure.ANDROID_ID); 
								}
							}
							else {
								IMEI = macAddress;
							}
				        }
				    } catch (Exception e) {
			
				    }
					
					// Sent as "0.0" with the same voucherDeduct action as the plain deduction; the
					// task class decides how the reply is shown.
					new ProgressTaskVoucherNoOfDaysUsed(VoucherOptionActivity.this, 0).execute();
					
					
				} catch (Exception e) {
	
				}
				currentbtn.setEnabled(true);
			}
		
			// Offline activation, reachable only where cert_type 99 made its button visible.
			if(v.getId()==R.id.voucherOfflineActivation)
			{
				TextView tvVoucherResult = (TextView)findViewById(R.id.voucherScanResult);
				TextView tvStoreKey = (TextView)findViewById(R.id.store_key);
				TextView tvVoucherBalance = (TextView)findViewById(R.id.voucherBalance);
					
				Intent voucherOfflineActivationIntent = new Intent(VoucherOptionActivity.this, VoucherOfflineActivationActivity.class);
				voucherOfflineActivationIntent.putExtra("scan_result", tvVoucherResult.getText());
				voucherOfflineActivationIntent.putExtra("store_key", tvStoreKey.getText());
				// The currency extra is taken from the balance view, which for cert_type 99 was
				// set to the currency code in onCreate, for example "EUR".
				voucherOfflineActivationIntent.putExtra("currency", tvVoucherBalance.getText());
				startActivity(voucherOfflineActivationIntent);
			}

		} else {
			showToast(getResources().getString(R.string.internet_not_connected));
		}
	}
	
	/**
	 * Sends the value entered for a cert_type 91 voucher to oldvouchers with action
	 * UpdateOldVoucherValueYes, then reloads this screen on success.
	 */
	public class ProgressTaskUpdateOldVoucherValueYes extends AsyncTask<Void, Void, JSONObject> {
		private JSONObject apiresult;
		private Activity activity;
	 	private float deductAmount;
		private ProgressDialog dialog;

		public ProgressTaskUpdateOldVoucherValueYes(Activity activity, float deductAmount) {
			this.deductAmount = deductAmount;
			this.activity = activity;
			// The progress dialog is built when the task is created, from the activity held in
			// context, so it belongs to this window.
			dialog = new ProgressDialog(context, ProgressDialog.THEME_HOLO_LIGHT);
		}

		@Override
		protected void onPreExecute() {
			dialog.setCancelable(false);
			dialog.show();
			// setContentView runs after show, replacing the default progress layout with the
			// custom progressdialog layout; setCancelable(false) keeps the user from closing it
			// while the request runs.
			dialog.setContentView(R.layout.progressdialog);
		}

		@Override
		protected JSONObject doInBackground(Void... args) {
		    // Reads the voucher number and store key back from the views that onCreate filled.
		    TextView tvVoucherResult = (TextView)findViewById(R.id.voucherScanResult);
			TextView tvStoreKey = (TextView)findViewById(R.id.store_key);
			//Get the IMEI
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(VoucherOptionActivity.this);
			String IMEI = prefs.getString("imei_regenerated_hidden", "empty");
			//Try getting the IMEI
		    try {
		        // Same identifier order as in onCreate; here it runs inside doInBackground and the
		        // result goes into the imei parameter.
		        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		        String imeinumber = tm.getDeviceId();
		        if (imeinumber != null) {
		            IMEI = imeinumber;
		        }
		        else
		        {
					//Generate Mac Identifier
					WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
					WifiInfo wInfo = wifiManager.getConnectionInfo();
				
					String macAddress = wInfo.getMacAddress();
					if (macAddress.equals("02:00:00:00:00:00")) {
						List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
	
						StringBuilder res1 = new StringBuilder();
	
						for (NetworkInterface nif : all) {
							if (nif.getName().equalsIgnoreCase("wlan0")) {
								byte[] macBytes = nif.getHardwareAddress();
								if (macBytes == null) {
									continue;
								}
	
								for (byte b : macBytes) {
									res1.append(Integer.toHexString(b & 0xFF) + ":");
								}
							
								if (res1.length() > 0) {
									res1.deleteCharAt(res1.length() - 1);
								}
							
								macAddress = res1.toString();
								break;
							}							
						}
					}
	
					if (macAddress.equals("") || macAddress.equals("02:00:00:00:00:00")) {
						final String serialNumber = Build.SERIAL;
					
						if (!serialNumber.equals("")) {
							IMEI = serialNumber;
						} else {
							IMEI = Settings.Secure.getString(getApplicationContext().getContentResolver(),
					                  Settings.Secure.ANDROID_ID); 
						}
					}
					else {
						IMEI = macAddress;
					}
		        }
		    } catch (Exception e) {
	
		    }
		    
			//Get Store Code
            String store_code = prefs.getString("store_code", "NULL");
            
			//Now let's update the values
			List<NameValuePair> params = new ArrayList< NameValuePair >();
			params.add(new BasicNameValuePair("voucherNumber", tvVoucherResult.getText().toString()));
			// Float.toString gives the request text, for example 30f becomes "30.0" and 12.5f
			// becomes "12.5", always with a dot whatever the device locale.
			params.add(new BasicNameValuePair("voucherDeductAmount", Float.toString(deductAmount)));
			params.add(new BasicNameValuePair("store_key", tvStoreKey.getText().toString()));
			params.add(new BasicNameValuePair("store_code", store_code));
			// The action value is what tells this request apart from the No and Convert tasks,
			// which use the same endpoint and method.
			params.add(new BasicNameValuePair("action", "UpdateOldVoucherValueYes"));
            params.add(new BasicNameValuePair("imei", IMEI));
            params.add(new BasicNameValuePair("lang", Locale.getDefault().getLanguage().toString()));
   		  
			RESTapi restapi = new RESTapi();
			// PUT to oldvouchers/; the JSONObject returned here is passed to onPostExecute.
			apiresult = restapi.call("oldvouchers/", params, "PUT", VoucherOptionActivity.this);
			return apiresult;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			// The progress dialog is closed before any toast or restart.
			if (dialog.isShowing()) {
		        dialog.dismiss();
		    }
			try {
				// error "true" shows the server message and leaves the screen hidden. Any other
				// value reloads the screen; a reply without an error key throws JSONException,
				// which is only printed, so no reload happens.
				if (result.getString("error").toString().equals("true"))
				{
					showToast(result.getString("message").toString());
				}
				else
				{
				    TextView tvVoucherResult = (TextView)findViewById(R.id.voucherScanResult);
					TextView tvStoreKey = (TextView)findViewById(R.id.store_key);
					
					// The screen is reloaded by sending this activity's own intent again with the
					// same voucher number and store key and an empty scan_result_format; the new
					// instance queries the voucher again in onCreate while finish closes this one.
					Intent voucherIntent = getIntent();
					   voucherIntent.putExtra("scan_result", tvVoucherResult.getText());
					   voucherIntent.putExtra("scan_result_format", "");
					   voucherIntent.putExtra("storekey", tvStoreKey.getText());
					   finish();
					   startActivity(voucherIntent);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Reports that the old voucher keeps no value: same endpoint and method as the Yes task, with
	 * action UpdateOldVoucherValueNo.
	 */
	public class ProgressTaskUpdateOldVoucherValueNo extends AsyncTask<Void, Void, JSONObject> {
		private JSONObject apiresult;
		private Activity activity;
	 	private float deductAmount;
		private ProgressDialog dialog;

		public ProgressTaskUpdateOldVoucherValueNo(Activity activity, float deductAmount) {
			this.deductAmount = deductAmount;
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
		    TextView tvVoucherResult = (TextView)findViewById(R.id.voucherScanResult);
			TextView tvStoreKey = (TextView)findViewById(R.id.store_key);
			//Get the IMEI
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(VoucherOptionActivity.this);
			String IMEI = prefs.getString("imei_regenerated_hidden", "empty");
			//Try getting the IMEI
		    try {
		        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		        String imeinumber = tm.getDeviceId();
		        if (imeinumber != null) {
		            IMEI = imeinumber;
		        }
		        else
		        {
					//Generate Mac Identifier
					WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
					WifiInfo wInfo = wifiManager.getConnectionInfo();
				
					String macAddress = wInfo.getMacAddress();
					if (macAddress.equals("02:00:00:00:00:00")) {
						List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
	
						StringBuilder res1 = new StringBuilder();
	
						for (NetworkInterface nif : all) {
							if (nif.getName().equalsIgnoreCase("wlan0")) {
								byte[] macBytes = nif.getHardwareAddress();
								if (macBytes == null) {
									continue;
								}
	
								for (byte b : macBytes) {
									res1.append(Integer.toHexString(b & 0xFF) + ":");
								}
							
								if (res1.length() > 0) {
									res1.deleteCharAt(res1.length() - 1);
								}
							
								macAddress = res1.toString();
								break;
							}							
						}
					}
	
					if (macAddress.equals("") || macAddress.equals("02:00:00:00:00:00")) {
						final String serialNumber = Build.SERIAL;
					
						if (!serialNumber.equals("")) {
							IMEI = serialNumber;
						} else {
							IMEI = Settings.Secure.getString(getApplicationContext().getContentResolver(),
					                  Settings.Secure.ANDROID_ID); 
						}
					}
					else {
						IMEI = macAddress;
					}
		        }
		    } catch (Exception e) {
	
		    }
		    
			//Get Store Code
            String store_code = prefs.getString("store_code", "NULL");
            
			//Now let's update the values
			List<NameValuePair> params = new ArrayList< NameValuePair >();
			params.add(new BasicNameValuePair("voucherNumber", tvVoucherResult.getText().toString()));
			params.add(new BasicNameValuePair("store_key", tvStoreKey.getText().toString()));
			params.add(new BasicNameValuePair("store_code", store_code));
			// Unlike the Yes task, the request carries no voucherDeductAmount.
			params.add(new BasicNameValuePair("action", "UpdateOldVoucherValueNo"));
		    params.add(new BasicNameValuePair("imei", IMEI));
		    params.add(new BasicNameValuePair("lang", Locale.getDefault().getLanguage().toString()));
   		  
			RESTapi restapi = new RESTapi();
			apiresult = restapi.call("oldvouchers/", params, "PUT", VoucherOptionActivity.this);
			return apiresult;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			if (dialog.isShowing()) {
		        dialog.dismiss();
		    }
			try {
				// Same outcome handling as the Yes task: the server message on error, a reload of
				// this screen otherwise.
				if (result.getString("error").toString().equals("true"))
				{
					showToast(result.getString("message").toString());
				}
				else
				{
					TextView tvVoucherResult = (TextView)findViewById(R.id.voucherScanResult);
					TextView tvStoreKey = (TextView)findViewById(R.id.store_key);
					
					Intent voucherIntent = getIntent();
					   voucherIntent.putExtra("scan_result", tvVoucherResult.getText());
					   voucherIntent.putExtra("scan_result_format", "");
					   voucherIntent.putExtra("storekey", tvStoreKey.getText());
					   finish();
					   startActivity(voucherIntent);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Converts the old voucher to a newly scanned one by sending both numbers to oldvouchers with
	 * action ConvertOldVoucherOk.
	 */
	public class ProgressTaskConvertOldVoucherOk extends AsyncTask<Void, Void, JSONObject> {
		private JSONObject apiresult;
		private Activity activity;
		private String newVoucherNumber;
		private ProgressDialog dialog;

		/**
		 * newVoucherNumber is the SCAN_RESULT text delivered to onActivityResult.
		 */
		public ProgressTaskConvertOldVoucherOk(Activity activity, String newVoucherNumber) {
			this.newVoucherNumber = newVoucherNumber;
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
		    TextView tvVoucherResult = (TextView)findViewById(R.id.voucherScanResult);
			TextView tvStoreKey = (TextView)findViewById(R.id.store_key);
			//Get the IMEI
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(VoucherOptionActivity.this);
			String IMEI = prefs.getString("imei_regenerated_hidden", "empty");
			//Try getting the IMEI
		    try {
		        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		        String imeinumber = tm.getDeviceId();
		        if (imeinumber != null) {
		            IMEI = imeinumber;
		        }
		        else
		        {
					//Generate Mac Identifier
					WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
					WifiInfo wInfo = wifiManager.getConnectionInfo();
				
					String macAddress = wInfo.getMacAddress();
					if (macAddress.equals("02:00:00:00:00:00")) {
						List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
	
						StringBuilder res1 = new StringBuilder();
	
						for (NetworkInterface nif : all) {
							if (nif.getName().equalsIgnoreCase("wlan0")) {
								byte[] macBytes = nif.getHardwareAddress();
								if (macBytes == null) {
									continue;
								}
	
								for (byte b : macBytes) {
									res1.append(Integer.toHexString(b & 0xFF) + ":");
								}
							
								if (res1.length() > 0) {
									res1.deleteCharAt(res1.length() - 1);
								}
							
								macAddress = res1.toString();
								break;
							}							
						}
					}
	
					if (macAddress.equals("") || macAddress.equals("02:00:00:00:00:00")) {
						final String serialNumber = Build.SERIAL;
					
						if (!serialNumber.equals("")) {
							IMEI = serialNumber;
						} else {
							IMEI = Settings.Secure.getString(getApplicationContext().getContentResolver(),
					                  Settings.Secure.ANDROID_ID); 
						}
					}
					else {
						IMEI = macAddress;
					}
		        }
		    } catch (Exception e) {
	
		    }
		    
			//Get Store Code
            String store_code = prefs.getString("store_code", "NULL");
            
			//Now let's update the values
			List<NameValuePair> params = new ArrayList< NameValuePair >();
			params.add(new BasicNameValuePair("voucherNumber", tvVoucherResult.getText().toString()));
			// The current number still comes from the scan result view, the new one from the
			// scanner.
			params.add(new BasicNameValuePair("newVoucherNumber", newVoucherNumber));
			params.add(new BasicNameValuePair("store_key", tvStoreKey.getText().toString()));
			params.add(new BasicNameValuePair("store_code", store_code));
			params.add(new BasicNameValuePair("action", "ConvertOldVoucherOk"));
		    params.add(new BasicNameValuePair("imei", IMEI));
		    params.add(new BasicNameValuePair("lang", Locale.getDefault().getLanguage().toString()));
   		  
			RESTapi restapi = new RESTapi();
			// Same endpoint and method as the two update tasks; only the action and the extra
			// number differ.
			apiresult = restapi.call("oldvouchers/", params, "PUT", VoucherOptionActivity.this);
			return apiresult;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			if (dialog.isShowing()) {
		        dialog.dismiss();
		    }
			try {
				if (result.getString("error").toString().equals("true"))
				{
					showToast(result.getString("message").toString());
				}
				else
				{
				    TextView tvVoucherResult = (TextView)findViewById(R.id.voucherScanResult);
					TextView tvStoreKey = (TextView)findViewById(R.id.store_key);
					
					Intent voucherIntent = getIntent();
					   // Unlike the other reloads, scan_result is set to the new number, so the
					   // restarted screen looks up the converted voucher.
					   voucherIntent.putExtra("scan_result", newVoucherNumber);
					   voucherIntent.putExtra("scan_result_format", "");
					   voucherIntent.putExtra("storekey", tvStoreKey.getText());
					   finish();
					   startActivity(voucherIntent);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			super.onPostExecute(result);
		}
	}
	
	
	/**
	 * Deducts the full balance of a one-time voucher with action voucherDeduct on vouchers, then
	 * hides the one-time button and shows the new balance.
	 */
	public class ProgressTaskTicketDeduct extends AsyncTask<Void, Void, JSONObject> {
		private JSONObject apiresult;
		private Activity activity;
		private ProgressDialog dialog;
		private float deductAmount;

		public ProgressTaskTicketDeduct(Activity activity, float deductAmount) {
			this.deductAmount = deductAmount;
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
		    TextView tvVoucherResult = (TextView)findViewById(R.id.voucherScanResult);
			TextView tvStoreKey = (TextView)findViewById(R.id.store_key);
			//Get the IMEI
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(VoucherOptionActivity.this);
			String IMEI = prefs.getString("imei_regenerated_hidden", "empty");
			//Try getting the IMEI
		    try {
		        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		        String imeinumber = tm.getDeviceId();
		        if (imeinumber != null) {
		            IMEI = imeinumber;
		        }
		        else
		        {
					//Generate Mac Identifier
					WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
					WifiInfo wInfo = wifiManager.getConnectionInfo();
				
					String macAddress = wInfo.getMacAddress();
					if (macAddress.equals("02:00:00:00:00:00")) {
						List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
	
						StringBuilder res1 = new StringBuilder();
	
						for (NetworkInterface nif : all) {
							if (nif.getName().equalsIgnoreCase("wlan0")) {
								byte[] macBytes = nif.getHardwareAddress();
								if (macBytes == null) {
									continue;
								}
	
								for (byte b : macBytes) {
									res1.append(Integer.toHexString(b & 0xFF) + ":");
								}
							
								if (res1.length() > 0) {
									res1.deleteCharAt(res1.length() - 1);
								}
							
								macAddress = res1.toString();
								break;
							}							
						}
					}
	
					if (macAddress.equals("") || macAddress.equals("02:00:00:00:00:00")) {
						final String serialNumber = Build.SERIAL;
					
						if (!serialNumber.equals("")) {
							IMEI = serialNumber;
						} else {
							IMEI = Settings.Secure.getString(getApplicationContext().getContentResolver(),
					                  Settings.Secure.ANDROID_ID); 
						}
					}
					else {
						IMEI = macAddress;
					}
		        }
		    } catch (Exception e) {
	
		    }
		    
			//Get Store Code
            String store_code = prefs.getString("store_code", "NULL");
            
			//Now let's update the values
			List<NameValuePair> params = new ArrayList< NameValuePair >();
			// Parameters: store key, store code, action voucherDeduct, voucher number, the amount
			// as text, device identifier and language code.
			params.add(new BasicNameValuePair("store_key", (String) tvStoreKey.getText()));
			params.add(new BasicNameValuePair("store_code", store_code));
			params.add(new BasicNameValuePair("action", "voucherDeduct"));
			params.add(new BasicNameValuePair("voucherNumber", (String) tvVoucherResult.getText()));
			params.add(new BasicNameValuePair("voucherDeductAmount", Float.toString(deductAmount)));
		    params.add(new BasicNameValuePair("imei", IMEI));
		    params.add(new BasicNameValuePair("lang", Locale.getDefault().getLanguage().toString()));
   		  
			RESTapi restapi = new RESTapi();
			// PUT on vouchers with no number in the path; the number travels as the voucherNumber
			// parameter.
			apiresult = restapi.call("vouchers", params, "PUT", activity);
			return apiresult;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			if (dialog.isShowing()) {
		        dialog.dismiss();
		    }
			Button btn_used_one_time_voucher = (Button) findViewById(R.id.voucherOneTimeUsed);
			TextView tvVoucherBalance = (TextView)findViewById(R.id.voucherBalance);
			TextView tvVoucherBalanceHidden = (TextView)findViewById(R.id.voucherBalanceHidden);
			try {
				// The one-time button is hidden before the reply is read, so it disappears even
				// when the balance keys are missing.
				btn_used_one_time_voucher.setVisibility(View.GONE);
				NumberFormat formattedBalance = NumberFormat.getCurrencyInstance(Locale.getDefault());
				formattedBalance.setCurrency(Currency.getInstance(result.getString("currency").toString()));
				// The new balance is formatted as in onCreate; for balance "0" and currency "EUR"
				// a German device shows "0,00 €".
				tvVoucherBalance.setText(formattedBalance.format(new Float(result.getString("balance").toString()).doubleValue()));
				tvVoucherBalanceHidden.setText(result.getString("balance"));
				// The toast appears once currency and balance have been read; a missing key throws
				// before it and only the stack trace is printed.
				showToast(getResources().getString(R.string.voucher_is_used));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Deducts the amount confirmed in the deduct dialog, then refreshes both balance views so that
	 * a further deduction is checked against the new raw balance.
	 */
	public class ProgressTaskVoucherDeduct extends AsyncTask<Void, Void, JSONObject> {
		private JSONObject apiresult;
		private Activity activity;
		private ProgressDialog dialog;
		private float deductAmount;

		public ProgressTaskVoucherDeduct(Activity activity, float deductAmount) {
			this.deductAmount = deductAmount;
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
		    TextView tvVoucherResult = (TextView)findViewById(R.id.voucherScanResult);
			TextView tvStoreKey = (TextView)findViewById(R.id.store_key);
			//Get the IMEI
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(VoucherOptionActivity.this);
			String IMEI = prefs.getString("imei_regenerated_hidden", "empty");
			//Try getting the IMEI
		    try {
		        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		        String imeinumber = tm.getDeviceId();
		        if (imeinumber != null) {
		            IMEI = imeinumber;
		        }
		        else
		        {
					//Generate Mac Identifier
					WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
					WifiInfo wInfo = wifiManager.getConnectionInfo();
				
					String macAddress = wInfo.getMacAddress();
					if (macAddress.equals("02:00:00:00:00:00")) {
						List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
	
						StringBuilder res1 = new StringBuilder();
	
						for (NetworkInterface nif : all) {
							if (nif.getName().equalsIgnoreCase("wlan0")) {
								byte[] macBytes = nif.getHardwareAddress();
								if (macBytes == null) {
									continue;
								}
	
								for (byte b : macBytes) {
									res1.append(Integer.toHexString(b & 0xFF) + ":");
								}
							
								if (res1.length() > 0) {
									res1.deleteCharAt(res1.length() - 1);
								}
							
								macAddress = res1.toString();
								break;
							}							
						}
					}
	
					if (macAddress.equals("") || macAddress.equals("02:00:00:00:00:00")) {
						final String serialNumber = Build.SERIAL;
					
						if (!serialNumber.equals("")) {
							IMEI = serialNumber;
						} else {
							IMEI = Settings.Secure.getString(getApplicationContext().getContentResolver(),
					                  Settings.Secure.ANDROID_ID); 
						}
					}
					else {
						IMEI = macAddress;
					}
		        }
		    } catch (Exception e) {
	
		    }
		    
			//Get Store Code
            String store_code = prefs.getString("store_code", "NULL");
            
			//Now let's update the values
			List<NameValuePair> params = new ArrayList< NameValuePair >();
			params.add(new BasicNameValuePair("store_key", (String) tvStoreKey.getText()));
			params.add(new BasicNameValuePair("store_code", store_code));
			params.add(new BasicNameValuePair("action", "voucherDeduct"));
			params.add(new BasicNameValuePair("voucherNumber", (String) tvVoucherResult.getText()));
			// The confirmed amount, for example 12.5f sent as "12.5".
			params.add(new BasicNameValuePair("voucherDeductAmount", Float.toString(deductAmount)));
		    params.add(new BasicNameValuePair("imei", IMEI));
		    params.add(new BasicNameValuePair("lang", Locale.getDefault().getLanguage().toString()));
   		  
			RESTapi restapi = new RESTapi();
			apiresult = restapi.call("vouchers", params, "PUT", activity);
			return apiresult;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			if (dialog.isShowing()) {
		        dialog.dismiss();
		    }
			TextView tvVoucherBalance = (TextView)findViewById(R.id.voucherBalance);
			TextView tvVoucherBalanceHidden = (TextView)findViewById(R.id.voucherBalanceHidden);
			try {
				NumberFormat formattedBalance = NumberFormat.getCurrencyInstance(Locale.getDefault());
				formattedBalance.setCurrency(Currency.getInstance(result.getString("currency").toString()));
				// Both views change together: the formatted one for display and the hidden raw one
				// for the next range check.
				tvVoucherBalance.setText(formattedBalance.format(new Float(result.getString("balance").toString()).doubleValue()));
				tvVoucherBalanceHidden.setText(result.getString("balance"));
				showToast(getResources().getString(R.string.voucher_is_used));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Number-of-days task: a zero-amount voucherDeduct whose reply gives the balance to show and,
	 * through isValid, whether the voucher can still be used.
	 */
	public class ProgressTaskVoucherNoOfDaysUsed extends AsyncTask<Void, Void, JSONObject> {
		private JSONObject apiresult;
		private Activity activity;
		private ProgressDialog dialog;
		private float deductAmount;

		public ProgressTaskVoucherNoOfDaysUsed(Activity activity, float deductAmount) {
			this.deductAmount = deductAmount;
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
		    TextView tvVoucherResult = (TextView)findViewById(R.id.voucherScanResult);
			TextView tvStoreKey = (TextView)findViewById(R.id.store_key);
			//Get the IMEI
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(VoucherOptionActivity.this);
			String IMEI = prefs.getString("imei_regenerated_hidden", "empty");
			//Try getting the IMEI
		    try {
		        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		        String imeinumber = tm.getDeviceId();
		        if (imeinumber != null) {
		            IMEI = imeinumber;
		        }
		        else
		        {
					//Generate Mac Identifier
					WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
					WifiInfo wInfo = wifiManager.getConnectionInfo();
				
					String macAddress = wInfo.getMacAddress();
					if (macAddress.equals("02:00:00:00:00:00")) {
						List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
	
						StringBuilder res1 = new StringBuilder();
	
						for (NetworkInterface nif : all) {
							if (nif.getName().equalsIgnoreCase("wlan0")) {
								byte[] macBytes = nif.getHardwareAddress();
								if (macBytes == null) {
									continue;
								}
	
								for (byte b : macBytes) {
									res1.append(Integer.toHexString(b & 0xFF) + ":");
								}
							
								if (res1.length() > 0) {
									res1.deleteCharAt(res1.length() - 1);
								}
							
								macAddress = res1.toString();
								break;
							}							
						}
					}
	
					if (macAddress.equals("") || macAddress.equals("02:00:00:00:00:00")) {
						final String serialNumber = Build.SERIAL;
					
						if (!serialNumber.equals("")) {
							IMEI = serialNumber;
						} else {
							IMEI = Settings.Secure.getString(getApplicationContext().getContentResolver(),
					                  Settings.Secure.ANDROID_ID); 
						}
					}
					else {
						IMEI = macAddress;
					}
		        }
		    } catch (Exception e) {
	
		    }
		    
			//Get Store Code
            String store_code = prefs.getString("store_code", "NULL");
            
			//Now let's update the values
			List<NameValuePair> params = new ArrayList< NameValuePair >();
			params.add(new BasicNameValuePair("store_key", (String) tvStoreKey.getText()));
			params.add(new BasicNameValuePair("store_code", store_code));
			params.add(new BasicNameValuePair("action", "voucherDeduct"));
			params.add(new BasicNameValuePair("voucherNumber", (String) tvVoucherResult.getText()));
			params.add(new BasicNameValuePair("voucherDeductAmount", Float.toString(deductAmount)));
		    params.add(new BasicNameValuePair("imei", IMEI));
		    params.add(new BasicNameValuePair("lang", Locale.getDefault().getLanguage().toString()));
   		  
			RESTapi restapi = new RESTapi();
			apiresult = restapi.call("vouchers", params, "PUT", activity);
			return apiresult;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			if (dialog.isShowing()) {
		        dialog.dismiss();
		    }
			Button btn_used_no_of_days_voucher = (Button) findViewById(R.id.voucherNoOfDaysUsed);
			TextView tvVoucherBalance = (TextView)findViewById(R.id.voucherBalance);
			TextView tvVoucherBalanceHidden = (TextView)findViewById(R.id.voucherBalanceHidden);
			TextView tvVoucherValid = (TextView)findViewById(R.id.voucherValid);
			try {
				// Shown as the raw server string, matching how onCreate shows cert_type 5.
				tvVoucherBalance.setText(result.getString("balance").toString());
				tvVoucherBalanceHidden.setText(result.getString("balance"));
				
				// Without an isValid key only the balance changes. "OK" means the voucher can
				// still be used and a toast confirms it; any other text hides the button and shows
				// the reason in red.
				if(result.has("isValid"))
				{
					if(result.getString("isValid").toString().equals("OK"))
					{
						showToast(getResources().getString(R.string.voucher_is_used));
					} else {
						btn_used_no_of_days_voucher.setVisibility(View.GONE);
						tvVoucherValid.setText(Html.fromHtml(result.getString("isValid")));
						tvVoucherValid.setTextColor(Color.RED);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Number-of-scans task: the same zero-amount request as the days task, with its own handling
	 * of the reply.
	 */
	public class ProgressTaskVoucherNoOfScanUsed extends AsyncTask<Void, Void, JSONObject> {
		private JSONObject apiresult;
		private Activity activity;
		private ProgressDialog dialog;
		private float deductAmount;

		public ProgressTaskVoucherNoOfScanUsed(Activity activity, float deductAmount) {
			this.deductAmount = deductAmount;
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
		    TextView tvVoucherResult = (TextView)findViewById(R.id.voucherScanResult);
			TextView tvStoreKey = (TextView)findViewById(R.id.store_key);
			//Get the IMEI
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(VoucherOptionActivity.this);
			String IMEI = prefs.getString("imei_regenerated_hidden", "empty");
			//Try getting the IMEI
		    try {
		        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		        String imeinumber = tm.getDeviceId();
		        if (imeinumber != null) {
		            IMEI = imeinumber;
		        }
		        else
		        {
					//Generate Mac Identifier
					WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
					WifiInfo wInfo = wifiManager.getConnectionInfo();
				
					String macAddress = wInfo.getMacAddress();
					if (macAddress.equals("02:00:00:00:00:00")) {
						List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
	
						StringBuilder res1 = new StringBuilder();
	
						for (NetworkInterface nif : all) {
							if (nif.getName().equalsIgnoreCase("wlan0")) {
								byte[] macBytes = nif.getHardwareAddress();
								if (macBytes == null) {
									continue;
								}
	
								for (byte b : macBytes) {
									res1.append(Integer.toHexString(b & 0xFF) + ":");
								}
							
								if (res1.length() > 0) {
									res1.deleteCharAt(res1.length() - 1);
								}
							
								macAddress = res1.toString();
								break;
							}							
						}
					}
	
					if (macAddress.equals("") || macAddress.equals("02:00:00:00:00:00")) {
						final String serialNumber = Build.SERIAL;
					
						if (!serialNumber.equals("")) {
							IMEI = serialNumber;
						} else {
							IMEI = Settings.Secure.getString(getApplicationContext().getContentResolver(),
					                  Settings.Secure.ANDROID_ID); 
						}
					}
					else {
						IMEI = macAddress;
					}
		        }
		    } catch (Exception e) {
	
		    }
		    
			//Get Store Code
            String store_code = prefs.getString("store_code", "NULL");
            
			//Now let's update the values
			List<NameValuePair> params = new ArrayList< NameValuePair >();
			params.add(new BasicNameValuePair("store_key", (String) tvStoreKey.getText()));
			params.add(new BasicNameValuePair("store_code", store_code));
			params.add(new BasicNameValuePair("action", "voucherDeduct"));
			params.add(new BasicNameValuePair("voucherNumber", (String) tvVoucherResult.getText()));
			params.add(new BasicNameValuePair("voucherDeductAmount", Float.toString(deductAmount)));
		    params.add(new BasicNameValuePair("imei", IMEI));
		    params.add(new BasicNameValuePair("lang", Locale.getDefault().getLanguage().toString()));
   		  
			RESTapi restapi = new RESTapi();
			apiresult = restapi.call("vouchers", params, "PUT", activity);
			return apiresult;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			if (dialog.isShowing()) {
		        dialog.dismiss();
		    }
			Button btn_used_no_of_scan_voucher = (Button) findViewById(R.id.voucherNoOfScanUsed);
			TextView tvVoucherBalance = (TextView)findViewById(R.id.voucherBalance);
			TextView tvVoucherBalanceHidden = (TextView)findViewById(R.id.voucherBalanceHidden);
			TextView tvVoucherValid = (TextView)findViewById(R.id.voucherValid);
			Button btn_history_voucher = (Button)findViewById(R.id.voucherHistory);
			try {
				// Raw balance, as onCreate shows it for cert_type 4.
				tvVoucherBalance.setText(result.getString("balance").toString());
				tvVoucherBalanceHidden.setText(result.getString("balance"));
				
				if(result.has("isValid"))
				{
					if(result.getString("isValid").toString().equals("OK"))
					{
						showToast(getResources().getString(R.string.voucher_is_used));
					} else {
						// Unlike the days task, a status other than "OK" also hides the history
						// button.
						btn_used_no_of_scan_voucher.setVisibility(View.GONE);
						btn_history_voucher.setVisibility(View.GONE);
						tvVoucherValid.setText(Html.fromHtml(result.getString("isValid")));
						tvVoucherValid.setTextColor(Color.RED);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Season task: zero-amount voucherDeduct whose reply balance is shown as currency.
	 */
	public class ProgressTaskVoucherSeasonUsed extends AsyncTask<Void, Void, JSONObject> {
		private JSONObject apiresult;
		private Activity activity;
		private ProgressDialog dialog;
		private float deductAmount;

		public ProgressTaskVoucherSeasonUsed(Activity activity, float deductAmount) {
			this.deductAmount = deductAmount;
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
		    TextView tvVoucherResult = (TextView)findViewById(R.id.voucherScanResult);
			TextView tvStoreKey = (TextView)findViewById(R.id.store_key);
			//Get the IMEI
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(VoucherOptionActivity.this);
			String IMEI = prefs.getString("imei_regenerated_hidden", "empty");
			//Try getting the IMEI
		    try {
		        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		        String imeinumber = tm.getDeviceId();
		        if (imeinumber != null) {
		            IMEI = imeinumber;
		        }
		        else
		        {
					//Generate Mac Identifier
					WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
					WifiInfo wInfo = wifiManager.getConnectionInfo();
				
					String macAddress = wInfo.getMacAddress();
					if (macAddress.equals("02:00:00:00:00:00")) {
						List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
	
						StringBuilder res1 = new StringBuilder();
	
						for (NetworkInterface nif : all) {
							if (nif.getName().equalsIgnoreCase("wlan0")) {
								byte[] macBytes = nif.getHardwareAddress();
								if (macBytes == null) {
									continue;
								}
	
								for (byte b : macBytes) {
									res1.append(Integer.toHexString(b & 0xFF) + ":");
								}
							
								if (res1.length() > 0) {
									res1.deleteCharAt(res1.length() - 1);
								}
							
								macAddress = res1.toString();
								break;
							}							
						}
					}
	
					if (macAddress.equals("") || macAddress.equals("02:00:00:00:00:00")) {
						final String serialNumber = Build.SERIAL;
					
						if (!serialNumber.equals("")) {
							IMEI = serialNumber;
						} else {
							IMEI = Settings.Secure.getString(getApplicationContext().getContentResolver(),
					                  Settings.Secure.ANDROID_ID); 
						}
					}
					else {
						IMEI = macAddress;
					}
		        }
		    } catch (Exception e) {
	
		    }
		    
			//Get Store Code
            String store_code = prefs.getString("store_code", "NULL");
            
			//Now let's update the values
			List<NameValuePair> params = new ArrayList< NameValuePair >();
			params.add(new BasicNameValuePair("store_key", (String) tvStoreKey.getText()));
			params.add(new BasicNameValuePair("store_code", store_code));
			params.add(new BasicNameValuePair("action", "voucherDeduct"));
			params.add(new BasicNameValuePair("voucherNumber", (String) tvVoucherResult.getText()));
			// With amount 0 this is sent as "0.0".
			params.add(new BasicNameValuePair("voucherDeductAmount", Float.toString(deductAmount)));
		    params.add(new BasicNameValuePair("imei", IMEI));
		    params.add(new BasicNameValuePair("lang", Locale.getDefault().getLanguage().toString()));
   		  
			RESTapi restapi = new RESTapi();
			apiresult = restapi.call("vouchers", params, "PUT", activity);
			return apiresult;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			if (dialog.isShowing()) {
		        dialog.dismiss();
		    }
			Button btn_used_no_of_scan_voucher = (Button) findViewById(R.id.voucherNoOfScanUsed);
			TextView tvVoucherBalance = (TextView)findViewById(R.id.voucherBalance);
			TextView tvVoucherBalanceHidden = (TextView)findViewById(R.id.voucherBalanceHidden);
			try {
				// Hides the button with id voucherNoOfScanUsed, then shows the reply balance
				// formatted as currency and stores the raw value.
				btn_used_no_of_scan_voucher.setVisibility(View.GONE);
				NumberFormat formattedBalance = NumberFormat.getCurrencyInstance(Locale.getDefault());
				formattedBalance.setCurrency(Currency.getInstance(result.getString("currency").toString()));
				tvVoucherBalance.setText(formattedBalance.format(new Float(result.getString("balance").toString()).doubleValue()));
				tvVoucherBalanceHidden.setText(result.getString("balance"));
				showToast(getResources().getString(R.string.voucher_is_used));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Builds a custom toast from the custom_toast layout each time it is called; the root view
	 * found by id in this activity only supplies layout parameters for inflating.
	 */
	public void showToast(String showToastText)
	{
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.custom_toast,
		                               (ViewGroup) findViewById(R.id.toast_custom_layout_root));
		
		TextView text = (TextView) layout.findViewById(R.id.toast_custom_layout_textview);
		text.setText(showToastText);

		Toast toast = new Toast(getApplicationContext());
		// Shown at the bottom of the screen, raised by 100 pixels, for the long duration.
		toast.setGravity(Gravity.BOTTOM, 0, 100);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(layout);
		toast.show();
	}

	/** Check if network is on */
	public final boolean isInternetOn() {
		// Both flags start false; an exception during the lookup leaves them false, so the method
		// then reports no connection.
		boolean haveConnectedWifi = false;
		boolean haveConnectedMobile = false;
		try {
			ConnectivityManager cm = (ConnectivityManager) getSystemService( Context.CONNECTIVITY_SERVICE );
			// Checks every network the ConnectivityManager reports, not only the active one.
			NetworkInfo[] netInfo = cm.getAllNetworkInfo();
			for (NetworkInfo ni : netInfo) {
				// Only the type names WIFI and MOBILE count, compared case-insensitively; a
				// connected network of another type, such as Ethernet, does not make the result
				// true.
				if (ni.getTypeName().equalsIgnoreCase("WIFI"))
					if (ni.isConnected())
						haveConnectedWifi = true;
				if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
					if (ni.isConnected())
						haveConnectedMobile = true;
			}
		} catch (Exception e) {}
		// True when at least one Wi-Fi or mobile network is connected.
		return haveConnectedWifi || haveConnectedMobile;
	}
}
