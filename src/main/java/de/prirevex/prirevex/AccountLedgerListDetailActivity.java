/*
 * Shows one account-ledger entry passed in through Intent extras and offers actions on it: lock
 * the ledger, email it, or open the sold or redeemed voucher lists. onCreate starts
 * ProgressTaskAccountLedgerDetail, which fills the views and sets store_key and ledgerId from the
 * extras on the UI thread. The button handlers read those two fields, so they work only after that
 * step has run. Lock and email build a shared parameter list that includes a device identifier.
 * They then run ProgressTaskLockLedger or ProgressTaskSendEmail, which POST through RESTapi and
 * show the server's message as a toast. After a lock, the activity reopens the ledger list three
 * seconds later.
 */
package de.prirevex.prirevex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;

import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class AccountLedgerListDetailActivity extends SherlockActivity {
	
	/**
	 * Kept as a field so the inner tasks can build their ProgressDialog from the activity context.
	 */
	final Context context = this;

	private ListActivity parentActivity;
	
	/**
	 * Copied from Integer extras; 1 shows the matching total button, and showHideLockBtn 0 means
	 * the ledger is already closed.
	 */
	int showTotalSoldBtn, showTotalRedeemedBtn, showHideLockBtn;
	
	private Button btn_total_sold, btn_total_redeemed, btn_lock, btn_send_email;
	
	/**
	 * Set from the extras inside the detail task's UI runnable; until then both are null, and
	 * every request and voucher intent sends them as they are.
	 */
	private String store_key, ledgerId;
	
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
		Window window = getWindow();
		// Keeps the display awake while this screen is in the foreground.
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_account_ledger_list_detail);
		getSupportActionBar().setTitle(Html.fromHtml("<font color='#39B6DB'><strong>"+getResources().getString(R.string.account_ledger_detail)+"</strong></font>"));
		// Starts filling the views from the extras; the progress dialog stays up until the task's
		// onPostExecute.
		new ProgressTaskAccountLedgerDetail(this).execute();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}
	
	// Button listener
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The identifier is worked out only when a network is connected; otherwise the user
			// gets a toast and no request is sent.
			if (isInternetOn() == true) {
				
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AccountLedgerListDetailActivity.this);

				// Starts from the stored fallback identifier, which stays in place if any later
				// lookup throws, because the catch below is empty.
				String IMEI = prefs.getString("imei_regenerated_hidden", "empty");
				try {
					
					// Tries sources in order: the telephony device id, then the WiFi MAC, then the
					// wlan0 interface address, then Build.SERIAL, and finally ANDROID_ID.
					TelephonyManager tm = (TelephonyManager) getSystemService(AccountLedgerListDetailActivity.this.TELEPHONY_SERVICE);
					// get device imei, for devices with an active SIM
					if (tm.getDeviceId() != null) {
						IMEI = tm.getDeviceId();
					}
					// get device WIFI MacAddress, for WiFi only devices
					else {
						// Get WifiManager
						WifiManager wifiManager = (WifiManager) getSystemService(AccountLedgerListDetailActivity.this.WIFI_SERVICE);
					    // Get WiFi status
					    WifiInfo wInfo = wifiManager.getConnectionInfo();
					    String macAddress = wInfo.getMacAddress();
					    // When the WiFi manager reports this fixed address, the code reads the
					    // hardware address of the interface named wlan0 instead.
					    if (macAddress.equals("02:00:00:00:00:00")) {
					    	
						    List<NetworkInterface> all = Collections.list(NetworkInterface
									.getNetworkInterfaces());
					        for (NetworkInterface nif : all) {
					        	
					            if (!nif.getName().equalsIgnoreCase("wlan0"))
					                continue;
					 
					            byte[] macBytes = nif.getHardwareAddress();
					            if (macBytes == null) {
					                continue;
					            }
					 
					            StringBuilder res1 = new StringBuilder();
					            // Masking with 0xFF turns a negative byte into 0 to 255 before hex
					            // formatting, with no zero padding; bytes 0x0A and 0xFF become
					            // "a:" and "ff:".
					            for (byte b : macBytes) {
					                res1.append(Integer.toHexString(b & 0xFF) + ":");
					            }
					 
					            // Drops the trailing colon, so the example above ends as "a:ff".
					            if (res1.length() > 0) {
					                res1.deleteCharAt(res1.length() - 1);
					            }
					            macAddress = res1.toString();
					 
					              break;
					        }
					    }
					    // An empty address, or the fixed one still in place, falls back to the
					    // serial number; if the serial is empty, ANDROID_ID is used.
					    if (macAddress.equals("") || macAddress.equals("02:00:00:00:00:00")){
					    	String mDeviceSerial = Build.SERIAL;
					    	if (mDeviceSerial.equals("") == false){
					    		IMEI = mDeviceSerial;
					    	}else{
					    		String androidId = Settings.Secure.getString(getApplicationContext().getContentResolver(), 
					    				android.provider.Settings.Secure.ANDROID_ID);
					    		IMEI = androidId;
					    	}
					    }else{
						    IMEI = macAddress;
					    }
					}
				} catch (Exception e) {
					
				}

				// These four parameters go to both the lock and the email request; lang is the
				// locale's language code, such as "de".
				String store_code = prefs.getString("store_code", "NULL");
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("store_key", store_key));
				params.add(new BasicNameValuePair("store_code", store_code));
				params.add(new BasicNameValuePair("imei", IMEI));
				params.add(new BasicNameValuePair("lang", Locale.getDefault().getLanguage().toString()));

				switch (v.getId()) {
				
				// lock ledger button is pressed, send API call to lock ledger
				case R.id.lockBtn:
					// The buttons are given null listeners here and replaced after show(), so a
					// tap on Yes does not close the dialog by itself; each replacement listener
					// cancels it explicitly.
					AlertDialog close_ledger_alert = new AlertDialog.Builder(AccountLedgerListDetailActivity.this)
				    .setTitle(R.string.account_ledger_lock)
				    .setMessage(R.string.close_ledger_alert_message)
				    .setNegativeButton(R.string.no_txt, null)
				    .setPositiveButton(R.string.yes_txt, null)
				    .create();
				
					close_ledger_alert.show();
					// getButton is called after show(), since the dialog's buttons are only
					// available once it has been shown.
					close_ledger_alert.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							close_ledger_alert.cancel();
							new ProgressTaskLockLedger(AccountLedgerListDetailActivity.this, params).execute();
						}
					});
				
					close_ledger_alert.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							close_ledger_alert.cancel();
						}
					});
					break;

				// send email ledger button is pressed, send API call to email ledger
				case R.id.sendEmailBtn:
					// Email needs no confirmation and posts straight away with the same
					// parameters.
					new ProgressTaskSendEmail(AccountLedgerListDetailActivity.this, params).execute();
					break;
					
				}
			} else {
				showToast(getResources().getString(R.string.internet_not_connected));
			}
		}
	};
	
	/**
	 * Opens the voucher detail screen with transactionType "sale"; showRedeemedVoucherTransactions
	 * below differs only in passing "redeem".
	 */
	public void showSoldVoucherTransactions(View v) {
		
		if (isInternetOn() == true) {
			Intent ledgerListItemIntent = new Intent(this, AccountLedgerListVoucherDetailActivity.class);
			ledgerListItemIntent.putExtra("store_key", store_key);
			ledgerListItemIntent.putExtra("ledgerId", ledgerId);
			ledgerListItemIntent.putExtra("transactionType", "sale");
			startActivity(ledgerListItemIntent);
		} else {
			showToast(getResources().getString(R.string.internet_not_connected));
		}
	}
	
	/**
	 * The same connectivity check and extras as the sold list, for redeemed vouchers.
	 */
	public void showRedeemedVoucherTransactions(View v) {
		
		if (isInternetOn() == true) {
			Intent ledgerListItemIntent = new Intent(this, AccountLedgerListVoucherDetailActivity.class);
			ledgerListItemIntent.putExtra("store_key", store_key);
			ledgerListItemIntent.putExtra("ledgerId", ledgerId);
			ledgerListItemIntent.putExtra("transactionType", "redeem");
			startActivity(ledgerListItemIntent);
		} else {
			showToast(getResources().getString(R.string.internet_not_connected));
		}
	}
	
	/**
	 * Every menu item, including the home-as-up arrow, acts as Back.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	   
		onBackPressed();

	    return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Posted with a delay after a lock, so the toast is visible before the ledger list opens again
	 * for the same store_key.
	 */
	private Runnable updateLedgerList = new Runnable() {
		
		// on close ledger, refresh ledger list
		public void run() {
			Intent accountLedgerListIntent = new Intent(AccountLedgerListDetailActivity.this, AccountLedgerListActivity.class);
			accountLedgerListIntent.putExtra("store_key", store_key);
			startActivity(accountLedgerListIntent);
		}
	};

	/**
	 * Its background step only posts a Runnable to the UI thread and returns null; all view
	 * lookups and extra reads happen on the main thread.
	 */
	public class ProgressTaskAccountLedgerDetail extends AsyncTask<Void, Void, String[]> {
		
		private Activity activity;
		private ProgressDialog dialog = new ProgressDialog(AccountLedgerListDetailActivity.this.context, ProgressDialog.THEME_HOLO_LIGHT);

		public ProgressTaskAccountLedgerDetail(Activity ownerActivity) {
			activity = ownerActivity;
		}
		
		/**
		 * The dialog cannot be cancelled and uses the progressdialog layout, which is set after
		 * show().
		 */
		protected void onPreExecute() {
			this.dialog.setCancelable(false);
	        this.dialog.show();
	        this.dialog.setContentView(R.layout.progressdialog); 
		}

		/**
		 * The views are set on the main thread, through runOnUiThread. The three flags must be
		 * present as Integer extras or unboxing throws.
		 */
		protected String[] doInBackground(Void... args) {
			// The click listener is attached here, so the lock and email buttons do nothing until
			// this Runnable has run.
			runOnUiThread(new Runnable() {
				public void run() {
					btn_lock = (Button) findViewById(R.id.lockBtn);
					btn_send_email = (Button) findViewById(R.id.sendEmailBtn);
					btn_lock.setOnClickListener(onClickListener);
					btn_send_email.setOnClickListener(onClickListener);
			
					Bundle extras = getIntent().getExtras();
			
					showHideLockBtn = (Integer)extras.get("showHideLockBtn");
			
					// With 0 the lock row is hidden and the email and voucher rows are shown; any
					// other value does the reverse.
					if (showHideLockBtn == 0) {
						TableRow lockBtnRow = (TableRow) findViewById(R.id.lockBtnRow);
						TableRow sendEmailBtnRow = (TableRow) findViewById(R.id.sendEmailBtnRow);
						TableRow voucherBtnRow = (TableRow) findViewById(R.id.voucherBtns);
						lockBtnRow.setVisibility(View.GONE);
						sendEmailBtnRow.setVisibility(View.VISIBLE);
						voucherBtnRow.setVisibility(View.VISIBLE);
					} else {
						TableRow lockBtnRow = (TableRow) findViewById(R.id.lockBtnRow);
						TableRow sendEmailBtnRow = (TableRow) findViewById(R.id.sendEmailBtnRow);
						TableRow voucherBtnRow = (TableRow) findViewById(R.id.voucherBtns);
						lockBtnRow.setVisibility(View.VISIBLE);
						sendEmailBtnRow.setVisibility(View.GONE);
						voucherBtnRow.setVisibility(View.GONE);
					}
			
					showTotalSoldBtn = (Integer)extras.get("showTotalSoldBtn");
			
					btn_total_sold = (Button) findViewById(R.id.totalSoldBtn);
					if (showTotalSoldBtn == 1) {				
						btn_total_sold.setVisibility(View.VISIBLE);
					} else {
						btn_total_sold.setVisibility(View.GONE);
					}
			
					showTotalRedeemedBtn = (Integer)extras.get("showTotalRedeemedBtn");
			
					btn_total_redeemed = (Button) findViewById(R.id.totalRedeemedBtn);
					if (showTotalRedeemedBtn == 1) {
						btn_total_redeemed.setVisibility(View.VISIBLE);
					} else {
						btn_total_redeemed.setVisibility(View.GONE);
					}
			
					// When only one of the two total buttons is visible, it is given full width
					// and zero margins so it fills the row alone.
					if (showTotalSoldBtn == 1 && showTotalRedeemedBtn != 1) {
						LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
						btnParams.setMargins(0, 0, 0, 0);
						btn_total_sold.setLayoutParams(btnParams);
					}
			
					if (showTotalRedeemedBtn == 1 && showTotalSoldBtn != 1) {
						LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
						btnParams.setMargins(0, 0, 0, 0);
						btn_total_redeemed.setLayoutParams(btnParams);
					}
			
					// Extras with these keys that are missing or not Strings give null or a
					// ClassCastException at these casts.
					store_key = (String)extras.get("store_key");
			
					ledgerId = (String)extras.get("ledgerId");
			
					String selectedItemFrom = (String)extras.get("selectedItemFrom");
			
					String selectedItemTo = (String)extras.get("selectedItemTo");
			
					String selectedItemTotalSold = (String)extras.get("selectedItemTotalSold");
			
					String selectedItemTotalSoldFormatted = (String)extras.get("selectedItemTotalSoldFormatted");
			
					String selectedItemTotalRedeemed = (String)extras.get("selectedItemTotalRedeemed");
			
					String selectedItemTotalRedeemedFormatted = (String)extras.get("selectedItemTotalRedeemedFormatted");

					String selectedItemTotalQtySold = (String)extras.get("selectedItemTotalQtySold");
			
					String selectedItemTotalQtyRedeemed = (String)extras.get("selectedItemTotalQtyRedeemed");
			
					TextView fromTextView = (TextView) findViewById(R.id.accountLedgerListDetailFrom);
					fromTextView.setText(selectedItemFrom);
			
					TextView toTextView = (TextView) findViewById(R.id.accountLedgerListDetailTo);
					toTextView.setText(selectedItemTo);

					TextView totalSoldTextView = (TextView) findViewById(R.id.accountLedgerListDetailTotalSold);
					// The Total Sold and Total Redeemed views show the formatted extras; the
					// unformatted totals are read but not displayed.
					totalSoldTextView.setText(selectedItemTotalSoldFormatted);
			
					TextView totalRedeemedTextView = (TextView) findViewById(R.id.accountLedgerListDetailTotalRedeemed);
					totalRedeemedTextView.setText(selectedItemTotalRedeemedFormatted);
			
					TextView totalQtySoldTextView = (TextView) findViewById(R.id.accountLedgerListDetailTotalQtySold);
					totalQtySoldTextView.setText(selectedItemTotalQtySold);
			
					TextView totalQtyRedeemedTextView = (TextView) findViewById(R.id.accountLedgerListDetailTotalQtyRedeemed);
					totalQtyRedeemedTextView.setText(selectedItemTotalQtyRedeemed);
				}
			});

			return null;
		}

		/**
		 * Closes the progress dialog only while it is still showing.
		 */
		protected void onPostExecute(final String[] result) {

	        if (this.dialog.isShowing()) {
	            this.dialog.dismiss();
	        }
	        
	        super.onPostExecute(result);
		}
	}
	
	/**
	 * Sends the lock request and then schedules the ledger list refresh.
	 */
	public class ProgressTaskLockLedger extends AsyncTask<Void, Void, String[]> {

		private Activity activity;
		private ProgressDialog dialog = new ProgressDialog(AccountLedgerListDetailActivity.this.context, ProgressDialog.THEME_HOLO_LIGHT);
		private List<NameValuePair> params;
		private JSONObject jsonresult;

		public ProgressTaskLockLedger(Activity ownerActivity, List params) {
			activity = ownerActivity;
			this.params = params;
		}
		
		protected void onPreExecute() {
			this.dialog.setCancelable(false);
	        this.dialog.show();
	        this.dialog.setContentView(R.layout.progressdialog); 
		}

		protected String[] doInBackground(Void... args) {
			RESTapi restapi = new RESTapi();
			// Runs on the background thread and POSTs the shared parameters to the "ledgers"
			// endpoint; the JSON reply is kept for onPostExecute.
			jsonresult = restapi.call("ledgers", params, "POST", activity);
			return null;
		}

		protected void onPostExecute(final String[] result) {
			try {
				showToast(jsonresult.get("message").toString());
				// The refresh is scheduled only after the message is read; a reply without
				// "message" jumps to the catch, so no refresh follows.
				Handler handlerUpdateLedgerList = new Handler();
				handlerUpdateLedgerList.postDelayed(updateLedgerList, 3000);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
	        if (this.dialog.isShowing()) {
	            this.dialog.dismiss();
	        }
	        
	        super.onPostExecute(result);
		}
	} 
	
	/**
	 * Emails the ledger; on success it only shows the server's message and does not refresh the
	 * list.
	 */
	public class ProgressTaskSendEmail extends AsyncTask<Void, Void, String[]> {

		private Activity activity;
		private ProgressDialog dialog = new ProgressDialog(AccountLedgerListDetailActivity.this.context, ProgressDialog.THEME_HOLO_LIGHT);
		private List<NameValuePair> params;
		private JSONObject jsonresult;

		public ProgressTaskSendEmail(Activity ownerActivity, List params) {
			activity = ownerActivity;
			this.params = params;
		}
		
		protected void onPreExecute() {
			this.dialog.setCancelable(false);
	        this.dialog.show();
	        this.dialog.setContentView(R.layout.progressdialog); 
		}

		protected String[] doInBackground(Void... args) {
			RESTapi restapi = new RESTapi();
			// The path embeds the ledger id; for ledgerId "42" it is "ledgers/42/send".
			jsonresult = restapi.call("ledgers/"+ledgerId+"/send", params, "POST", activity);
			return null;
		}

		protected void onPostExecute(final String[] result) {
			try {
				showToast(jsonresult.get("message").toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}

	        if (this.dialog.isShowing()) {
	            this.dialog.dismiss();
	        }
	        
	        super.onPostExecute(result);
		}
	}
	
    /**
     * Inflates the custom_toast layout and shows the text for the long duration, 100 px above the
     * bottom edge.
     */
    public void showToast(String showToastText) {
  	    LayoutInflater inflater = getLayoutInflater();
  		View layout = inflater.inflate(R.layout.custom_toast,
  		  (ViewGroup) findViewById(R.id.toast_custom_layout_root));

  		TextView text = (TextView) layout.findViewById(R.id.toast_custom_layout_textview);
  		text.setText(showToastText);

  		Toast toast = new Toast(getApplicationContext());
  		// The Toast is built on the application context and takes the custom view instead of the
  		// default text.
  		toast.setGravity(Gravity.BOTTOM, 0, 100);
  		toast.setDuration(Toast.LENGTH_LONG);
  		toast.setView(layout);
  		toast.show();
    }
    
	// check if we have internet connection
	public final boolean isInternetOn() {

		boolean haveConnectedWifi = false;
		boolean haveConnectedMobile = false;

		try {
			ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

			NetworkInfo[] netInfo = cm.getAllNetworkInfo();

			// Walks every network the system reports and sets a flag once a WIFI or MOBILE entry
			// is connected; other types are ignored.
			for (NetworkInfo ni : netInfo) {
				if (ni.getTypeName().equalsIgnoreCase("WIFI"))
					if (ni.isConnected())
						haveConnectedWifi = true;
				if (ni.getTypeName().equalsIgnoreCase("MOBILE")) {
					if (ni.isConnected())
						haveConnectedMobile = true;
				}
			}
		} catch (Exception e) {
		}

		// Returns true if either flag is set; if the lookup throws, any flag set so far still
		// counts, so with none set the result is false.
		if (haveConnectedWifi == true || haveConnectedMobile == true) {
			return true;
		}
		return false;
	}
}
