/*
 * Runs a store app's home screen. onResume reads the stored store key and shows either the scan
 * and manual-entry buttons or a prompt that leads to settings or registration; on first run, or
 * while no till is confirmed, it also starts a background device lookup. Three AsyncTask inner
 * classes each work out a device identifier, send it with the store key, store code and language
 * through RESTapi, and write flags into the default SharedPreferences. The other tasks and
 * onResume read those flags back, chiefly firstTime, till_updated, isMultiTillOutlet,
 * sendAccountLedgerRequest and showAccountLedgerBtn. Scanned and typed codes both lead to
 * VoucherOptionActivity, and a successful exit resets the flags so the till check runs again on
 * the next launch.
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
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.MenuItem.OnMenuItemClickListener;
import com.google.analytics.tracking.android.EasyTracker;

import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps only the progress dialog and a context reference as fields. Every handler rereads the
 * default SharedPreferences instead of caching values, so a flag written by one task is seen by
 * the next handler that runs.
 */
public class MainActivity extends SherlockActivity 
{ 
	/**
	 * This dialog is shared between the manual entry flow and onResume, which dismisses it.
	 */
	ProgressDialog progress_dialog;
	
	/**
	 * Lets the anonymous listeners and inner task classes use the activity as a Context when they
	 * build their ProgressDialogs. It is the same object as MainActivity.this.
	 */
	final Context context = this;
	
	@Override
	public void onStart()
	{
		super.onStart();
		// Reports the start to Google Analytics' EasyTracker. It is paired with activityStop in
		// onStop, so tracking follows the activity's visible lifetime.
		EasyTracker.getInstance(this).activityStart(this);
	}
	@Override
	public void onStop()
	{
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}
	
	@Override
	protected void onResume() 
	{		
		super.onResume();
		
		// Makes the layout visible again after the manual-entry OK handler hid it, so coming back
		// from VoucherOptionActivity shows the screen again.
		RelativeLayout activity_main_layout = (RelativeLayout)findViewById(R.id.activity_main_layout);
		activity_main_layout.setVisibility(View.VISIBLE);
		// The dialog is dismissed, as a later manual entry shows a new one in its place.
		if(progress_dialog != null)
			progress_dialog.dismiss();
		
		Button btn_scan = (Button)findViewById(R.id.scan_button);
		Button btn_manual = (Button)findViewById(R.id.manual_button);
		View info_is_already = findViewById(R.id.info_is_already);
		
		
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		// An empty key means no store is set up yet, and the "" default makes a missing preference
		// count the same way.
		String storekey	=	sp.getString("storekey", "");	
		
		Log.i("OnRESume", "resume here");
		
		
		// Without a key, the scan and manual buttons are hidden and the yes/no prompt is shown
		// instead.
		if(storekey.equals("")) //display is already components
		{
			btn_scan.setVisibility(View.GONE);
			btn_manual.setVisibility(View.GONE);
			info_is_already.setVisibility(View.VISIBLE);
		}
		else //display scan and manual components
		{			
			btn_scan.setVisibility(View.VISIBLE);
			btn_manual.setVisibility(View.VISIBLE);
			info_is_already.setVisibility(View.GONE);
			
			// On a fresh install firstTime defaults to true and till_updated to "0", and the exit
			// task writes these same values back after a successful logout.
			boolean firstTime = sp.getBoolean("firstTime", true);
			String tillUpdated = sp.getString("till_updated", "0");
			
			// Example: after a successful exit, firstTime is true and till_updated is "0", so the
			// lookup runs. Once the single-till path or a saved till sets till_updated to "1",
			// later resumes skip it. firstTime is cleared before the task starts, so afterwards
			// only a till_updated of "0" retriggers the lookup.
			if(firstTime || (tillUpdated.equals("0"))){
				
				SharedPreferences.Editor editor = sp.edit();
				editor.putBoolean("firstTime", false);
				editor.commit();
				
				// Runs the device lookup off the UI thread. Its onPostExecute may open till
				// selection or the current-till popup.
				new ProgressTaskDeviceDetail(MainActivity.this, storekey).execute();
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Keeps the screen from sleeping while this window is visible.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_main);
		
		// Sets the action bar title to the app name, bold and in a fixed colour, through HTML
		// markup that Html.fromHtml parses.
		getSupportActionBar().setTitle(Html.fromHtml("<font color='#39B6DB'><strong>"+this.getResources().getString(R.string.app_name)+"</strong></font>"));
		
		
		
		final Button btn_scan = (Button)findViewById(R.id.scan_button);
		final Button btn_manual = (Button)findViewById(R.id.manual_button);
		final Button btn_is_already_yes = (Button)findViewById(R.id.btn_is_already_yes);
		final Button btn_is_already_no = (Button)findViewById(R.id.btn_is_already_no);
		
		try
		{
			btn_scan.setOnClickListener(new OnClickListener() 
			{
				public void onClick(View arg0) 
				{
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
					// The default here is null, unlike the "" in onResume, so the check below
					// covers both a missing key and an empty one.
					String storekey	=	prefs.getString("storekey", null);
					if(isInternetOn()){					
						if(!(storekey == null || storekey.length() == 0))
						{
							// Starts the external scanner through its SCAN action, and request
							// code 0 is the one onActivityResult matches. If no app handles the
							// action, the exception is only logged and the user sees nothing.
							Intent scan_intent = new Intent("com.google.zxing.client.android.SCAN");
							try {
								startActivityForResult(scan_intent, 0);
							} catch (ActivityNotFoundException anfe) {
								Log.e("onCreate", "Scanner Not Found", anfe);
							}
						}
						else
						{
							showToast(getResources().getString(R.string.enter_license_key));
						}
					}
					else
					{
						showToast(getResources().getString(R.string.internet_not_connected));
					}
				}
			});
			
			btn_manual.setOnClickListener(new OnClickListener() 
			{			
				public void onClick(View arg0) 
				{	
					// The entry dialog is built only when a connection exists; otherwise a toast
					// explains why nothing happened.
					if(isInternetOn()){
						AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);
						alert.setTitle(R.string.manually_scan_message);
		
						final EditText input = new EditText(MainActivity.this);	
						
						//allow alpha numeric only
						InputFilter filter = new InputFilter() 
						{ 
							// Returning null accepts the inserted text unchanged, and returning ""
							// drops it. The whole source is matched, so one bad character rejects
							// all of it: pasting "AB 12" inserts nothing, while "AB-12" is
							// accepted. Hyphens pass as well as letters and digits. For a
							// deletion, start equals end, the loop does not run and null is
							// returned.
							public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) 
							{ 
					            String s =null;
					            for (int i = start; i < end; i++) 
					            {
					                Pattern mPattern = Pattern.compile("^[a-zA-Z0-9-]*$");
					                Matcher matcher = mPattern.matcher(source);
					                if (!matcher.matches())
					                {
					                	s="";					                    
					                    break; 
				                    }
					            }
					            return s; 
				            } 
						};
						input.setFilters(new InputFilter[]{filter});
						alert.setView(input);
		
						alert.setPositiveButton(R.string.ok_txt, new DialogInterface.OnClickListener() 
						{
							public void onClick(DialogInterface dialog, int whichButton) 
							{ 
								// Hides the main layout and shows a spinner that cannot be
								// cancelled before leaving. onResume undoes both when the user
								// comes back.
								RelativeLayout activity_main_layout = (RelativeLayout)findViewById(R.id.activity_main_layout);
								activity_main_layout.setVisibility(View.INVISIBLE);	
								progress_dialog = new ProgressDialog(context, ProgressDialog.THEME_HOLO_LIGHT);
								progress_dialog.setCancelable(false);
						        progress_dialog.show();
						        // Called after show(), so the custom spinner layout replaces the
						        // dialog's default content.
						        progress_dialog.setContentView(R.layout.progressdialog);
								// The typed code is passed untrimmed, unlike the scanned one, with
								// an empty string in place of a scanner format.
								String value = input.getText().toString();								
								//InputMethodManager to hide the virtual keyboard		
				                InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
				                imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
				                
				                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
								// The manual button is only visible when onResume found a
								// non-empty key, so the "empty" default applies only if the key
								// was removed in the meantime.
								String storekey	=	prefs.getString("storekey", "empty");	
								
								Intent voucherIntent = new Intent(MainActivity.this, VoucherOptionActivity.class);
								voucherIntent.putExtra("scan_result", value);
								voucherIntent.putExtra("scan_result_format", "");								
								voucherIntent.putExtra("storekey", storekey);
								startActivity(voucherIntent);
								
							}
						});
		
						alert.setNegativeButton(R.string.cancel_txt,new DialogInterface.OnClickListener() 
						{
							public void onClick(DialogInterface dialog, int whichButton) 
							{ 
								//DO NOTING 
							}
						});
						
						alert.show();
					}
					else
					{
						showToast(getResources().getString(R.string.internet_not_connected));
					}
				}
			});
			
			// This button and the next are shown only when no store key exists. Yes opens
			// UserSettingActivity and no opens RegisterActivity, and each opens only when online.
			btn_is_already_yes.setOnClickListener(new OnClickListener() 
			{
				public void onClick(View v) 
				{
					if(isInternetOn()){
						Intent settingIntent=new Intent(MainActivity.this,UserSettingActivity.class);
						startActivity(settingIntent);
					}
					else
					{
						showToast(getResources().getString(R.string.internet_not_connected));
					}
				}
			});
			
			btn_is_already_no.setOnClickListener(new OnClickListener() 
			{
				public void onClick(View v) 
				{
					if(isInternetOn()){
						Intent registerIntent=new Intent(MainActivity.this,RegisterActivity.class);
						startActivity(registerIntent);
					}
					else
					{
						showToast(getResources().getString(R.string.internet_not_connected));
					}
				}
			});
			
		}
		catch (ActivityNotFoundException anfe)
		{
			Log.e("onCreate", "Scanner Not Found", anfe);
		}
	}
	
	
	
	@Override
	@SuppressLint("NewApi")
	public boolean onCreateOptionsMenu(Menu menu) 
	{	
		SharedPreferences prefs	=	PreferenceManager.getDefaultSharedPreferences(this);
		
		String store_code = prefs.getString("store_code", "NULL");
		String store_key = prefs.getString("storekey", "");	
		
		// The ledger check runs at most once until the flag is reset. The flag is set false before
		// the request, and only a successful exit sets it back to true. Without a store key the
		// request is skipped and the flag stays as it was.
		boolean sendAccountLedgerRequest = prefs.getBoolean("sendAccountLedgerRequest", true);
		if(sendAccountLedgerRequest && !store_key.equals(""))
		{			
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("sendAccountLedgerRequest", false);
			editor.commit();
		
			/* Code to get the IMEI number */
			String IMEI = prefs.getString("imei_regenerated_hidden", "empty");
	    	try
	    	{
	    		// Tries the device identifier sources in order: the telephony device id, the Wi-Fi
	    		// MAC, the wlan0 hardware address, Build.SERIAL, then ANDROID_ID. Any exception
	    		// along the way leaves the stored imei_regenerated_hidden value, or "empty" if
	    		// none is stored.
	    		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
	    		if(tm.getDeviceId() != null)
	    		{
	    			IMEI = tm.getDeviceId();
	    		}
	    		else
	    		{	    			
                 	WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE); 
                 	WifiInfo wInfo = wifiManager.getConnectionInfo();
         			String macAddress = wInfo.getMacAddress();
         			
         			// When getMacAddress gives this fixed string, the address is read from the
         			// interface named wlan0 instead. If that interface is absent or has no
         			// hardware address, macAddress keeps the fixed string and the serial fallback
         			// below applies.
         			if(macAddress.equals("02:00:00:00:00:00"))
         			{
         				List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
                        for (NetworkInterface nif : all)
                        {                       	
                            if (!nif.getName().equalsIgnoreCase("wlan0")) continue;

                            byte[] macBytes = nif.getHardwareAddress();
                            if (macBytes == null) continue;
                            
                            StringBuilder res1 = new StringBuilder();
                            for (byte b : macBytes) {                                
                                // Masking with 0xFF turns a negative byte into 0-255 before
                                // formatting, so byte -1 gives "ff" rather than "ffffffff".
                                // Leading zeros are not padded: bytes {0x0A, 0x1B} give "a:1b:",
                                // and after the trailing colon is removed, "a:1b".
                                res1.append(Integer.toHexString(b & 0xFF) + ":");
                            }

                            if (res1.length() > 0) {
                                res1.deleteCharAt(res1.length() - 1);
                            }
                            macAddress = res1.toString();
                            
                            break;
                        }  
         			}         		
         			
         			// An empty MAC, or the fixed string left unresolved, falls back to
         			// Build.SERIAL, and an empty serial falls back to Settings.Secure.ANDROID_ID.
         			if(macAddress.equals("") || macAddress.equals("02:00:00:00:00:00"))
         			{
         				String serialNumber = Build.SERIAL;
         				if(serialNumber.equals(""))
         					serialNumber = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID); 
         				IMEI		=	serialNumber;
         			}
         			else
         			{
         				IMEI		=	macAddress;
         			}
	    		}
	    	}
	    	catch(Exception e)
	    	{
	    	}
	    	/* Code to get the IMEI number complete here */
			
	    
			/* Code to send account ledger to server to check if account ledger is enabled for the current store */
			
			List<NameValuePair> params = new ArrayList<NameValuePair>();			
			params.add(new BasicNameValuePair("store_key", store_key));
			params.add(new BasicNameValuePair("store_code", store_code));
			params.add(new BasicNameValuePair("imei", IMEI));	
			
			//get phone preferred language
		    Locale loc = Locale.getDefault();		    
		    // Sends only the language code of the default locale, for example "de" for German.
		    params.add(new BasicNameValuePair("lang", loc.getLanguage().toString()));
		    
			RESTapi restapi	= new RESTapi();
			// The request runs inside onCreateOptionsMenu on the calling thread, and its result is
			// read right after it returns.
			JSONObject jsonresult = restapi.call("devices", params, "GET", this);
			
			try 
			{				
				// Only the string "1" turns the ledger button on, and any other value leaves
				// showAccountLedgerBtn as stored. A missing key throws JSONException, which is
				// only printed. The same editor opened for the flag above is reused.
				String canCreateAccountLedger	= jsonresult.get("canCreateAccountLedger").toString();
				if(canCreateAccountLedger.equals("1"))
				{
					editor.putString("showAccountLedgerBtn", "1").commit();					
				}
							
			} 
			catch (JSONException e) 
			{
				e.printStackTrace();
			}
			/* Code to send account ledger to server complete here */
		}
		
		
		
		// Read after the request, so a "1" stored just above already shows the button in this
		// menu. The value stays "1" until a successful exit resets it to "0".
		String showAccountLedgerBtn = prefs.getString("showAccountLedgerBtn", "0");	    
		
		if(showAccountLedgerBtn.equals("1"))
		{
			// Added first so that it comes before settings and exit; all three items ask to be
			// shown as actions at all times.
			menu.add(R.string.account_ledger).setOnMenuItemClickListener(AccountLedgerListButtonClickListener)
			    .setIcon(R.drawable.cash_register)
			    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS); 		
		}
		
		// called when Settings item is clicked
		menu.add(R.string.settings).setOnMenuItemClickListener(SettingsButtonClickListener)
	    .setIcon(R.drawable.setting_icon)
	    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS); 
		
		// called when Exit item is clicked
		menu.add(R.string.exit).setOnMenuItemClickListener(LogoutButtonClickListener)
	    .setIcon(R.drawable.logout_icon)
	    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS); 
				
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Opens the ledger list for the stored key, but only when online. Returning false lets the
	 * menu's normal item handling still run.
	 */
	OnMenuItemClickListener AccountLedgerListButtonClickListener = new OnMenuItemClickListener() 
	{		
		public boolean onMenuItemClick(MenuItem item) 
		{
			if(isInternetOn())
			{
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
		    	String storekey	=	prefs.getString("storekey", "");
		    	
		    	Intent accountLedgerListIntent = new Intent(MainActivity.this,AccountLedgerListActivity.class);
				accountLedgerListIntent.putExtra("store_key",storekey);			
				startActivity(accountLedgerListIntent);				
			}
			else
			{
				showToast(getResources().getString(R.string.internet_not_connected));
			}
			return false;
		}
	};
	OnMenuItemClickListener SettingsButtonClickListener = new OnMenuItemClickListener() 
	{		
		public boolean onMenuItemClick(MenuItem item) 
		{
			// Opens settings without a connection check, unlike the other menu actions.
			Intent settingIntent=new Intent(MainActivity.this,UserSettingActivity.class);
			startActivity(settingIntent);						
			return false;
		}
	};
	
	OnMenuItemClickListener LogoutButtonClickListener = new OnMenuItemClickListener() 
	{		
		public boolean onMenuItemClick(MenuItem item) 
		{
			if(isInternetOn())
			{
				// The buttons get null listeners here and real ones after show(), because
				// getButton returns the buttons only once the dialog is shown. The handlers cancel
				// the dialog themselves.
				final AlertDialog logout_alert = new AlertDialog.Builder(MainActivity.this).
				        setTitle(R.string.exit_msg_title).
				        setMessage(R.string.exit_msg).
				        setPositiveButton(R.string.ok_txt, null).
				        setNegativeButton(R.string.cancel_txt, null).
				        create();		
		        logout_alert.show();
		
		        Button positive = logout_alert.getButton(AlertDialog.BUTTON_POSITIVE);
		
		        positive.setOnClickListener(new View.OnClickListener() 
		        {
		            @Override
		            public void onClick(View view) 
		            {
		                logout_alert.cancel();
		                
		            	// Starts the exit request. On success it resets the stored flags and
		            	// leaves the app.
		            	new ProgressTaskExitApp(MainActivity.this).execute();			            	
		            }
		        });		
		        Button negative = logout_alert.getButton(AlertDialog.BUTTON_NEGATIVE);
		
		        negative.setOnClickListener(new View.OnClickListener() 
		        {
		            @Override
		            public void onClick(View view) 
		            {
		                logout_alert.cancel();
		            }
		        });
			}
			else
			{
				showToast(getResources().getString(R.string.internet_not_connected));
			}
			
			return false;
		}
	};
	
	@Override
	public void onBackPressed()
	{
		// Sends the user to the home screen and finishes this activity, then ends the whole
		// process with System.exit(0).
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
		
		System.exit(0); 
	}
	
	/**
	 * Logout task: shows a blocking spinner, sends a PUT to "cashtills" with the device and store
	 * identity, and on a "success" reply clears the stored till and ledger flags before leaving
	 * the app.
	 */
	public class ProgressTaskExitApp extends AsyncTask<Void, Void, JSONObject>
	{
		private ProgressDialog dialog;
        private Activity activity;
        private JSONObject apiresult;
        
        public ProgressTaskExitApp(Activity activity) 
        {
            this.activity = activity;
            // Built from the outer context field, not from the activity argument; both refer to
            // this MainActivity when the task is created from inside the class.
            dialog = new ProgressDialog(context, ProgressDialog.THEME_HOLO_LIGHT);
        }
        
        @Override
        protected void onPreExecute()
        {
    		dialog.setCancelable(false);
    		dialog.show();
    		dialog.setContentView(R.layout.progressdialog);
        }
        
        @Override
		@SuppressLint("NewApi")
		protected JSONObject doInBackground(Void... arg0) 
		{
			try
			{
				/* Code to get the IMEI number */
				SharedPreferences prefs	=	PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
		    	// Uses the same identifier fallback chain as onCreateOptionsMenu, and the result
		    	// is sent as "imei".
		    	String IMEI = prefs.getString("imei_regenerated_hidden", "empty");		    	
		    	try
		    	{ 	    		
		    		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		    		if(tm.getDeviceId() != null)
		    		{
		    			IMEI = tm.getDeviceId();
		    		}
		    		else
		    		{
	                 	WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE); 
	                 	WifiInfo wInfo = wifiManager.getConnectionInfo();
	         			String macAddress = wInfo.getMacAddress();
	         			
	         			if(macAddress.equals("02:00:00:00:00:00"))
	         			{
	         				List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
	                        for (NetworkInterface nif : all)
	                        {                       	
	                            if (!nif.getName().equalsIgnoreCase("wlan0")) continue;

	                            byte[] macBytes = nif.getHardwareAddress();
	                            if (macBytes == null) continue;
	                            
	                            StringBuilder res1 = new StringBuilder();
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
	         			
	         			if(macAddress.equals("") || macAddress.equals("02:00:00:00:00:00"))
	         			{
	         				String serialNumber = Build.SERIAL;
	         				if(serialNumber.equals(""))
	         					serialNumber = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID); 
	         				IMEI		=	serialNumber;
	         			}
	         			else
	         			{
	         				IMEI		=	macAddress;
	         			}
		    		}
		    	}
		    	catch(Exception e)
		    	{
		    	}
		    	/* Code to get the IMEI number complete here */
				
		    	
		    	String store_code = prefs.getString("store_code", "NULL");
		    	// A missing key becomes "NULL" here, where onCreateOptionsMenu uses "".
		    	String store_key = prefs.getString("storekey", "NULL");	    	
		    	
			    /* Code to notify the server about the exit */				
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("store_key", store_key));
				params.add(new BasicNameValuePair("store_code", store_code));
				params.add(new BasicNameValuePair("imei", IMEI));
				
				//get phone preferred language
			    Locale loc = Locale.getDefault();		    
			    params.add(new BasicNameValuePair("lang", loc.getLanguage().toString()));
			    
				RESTapi restapi	= new RESTapi();
				// Runs on the background thread. apiresult is a field, so its value survives the
				// try block.
				apiresult = restapi.call("cashtills", params, "PUT", MainActivity.this);
			} 
			catch (Exception e) 
			{
				Log.e("prirevex", "Well that didn't work out so well...");
				Log.e("prirevex", String.valueOf(e.getMessage()));
			}
			// This stays null when the request throws. onPostExecute then fails on result.get and
			// shows the exit error.
			return apiresult;
        }
        
        @Override
        protected void onPostExecute(final JSONObject result) 
        {
        	// The spinner is closed whatever the outcome.
        	if (dialog.isShowing()) 
    			dialog.dismiss();
            try {            	 
            	
            	SharedPreferences sp	=	PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
				SharedPreferences.Editor editor = sp.edit();
            	
            	// Only "success" and "error" are acted on.
            	String response = result.get("response").toString(); 
            	if(response.equals("success"))
	            {            		
            		// Puts each flag back to its fresh-install value. firstTime true and
            		// till_updated "0" make the next onResume run the device lookup,
            		// sendAccountLedgerRequest true makes the next menu build ask again, and the
            		// ledger button is hidden until then.
            		editor.putString("isMultiTillOutlet", "0").commit();
            		editor.putString("till_updated", "0").commit();
            		editor.putBoolean("firstTime", true).commit();
            		editor.putBoolean("sendAccountLedgerRequest", true).commit();
            		editor.putString("showAccountLedgerBtn", "0").commit();

            		// finish() closes this activity, and moveTaskToBack then sends the whole task
            		// to the background.
            		finish();
        			// Any other reply does nothing and the activity stays open. A null result or
        			// one without "response" shows the exit error.
        			moveTaskToBack(true);
	            }
            	else if(response.equals("error"))
            	{
            		showToast(MainActivity.this.getResources().getString(R.string.exit_error_msg));
            	}
			}catch (Exception e) {
				showToast(MainActivity.this.getResources().getString(R.string.exit_error_msg));
			}
            
            super.onPostExecute(result);   
        }
	}
	
	
	/**
	 * Confirms the stored till with the server: sends a PUT of set_till_id to "devices" and, on
	 * "success", sets till_updated to "1" so onResume stops re-running the device lookup. It
	 * always returns null, and onPostExecute only closes the spinner.
	 */
	public class ProgressTaskSaveTill extends AsyncTask<Void, Void, String[]>
	{
		private ProgressDialog dialog;
        private Activity activity;
        private JSONObject jsonresult;
        
        public ProgressTaskSaveTill(Activity activity) 
        {
            this.activity = activity;
            dialog = new ProgressDialog(context, ProgressDialog.THEME_HOLO_LIGHT);
        }
        
        @Override
        protected void onPreExecute()
        {
        	dialog.setCancelable(false);
            dialog.show();
            dialog.setContentView(R.layout.progressdialog);
        }
        
        @Override
		@SuppressLint("NewApi")
		protected String[] doInBackground(Void... arg0) 
		{
        	/* Code to get the IMEI number */
	    	SharedPreferences prefs	=	PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
	    	String IMEI = prefs.getString("imei_regenerated_hidden", "empty");		    	
	    	try
	    	{
	    		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
	    		if(tm.getDeviceId() != null)
	    		{
	    			IMEI = tm.getDeviceId();
	    		}
	    		else
	    		{	    			
                 	WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE); 
                 	WifiInfo wInfo = wifiManager.getConnectionInfo();
         			String macAddress = wInfo.getMacAddress();
         			
         			if(macAddress.equals("02:00:00:00:00:00"))
         			{
         				List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
                        for (NetworkInterface nif : all)
                        {                       	
                            if (!nif.getName().equalsIgnoreCase("wlan0")) continue;

                            byte[] macBytes = nif.getHardwareAddress();
                            if (macBytes == null) continue;
                            
                            StringBuilder res1 = new StringBuilder();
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
         			
         			if(macAddress.equals("") || macAddress.equals("02:00:00:00:00:00"))
         			{
         				String serialNumber = Build.SERIAL;
         				if(serialNumber.equals(""))
         					serialNumber = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID); 
         				IMEI		=	serialNumber;
         			}
         			else
         			{
         				IMEI		=	macAddress;
         			}
	    		}     		
	    	}
	    	catch(Exception e)
	    	{
	    	}
	    	/* Code to get the IMEI number complete here */
	    	
	    	String store_code = prefs.getString("store_code", "NULL");
	    	String store_key = prefs.getString("storekey", "NULL");
	    	// Holds the till id chosen earlier, or the one stored by showSelectedTillPopup, and
	    	// "NULL" if there is none.
	    	String selectedTillId = prefs.getString("set_till_id", "NULL");
	    	
	    	try 
	    	{
	    		List<NameValuePair> params = new ArrayList<NameValuePair>();
    			params.add(new BasicNameValuePair("store_key", store_key));
    			params.add(new BasicNameValuePair("store_code", store_code));
    			params.add(new BasicNameValuePair("imei", IMEI));
    			params.add(new BasicNameValuePair("cash_till_id", selectedTillId));
    			
    			//get phone preferred language
    		    Locale loc = Locale.getDefault();		    
    		    params.add(new BasicNameValuePair("lang", loc.getLanguage().toString()));
    		    
    			RESTapi restapi	= new RESTapi();
    			// Passes the activity given to the constructor, where the other tasks pass
    			// MainActivity.this.
    			jsonresult = restapi.call("devices", params, "PUT", activity);
        		
	    		String response = "";
	    		// A null result, or a reply without "response", throws and the empty catch
	    		// swallows it. till_updated then stays as it was and no message is shown.
	    		response = jsonresult.get("response").toString(); 
	    		
	    		if(response.equals("success"))
	            {	            	
	            	SharedPreferences.Editor editor = prefs.edit();
	    			editor.putString("till_updated", "1").commit();

	    			// invalidateOptionsMenu must run on the UI thread, so it is posted there. It
	    			// rebuilds the menu through onCreateOptionsMenu.
	    			runOnUiThread(new Runnable() {
	    				public void run() {
	    					invalidateOptionsMenu();
	    				}
	    			});
	            }
	    	}
	    	catch (Exception e) {}
	    	
	    	return null;
        }
        
        @Override
        protected void onPostExecute(final String[] result) 
        {
        	if (dialog.isShowing()) {
                dialog.dismiss();
            }
            
            super.onPostExecute(result);   
        }
	}
	
	/**
	 * Device lookup started from onResume: sends a GET to "devices" for the given store key.
	 * onPostExecute then decides whether the outlet has one till or several, and for several,
	 * whether to open till selection or ask about keeping the current till.
	 */
	public class ProgressTaskDeviceDetail extends AsyncTask<Void, Void, JSONObject>
	{
		private ProgressDialog dialog;
        private Activity activity;
        private JSONObject apiresult;
        private String store_key;
        
        public ProgressTaskDeviceDetail(Activity activity, String store_key) 
        {
            this.activity = activity;
            // The key is captured when the task is created, and onPostExecute forwards this value
            // to SelectTillActivity rather than rereading preferences.
            this.store_key = store_key;
            dialog= new ProgressDialog(context, ProgressDialog.THEME_HOLO_LIGHT);
        }
        
        @Override
        protected void onPreExecute()
        {
    		dialog.setCancelable(false);
    		dialog.show();
    		dialog.setContentView(R.layout.progressdialog);
        }
        
        @Override
		@SuppressLint("NewApi")
		protected JSONObject doInBackground(Void... arg0) 
		{
			try
			{
				/* Code to get the IMEI number */
				SharedPreferences prefs	=	PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
		    	String IMEI = prefs.getString("imei_regenerated_hidden", "empty");
		    	try
		    	{
		    		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		    		if(tm.getDeviceId() != null)
		    		{
		    			IMEI = tm.getDeviceId();
		    		}
		    		else
		    		{		    			
	                 	WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE); 
	                 	WifiInfo wInfo = wifiManager.getConnectionInfo();
	         			String macAddress = wInfo.getMacAddress();
	         			
	         			if(macAddress.equals("02:00:00:00:00:00"))
	         			{
	         				List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
	                        for (NetworkInterface nif : all)
	                        {                       	
	                            if (!nif.getName().equalsIgnoreCase("wlan0")) continue;

	                            byte[] macBytes = nif.getHardwareAddress();
	                            if (macBytes == null) continue;
	                            
	                            StringBuilder res1 = new StringBuilder();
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
	         			
	         			if(macAddress.equals("") || macAddress.equals("02:00:00:00:00:00"))
	         			{
	         				String serialNumber = Build.SERIAL;
	         				if(serialNumber.equals(""))
	         					serialNumber = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID); 
	         				IMEI		=	serialNumber;
	         			}
	         			else
	         			{
	         				IMEI		=	macAddress;
	         			}
		    		}
		    	}
		    	catch(Exception e)
		    	{		
		    	}
		    	/* Code to get the IMEI number complete here */
				
				String store_code = prefs.getString("store_code", "NULL");
				
				/* Code to get device details from server */				
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("store_key", store_key));
				params.add(new BasicNameValuePair("store_code", store_code));
				params.add(new BasicNameValuePair("imei", IMEI));	
				
				//get phone preferred language
			    Locale loc = Locale.getDefault();		    
			    params.add(new BasicNameValuePair("lang", loc.getLanguage().toString()));
			    
				RESTapi restapi	= new RESTapi();
				apiresult = restapi.call("devices", params, "GET", MainActivity.this);
				/* Code to get device details from server complete here */				
			} 
			catch (Exception e) 
			{
				Log.e("prirevex", "Well that didn't work out so well...");
				Log.e("prirevex", String.valueOf(e.getMessage()));
			}
			return apiresult;
        }
        @Override
        protected void onPostExecute(final JSONObject result) 
        {
        	if (dialog.isShowing()) 
    			dialog.dismiss();
            try {            	
            	
            	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
				SharedPreferences.Editor editor = sp.edit();
				
            	// Any value other than "1" is treated as a single-till outlet, which counts as
            	// already updated. A null result or a missing key throws, and the empty catch
            	// leaves every flag untouched.
            	String isMultiTill = result.get("isMultiTill").toString(); 
            	if(isMultiTill.equals("1"))
	            {
            		editor.putString("isMultiTillOutlet", "1").commit();
	            	
	            	// Both keys are read before either is tested, so a reply missing showTillPopup
	            	// throws here and skips the redirect as well.
	            	String redirectToTillSelection =  result.get("redirectToTillSelection").toString();
	            	String showTillPopup = result.get("showTillPopup").toString();
	            	
	            	// Redirect wins when both flags are "1". When neither is "1", nothing opens
	            	// and till_updated stays "0", so the next resume asks again.
	            	if(redirectToTillSelection.equals("1"))
					{
						/*
						redirectToTillSelection	==	1
						Open the cash till selection page.
						*/
	            		
						Intent selectTillIntent = new Intent(MainActivity.this, SelectTillActivity.class);
						selectTillIntent.putExtra("storekey", store_key);
						startActivity(selectTillIntent);
					}
					else if(showTillPopup.equals("1"))
					{	
						/*
						showTillPopup	==	1 
						Show below popup and send another request about last selected cash till to server if yes->> continue  else -> redirectToTillSelection
						*/
						
						String lastSelectedCashTillName = result.get("lastSelectedCashTillName").toString();
						String lastSelectedCashTillId = result.get("lastSelectedCashTillId").toString();
						
						showSelectedTillPopup(lastSelectedCashTillName, lastSelectedCashTillId);				
					}
					
	            }
            	else
            	{
            		editor.putString("isMultiTillOutlet", "0").commit();
            		// Marks the till as settled so onResume does not repeat the lookup.
            		editor.putString("till_updated", "1").commit();
            	}
			}catch (Exception e) {}
            
            super.onPostExecute(result);   
        }
	}
	
	/**
	 * Shows the text in the custom toast layout with a long duration, at the bottom with a
	 * 100-pixel vertical offset. Every user message in this class goes through it.
	 */
	public void showToast(String showToastText)
	{
		LayoutInflater inflater = getLayoutInflater();
		// Inflates the layout with the custom toast root view as parent, looked up in this
		// activity's view hierarchy.
		View layout = inflater.inflate(R.layout.custom_toast, (ViewGroup) findViewById(R.id.toast_custom_layout_root));
		TextView text = (TextView) layout.findViewById(R.id.toast_custom_layout_textview);
		text.setText(showToastText);
		
		Toast toast = new Toast(getApplicationContext());
		toast.setGravity(Gravity.BOTTOM, 0, 100);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(layout);
		toast.show();
	}
	
	/**
	 * Asks whether to keep the current till: Continue saves it through ProgressTaskSaveTill, and
	 * Change opens SelectTillActivity. The dialog cannot be cancelled, so the user must pick one
	 * of the two.
	 */
	public void showSelectedTillPopup(String lastSelectedCashTillName, String lastSelectedCashTillId)
	{		
		SharedPreferences prefs	=	PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
		//First time edge case
		String last_selected_cash_till_id = prefs.getString("set_till_id", "");
		
		String last_selected_cash_till_name = prefs.getString("set_till_value", "");
		// The server's last till id and name are saved and shown only when no till is stored. Once
		// a till is stored, its own name is shown and the server's values are ignored. Example:
		// with no stored id, server id "7" and name "Front" are both stored and "Front" is shown.
		if(last_selected_cash_till_id.equals(""))
		{
			last_selected_cash_till_name = lastSelectedCashTillName;
			prefs.
			edit().
			putString("set_till_id", lastSelectedCashTillId).
			commit();
			prefs.
			edit().
			putString("set_till_value", lastSelectedCashTillName).
			commit();			
		}
	    	
        
		String change_till_alert_msg = getResources().getString(R.string.current_till_alert_msg)+last_selected_cash_till_name;
		final AlertDialog change_till_alert = new AlertDialog.Builder(MainActivity.this).
		        setTitle(R.string.current_till_alert_title).
		        setCancelable(false).
		        setMessage(change_till_alert_msg).
		        setPositiveButton(R.string.continue_txt, null).
		        setNegativeButton(R.string.change_txt, null).
		        create();		
		change_till_alert.show();
		
		Button positive = change_till_alert.getButton(AlertDialog.BUTTON_POSITIVE);		
		positive.setOnClickListener(new View.OnClickListener() 
		{
		    @Override
		    public void onClick(View view) 
		    {	    	
		    	change_till_alert.cancel();
		    	
		    	// Sends the stored set_till_id, which the block above fills on first use.
		    	new ProgressTaskSaveTill(MainActivity.this).execute();		    	
		    }
		});
		
		Button negative = change_till_alert.getButton(AlertDialog.BUTTON_NEGATIVE);
		
		negative.setOnClickListener(new View.OnClickListener() 
		{
		    @Override
		    public void onClick(View view) 
		    {
		        change_till_alert.cancel();
		        
		        SharedPreferences prefs	=	PreferenceManager.getDefaultSharedPreferences(MainActivity.this);	
				// Reads the key fresh from preferences, unlike the redirect path, which uses the
				// task's copy.
				String store_key = prefs.getString("storekey", "");
		        
		        Intent selectTillIntent = new Intent(MainActivity.this, SelectTillActivity.class);
				selectTillIntent.putExtra("storekey", store_key);
				startActivity(selectTillIntent);
		    }
		});
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent intent) 
	{
        if (requestCode == 0) //requestCode 0 -> QR Scan Result
        {
            if (resultCode == RESULT_OK) 
            {
                // Only a RESULT_OK reply carries a code, and any other result leaves the screen as
                // it is. The scanned text is trimmed and passed on with the scanner's format name.
                String contents = intent.getStringExtra("SCAN_RESULT");
                String format = intent.getStringExtra("SCAN_RESULT_FORMAT");
                
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
				String storekey	=	prefs.getString("storekey", "empty");	
				
				Intent voucherIntent = new Intent(MainActivity.this,VoucherOptionActivity.class);
				voucherIntent.putExtra("scan_result", contents.trim());
				voucherIntent.putExtra("scan_result_format", format);
				voucherIntent.putExtra("storekey", storekey);
				startActivity(voucherIntent);
            }
        }
    }
	
	/**
	 * Returns whether Double.parseDouble accepts the string: "12.5", "-3" and "1e3" give true,
	 * while "12a" gives false.
	 */
	public static boolean isNumeric(String str)  
	{  
	  try  
	  {  
	    Double.parseDouble(str);  
	  }
	  catch(NumberFormatException nfe)  
	  {  
	    return false;  
	  }  
	  return true;  
	}
	
	/**
	 * Returns true when any reported network of type WIFI or MOBILE is connected. Other types do
	 * not count. Any exception while querying leaves both flags false, so the result is false.
	 */
	public final boolean isInternetOn() 
    {
    	boolean haveConnectedWifi = false;
        boolean haveConnectedMobile = false;
        
        try 
    	{
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // getAllNetworkInfo lists networks whether connected or not, so each entry's isConnected
        // is checked, and type names are compared ignoring case.
        NetworkInfo[] netInfo = cm.getAllNetworkInfo();
        for (NetworkInfo ni : netInfo) 
        {
            if (ni.getTypeName().equalsIgnoreCase("WIFI"))
                if (ni.isConnected())
                    haveConnectedWifi = true;
            if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
                if (ni.isConnected())
                    haveConnectedMobile = true;
        }
        
        }
        catch(Exception ex)
        {}
        
        return haveConnectedWifi || haveConnectedMobile ? true : false;
		
    }
}
