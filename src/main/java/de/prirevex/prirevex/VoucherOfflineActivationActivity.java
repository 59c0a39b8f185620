/*
 * Redeems a scanned voucher against a product the store picks from a list. onCreate reads the
 * voucher number, store key and currency from the launching intent. It starts a background load of
 * the product list and then wires the button, checkbox and amount-field listeners. When the list
 * arrives it fills the spinner, and each selection copies that product's name, id, price bounds
 * and discount settings into hidden TextViews. Those hidden views are the shared state that the
 * discount display and the activation request read. Activation asks for confirmation, builds the
 * request with a device identifier, posts it in a second background task, and on success returns
 * to MainActivity.
 */
package de.prirevex.prirevex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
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
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is itself the spinner's selection listener, but it is registered only in
 * ProgressTaskOfflineVoucherProducts.onPostExecute, after the adapter is set. So no selection
 * callback runs before products exist.
 */
@SuppressLint("NewApi")
public class VoucherOfflineActivationActivity extends SherlockActivity implements AdapterView.OnItemSelectedListener{
	/**
	 * Both progress tasks build their dialogs from this context, which is the activity itself, so
	 * the dialogs belong to this window.
	 */
	final Context context = this;
	/**
	 * ISO currency code from the "currency" extra. Every price format passes it to
	 * Currency.getInstance, which throws IllegalArgumentException for an unknown code, so a bad
	 * extra breaks the price display and the discount listeners.
	 */
	String curr_currency = "";
	/**
	 * Voucher number from the "scan_result" extra. Both requests send it as voucherNumber.
	 */
	String voucher_scan_result = "";
	String store_key = "";
	EditText input;
	/**
	 * Filled in server order by the product-list task and wrapped directly by the spinner's
	 * adapter. Because of that, a spinner position is also a valid index here, which
	 * onItemSelected relies on. Items are only appended, and the load runs once per onCreate.
	 */
	final ArrayList<OfflineActivationSpinnerData> listItems = new ArrayList<OfflineActivationSpinnerData>();

	/**
	 * Starts the analytics session for this screen. onStop ends it, so the two calls stay paired
	 * over the activity's visible lifetime.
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
	/**
	 * Walks every NetworkInfo and returns true as soon as either a WIFI-type or a MOBILE-type
	 * entry reports connected. Other network types never count. Any exception, such as a missing
	 * service, leaves both flags false, so the result is false.
	 */
	public final boolean isInternetOn() {

	    boolean haveConnectedWifi = false;
	    boolean haveConnectedMobile = false;

	    try
	    {
	        ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
	        NetworkInfo[] netInfo = cm.getAllNetworkInfo();
	        for (NetworkInfo ni : netInfo) {
	            // Type names are compared ignoring case, so "wifi" and "WIFI" both match.
	            if (ni.getTypeName().equalsIgnoreCase("WIFI"))
	                if (ni.isConnected())
	                    haveConnectedWifi = true;
	            if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
	                if (ni.isConnected())
	                    haveConnectedMobile = true;
	        }
	    }
	    catch(Exception ex)
	    {

	    }
	    return haveConnectedWifi || haveConnectedMobile;
	}
	/**
	 * Starts the product-list request. Its onPostExecute fills listItems and the spinner on the UI
	 * thread.
	 */
	public void dataLoadingStartup() {
		new ProgressTaskOfflineVoucherProducts(this).execute();
	}
	/**
	 * Wires the activate button, the discount checkbox and the amount field. It must run after
	 * setContentView because every handler looks its views up by id.
	 */
	public void activateListener() {
		Button activate_button = (Button) findViewById(R.id.offlineVoucherActivateSubmit);
		 activate_button.setOnClickListener(new View.OnClickListener() {
			@Override
             public void onClick(View v) {
				// Connectivity is checked before the dialog opens and again when "yes" is pressed,
				// since the connection can drop while the dialog is shown.
				if(isInternetOn()) {
					TextView tvPriceHidden = (TextView) findViewById(R.id.textPriceHidden);
					TextView tvPriceMinHidden = (TextView) findViewById(R.id.textPriceMinHidden);
					TextView tvProductNameHidden = (TextView) findViewById(R.id.textProductNameHidden);
					TextView tvIsPriceInRangeHidden = (TextView) findViewById(R.id.textIsPriceInRangeHidden);

					EditText etPrice = (EditText) findViewById(R.id.editTextPrice);
					// Only range-priced products need a typed amount; "0" in the hidden flag means
					// a fixed price. Here only an empty field or the exact text "0" is rejected.
					// Text like "0.0" passes and is stopped later by the greater-than-zero check.
					if (!tvIsPriceInRangeHidden.getText().equals("0")) {
						if(etPrice.getText().toString().equals("")) {

							showToast(getResources().getString(R.string.please_enter_amount));
							return;
						} else if(etPrice.getText().toString().equals("0")) {
							showToast(getResources().getString(R.string.please_enter_valid_amount));
							return;
						}
					}

					final Resources res = getResources();

					// Non-cancelable, so back or a tap outside cannot dismiss it. The user must
					// answer yes or no.
					new AlertDialog.Builder(VoucherOfflineActivationActivity.this)
	            	.setMessage(res.getString(R.string.activate_voucher_confirmation))
	            	.setCancelable(false)
	            	.setPositiveButton(R.string.yes_txt, new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dlg2, int which) {
						Button activate_button_t = (Button) findViewById(R.id.offlineVoucherActivateSubmit);
						// The button is disabled before the request so a second tap cannot send a
						// duplicate activation. It is re-enabled when the range check fails, the
						// amount cannot be read or the connection is gone.
						activate_button_t.setEnabled(false);

						TextView tvPriceHidden = (TextView) findViewById(R.id.textPriceHidden);
						TextView tvPriceMinHidden = (TextView) findViewById(R.id.textPriceMinHidden);
						TextView tvProductNameHidden = (TextView) findViewById(R.id.textProductNameHidden);
						TextView tvProductIdHidden = (TextView) findViewById(R.id.textProductIdHidden);
						TextView tvIsPriceInRangeHidden = (TextView) findViewById(R.id.textIsPriceInRangeHidden);
						CheckBox chkboxFbDiscount = (CheckBox) findViewById(R.id.checkboxGiveFacebookDiscount);

						EditText etPrice = (EditText) findViewById(R.id.editTextPrice);
						// Second connectivity check. On failure the button is re-enabled, since it
						// was just disabled above.
						if(isInternetOn()) {
							// get the IMEI
						  	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(VoucherOfflineActivationActivity.this);
						  	// Starts from the stored "imei_regenerated_hidden" value, or "empty"
						  	// if it is missing. The fallback chain then replaces it: telephony
						  	// device id, then the Wi-Fi MAC, then the wlan0 hardware address, then
						  	// Build.SERIAL, then ANDROID_ID. Any exception stops the chain and
						  	// keeps whatever was assigned last.
						  	String IMEI = prefs.getString("imei_regenerated_hidden", "empty");
						  	try {
								TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
								if(tm.getDeviceId() != null) {
									IMEI = tm.getDeviceId();
								} else {
									WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
									WifiInfo wInfo = wifiManager.getConnectionInfo();
									String macAddress = wInfo.getMacAddress();
		
									// When WifiManager reports this fixed address, the real one is
									// read from the network interface named wlan0 instead.
									// Interfaces with no hardware address are skipped.
									if(macAddress.equals("02:00:00:00:00:00")) {
										List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
										for (NetworkInterface nif : all) {
											if (!nif.getName().equalsIgnoreCase("wlan0")) continue;
		
											byte[] macBytes = nif.getHardwareAddress();
											if (macBytes == null) {
												continue;
											}
		
											StringBuilder res1 = new StringBuilder();
											for (byte b : macBytes) {
												// Each byte is masked to 0..255 and written as
												// lowercase hex without zero padding. For example,
												// bytes 0x0A, 0x1B give "a:1b:", and the trailing
												// colon is then removed.
												res1.append(Integer.toHexString(b & 0xFF) + ":");
											}	
		
											if (res1.length() > 0) {
												res1.deleteCharAt(res1.length() - 1);
											}
											macAddress = res1.toString();
											break;
										}
									}
									// If no usable MAC was found, a non-empty serial number is
									// used; otherwise the secure ANDROID_ID is used.
									if((macAddress.equals("")) || (macAddress.equals("02:00:00:00:00:00"))) {
										String serialNumber = android.os.Build.SERIAL;
										if(!serialNumber.equals("")) {
											IMEI = serialNumber;
										} else {
											IMEI = android.provider.Settings.Secure.getString(getApplicationContext().getContentResolver(),android.provider.Settings.Secure.ANDROID_ID); 
										}
									} else {
										IMEI = macAddress;
									}
								}
							
							}
						  	catch (Exception ex)
							{
								
							}
						  	
						  	// A missing store code is sent as the literal text "NULL".
						  	String store_code = prefs.getString("store_code", "NULL");
							try {
								// Fixed-price path. The amount field is not read, and
								// product_price is sent as "0" while the product id identifies
								// what is sold.
								if(tvIsPriceInRangeHidden.getText().equals("0")) {
									 final List<NameValuePair> paramscheck = new ArrayList<NameValuePair>();
								     paramscheck.add(new BasicNameValuePair("store_key", store_key));
								     paramscheck.add(new BasicNameValuePair("store_code", store_code));
								     paramscheck.add(new BasicNameValuePair("action", "offlineVoucherActivation"));
								     paramscheck.add(new BasicNameValuePair("voucherNumber", voucher_scan_result));
								     paramscheck.add(new BasicNameValuePair("imei", IMEI));
								     paramscheck.add(new BasicNameValuePair("lang", Locale.getDefault().getLanguage().toString()));
								     paramscheck.add(new BasicNameValuePair("product_name", tvProductNameHidden.getText().toString()));
								     paramscheck.add(new BasicNameValuePair("product_id", tvProductIdHidden.getText().toString()));
								     paramscheck.add(new BasicNameValuePair("product_price", "0"));
								     
								     // The checkbox state is sent as "1" or "0" in
								     // is_facebook_discount.
								     if(chkboxFbDiscount.isChecked()) {
								    	 paramscheck.add(new BasicNameValuePair("is_facebook_discount", "1"));
								     } else {
								    	 paramscheck.add(new BasicNameValuePair("is_facebook_discount", "0")); 
								     }
			
									new ProgressTaskOfflineVoucherActivation(VoucherOfflineActivationActivity.this, paramscheck).execute();
								} else {
									
									// split comma or dot based on the loc string
									NumberFormat localeFormat = NumberFormat.getInstance(Locale.getDefault());
									// Parsed with the default locale, so in German "12,5" becomes
									// 12.5. A parse failure throws ParseException and lands in the
									// catch below, which shows a toast and re-enables the button.
									Number numberDeductValue = localeFormat.parse(etPrice.getText().toString());
									float floatpricevalue = (float) numberDeductValue.doubleValue();
									
									// Both bounds are inclusive and are read from the hidden views
									// that onItemSelected filled. With min 5 and max 50, an amount
									// of 5 or 50 is sent while 50.01 is rejected. A non-numeric
									// bound throws NumberFormatException into the catch below.
									if(floatpricevalue > 0 && floatpricevalue >= Float.parseFloat(tvPriceMinHidden.getText().toString()) && floatpricevalue <= Float.parseFloat(tvPriceHidden.getText().toString())) {
	
										 final List<NameValuePair> paramscheck = new ArrayList<NameValuePair>();
									     paramscheck.add(new BasicNameValuePair("store_key", store_key));
									     paramscheck.add(new BasicNameValuePair("store_code", store_code));
									     paramscheck.add(new BasicNameValuePair("action", "offlineVoucherActivation"));
									     paramscheck.add(new BasicNameValuePair("voucherNumber", voucher_scan_result));
									     paramscheck.add(new BasicNameValuePair("imei", IMEI));
									     paramscheck.add(new BasicNameValuePair("lang", Locale.getDefault().getLanguage().toString()));
									     paramscheck.add(new BasicNameValuePair("product_name", tvProductNameHidden.getText().toString()));
									     paramscheck.add(new BasicNameValuePair("product_id", tvProductIdHidden.getText().toString()));
									     // Float.toString always uses a dot, so the server gets
									     // "12.5" whatever the device locale.
									     paramscheck.add(new BasicNameValuePair("product_price", Float.toString(floatpricevalue)));
									     
									     if(chkboxFbDiscount.isChecked()) {
									    	 paramscheck.add(new BasicNameValuePair("is_facebook_discount", "1"));
									     } else {
									    	 paramscheck.add(new BasicNameValuePair("is_facebook_discount", "0")); 
									     }
									    
										new ProgressTaskOfflineVoucherActivation(VoucherOfflineActivationActivity.this, paramscheck).execute();
									} else {
										// The request is not sent, so the button is enabled again
										// for a corrected amount.
										showToast(getResources().getString(R.string.price_between_min_and_max));
										activate_button_t.setEnabled(true);
										activate_button_t.setClickable(true);
									}
								}
							} catch(Exception e) {
								// Any failure while reading the amount or the bounds ends here.
								// The user sees a generic invalid-amount toast and can tap again.
								e.printStackTrace();
								showToast(getResources().getString(R.string.please_enter_valid_amount));
								activate_button_t.setEnabled(true);
							}
						} else {
							showToast(getResources().getString(R.string.internet_not_connected));
							activate_button_t.setEnabled(true);
						}
	                    }
	       	         })
	       	         .setNegativeButton(R.string.no_txt, new DialogInterface.OnClickListener() {
	       	             // Closes the dialog only. The button was never disabled on this path, so
	       	             // nothing needs restoring.
	       	             public void onClick(DialogInterface dlg2, int which) {
	       	                  dlg2.cancel();
	       	             }
	       	         }).show();
				} else {
					showToast(getResources().getString(R.string.internet_not_connected));
				}
             }
         });
		 
		 
		 // Recomputes the shown price whenever the discount checkbox changes. The discount is
		 // either a fixed amount or a percentage, as selected in the hidden type field.
		 CheckBox chkboxFbDiscount = (CheckBox) findViewById(R.id.checkboxGiveFacebookDiscount);
		 chkboxFbDiscount.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		        TextView tvPrice = (TextView) findViewById(R.id.textPrice);
		        EditText etPrice = (EditText) findViewById(R.id.editTextPrice);
		        TextView tvDiscountPrice = (TextView) findViewById(R.id.textDiscountPrice);
				TextView tvPriceMinHidden = (TextView) findViewById(R.id.textPriceMinHidden);
				TextView tvPriceHidden = (TextView) findViewById(R.id.textPriceHidden);

				TextView tvProductFacebookDiscountTypeHidden = (TextView) findViewById(R.id.textProductFacebookDiscountTypeHidden);
				TextView tvProductFacebookDiscountAmountHidden = (TextView) findViewById(R.id.textProductFacebookDiscountAmountHidden);
				TextView tvProductFacebookDiscountPercentageHidden = (TextView) findViewById(R.id.textProductFacebookDiscountPercentageHidden);
				TextView tvIsPriceInRangeHidden = (TextView) findViewById(R.id.textIsPriceInRangeHidden);

		        // Stays zero unless a discount is computed. It is boxed, so doubleValue works on
		        // either branch.
		        Float facebook_discount_amount = (float) 0;
		        if (buttonView.isChecked()) {
		            // Case 1: price is static (without range)
		        	if(tvIsPriceInRangeHidden.getText().toString().equals("0")) {
		        		// For a fixed price the discount base is the hidden price. Type "1"
		        		// subtracts a fixed amount; any other type takes a percentage. Example:
		        		// price 20 with 10 percent gives a discount of 2, so the price shows 18
		        		// and the discount label shows 2.
		        		Float float_price = Float.parseFloat(tvPriceHidden.getText().toString());
	        
						if(tvProductFacebookDiscountTypeHidden.getText().equals("1")) {
							facebook_discount_amount = Float.parseFloat(tvProductFacebookDiscountAmountHidden.getText().toString());
						} else {
							facebook_discount_amount = float_price * Float.parseFloat(tvProductFacebookDiscountPercentageHidden.getText().toString()) / 100;
						}
			            	
						NumberFormat formattedBalance = NumberFormat.getCurrencyInstance(Locale.getDefault());
						formattedBalance.setCurrency(Currency.getInstance(curr_currency.toString()));
						
						tvPrice.setText(formattedBalance.format(new Float(tvPriceHidden.getText().toString()).doubleValue() - facebook_discount_amount.doubleValue()));
						tvDiscountPrice.setText(formattedBalance.format(facebook_discount_amount.doubleValue()));
						tvDiscountPrice.setVisibility(View.VISIBLE);
		    		// Case 2: price is dynamic (with range)
		        	} else {
		        		// For a range price the base is the typed amount, not the hidden maximum.
		        		// An empty or unparsable field only shows a toast, and the labels keep
		        		// their old text.
		        		if(!etPrice.getText().toString().equals("")) {
		        			// split comma or dot based on the loc string
							NumberFormat localeFormat = NumberFormat.getInstance(Locale.getDefault());
							Number numberDeductValue = null;
							try {
								numberDeductValue = localeFormat.parse(etPrice.getText().toString());
							} catch (ParseException e) {
								e.printStackTrace();
							}
							// The parsed Number's string form, such as "12" for a Long or "12.5"
							// for a Double, is checked again before Float.parseFloat reads it.
							if(numberDeductValue != null && isNumeric(numberDeductValue.toString())) {
			        			Float float_price_et = Float.parseFloat(numberDeductValue.toString());
	
								if(tvProductFacebookDiscountTypeHidden.getText().equals("1")) {
									facebook_discount_amount = Float.parseFloat(tvProductFacebookDiscountAmountHidden.getText().toString());
								} else {
									facebook_discount_amount = float_price_et * Float.parseFloat(tvProductFacebookDiscountPercentageHidden.getText().toString()) / 100;
								}
					            	
								NumberFormat formattedBalance = NumberFormat.getCurrencyInstance(Locale.getDefault());
								formattedBalance.setCurrency(Currency.getInstance(curr_currency.toString()));
								
								tvPrice.setText(formattedBalance.format(float_price_et.doubleValue() - facebook_discount_amount.doubleValue()));
								tvDiscountPrice.setText(formattedBalance.format(facebook_discount_amount.doubleValue()));
								tvDiscountPrice.setVisibility(View.VISIBLE);
			        		} else {
	        					showToast(getResources().getString(R.string.please_enter_valid_amount));
	        				}
		        		} else {
		        			showToast(getResources().getString(R.string.please_enter_valid_amount));
		        		}
		        	}
		        } else {
		        	// Unchecking restores the undiscounted hidden price (the maximum for a range
		        	// product) and hides the discount label.
		        	NumberFormat formattedBalance = NumberFormat.getCurrencyInstance(Locale.getDefault());
					formattedBalance.setCurrency(Currency.getInstance(curr_currency.toString()));
					
		        	tvPrice.setText(formattedBalance.format(new Float(tvPriceHidden.getText().toString()).doubleValue()));
		        	tvDiscountPrice.setVisibility(View.INVISIBLE);
		        }
		    }
		});
		 
		 EditText etPrice = (EditText) findViewById(R.id.editTextPrice);
		 // Keeps the discount display in step with the typed amount. The calculation matches the
		 // checkbox's range branch and runs only while the checkbox is checked; otherwise edits
		 // change nothing.
		 etPrice.addTextChangedListener(new TextWatcher() {           
			    public void onTextChanged(CharSequence s, int start, int before, int count) {
			    }

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {}

				@Override
				public void afterTextChanged(Editable s) {
					CheckBox chkboxFbDiscount = (CheckBox) findViewById(R.id.checkboxGiveFacebookDiscount);
		            TextView tvPrice = (TextView) findViewById(R.id.textPrice);
				    EditText etPrice = (EditText) findViewById(R.id.editTextPrice);
		            TextView tvDiscountPrice = (TextView) findViewById(R.id.textDiscountPrice);

					TextView tvPriceMinHidden = (TextView) findViewById(R.id.textPriceMinHidden);
					TextView tvPriceHidden = (TextView) findViewById(R.id.textPriceHidden);
					TextView tvProductFacebookDiscountTypeHidden = (TextView) findViewById(R.id.textProductFacebookDiscountTypeHidden);
					TextView tvProductFacebookDiscountAmountHidden = (TextView) findViewById(R.id.textProductFacebookDiscountAmountHidden);
					TextView tvProductFacebookDiscountPercentageHidden = (TextView) findViewById(R.id.textProductFacebookDiscountPercentageHidden);

		            Float facebook_discount_amount = (float) 0;
					// Empty text is skipped silently here, while unparsable text shows a toast.
					if (chkboxFbDiscount.isChecked()) {
						if(!etPrice.getText().toString().equals("")) {
		        			// split comma or dot based on the loc string
							NumberFormat localeFormat = NumberFormat.getInstance(Locale.getDefault());
							Number numberDeductValue = null;
							try {
								numberDeductValue = localeFormat.parse(etPrice.getText().toString());
							} catch (ParseException e) {
								e.printStackTrace();
							}
							
							if(numberDeductValue != null && isNumeric(numberDeductValue.toString())) {
			        			Float float_price_et = Float.parseFloat(numberDeductValue.toString());
	
								if(tvProductFacebookDiscountTypeHidden.getText().equals("1")) {
									facebook_discount_amount = Float.parseFloat(tvProductFacebookDiscountAmountHidden.getText().toString());
								} else {
									facebook_discount_amount = float_price_et * Float.parseFloat(tvProductFacebookDiscountPercentageHidden.getText().toString()) / 100;
								}
					            	
								NumberFormat formattedBalance = NumberFormat.getCurrencyInstance(Locale.getDefault());
								formattedBalance.setCurrency(Currency.getInstance(curr_currency.toString()));
								
								tvPrice.setText(formattedBalance.format(float_price_et.doubleValue() - facebook_discount_amount.doubleValue()));
								tvDiscountPrice.setText(formattedBalance.format(facebook_discount_amount.doubleValue()));
								tvDiscountPrice.setVisibility(View.VISIBLE);
			        		} else {
	        					showToast(getResources().getString(R.string.please_enter_valid_amount));
	        				}
		        		}
					}
				}
		      });
	}
	/**
	 * Inflates the custom_toast layout, puts the text in its TextView and shows it for the long
	 * duration at the bottom, raised 100 pixels.
	 */
	public void showToast(String showToastText) {
		LayoutInflater inflater = getLayoutInflater();

		View layout = inflater.inflate(R.layout.custom_toast,
		                               (ViewGroup) findViewById(R.id.toast_custom_layout_root));

		TextView text = (TextView) layout.findViewById(R.id.toast_custom_layout_textview);
		text.setText(showToastText);

		Toast toast = new Toast(getApplicationContext());
		toast.setGravity(Gravity.BOTTOM, 0, 100);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(layout);
		toast.show();
	}

	@SuppressLint("NewApi")
	@Override
 	protected void onCreate(Bundle savedInstanceState) {
     	// The layout must be set before the extras are read and the field is configured, since
     	// every later step looks views up by id.
     	super.onCreate(savedInstanceState);
     	
     	// Disabling device auto sleeping mode
     	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
     	setContentView(R.layout.activity_voucher_offline_activation);
     	
     	// Change Title Style blue
     	getSupportActionBar().setTitle(Html.fromHtml("<font color='#39B6DB'><strong>" + getResources().getString(R.string.offline_voucher_activation) + "</strong></font>"));
	
        // Getting the scanned data
	  	Bundle extras = getIntent().getExtras();
	  	// The launching intent must carry extras, because getExtras would return null and this
	  	// line would throw. A missing key only leaves the field null.
	  	voucher_scan_result = (String) extras.get("scan_result");
	  	store_key = (String) extras.get("store_key");
	  	curr_currency = (String) extras.get("currency");
	  	
	  	EditText etPrice = (EditText) findViewById(R.id.editTextPrice);
		// Returning "" drops the whole inserted text and returning null keeps it. The whole source
		// is matched, so pasting "1a" inserts nothing. Only one separator character is allowed,
		// but it may appear more than once.
		InputFilter filter = new InputFilter() {
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
				for (int i = start; i < end; i++) {
					// The dot pattern is the default. For comma locales it is replaced below.
					Pattern mPattern = Pattern.compile("^[0-9.]*$");
					// A locale whose decimal separator is a comma (German, French, Spanish, ...) takes
					// a comma, matching the locale-based NumberFormat parsing. The others use a dot.
					if(DecimalFormatSymbols.getInstance(Locale.getDefault()).getDecimalSeparator() == ',') {
						mPattern = Pattern.compile("^[0-9,]*$");
					}
					Matcher matcher=mPattern.matcher(source);
					if (!matcher.matches()) {
						return "";
					}
				}
				return null;
			}
		};
		// Replaces any filters set by the layout, so this filter is the only one.
		etPrice.setFilters(new InputFilter[]{filter});
		etPrice.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		// This later call sets the final input type and decides which keyboard appears. The filter
		// above still decides which characters are kept.
		etPrice.setInputType(InputType.TYPE_CLASS_PHONE);
		Button activate_button_t = (Button) findViewById(R.id.offlineVoucherActivateSubmit);
		// The button starts enabled, and the click handler disables it while a request runs.
		activate_button_t.setEnabled(true);

	  	// The product load starts before the listeners are wired, but its result is handled on the
	  	// UI thread after onCreate returns, so the listeners exist by then.
	  	dataLoadingStartup();
	  	activateListener();  	

	 	getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every menu item, in practice the up arrow enabled above, acts like the back key.
		onBackPressed();
	    return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Shows the price and discount data of the product selected in the spinner
	 */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
    	// Relies on the adapter wrapping listItems itself, so pos indexes both the same way.
    	OfflineActivationSpinnerData listitemSelected = listItems.get(pos);
    	
    	// The item text has the form name|price. For example, "Card|25" is a fixed price of 25,
    	// and "Card|10-50" is a range from 10 to 50. Text without "|" makes parts[1] throw
    	// ArrayIndexOutOfBoundsException.
    	String[] parts = parent.getItemAtPosition(pos).toString().split("\\|");
        String product_name = parts[0].toString();
        String isPriceInRange = "0";
        String min_price = "0";
        String price = parts[1].toString();

        TextView tvPrice = (TextView) findViewById(R.id.textPrice);
        TextView tvPriceHidden = (TextView) findViewById(R.id.textPriceHidden);
        TextView tvPriceMinHidden = (TextView) findViewById(R.id.textPriceMinHidden);
        TextView tvProductNameHidden = (TextView) findViewById(R.id.textProductNameHidden);
        TextView tvProductIdHidden = (TextView) findViewById(R.id.textProductIdHidden);
        
        TextView tvProductIsFacebookDiscountHidden = (TextView) findViewById(R.id.textProductIsFacebookDiscountHidden);
		TextView tvProductFacebookDiscountTypeHidden = (TextView) findViewById(R.id.textProductFacebookDiscountTypeHidden);
		TextView tvProductFacebookDiscountAmountHidden = (TextView) findViewById(R.id.textProductFacebookDiscountAmountHidden);
		TextView tvProductFacebookDiscountPercentageHidden = (TextView) findViewById(R.id.textProductFacebookDiscountPercentageHidden);
        
        TextView tvIsPriceInRangeHidden = (TextView) findViewById(R.id.textIsPriceInRangeHidden);
        CheckBox chkGiveFacebookDiscount = (CheckBox) findViewById(R.id.checkboxGiveFacebookDiscount);

        EditText etPrice = (EditText) findViewById(R.id.editTextPrice);
        // If price has minimum and maximum price range
        if(parts[1].indexOf('-') >= 1) {
            String[] priceArr = parts[1].split("-");
            min_price = priceArr[0];
            price = priceArr[priceArr.length - 1];
            isPriceInRange = "1";
        }
        // ";" is an alternative range separator. If both separators appear, this split runs second
        // and its values win.
        if(parts[1].indexOf(';') >= 1) {
            String[] priceArr = parts[1].split(";");
            min_price = priceArr[0];
            price = priceArr[priceArr.length - 1];
            isPriceInRange = "1";
        }
        
        // Fixed price: the price is shown formatted and in green, and the amount field is hidden,
        // so the click handler skips the amount checks for this product.
        if(isPriceInRange.equals("0")) {
        	tvProductIsFacebookDiscountHidden.setText(listitemSelected.get_is_facebook_discount());
			tvProductFacebookDiscountTypeHidden.setText(listitemSelected.get_facebook_discount_type());
			tvProductFacebookDiscountAmountHidden.setText(listitemSelected.get_facebook_discount_amount());
			tvProductFacebookDiscountPercentageHidden.setText(listitemSelected.get_facebook_discount_percentage());
        	
			if(listitemSelected.get_is_facebook_discount().equals("1")) {
				chkGiveFacebookDiscount.setVisibility(View.VISIBLE);
			} else {
				chkGiveFacebookDiscount.setVisibility(View.INVISIBLE);	
			}
        	
	        // These hidden views are what the click handler, the checkbox listener and the text
	        // watcher read, so they must be updated on every selection.
	        tvPriceHidden.setText(price);
	        tvPriceMinHidden.setText(min_price);
	        tvProductNameHidden.setText(product_name);
	        tvProductIdHidden.setText(listitemSelected.getValue());
	        tvIsPriceInRangeHidden.setText(isPriceInRange);
	        
    		NumberFormat formattedBalance = NumberFormat.getCurrencyInstance(Locale.getDefault());
    		formattedBalance.setCurrency(Currency.getInstance(curr_currency.toString()));
    				
	    	tvPrice.setText(formattedBalance.format(new Float(price.toString()).doubleValue()));
	        tvPrice.setTextColor(Color.GREEN);
	        etPrice.setVisibility(View.INVISIBLE);
	        tvPrice.setVisibility(View.VISIBLE);
        } else {
        	// Range price: the hidden price holds the maximum and the hidden minimum the lower
        	// bound. The amount field is shown and the price label removed from the layout.
        	tvProductIsFacebookDiscountHidden.setText(listitemSelected.get_is_facebook_discount());
			tvProductFacebookDiscountTypeHidden.setText(listitemSelected.get_facebook_discount_type());
			tvProductFacebookDiscountAmountHidden.setText(listitemSelected.get_facebook_discount_amount());
			tvProductFacebookDiscountPercentageHidden.setText(listitemSelected.get_facebook_discount_percentage());
        	
			if(listitemSelected.get_is_facebook_discount().equals("1")) {
				chkGiveFacebookDiscount.setVisibility(View.VISIBLE);
			} else {
				chkGiveFacebookDiscount.setVisibility(View.INVISIBLE);	
			}
			
	        tvPriceHidden.setText(price);
	        tvPriceMinHidden.setText(min_price);
	        
	        tvProductNameHidden.setText(product_name);
	        tvProductIdHidden.setText(listitemSelected.getValue());
	        tvIsPriceInRangeHidden.setText(isPriceInRange);
            
	        etPrice.setVisibility(View.VISIBLE);
	        tvPrice.setVisibility(View.GONE);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> arg0) {
    }

    /**
     * Spinner item holding the displayed text, the real value and the discount data
     */
    class OfflineActivationSpinnerData { 
    	/**
    	 * Spinner entry. spinnerText comes from product_name, is returned by toString for the
    	 * adapter's display, and is the text onItemSelected splits on "|".
    	 */
    	String spinnerText;
        /**
         * The product_id, sent as product_id in the activation request.
         */
        String value;
        /**
         * Compared with "1" to decide whether the discount checkbox is shown.
         */
        String is_facebook_discount;
        String facebook_discount_type;
        String facebook_discount_amount;
        String facebook_discount_percentage;
        
        public OfflineActivationSpinnerData(String spinnerText, String value, String is_facebook_discount, String facebook_discount_type, String facebook_discount_amount,String facebook_discount_percentage) {
            this.spinnerText = spinnerText;
            this.value = value;
            this.is_facebook_discount = is_facebook_discount;
            this.facebook_discount_type = facebook_discount_type;
            this.facebook_discount_amount = facebook_discount_amount;
            this.facebook_discount_percentage = facebook_discount_percentage;
        }

        public String getSpinnerText() {
            return spinnerText;
        }
        public String get_is_facebook_discount() {
        	return is_facebook_discount;
        }
        public String get_facebook_discount_type() {
        	return facebook_discount_type;
        }
        public String get_facebook_discount_amount() {
        	return facebook_discount_amount;
        }
        public String get_facebook_discount_percentage() {
        	return facebook_discount_percentage;
        }
        public String getValue() {
            return value;
        }

        public String toString() {
            return spinnerText;
        }
    }
 	/**
 	 * Posts the prepared activation parameters to the "vouchers" endpoint behind a non-cancelable
 	 * progress dialog, then handles the reply on the UI thread.
 	 */
 	public class ProgressTaskOfflineVoucherActivation extends AsyncTask<Void, Void, JSONObject>{
		private Activity activity;
		private List<NameValuePair> params;
	
		private ProgressDialog dialog;
		private JSONObject apiresult;
	
		public ProgressTaskOfflineVoucherActivation(Activity activity, List<NameValuePair> params) {
			this.activity = activity;
			this.params = params;
			// Built in the constructor, which runs on the UI thread when the click handler creates
			// the task.
			dialog = new ProgressDialog(context, ProgressDialog.THEME_HOLO_LIGHT);
		}
	
		protected void onPreExecute() {
			dialog.setCancelable(false);
			this.dialog.show();  
			// Called after show, so the dialog's default content is replaced by the progressdialog
			// layout.
			dialog.setContentView(R.layout.progressdialog);
	   }
	
		@Override
		protected JSONObject doInBackground(final Void ... args) {
			RESTapi restapi = new RESTapi();
			// Runs on a background thread. The result is kept in apiresult and also passed to
			// onPostExecute.
			apiresult = restapi.call("vouchers", params, "POST",activity);
			return apiresult;
	   }
	   
		protected void onPostExecute(JSONObject result) {
			// Dismissed only if still showing, before any toast or navigation.
			if(dialog.isShowing()) {
				dialog.dismiss();
			}
			
			try {
				// The success message is shown and the app returns to MainActivity, clearing the
				// activities above it. If "success" is missing, the server's message is shown, the
				// user stays here and may try again. A null result throws a NullPointerException.
				showToast(result.get("success").toString());
				// FLAG_ACTIVITY_CLEAR_TOP reuses an existing MainActivity and closes the
				// activities above it, including this one.
				Intent intent = new Intent(activity,MainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			} catch (JSONException e) {
				e.printStackTrace();
				// optString returns an empty string when "message" is missing, so the toast can be
				// blank. The button is re-enabled so the user can retry.
				showToast(result.optString("message"));
				findViewById(R.id.offlineVoucherActivateSubmit).setEnabled(true);
			}
			super.onPostExecute(result);
		}
   }
	
	/**
	 * Fetches the store's product list for this voucher with a GET to "offlinevoucherproductlist".
	 * It then fills listItems and the spinner.
	 */
	public class ProgressTaskOfflineVoucherProducts extends AsyncTask<Void, Void, JSONObject>{
		private Activity activity;
	
		private ProgressDialog dialog;
		/**
		 * Starts as an empty object, so doInBackground returns non-null even when the request
		 * fails.
		 */
		private JSONObject apiresult = new JSONObject();
	
		public ProgressTaskOfflineVoucherProducts(Activity activity) {
			this.activity = activity;
			dialog = new ProgressDialog(context, ProgressDialog.THEME_HOLO_LIGHT);
		}
	
		protected void onPreExecute() {
			dialog.setCancelable(false);
			this.dialog.show();  
			dialog.setContentView(R.layout.progressdialog);
	   }
	
		@Override
		protected JSONObject doInBackground(final Void ... args) {
			// Derives the device identifier with the same fallback chain as the activation click
			// handler, so both requests send the same imei value. A change to one should be made
			// in both.
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(VoucherOfflineActivationActivity.this);
		  	String IMEI = prefs.getString("imei_regenerated_hidden", "empty");
		  	try {
				TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
				if(tm.getDeviceId() != null) {
					IMEI = tm.getDeviceId();
				} else {
					WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
					WifiInfo wInfo = wifiManager.getConnectionInfo();
					String macAddress = wInfo.getMacAddress();
					
					if(macAddress.equals("02:00:00:00:00:00")) {
						List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
						for (NetworkInterface nif : all) {
							if (!nif.getName().equalsIgnoreCase("wlan0")) continue;
	
							byte[] macBytes = nif.getHardwareAddress();
							if (macBytes == null) {
								continue;
							}
	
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
					if((macAddress.equals("")) || (macAddress.equals("02:00:00:00:00:00"))) {
						String serialNumber = android.os.Build.SERIAL;
						if(!serialNumber.equals("")) {
							IMEI = serialNumber;
						} else {
							IMEI = android.provider.Settings.Secure.getString(getApplicationContext().getContentResolver(),android.provider.Settings.Secure.ANDROID_ID); 
						}
					} else {
						IMEI = macAddress;
					}
				}
			}
			catch (Exception ex)
			{
			
			}
		  	
		  	String store_code = prefs.getString("store_code", "NULL");
			try {
				final List<NameValuePair> params = new ArrayList<NameValuePair>();
			     params.add(new BasicNameValuePair("store_key", store_key));
			     params.add(new BasicNameValuePair("store_code", store_code));
			     // The action value differs from the activation request's
			     // ("offlineVoucherActivation"), while the parameters are otherwise the same.
			     params.add(new BasicNameValuePair("action", "offlineVoucherActivationData"));
			     params.add(new BasicNameValuePair("voucherNumber", voucher_scan_result));
			     params.add(new BasicNameValuePair("imei", IMEI));
			     params.add(new BasicNameValuePair("lang", Locale.getDefault().getLanguage().toString()));
			     
			     RESTapi restapi = new RESTapi();
				apiresult = restapi.call("offlinevoucherproductlist", params, "GET",activity);
			} catch(Exception e) {
			
			}
			// Any failure in the request is swallowed and leaves the empty result, which
			// onPostExecute reads as a reply without a product list.
			return apiresult;
	   }
	   
		protected void onPostExecute(JSONObject result) {
			if(dialog.isShowing()) {
				dialog.dismiss();
			}
	
			try {
				final Spinner spinner_product_list = (Spinner) findViewById(R.id.spinnerProductList);
	            // A reply without "product_list_with_key" throws JSONException. The catch then
	            // leaves the spinner without an adapter or listener, so no product can be
	            // selected.
	            JSONArray jsonArray = (JSONArray) result.get("product_list_with_key");
	            int len = jsonArray.length();
	            for (int i = 0; i < len; i++) {
	                // Each element is rebuilt from its string form. getString throws if any of the
	                // six fields is missing, which ends the loop; items already added remain in
	                // listItems, but the adapter is never set.
	                JSONObject jsonArrayObject = new JSONObject(jsonArray.get(i).toString());
	                listItems.add(new OfflineActivationSpinnerData(jsonArrayObject.getString("product_name"), jsonArrayObject.getString("product_id"), jsonArrayObject.getString("is_facebook_discount"), jsonArrayObject.getString("facebook_discount_type"), jsonArrayObject.getString("facebook_discount_amount"), jsonArrayObject.getString("facebook_discount_percentage")));
	            }
	            
	            // Wraps listItems itself rather than a copy, which keeps spinner positions and
	            // list indexes identical.
	            ArrayAdapter<OfflineActivationSpinnerData> dataAdapter = new ArrayAdapter<OfflineActivationSpinnerData>(activity,
	                    android.R.layout.simple_spinner_item, listItems);
	            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	            spinner_product_list.setAdapter(dataAdapter);
	            // Registered after the adapter is set. The spinner's selection of its first item
	            // then fills the hidden fields for that product.
	            spinner_product_list.setOnItemSelectedListener(VoucherOfflineActivationActivity.this);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			super.onPostExecute(result);
		}
	}
	
	/**
	 * True when Double.parseDouble accepts the text. For example, "12.5" and "1E3" pass, while ""
	 * and "12,5" fail. Callers check for null first, since parsing null throws
	 * NullPointerException, which is not caught here.
	 */
	public static boolean isNumeric(String str) {  
		boolean active = false;
		try {
			Double.parseDouble(str); 
			active = true;  
		} catch(NumberFormatException nfe) {  
			active = false; 
		}  
	  return active;  
	}
}
