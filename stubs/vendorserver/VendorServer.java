/*
 * Working replacement of the vendor's server, which can't be had here (contract: the app's
 * RESTapi calls; see README). One program on the JDK's com.sun.net.httpserver: it serves the
 * stores of a data file and keeps vouchers, devices, ledgers and bookings in memory.
 *
 *   java ... vendorserver.VendorServer <port> <data file>
 */
package vendorserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.NumberFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Currency;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VendorServer {
	private final HttpServer server;
	private final Map<String, JSONObject> stores = new HashMap<String, JSONObject>();

	public static void main(String[] args) throws Exception {
		start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("Vendor server stand-in on http://localhost:" + args[0] + "/");
	}

	/** Loads the data file and serves it on localhost:port until stop(). */
	public static VendorServer start(int port, File dataFile) throws IOException, JSONException {
		return new VendorServer(port, new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
	}

	private VendorServer(int port, String data) throws IOException, JSONException {
		JSONArray list = new JSONObject(data).getJSONArray("stores");
		for (int i = 0; i < list.length(); i++) {
			JSONObject store = list.getJSONObject(i);
			store.put("devices", new JSONObject());
			store.put("history", new JSONObject());
			store.put("ledgers", new JSONArray().put(newLedger(1)));
			stores.put(store.getString("store_key"), store);
		}
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		JSONObject answer;
		try {
			String method = exchange.getRequestMethod();
			String query = method.equals("GET") ? exchange.getRequestURI().getRawQuery() : read(exchange.getRequestBody());
			Map<String, String> params = parse(query);
			String path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "");
			answer = answer(method, path.split("/"), params);
		} catch (Exception e) {
			answer = error(e.getMessage());
		}
		byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private JSONObject answer(String method, String[] path, Map<String, String> p) throws JSONException {
		boolean de = "de".equals(p.get("lang"));
		if (path[0].equals("register"))
			return error(de ? "Eine Testversion kann hier nicht angemeldet werden." : "A free trial can't be signed up for here.");
		JSONObject store = stores.get(p.get("store_key"));
		if (store == null)
			return error(de ? "Unbekannter Lizenzschlüssel" : "Unknown licence key");
		Money money = new Money(store.getString("currency"), de);
		String route = method + " " + path[0] + (path.length > 2 ? "/" + path[2] : "");
		switch (route) {
		case "GET vouchers":
			return path.length > 1 ? voucherDetail(store, voucher(store, path[1], de), de) : error("no voucher");
		case "GET vouchers/history":
			return voucherHistory(store, voucher(store, path[1], de), money, de);
		case "PUT vouchers":
			return deduct(store, voucher(store, p.get("voucherNumber"), de), new BigDecimal(p.get("voucherDeductAmount")), de);
		case "POST vouchers":
			return activate(store, voucher(store, p.get("voucherNumber"), de), p, de);
		case "GET offlinevoucherproductlist":
			return new JSONObject().put("product_list_with_key", store.getJSONArray("products"));
		case "PUT oldvouchers":
			return oldVoucher(store, voucher(store, p.get("voucherNumber"), de), p, de);
		case "GET devices":
			return deviceDetail(store, device(store, p.get("imei")));
		case "PUT devices":
			return chooseTill(store, device(store, p.get("imei")), p.get("cash_till_id"));
		case "GET cashtills":
			return new JSONObject().put("tills", store.getJSONArray("tills"));
		case "PUT cashtills":
			device(store, p.get("imei")).remove("till");
			return new JSONObject().put("response", "success");
		case "GET ledgers":
			return ledgerList(store, money);
		case "POST ledgers":
			return lockLedger(store, de);
		case "GET ledgers/transactions":
			return ledgerTransactions(ledger(store, path[1], de), p.get("transaction_type"), money, de);
		case "POST ledgers/send":
			JSONObject ledger = ledger(store, path[1], de);
			return new JSONObject().put("message", (de ? "Das Kassenbuch " : "Ledger ") + ledger.getString("id")
				+ (de ? " würde per E-Mail gesendet (hier gibt es keinen Versand)." : " would be sent by mail (no mail is sent here)."));
		default:
			return error("Unknown request " + route);
		}
	}

	// ---- vouchers ----

	private JSONObject voucher(JSONObject store, String code, boolean de) throws JSONException {
		JSONObject voucher = find(store.getJSONArray("vouchers"), "code", code);
		if (voucher == null)
			throw new JSONException(de ? "Unbekannter Gutschein" : "Unknown voucher");
		return voucher;
	}

	/** OK, or the expired text past valid_until, or the used text at balance 0 (cert 1, 2, 4, 5); a data file may give its own. */
	private String isValid(JSONObject voucher, boolean de) throws JSONException {
		String validUntil = voucher.optString("valid_until");
		if (!validUntil.equals("") && LocalDate.now().isAfter(LocalDate.parse(validUntil)))
			return de ? "Gutschein abgelaufen ist" : "Voucher is expired";
		if (voucher.getString("cert_type").matches("[1245]") && balance(voucher).signum() <= 0)
			return de ? "Gutschein verwendet" : "Voucher is used";
		return voucher.optString("isValid", "OK");
	}

	private BigDecimal balance(JSONObject voucher) {
		return new BigDecimal(voucher.optString("balance", "0"));
	}

	private JSONObject voucherDetail(JSONObject store, JSONObject voucher, boolean de) throws JSONException {
		JSONObject answer = new JSONObject().put("isValid", isValid(voucher, de)).put("currency", store.getString("currency"))
			.put("balance", balance(voucher).toPlainString());
		for (String field : new String[] { "cert_type", "name", "email", "product_name", "order_date", "sold_by" })
			answer.put(field, voucher.optString(field));
		return answer;
	}

	private JSONObject deduct(JSONObject store, JSONObject voucher, BigDecimal amount, boolean de) throws JSONException {
		String cert = voucher.getString("cert_type");
		BigDecimal balance = balance(voucher);
		if (!isValid(voucher, de).equals("OK") || !cert.matches("[1-5]"))
			return error(de ? "Dieser Gutschein kann nicht eingelöst werden." : "This voucher can't be redeemed.");
		BigDecimal booked = BigDecimal.ZERO;
		if (cert.equals("1")) {
			if (amount.signum() <= 0 || amount.compareTo(balance) > 0)
				return error(de ? "Dieser Betrag ist nicht möglich." : "This amount is not possible.");
			booked = amount;
			balance = balance.subtract(amount);
		} else if (cert.equals("2")) {
			booked = balance;
			balance = balance.subtract(balance);
		} else if (cert.matches("[45]")) {
			balance = balance.subtract(BigDecimal.ONE);
		}
		voucher.put("balance", balance.toPlainString());
		book(store, voucher.getString("code"), "redeem", booked);
		return new JSONObject().put("balance", balance.toPlainString()).put("currency", store.getString("currency"))
			.put("isValid", isValid(voucher, de));
	}

	private JSONObject activate(JSONObject store, JSONObject voucher, Map<String, String> p, boolean de) throws JSONException {
		if (!voucher.getString("cert_type").equals("99"))
			return error(de ? "Dieser Gutschein ist schon aktiviert." : "This voucher is already activated.");
		JSONObject product = find(store.getJSONArray("products"), "product_id", p.get("product_id"));
		if (product == null)
			return error(de ? "Unbekanntes Produkt" : "Unknown product");
		String[] parts = product.getString("product_name").split("\\|");
		BigDecimal value = new BigDecimal(p.get("product_price"));
		if (value.signum() <= 0)
			value = new BigDecimal(parts[1]);
		BigDecimal sale = value;
		if ("1".equals(p.get("is_facebook_discount")))
			sale = product.getString("facebook_discount_type").equals("1")
				? value.subtract(new BigDecimal(product.getString("facebook_discount_amount")))
				: value.subtract(value.multiply(new BigDecimal(product.getString("facebook_discount_percentage"))).divide(new BigDecimal(100)));
		voucher.put("cert_type", "1").put("balance", value.setScale(2, RoundingMode.HALF_UP).toPlainString()).put("product_name", parts[0])
			.put("order_date", LocalDate.now().toString());
		book(store, voucher.getString("code"), "sale", sale);
		return new JSONObject().put("success", de ? "Der Gutschein wurde aktiviert." : "The voucher has been activated.");
	}

	private JSONObject oldVoucher(JSONObject store, JSONObject voucher, Map<String, String> p, boolean de) throws JSONException {
		String action = p.get("action");
		String cert = voucher.getString("cert_type");
		if (action.equals("UpdateOldVoucherValueYes") && cert.equals("91")) {
			BigDecimal value = new BigDecimal(p.get("voucherDeductAmount"));
			if (value.signum() <= 0 || value.compareTo(balance(voucher)) > 0)
				return error(de ? "Dieser Betrag ist nicht möglich." : "This amount is not possible.");
			voucher.put("balance", value.setScale(2, RoundingMode.HALF_UP).toPlainString()).put("cert_type", "1");
		} else if (action.equals("UpdateOldVoucherValueNo") && cert.equals("91")) {
			voucher.put("balance", "0.00").put("cert_type", "1");
		} else if (action.equals("ConvertOldVoucherOk") && cert.equals("92")) {
			JSONObject newVoucher = voucher(store, p.get("newVoucherNumber"), de);
			if (!newVoucher.getString("cert_type").equals("99"))
				return error(de ? "Der neue Gutschein muss ein nicht aktivierter sein." : "The new voucher must be one not yet activated.");
			newVoucher.put("cert_type", "1").put("balance", voucher.getString("balance")).put("product_name", voucher.optString("product_name"));
			voucher.put("balance", "0.00").put("cert_type", "1");
		} else {
			return error(de ? "Dieser Gutschein ist kein alter Gutschein." : "This voucher is not an old voucher.");
		}
		return new JSONObject().put("error", "false");
	}

	private JSONObject voucherHistory(JSONObject store, JSONObject voucher, Money money, boolean de) throws JSONException {
		JSONArray rows = new JSONArray();
		JSONArray bookings = store.getJSONObject("history").optJSONArray(voucher.getString("code"));
		for (int i = 0; bookings != null && i < bookings.length(); i++)
			rows.put(row(bookings.getJSONObject(i), money));
		rows.put(new JSONObject().put("voucherCode", de ? "Restwert" : "Balance").put("date", "").put("amount", money.format(balance(voucher))));
		return new JSONObject().put("transactions", rows);
	}

	// ---- devices and tills ----

	private JSONObject device(JSONObject store, String imei) throws JSONException {
		JSONObject devices = store.getJSONObject("devices");
		if (!devices.has(imei))
			devices.put(imei, new JSONObject());
		return devices.getJSONObject(imei);
	}

	private JSONObject deviceDetail(JSONObject store, JSONObject device) throws JSONException {
		JSONObject lastTill = till(store, device.optString("last_till"));
		return new JSONObject().put("isMultiTill", store.getJSONArray("tills").length() > 1 ? "1" : "0")
			.put("redirectToTillSelection", lastTill == null ? "1" : "0").put("showTillPopup", lastTill == null ? "0" : "1")
			.put("lastSelectedCashTillId", lastTill == null ? "" : lastTill.getString("id"))
			.put("lastSelectedCashTillName", lastTill == null ? "" : lastTill.getString("name"))
			.put("canCreateAccountLedger", store.optString("canCreateAccountLedger", "0"));
	}

	private JSONObject till(JSONObject store, String id) throws JSONException {
		return find(store.getJSONArray("tills"), "id", id);
	}

	private JSONObject chooseTill(JSONObject store, JSONObject device, String tillId) throws JSONException {
		if (till(store, tillId) == null)
			return new JSONObject().put("response", "error");
		device.put("till", tillId).put("last_till", tillId);
		return new JSONObject().put("response", "success");
	}

	// ---- ledgers ----

	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	private JSONObject newLedger(int id) throws JSONException {
		return new JSONObject().put("id", String.valueOf(id)).put("from", LocalDateTime.now().format(TIME))
			.put("bookings", new JSONArray());
	}

	private JSONObject openLedger(JSONObject store) throws JSONException {
		JSONArray ledgers = store.getJSONArray("ledgers");
		return ledgers.getJSONObject(ledgers.length() - 1);
	}

	private JSONObject ledger(JSONObject store, String id, boolean de) throws JSONException {
		JSONObject ledger = find(store.getJSONArray("ledgers"), "id", id);
		if (ledger == null)
			throw new JSONException(de ? "Unbekanntes Kassenbuch" : "Unknown ledger");
		return ledger;
	}

	/** Books a sale or a redemption in the open ledger and the voucher's history. */
	private void book(JSONObject store, String code, String type, BigDecimal amount) throws JSONException {
		JSONObject booking = new JSONObject().put("voucherCode", code).put("date", LocalDateTime.now().format(TIME))
			.put("type", type).put("amount", amount.toPlainString());
		openLedger(store).getJSONArray("bookings").put(booking);
		JSONObject history = store.getJSONObject("history");
		if (!history.has(code))
			history.put(code, new JSONArray());
		history.getJSONArray(code).put(booking);
	}

	private JSONObject ledgerList(JSONObject store, Money money) throws JSONException {
		JSONArray ledgers = store.getJSONArray("ledgers");
		JSONArray list = new JSONArray();
		for (int i = 0; i < ledgers.length(); i++) {
			JSONObject ledger = ledgers.getJSONObject(i);
			JSONObject item = new JSONObject().put("id", ledger.getString("id")).put("from", ledger.getString("from"));
			if (ledger.has("to"))
				item.put("to", ledger.getString("to"));
			for (String type : new String[] { "sale", "redeem" }) {
				String name = type.equals("sale") ? "Sold" : "Redeemed";
				BigDecimal total = BigDecimal.ZERO;
				int quantity = 0;
				JSONArray bookings = ledger.getJSONArray("bookings");
				for (int j = 0; j < bookings.length(); j++) {
					if (bookings.getJSONObject(j).getString("type").equals(type)) {
						total = total.add(new BigDecimal(bookings.getJSONObject(j).getString("amount")));
						quantity++;
					}
				}
				item.put("total" + name, total.toPlainString()).put("total" + name + "Formatted", money.format(total))
					.put("totalQty" + name, String.valueOf(quantity));
			}
			list.put(item);
		}
		return new JSONObject().put("ledgers", list);
	}

	private JSONObject lockLedger(JSONObject store, boolean de) throws JSONException {
		JSONObject open = openLedger(store);
		open.put("to", LocalDateTime.now().format(TIME));
		store.getJSONArray("ledgers").put(newLedger(Integer.parseInt(open.getString("id")) + 1));
		return new JSONObject().put("message", de ? "Das Kassenbuch wurde abgeschlossen." : "The ledger has been locked.");
	}

	private JSONObject ledgerTransactions(JSONObject ledger, String type, Money money, boolean de) throws JSONException {
		JSONArray rows = new JSONArray();
		BigDecimal total = BigDecimal.ZERO;
		JSONArray bookings = ledger.getJSONArray("bookings");
		for (int i = 0; i < bookings.length(); i++) {
			if (bookings.getJSONObject(i).getString("type").equals(type)) {
				rows.put(row(bookings.getJSONObject(i), money));
				total = total.add(new BigDecimal(bookings.getJSONObject(i).getString("amount")));
			}
		}
		rows.put(new JSONObject().put("voucherCode", de ? "Summe" : "Total").put("date", "").put("amount", money.format(total)));
		return new JSONObject().put("transactions", rows);
	}

	// ---- helpers ----

	/** The first object of the list whose key holds value, or null. */
	private static JSONObject find(JSONArray list, String key, String value) throws JSONException {
		for (int i = 0; i < list.length(); i++)
			if (list.getJSONObject(i).getString(key).equals(value))
				return list.getJSONObject(i);
		return null;
	}

	private JSONObject row(JSONObject booking, Money money) throws JSONException {
		return new JSONObject().put("voucherCode", booking.getString("voucherCode")).put("date", booking.getString("date"))
			.put("amount", money.format(new BigDecimal(booking.getString("amount"))));
	}

	private static JSONObject error(String message) {
		try {
			return new JSONObject().put("error", "true").put("response", "error").put("message", message);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static final class Money {
		private final NumberFormat format;

		Money(String currency, boolean de) {
			format = NumberFormat.getCurrencyInstance(de ? Locale.GERMANY : Locale.US);
			format.setCurrency(Currency.getInstance(currency));
		}

		String format(BigDecimal amount) {
			return format.format(amount);
		}
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0; )
			body.write(buffer, 0, n);
		return body.toString("UTF-8");
	}

	private static Map<String, String> parse(String query) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		if (query != null && !query.equals(""))
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
					eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		return params;
	}
}
