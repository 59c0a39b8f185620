/*
 * Shows the voucher transactions of one account ledger as a table. onCreate reads the store key,
 * ledger id and transaction type from the intent extras, titles the action bar by type and starts
 * ProgressTaskAccountLedgerListVoucherDetail. That task shows a blocking progress dialog, works
 * out a device identifier and sends a GET request through RESTapi. It turns the returned
 * transactions into row maps, with a header row first, and onPostExecute hands them to
 * AccountLedgerListVoucherDetailArrayAdapter. The task reads the activity's ledgerId and
 * transactionType fields, so onCreate must set them before execute().
 */
package de.prirevex.prirevex;

import android.annotation.SuppressLint;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.view.WindowManager;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;

import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class AccountLedgerListVoucherDetailActivity extends SherlockListActivity{
    /**
     * The activity itself, kept as a Context so the inner task can build its progress dialog
     * against it.
     */
    final Context context = this;
    private String store_key;
    private String ledgerId;
    private String transactionType;

    /**
     * Analytics start here and stop in onStop, so each period the screen is visible is tracked as
     * one span.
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
		    this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		    setContentView(R.layout.activity_account_ledger_list_voucher_detail);
		    // The extras must be present and hold all three keys: a missing bundle throws here,
		    // and a null transactionType throws at the equals check below.
		    Bundle extras = getIntent().getExtras();
		    store_key=(String) extras.get("store_key");
		    ledgerId=(String) extras.get("ledgerId");
		    transactionType=(String) extras.get("transactionType");
		    
		    // Only the exact value "sale" gets the sale title; any other value, including a
		    // different letter case, gets the redemption title.
		    if(transactionType.equals("sale"))
		    {
			    getSupportActionBar().setTitle(Html.fromHtml("<font color='#39B6DB'><strong>" + getResources().getString(R.string.ledger_voucher_sale_detail) + "</strong></font>"));
		    }
		    else
		    {
			    getSupportActionBar().setTitle(Html.fromHtml("<font color='#39B6DB'><strong>" + getResources().getString(R.string.ledger_voucher_redemption_detail) + "</strong></font>"));
		    }
		    // Started only after the fields above are set, because doInBackground reads ledgerId
		    // and transactionType from this activity.
		    new ProgressTaskAccountLedgerListVoucherDetail(this,store_key).execute();
		    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
	 }

	 /**
	  * Any menu item, not only the Up button, acts as Back and closes the screen.
	  */
	 @Override
	 public boolean onOptionsItemSelected(MenuItem item) {
		 onBackPressed();
		 return super.onOptionsItemSelected(item);
	 }

	/**
	 * Loads the ledger's transactions off the main thread and fills listData, which onPostExecute
	 * passes to the adapter.
	 */
	public class ProgressTaskAccountLedgerListVoucherDetail extends AsyncTask<Void, Void, String[]> {
		/**
		 * Set from the constructor and used for the request; it is a separate field from the
		 * activity's own store_key.
		 */
		private String store_key;
		/**
		 * Stays null unless a non-empty transactions array arrives; the adapter then shows no
		 * rows.
		 */
		private ArrayList<HashMap<String,String>> listData;
		
		 private final ProgressDialog dialog = new ProgressDialog(AccountLedgerListVoucherDetailActivity.this.context, ProgressDialog.THEME_HOLO_LIGHT);
         private ListActivity activity;
        
         public ProgressTaskAccountLedgerListVoucherDetail(ListActivity activity,String store_key) {
             this.activity=activity;
             this.store_key=store_key;
         }

         @Override
         protected void onPreExecute() {
              // Not cancellable, so the user waits until onPostExecute dismisses it.
              dialog.setCancelable(false);
               dialog.show();
               // The custom layout is set after show() so it replaces the content the dialog
               // builds when first shown.
               dialog.setContentView(R.layout.progressdialog);
         }
         
         @Override
         protected String[] doInBackground(Void... args) {
     		String IMEI;
     		String device_encoded_id;
  			List<String> listItems = new ArrayList<String>();
  			
  			SharedPreferences settings =  PreferenceManager.getDefaultSharedPreferences(AccountLedgerListVoucherDetailActivity.this);
  			// Starting value, kept if the lookup below throws; it is "empty" when the preference
  			// was never stored.
  			IMEI=settings.getString("imei_regenerated_hidden", "empty");
  			// Device id: IMEI, else Wi-Fi MAC, else serial number, else ANDROID_ID
  	         try{ 
  	       		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
  	   			if (tm.getDeviceId() != null) {
  	   				IMEI=tm.getDeviceId();
  	   			}else{
  	   				WifiManager mWifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
  	   			    WifiInfo info = mWifiManager.getConnectionInfo();
  	   			    String macAddress = info.getMacAddress();
  	   		  	    // This fixed address is what Android reports when it hides the real Wi-Fi MAC,
  	   		  	    // so the address is read from the wlan0 interface instead.
  	   		  	    if(macAddress.equals("02:00:00:00:00:00")){
  	  		  	    	List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
  	      		  	    for (NetworkInterface nif : all) {			    
  	      		  	        if (!nif.getName().equalsIgnoreCase("wlan0")) continue;
  	      		  	        byte[] macBytes = nif.getHardwareAddress();
  	      		  	        if (macBytes != null){
  	          		  	        StringBuilder res1 = new StringBuilder();
  	          		  	        for (byte b : macBytes) {
  	          		  	            // b & 0xFF turns a signed byte into 0..255, so -16 becomes 240
  	          		  	            // and prints "f0"; there is no zero padding, so bytes
  	          		  	            // 0x0A,0x1B give "a:1b" once the trailing colon is removed.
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
  	   				// An empty MAC, or one still equal to the placeholder, falls through to the
  	   				// serial number and then to ANDROID_ID.
  	   				if(!macAddress.equals("")&&!macAddress.equals("02:00:00:00:00:00")){
  	   					IMEI=macAddress;
  	   				}else{
  	   					device_encoded_id=Build.SERIAL;
  	   					if(!device_encoded_id.equals("")){
  	   						IMEI=device_encoded_id;
  	   					}else{
  	  		      			device_encoded_id = Settings.Secure.getString(getApplicationContext().getContentResolver(),Settings.Secure.ANDROID_ID); 
  			         		IMEI=device_encoded_id;	
  	  		      		}
  	   				}		  	   				
  	   			}	       			
  	         }catch (Exception e) {
  	         }
  	         // Reached even when the identifier lookup threw, in which case IMEI still holds the
  	         // preference value; a missing store_code is sent as the literal text "NULL".
  	         String store_code=settings.getString("store_code", "NULL");

         	 try{
         	 List<NameValuePair> params= new ArrayList<NameValuePair>();
         	 params.add(new BasicNameValuePair("store_key",store_key));
         	 params.add(new BasicNameValuePair("store_code",store_code));
          	 params.add(new BasicNameValuePair("imei",IMEI));
          	 params.add(new BasicNameValuePair("transaction_type",transactionType));
         	 // Language code of the device locale, such as "de" or "en".
         	 params.add(new BasicNameValuePair("lang", Locale.getDefault().getLanguage().toString()));
         	 
         	 RESTapi restapi = new RESTapi();

 	         // For ledgerId "42" this requests ledgers/42/transactions.
 	         JSONObject jsonresult= restapi.call("ledgers/" + ledgerId + "/transactions", params, "GET",activity);
 	         if (jsonresult.length() > 0)
 	         {
 	        	 // JSONObject.get throws JSONException when the key is absent, so a reply without
 	        	 // transactions ends in the catch below with listData still null.
 	        	 if (jsonresult.get("transactions") != null) {
 	        		 JSONArray jsonArray= (JSONArray) jsonresult.get("transactions"); 
 	        		 final int len = jsonArray.length();
 	        		 if (len>0){
 	        			// Row 0 holds the bold column titles and each transaction follows it, so 3
 	        			// transactions give 4 rows.
 	        			listData=new ArrayList<HashMap<String,String>>();
    	        		HashMap<String, String> temp; 
    	        		temp=new HashMap<String, String>();
    	        		temp.put(Constants.ACC_LEDGER_VOUCHER_CODE, "<strong>"+getResources().getString(R.string.account_ledger_voucher_code_title)+"</strong>");
    	        		temp.put(Constants.ACC_LEDGER_DATE, "<strong>"+getResources().getString(R.string.account_ledger_voucher_date_title)+"</strong>");
    	        		temp.put(Constants.ACC_LEDGER_AMOUNT, "<strong>"+getResources().getString(R.string.account_ledger_voucher_amount_title)+"</strong>");
    	        		listData.add(temp);
	        			for ( int i=0; i<len;i++){
	        				JSONObject eachVoucherObj = jsonArray.getJSONObject(i);
	        				temp=new HashMap<String, String>();
	        				// optString yields an empty string for a missing field, so an
	        				// incomplete transaction still produces a row.
	        				temp.put(Constants.ACC_LEDGER_VOUCHER_CODE, eachVoucherObj.optString("voucherCode"));
	        				temp.put(Constants.ACC_LEDGER_DATE, eachVoucherObj.optString("date"));
	        				temp.put(Constants.ACC_LEDGER_AMOUNT, eachVoucherObj.optString("amount"));
    	        			listData.add(temp);
	        			}
 	        		 }
 	        	 }
 	         }
         	}catch (JSONException e) {
				e.printStackTrace();
			}
 	        // listItems is never filled, so the result is an empty array; the rows reach
 	        // onPostExecute through listData instead.
 	        String[] mStringArray = new String[listItems.size()];
 	        return listItems.toArray(mStringArray);
         }

          @Override
          protected void onPostExecute(String[] result) {
        	  // Runs on the main thread, so the dialog can be dismissed and the list view changed
        	  // here.
        	  if( (dialog!=null) && dialog.isShowing()){
        		  dialog.dismiss();
        	  }
        	  // android.R.id.list is the list view id that a ListActivity layout must provide.
        	  ListView listview = (ListView) findViewById(android.R.id.list);
        	  AccountLedgerListVoucherDetailArrayAdapter adapter=new AccountLedgerListVoucherDetailArrayAdapter(activity, listData);
        	  listview.setAdapter(adapter);
        	  super.onPostExecute(result);
          }
     }
}
