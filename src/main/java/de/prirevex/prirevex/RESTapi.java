package de.prirevex.prirevex;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Talks to the vendor's server, whose address is the server_url string resource.
 */
public class RESTapi {

	/**
	 * Sends the params to server_url + path: as the query string for GET, as a form-encoded UTF-8
	 * body for PUT and POST. Answers the reply as a JSONObject, or an empty one when there is no
	 * answer or it is not JSON.
	 */
	public JSONObject call(String path, List<NameValuePair> params, String method, Context context) {
		try {
			// Built once, then used as the query string for GET or as the body otherwise.
			StringBuilder query = new StringBuilder();
			for (NameValuePair param : params) {
				if (query.length() > 0)
					query.append('&');
				// A null name or value throws here, and the call then answers an empty object.
				query.append(URLEncoder.encode(param.getName(), "UTF-8")).append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
			}
			// The path is appended as it is; no separator is added between the two.
			String url = context.getResources().getString(R.string.server_url) + path;
			if (method.equals("GET"))
				url += "?" + query;
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			// 15 s to connect and 30 s between reads; running past either throws, which ends in
			// the empty object.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			connection.setRequestMethod(method);
			if (!method.equals("GET")) {
				// Must be set before getOutputStream; GET sends no body.
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				OutputStream out = connection.getOutputStream();
				out.write(query.toString().getBytes("UTF-8"));
				out.close();
			}
			// Replies of 400 and above are read from the error stream, so a JSON error body still
			// reaches the caller. If that stream is null, the read throws and the empty object is
			// answered.
			InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0; )
				body.write(buffer, 0, n);
			in.close();
			return new JSONObject(body.toString("UTF-8"));
		} catch (Exception e) {
			// Network errors, timeouts and non-JSON replies all end here; callers then see missing
			// keys as JSONException.
			return new JSONObject();
		}
	}

	/**
	 * The parameters every request carries: the store key, the store code, the device id and the
	 * phone's language.
	 */
	public static List<NameValuePair> params(Context context, String storeKey) {
		// Always these four in this order; callers append their own params after them.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("store_key", storeKey));
		// The literal string "NULL" is sent when no store code is saved.
		params.add(new BasicNameValuePair("store_code", PreferenceManager.getDefaultSharedPreferences(context).getString("store_code", "NULL")));
		params.add(new BasicNameValuePair("imei", imei(context)));
		// The two-letter language code, e.g. "de".
		params.add(new BasicNameValuePair("lang", Locale.getDefault().getLanguage().toString()));
		return params;
	}

	/**
	 * The device id sent as "imei": the telephony device id, else the Wi-Fi MAC,
	 * else the wlan0 MAC, else the serial, else ANDROID_ID; "imei_regenerated_hidden" (or
	 * "empty") when the lookup fails.
	 */
	private static String imei(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String IMEI = prefs.getString("imei_regenerated_hidden", "empty");
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// A missing permission throws here, and the saved fallback is answered instead.
			if (tm.getDeviceId() != null)
				return tm.getDeviceId();
			WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wInfo = wifiManager.getConnectionInfo();
			String macAddress = wInfo.getMacAddress();
			// Android answers this fixed address when apps may not read the Wi-Fi MAC, so the
			// wlan0 interface is read instead.
			if (macAddress.equals("02:00:00:00:00:00")) {
				for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
					if (!nif.getName().equalsIgnoreCase("wlan0")) continue;
					byte[] macBytes = nif.getHardwareAddress();
					if (macBytes == null) continue;
					StringBuilder res1 = new StringBuilder();
					for (byte b : macBytes)
						res1.append(Integer.toHexString(b & 0xFF) + ":");
					if (res1.length() > 0)
						res1.deleteCharAt(res1.length() - 1);
					macAddress = res1.toString();
					break;
				}
			}
			if (!macAddress.equals("") && !macAddress.equals("02:00:00:00:00:00"))
				return macAddress;
			String serialNumber = Build.SERIAL;
			if (!serialNumber.equals(""))
				return serialNumber;
			return Settings.Secure.getString(context.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
		} catch (Exception e) {
			return IMEI;
		}
	}
}
