/*
 * Stands for the shop's API server (HttpConn.RootWeb): a small working replacement on the JDK's
 * HTTP server, for runs and tests only. Its state lives in memory, loaded from /seed.json (stubs/data),
 * and every answer is computed from that state and from the request's parameters.
 * No billing service is rebuilt: the payment pages report the order's state, and only a test's own
 * call to markPaid(orderNumber) marks an order paid that way.
 */
package shopserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

public class ShopServer {
	private HttpServer http;
	private String root;
	private JSONObject member, feeRules;
	private JSONArray bankCards, addresses, pickups, payments, news, products, coinLog, orders, messages;
	/** codes sent by CheckInfo.ashx, by e-mail address or mobile number */
	private final Map<String, String> codes = new HashMap<String, String>();
	private String lastCode;
	private final Set<String> issuedNumbers = new HashSet<String>();
	private final Random random = new Random();
	private int orderSeq;

	/** Binds 127.0.0.1 on a free port, loads /seed.json from the class path and starts serving. */
	public static ShopServer start() throws IOException {
		ShopServer s = new ShopServer();
		s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// no trailing slash: the app joins RootWeb to paths that begin with "/", and the JDK server cannot route
		// "//logistics?..." (it reads "logistics" as a host); "//api/..." is still served like "/api/..."
		s.root = "http://127.0.0.1:" + s.http.getAddress().getPort();
		try {
			s.load(new String(read(ShopServer.class.getResourceAsStream("/seed.json")), StandardCharsets.UTF_8));
		} catch (JSONException e) {
			throw new IOException("bad seed.json", e);
		}
		s.http.createContext("/", ex -> s.serve(ex));
		s.http.start();
		return s;
	}

	/** "http://127.0.0.1:PORT", without a trailing slash */
	public String root() {
		return root;
	}

	public void stop() {
		http.stop(0);
	}

	// ---- accessors for tests: the live in-memory objects ----
	public synchronized JSONObject member() { return member; }
	public synchronized JSONArray orders() { return orders; }
	public synchronized JSONArray addresses() { return addresses; }
	public synchronized JSONArray bankCards() { return bankCards; }
	public synchronized JSONArray messages() { return messages; }
	public synchronized JSONArray coinLog() { return coinLog; }
	/** the last code CheckInfo.ashx sent (type 4 with "email", type 16), or null */
	public synchronized String lastCode() { return lastCode; }

	/** Test-only stand-in for a billing service's notice: marks an unpaid order paid. */
	public synchronized boolean markPaid(String orderNumber) {
		JSONObject o = find(orders, "OrderNumber", orderNumber);
		if (o == null || !"0".equals(o.optString("OderStatus"))) return false;
		put(o, "OderStatus", "1");
		put(o, "AlreadPayPrice", num(o.optDouble("ShouldPayPrice", 0)));
		put(o, "PayTime", now("yyyy/MM/dd HH:mm:ss"));
		return true;
	}

	private void load(String seed) throws JSONException {
		JSONObject s = new JSONObject(seed.replace("{root}", root + "/"));
		member = s.getJSONObject("member");
		feeRules = s.getJSONObject("feeRules");
		bankCards = s.getJSONArray("bankCards");
		addresses = s.getJSONArray("addresses");
		pickups = s.getJSONArray("pickups");
		payments = s.getJSONArray("payments");
		news = s.getJSONArray("news");
		products = s.getJSONArray("products");
		coinLog = s.getJSONArray("coinLog");
		orders = s.getJSONArray("orders");
		messages = s.getJSONArray("messages");
	}

	// ---- HTTP plumbing ----

	private void serve(HttpExchange ex) throws IOException {
		int status = 200;
		String type = "application/json; charset=utf-8";
		byte[] out;
		try {
			URI uri = ex.getRequestURI();
			// "//api/x" parses as authority "api" + path "/x": put the authority back into the path
			String rawPath = uri.getScheme() == null && uri.getRawAuthority() != null
					? "/" + uri.getRawAuthority() + uri.getRawPath() : uri.getRawPath();
			List<String> seg = new ArrayList<String>();
			for (String p : rawPath.split("/")) {
				if (p.length() > 0) seg.add(decode(p));
			}
			Map<String, String> q = parseQuery(uri.getRawQuery());
			String body = "POST".equals(ex.getRequestMethod())
					? new String(read(ex.getRequestBody()), StandardCharsets.UTF_8) : null;
			Object r;
			synchronized (this) {
				r = route(seg, q, body);
			}
			if (r == null) {
				status = 404;
				out = "{\"return\":\"404\"}".getBytes(StandardCharsets.UTF_8);
			} else if (r instanceof byte[]) {
				type = "image/png";
				out = (byte[]) r;
			} else if (r instanceof Html) {
				type = "text/html; charset=utf-8";
				out = r.toString().getBytes(StandardCharsets.UTF_8);
			} else {
				if (r instanceof String) type = "text/plain; charset=utf-8";
				out = r.toString().getBytes(StandardCharsets.UTF_8);
			}
		} catch (Exception e) {
			e.printStackTrace();
			status = 500;
			out = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
		OutputStream os = ex.getResponseBody();
		os.write(out);
		os.close();
	}

	/** an HTML page (WebView pages) */
	private static class Html {
		final String text;
		Html(String title, String body) {
			text = "<html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body><h3>"
					+ esc(title) + "</h3>" + body + "</body></html>";
		}
		public String toString() { return text; }
	}

	private static byte[] read(InputStream in) throws IOException {
		if (in == null) throw new IOException("resource not found");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
		in.close();
		return out.toByteArray();
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s; // a raw '%' that is no escape
		}
	}

	private static Map<String, String> parseQuery(String raw) {
		Map<String, String> q = new LinkedHashMap<String, String>();
		if (raw == null) return q;
		for (String pair : raw.split("&")) {
			int i = pair.indexOf('=');
			if (pair.length() == 0) continue;
			q.put(decode(i < 0 ? pair : pair.substring(0, i)), i < 0 ? "" : decode(pair.substring(i + 1)));
		}
		return q;
	}

	/** the value of key, matched exactly, else ignoring case (callers differ: Addresscode/AddressCode); "" if absent */
	private static String p(Map<String, String> q, String key) {
		if (q.containsKey(key)) return q.get(key);
		for (Map.Entry<String, String> e : q.entrySet()) {
			if (e.getKey().equalsIgnoreCase(key)) return e.getValue();
		}
		return "";
	}

	private static boolean is(List<String> seg, String... names) {
		if (seg.size() < names.length) return false;
		for (int i = 0; i < names.length; i++) {
			if (!seg.get(i).equalsIgnoreCase(names[i])) return false;
		}
		return true;
	}

	// ---- routing ----

	private Object route(List<String> s, Map<String, String> q, String body) throws Exception {
		int n = s.size();
		String last = n > 0 ? s.get(n - 1) : "";
		if (n == 2 && is(s, "img")) return image(last);
		if (n == 1 && is(s, "logistics")) return logistics(p(q, "code"), p(q, "id"));
		if (n == 1 && is(s, "pay")) return payPage(q);
		if (n >= 2 && is(s, "api", "CheckInfo.ashx")) return checkInfo(q);
		if (n >= 3 && is(s, "api", "MobileApi", "GetNewsList.ashx")) return newsDetail(p(q, "guid"));
		if (n < 2 || !is(s, "api")) return null;
		String a = s.get(1).toLowerCase();
		if (body != null) {
			return n == 2 && (a.equals("ordernew") || a.equals("order")) ? createOrder(body) : null;
		}
		switch (a) {
		case "login":
			return login(p(q, "MemLoginID"), p(q, "Pwd"));
		case "account":
			if (n == 4 && is(s, "api", "account", "memberBank", "add")) return addBank(q);
			if (n == 4 && is(s, "api", "account", "ApplyPayCoin", "add")) return applyPayCoin(q);
			return n == 3 ? account(last) : null;
		case "getmemberbank":
			return n == 3 ? bankList(last, q) : null;
		case "getcoinmodifylog":
			return n == 3 ? coinLogPage(last, q) : null;
		case "getcurrentgolden":
			return n == 3 ? balance(last, "CurrentGolden") : null;
		case "getavailablegolden":
			return n == 3 ? balance(last, "AvailableGolden") : null;
		case "getcurrentsilver":
			return n == 3 ? balance(last, "CurrentSilver") : null;
		case "address":
			if (n == 2) return saveAddress(q);
			if (n == 4 && s.get(2).equalsIgnoreCase("del")) return delAddress(last, p(q, "t"), p(q, "MemLoginID"));
			return n == 3 ? addressList(last) : null;
		case "getmemberaddressisdefault":
			return defaultAddress(p(q, "MemLoginID"));
		case "appshopfeetemplate.ashx":
			return fee(p(q, "productguid"), p(q, "code"));
		case "getsincethelift":
			return new JSONObject().put("return", "200").put("Count", pickups.length())
					.put("Data", page(list(pickups), intOf(p(q, "pageIndex"), 1), intOf(p(q, "pageCount"), 5)));
		case "getorderno":
			return new JSONObject().put("return", "200").put("OrderNumber", newOrderNumber());
		case "payment":
			return new JSONObject().put("return", "200").put("PaymentList", payments);
		case "checkequalpaypwd": {
			JSONObject m = member(p(q, "MemLoginID"));
			return ret(m != null && m.optString("PayPwd").equals(p(q, "PayPwd")) ? "200" : "404");
		}
		case "order":
			return order(s, q);
		case "membermessage":
			return message(s, q);
		default:
			return null;
		}
	}

	private Object order(List<String> s, Map<String, String> q) throws JSONException {
		int n = s.size();
		String last = s.get(n - 1);
		if (n == 4 && is(s, "api", "order", "member", "OrderList")) return orderList(q);
		if (n == 4 && is(s, "api", "order", "OrderUpdate")) return cancel(last);
		if (n == 4 && is(s, "api", "order", "BuyAdvancePayment")) return payFromBalance(last, p(q, "OrderNumber"), p(q, "PayPwd"));
		if (n == 7 && is(s, "api", "order", "UpdatePayment")) return updatePayment(s.get(3), s.get(4), s.get(6));
		if (n == 4 && is(s, "api", "order", "ConfirmGoods")) return confirmGoods(last, p(q, "MemLoginID"));
		if (n == 3 && is(s, "api", "order", "ReturnMoney")) return refund(q, "1", "money");
		if (n == 3 && is(s, "api", "order", "ReturnGoods")) return refund(q, "2", "goods");
		if (n == 3 && is(s, "api", "order", "Comment")) return comment(q);
		if (n == 3) {
			JSONObject o = find(orders, "OrderNumber", last);
			return o == null ? ret("404") : new JSONObject().put("return", "200").put("Orderinfo", o);
		}
		return null;
	}

	private Object message(List<String> s, Map<String, String> q) throws JSONException {
		int n = s.size();
		if (n == 5 && is(s, "api", "membermessage", "list", "1")) {
			// "my messages" (Kind 1): all of them, with noread = how many of them are unread
			List<JSONObject> l = messagesOf(s.get(4), 1);
			int noread = 0;
			for (JSONObject m : l) {
				if (m.optInt("IsRead") == 0) noread++;
			}
			return new JSONObject().put("return", "200").put("noread", noread).put("Count", l.size()).put("Data", new JSONArray(l));
		}
		if (n == 4 && is(s, "api", "membermessage", "tomember", "list")) {
			// messages sent to the member (Kind 0), newest first, in pages with the total Count
			List<JSONObject> l = messagesOf(p(q, "ReLoginID"), 0);
			int index = intOf(p(q, "pageIndex"), 1);
			JSONArray data = page(l, index, intOf(p(q, "pageSize"), 5));
			// past the last page the body is empty: that is how SystemMessage's paging ends
			if (index > 1 && data.length() == 0) return "";
			return new JSONObject().put("return", "200").put("Count", l.size()).put("Data", data);
		}
		if (n == 3 && is(s, "api", "membermessage", "IsReadedForMember")) {
			JSONObject m = find(messages, "Guid", p(q, "Guid"));
			if (m == null) return ret("404");
			m.put("IsRead", 1);
			return ret("200");
		}
		if (n == 3 && is(s, "api", "membermessage", "DeleteForMember")) {
			JSONObject m = find(messages, "Guid", p(q, "msgId"));
			if (m == null || !m.optString("ReLoginID").equalsIgnoreCase(p(q, "MemLoginID"))) return ret("404");
			remove(messages, m);
			return ret("202");
		}
		return null;
	}

	// ---- member, account, bank cards, coin log ----

	private JSONObject member(String name) {
		return name != null && name.length() > 0 && member.optString("MemLoginID").equalsIgnoreCase(name) ? member : null;
	}

	private Object login(String name, String pwd) throws JSONException {
		JSONObject m = member(name);
		if (m == null || !m.optString("Pwd").equals(pwd)) return ret("404");
		return ret("200").put("MemLoginID", m.getString("MemLoginID")).put("PayPW", m.optString("PayPwd"));
	}

	private Object account(String name) throws JSONException {
		JSONObject m = member(name);
		if (m == null) return ret("404");
		JSONObject info = new JSONObject(m.toString());
		info.remove("Pwd");
		info.remove("PayPwd");
		return ret("200").put("AccoutInfo", info);
	}

	private Object balance(String name, String key) throws JSONException {
		JSONObject m = member(name);
		return m == null ? ret("404") : ret("200").put(key, m.get(key));
	}

	private Object bankList(String name, Map<String, String> q) throws JSONException {
		if (member(name) == null) return ret("404").put("Count", 0).put("Data", new JSONArray());
		List<JSONObject> l = list(bankCards);
		return ret("200").put("Count", l.size()).put("Data", page(l, intOf(p(q, "pageIndex"), 1), intOf(p(q, "pageCount"), 5)));
	}

	/** memberBank/add: "return" is an int, 200 = added */
	private Object addBank(Map<String, String> q) throws JSONException {
		String card = p(q, "BankCardID").replace(" ", "");
		if (member(p(q, "MemLoginID")) == null || !card.matches("\\d{12,19}") || p(q, "BankName").trim().length() == 0
				|| p(q, "RealName").trim().length() == 0 || find(bankCards, "BankCardID", card) != null) {
			return new JSONObject().put("return", 400);
		}
		bankCards.put(new JSONObject().put("BankCardID", card).put("RealName", p(q, "RealName").trim())
				.put("BankName", p(q, "BankName").trim()).put("Address", p(q, "Address")).put("AddressCode", p(q, "AddressCode")));
		return new JSONObject().put("return", 200);
	}

	/** ApplyPayCoin/add: a withdrawal of golden coins to a listed card; "return" is an int, 200 = applied */
	private Object applyPayCoin(Map<String, String> q) throws JSONException {
		JSONObject m = member(p(q, "Memlogin"));
		double money = dblOf(p(q, "Money"));
		JSONObject card = find(bankCards, "BankCardID", p(q, "BankNum"));
		if (m == null || card == null || !(money > 0) || money > m.optDouble("AvailableGolden", 0)) {
			return new JSONObject().put("return", 400);
		}
		double before = m.optDouble("CurrentGolden", 0);
		m.put("AvailableGolden", num(m.optDouble("AvailableGolden", 0) - money));
		m.put("CurrentGolden", num(before - money));
		String tail = card.getString("BankCardID");
		log(m, 0, 3, money, before, "提现到" + card.optString("BankName") + "(" + tail.substring(tail.length() - 4) + ")")
				.put("OrderNumber", p(q, "OrderNumber"));
		return new JSONObject().put("return", 200);
	}

	/** Appends a coin log entry. Type 0 = golden coins, 1 = silver coins, 2 = AdvancePayment (balance). */
	private JSONObject log(JSONObject m, int type, int operateType, double coin, double before, String memo) throws JSONException {
		boolean income = operateType == 1 || operateType == 5;
		JSONObject e = new JSONObject().put("MemLoginID", m.getString("MemLoginID")).put("Type", type)
				.put("OperateType", operateType).put("OperateCoin", num(coin)).put("CurrentCoin", num(before))
				.put("LastOperateCoin", num(income ? before + coin : before - coin)).put("Memo", memo)
				.put("CreateTime", now("yyyy-MM-dd HH:mm:ss")).put("Date", now("yyyy-MM-dd")).put("ExpireTime", "");
		coinLog.put(e);
		return e;
	}

	private Object coinLogPage(String name, Map<String, String> q) throws JSONException {
		JSONObject m = member(name);
		int type = intOf(p(q, "Type"), 0), op = intOf(p(q, "OperateType"), -1);
		List<JSONObject> l = new ArrayList<JSONObject>();
		for (int i = coinLog.length() - 1; i >= 0 && m != null; i--) { // newest first
			JSONObject e = coinLog.getJSONObject(i);
			if (e.optString("MemLoginID").equalsIgnoreCase(name) && e.optInt("Type") == type
					&& (op == -1 || e.optInt("OperateType") == op)) l.add(e);
		}
		return ret(m == null ? "404" : "200").put("Count", l.size())
				.put("Data", page(l, intOf(p(q, "pageIndex"), 1), intOf(p(q, "pageCount"), 5)));
	}

	// ---- addresses, pick-up points, shipping fees ----

	private Object addressList(String name) throws JSONException {
		JSONArray a = new JSONArray();
		for (JSONObject o : list(addresses)) {
			if (o.optString("MemLoginID").equalsIgnoreCase(name)) a.put(o);
		}
		return ret("200").put("AddressList", a);
	}

	/** /api/address/?...: with id (or guid) it updates that address, without it adds one; "201" = done */
	private Object saveAddress(Map<String, String> q) throws JSONException {
		String name = p(q, "MemLoginID"), guid = p(q, "id").length() > 0 ? p(q, "id") : p(q, "guid");
		if (member(name) == null || p(q, "NAME").trim().length() == 0 || p(q, "Mobile").trim().length() == 0
				|| p(q, "Address").trim().length() == 0) return ret("400");
		JSONObject a;
		if (guid.length() > 0) {
			a = find(addresses, "Guid", guid);
			if (a == null || !a.optString("MemLoginID").equalsIgnoreCase(name)) return ret("404");
		} else {
			boolean none = true;
			for (JSONObject o : list(addresses)) {
				if (o.optString("MemLoginID").equalsIgnoreCase(name)) none = false;
			}
			// the member's first address becomes the default one
			a = new JSONObject().put("Guid", UUID.randomUUID().toString()).put("MemLoginID", member(name).getString("MemLoginID"))
					.put("IsDefault", none ? 1 : 0);
			addresses.put(a);
		}
		String region = p(q, "AddressValue"), address = p(q, "Address").trim();
		a.put("NAME", p(q, "NAME").trim()).put("Mobile", p(q, "Mobile").trim()).put("Email", p(q, "Email").trim())
				.put("Postalcode", p(q, "Postalcode").trim()).put("AddressValue", region).put("Address", address)
				.put("Area", region + address);
		if (p(q, "Addresscode").length() > 0) a.put("AddressCode", p(q, "Addresscode"));
		else if (!a.has("AddressCode")) a.put("AddressCode", "");
		return ret("201");
	}

	/** t=1 deletes (a deleted default passes to the first one left), t=2 makes it the default; "201" = done */
	private Object delAddress(String guid, String t, String name) throws JSONException {
		JSONObject a = find(addresses, "Guid", guid);
		if (a == null || !a.optString("MemLoginID").equalsIgnoreCase(name)) return ret("404");
		if ("1".equals(t)) {
			remove(addresses, a);
			if (a.optInt("IsDefault") == 1) {
				for (JSONObject o : list(addresses)) {
					if (o.optString("MemLoginID").equalsIgnoreCase(name)) {
						o.put("IsDefault", 1);
						break;
					}
				}
			}
			return ret("201");
		}
		if ("2".equals(t)) {
			for (JSONObject o : list(addresses)) {
				if (o.optString("MemLoginID").equalsIgnoreCase(name)) o.put("IsDefault", o == a ? 1 : 0);
			}
			return ret("201");
		}
		return ret("400");
	}

	/** "return" is an int: 1 with Data = the default address, 0 when there is none */
	private Object defaultAddress(String name) throws JSONException {
		for (JSONObject o : list(addresses)) {
			if (o.optString("MemLoginID").equalsIgnoreCase(name) && o.optInt("IsDefault") == 1) {
				return new JSONObject().put("return", 1).put("Data", o);
			}
		}
		return new JSONObject().put("return", 0);
	}

	/**
	 * productguid = "{guid},{num}"; code = region prefix (3 chars), rules from feeRules[code] or feeRules["default"].
	 * Each fee = first + add * (ceil(weight * num) - 1), with the product's Weight in kg (1 if unknown);
	 * a FreeShipping product costs 0.
	 */
	private Object fee(String productguid, String code) throws JSONException {
		String[] pg = productguid.split(",");
		JSONObject product = find(products, "Guid", pg[0]);
		int num = Math.max(1, pg.length > 1 ? intOf(pg[1].trim(), 1) : 1);
		JSONObject rule = feeRules.optJSONObject(code);
		if (rule == null) rule = feeRules.getJSONObject("default");
		boolean free = product != null && product.optInt("FreeShipping") == 1;
		double units = Math.max(1, Math.ceil((product == null ? 1 : product.optDouble("Weight", 1)) * num));
		JSONObject wl = new JSONObject();
		for (String k : new String[] {"Express", "Ems", "Surface"}) {
			wl.put(k, free ? 0 : num(rule.getDouble(k) + rule.getDouble(k + "Add") * (units - 1)));
		}
		return ret("200").put("WL", wl);
	}

	// ---- orders ----

	private String newOrderNumber() {
		String no;
		do {
			no = now("yyyyMMddHHmmss") + String.format("%04d", ++orderSeq % 10000);
		} while (issuedNumbers.contains(no) || find(orders, "OrderNumber", no) != null);
		issuedNumbers.add(no);
		return no;
	}

	/** POST /api/ordernew/ and /api/order/, body "Data=[{...}]": stores each order unpaid and takes the coins it uses; "201" = stored */
	private Object createOrder(String body) throws JSONException {
		String data = body.startsWith("Data=") ? body.substring(5) : body;
		JSONArray list;
		try {
			list = new JSONArray(data);
		} catch (JSONException e) {
			list = new JSONArray(decode(data));
		}
		List<JSONObject> made = new ArrayList<JSONObject>();
		for (int i = 0; i < list.length(); i++) {
			JSONObject in = list.getJSONObject(i);
			JSONObject m = member(in.optString("MemLoginID"));
			String no = in.optString("OrderNumber");
			JSONArray cart = in.optJSONArray("ProductList");
			if (m == null || no.length() == 0 || find(orders, "OrderNumber", no) != null || cart == null || cart.length() == 0) {
				return ret("400");
			}
			JSONArray products = new JSONArray();
			JSONObject shop = null;
			double sum = 0;
			for (int j = 0; j < cart.length(); j++) {
				JSONObject c = cart.getJSONObject(j);
				JSONObject prod = find(this.products, "Guid", first(c, "ProductGuid", "Guid", "guid"));
				if (shop == null) shop = prod;
				double price = dblOf(first(c, "ShopPrice", "BuyPrice", "Price", "price"));
				if (!(price > 0) && prod != null) price = prod.optDouble("ShopPrice", 0);
				double count = dblOf(first(c, "BuyNumber", "BuyNum", "Num", "num"));
				if (!(count > 0)) count = 1;
				String name = first(c, "ProductName", "Name", "name");
				String img = first(c, "ProductImg", "OriginalImge", "Img");
				products.put(new JSONObject().put("ProductGuid", first(c, "ProductGuid", "Guid", "guid"))
						.put("ProductName", name.length() > 0 || prod == null ? name : prod.optString("Name"))
						.put("ShopPrice", num(price)).put("BuyNumber", num(count)).put("BuyPrice", num(price * count))
						.put("SpecificationName", first(c, "SpecificationName", "Attributes", "specname"))
						.put("ProductImg", img.length() > 0 || prod == null ? img : prod.optString("Img")));
				sum += price * count;
			}
			double dispatch = dblOf(in.optString("DispatchPrice").trim());
			if (!(dispatch >= 0)) dispatch = 0;
			double should = dblOf(in.optString("ShouldPayPrice"));
			if (!(should >= 0)) should = sum + dispatch;
			JSONObject o = new JSONObject().put("Guid", UUID.randomUUID().toString()).put("OrderNumber", no)
					.put("MemLoginID", m.getString("MemLoginID")).put("OderStatus", "0").put("IsBuyComment", "0")
					.put("RefundStatus", JSONObject.NULL).put("PaymentName", "").put("PaymentGuid", "")
					.put("Name", in.optString("Name")).put("Mobile", in.optString("Mobile")).put("Address", in.optString("Address"))
					.put("Postalcode", in.optString("Postalcode")).put("Email", in.optString("Email"))
					.put("ClientToSellerMsg", in.optString("ClientToSellerMsg")).put("PostType", in.optString("PostType"))
					.put("ActiveArea", in.opt("ActiveArea") == null ? "" : in.optString("ActiveArea"))
					.put("InvoiceTitle", in.optString("InvoiceTitle")).put("InvoiceContent", in.optString("InvoiceContent"))
					.put("OrderType", in.optString("OrderType"))
					.put("ShopID", shop == null ? "" : shop.optString("ShopID")).put("ShopName", shop == null ? "" : shop.optString("ShopName"))
					.put("shopPhone", shop == null ? "" : shop.optString("shopPhone"))
					.put("ProductPrice", num(sum)).put("DispatchPrice", num(dispatch)).put("ShouldPayPrice", num(should))
					.put("AlreadPayPrice", 0).put("LogisticsCompanyCode", "").put("ShipmentNumber", "")
					.put("CreateTime", now("yyyy/MM/dd HH:mm:ss")).put("ProductList", products);
			made.add(o);
		}
		if (made.isEmpty()) return ret("400");
		for (int i = 0; i < made.size(); i++) {
			orders.put(made.get(i));
			useCoins(list.getJSONObject(i), made.get(i).getString("OrderNumber"));
		}
		return ret("201");
	}

	/**
	 * Takes the coins that an order uses (UseGoldenCoin, UseSilverCoin) off the member's balances, as
	 * 购物抵扣 entries of the coin log: golden from CurrentGolden and AvailableGolden, as a withdrawal
	 * takes them (AvailableGolden no lower than 0), silver from CurrentSilver.
	 */
	private void useCoins(JSONObject in, String orderNumber) throws JSONException {
		JSONObject m = member(in.optString("MemLoginID"));
		double golden = in.optDouble("UseGoldenCoin", 0), silver = in.optDouble("UseSilverCoin", 0);
		if (golden > 0) {
			double before = m.optDouble("CurrentGolden", 0);
			m.put("CurrentGolden", num(before - golden));
			m.put("AvailableGolden", num(Math.max(0, m.optDouble("AvailableGolden", 0) - golden)));
			log(m, 0, 2, golden, before, "购物抵扣").put("OrderNumber", orderNumber);
		}
		if (silver > 0) {
			double before = m.optDouble("CurrentSilver", 0);
			m.put("CurrentSilver", num(before - silver));
			log(m, 1, 2, silver, before, "购物抵扣").put("OrderNumber", orderNumber);
		}
	}

	/**
	 * t: 0 all; 1 unpaid (0); 2 awaiting shipment (1); 3 shipped (2); 8 received, no comment yet (3, IsBuyComment 0);
	 * 7 refund/return requested. pageCount 0 = only the Count.
	 */
	private Object orderList(Map<String, String> q) throws JSONException {
		String name = p(q, "memLoginID"), t = p(q, "t");
		List<JSONObject> l = new ArrayList<JSONObject>();
		for (JSONObject o : list(orders)) {
			if (!o.optString("MemLoginID").equalsIgnoreCase(name)) continue;
			String st = o.optString("OderStatus");
			boolean in;
			switch (t) {
			case "1": in = st.equals("0"); break;
			case "2": in = st.equals("1"); break;
			case "3": in = st.equals("2"); break;
			case "8": in = st.equals("3") && o.optString("IsBuyComment").equals("0"); break;
			case "7": in = !o.isNull("RefundStatus"); break;
			default: in = true;
			}
			if (in) l.add(o);
		}
		l.sort((x, y) -> y.optString("CreateTime").compareTo(x.optString("CreateTime")));
		int size = intOf(p(q, "pageCount"), 0);
		return ret("200").put("Count", l.size()).put("Data", size <= 0 ? new JSONArray() : page(l, intOf(p(q, "pageIndex"), 1), size));
	}

	/** OrderUpdate/{guid}: the buyer closes an unpaid order (status 6); "200" = done */
	private Object cancel(String guid) throws JSONException {
		JSONObject o = find(orders, "Guid", guid);
		if (o == null || !"0".equals(o.optString("OderStatus"))) return ret("404");
		o.put("OderStatus", "6");
		return ret("200");
	}

	/** BuyAdvancePayment: RESULT "1" = paid from AdvancePayment, "404" = wrong pay password, "0" = refused */
	private Object payFromBalance(String name, String orderNumber, String payPwd) throws JSONException {
		JSONObject m = member(name);
		if (m == null) return new JSONObject().put("RESULT", "0");
		if (!m.optString("PayPwd").equals(payPwd)) return new JSONObject().put("RESULT", "404");
		JSONObject o = find(orders, "OrderNumber", orderNumber);
		double before = m.optDouble("AdvancePayment", 0), price = o == null ? 0 : o.optDouble("ShouldPayPrice", 0);
		if (o == null || !o.optString("MemLoginID").equalsIgnoreCase(name) || !"0".equals(o.optString("OderStatus"))
				|| before < price) return new JSONObject().put("RESULT", "0");
		m.put("AdvancePayment", num(before - price));
		o.put("OderStatus", "1").put("AlreadPayPrice", num(price)).put("PayTime", now("yyyy/MM/dd HH:mm:ss"));
		JSONObject pay = find(payments, "PaymentType", "PreDeposits.aspx");
		if (pay != null) o.put("PaymentName", pay.optString("NAME")).put("PaymentGuid", pay.optString("Guid"));
		log(m, 2, 2, price, before, "订单付款 " + orderNumber).put("OrderNumber", orderNumber);
		return new JSONObject().put("RESULT", "1");
	}

	/** UpdatePayment/{OrderNumber}/{payGuid}/{payName}/{name}: records the chosen payment; it does not pay */
	private Object updatePayment(String orderNumber, String payGuid, String name) throws JSONException {
		JSONObject o = find(orders, "OrderNumber", orderNumber), pay = find(payments, "Guid", payGuid);
		if (o == null || pay == null || !o.optString("MemLoginID").equalsIgnoreCase(name)) return ret("404");
		o.put("PaymentName", pay.optString("NAME")).put("PaymentGuid", pay.optString("Guid"));
		return ret("200");
	}

	private Object confirmGoods(String guid, String name) throws JSONException {
		JSONObject o = find(orders, "Guid", guid);
		if (o == null || !o.optString("MemLoginID").equalsIgnoreCase(name) || !"2".equals(o.optString("OderStatus"))) return ret("404");
		o.put("OderStatus", "3").put("ReceiveTime", now("yyyy/MM/dd HH:mm:ss"));
		return ret("200");
	}

	/** ReturnMoney (order paid, not shipped: status 1) / ReturnGoods (shipped: status 2): RefundStatus "0" = requested */
	private Object refund(Map<String, String> q, String status, String kind) throws JSONException {
		JSONObject o = find(orders, "Guid", p(q, "OrderID"));
		double money = dblOf(p(q, "Money"));
		if (o == null || !o.optString("MemLoginID").equalsIgnoreCase(p(q, "MemLoginID")) || !status.equals(o.optString("OderStatus"))
				|| !o.isNull("RefundStatus") || !(money > 0) || money > o.optDouble("ShouldPayPrice", 0) + 0.001
				|| p(q, "Reason").trim().length() == 0) return ret("404");
		o.put("RefundStatus", "0").put("RefundType", kind).put("RefundMoney", num(money)).put("RefundReason", p(q, "Reason").trim());
		return ret("200");
	}

	private Object comment(Map<String, String> q) throws JSONException {
		JSONObject o = find(orders, "Guid", p(q, "OrderID"));
		if (o == null || !o.optString("MemLoginID").equalsIgnoreCase(p(q, "MemLoginID")) || !"3".equals(o.optString("OderStatus"))
				|| !"0".equals(o.optString("IsBuyComment")) || p(q, "Content").trim().length() == 0) return ret("404");
		o.put("IsBuyComment", "1").put("Comment", p(q, "Content").trim());
		return ret("200");
	}

	// ---- CheckInfo.ashx, news, images, web pages ----

	/**
	 * Raw bodies. type 4 with key "Email" (capital E, BindingEmail's first call) checks the address: "1" when
	 * it is the member's (mid) e-mail, else "0". type 4 with key "email" (lower case, the second call) sends a
	 * code to that address and answers the code itself (the app compares it with what the user types).
	 * type 16 sends a code to the mobile and answers it; type 13 binds the mobile to MemID when key equals
	 * the code last sent to that mobile ("1"), else "0".
	 */
	private Object checkInfo(Map<String, String> q) throws JSONException {
		String type = p(q, "type");
		if (type.equals("4")) {
			JSONObject m = member(p(q, "mid"));
			if (q.containsKey("Email")) {
				return m != null && m.optString("Email").equalsIgnoreCase(q.get("Email").trim()) ? "1" : "0";
			}
			String email = q.containsKey("email") ? q.get("email").trim() : "";
			if (m == null || !m.optString("Email").equalsIgnoreCase(email)) return "0";
			return sendCode(email.toLowerCase());
		}
		if (type.equals("16")) {
			String mobile = p(q, "mobile").trim();
			if (member(p(q, "mid")) == null || !mobile.matches("1\\d{10}")) return "0";
			return sendCode(mobile);
		}
		if (type.equals("13")) {
			String mobile = p(q, "mobile").trim(), code = codes.get(mobile);
			JSONObject m = member(p(q, "MemID"));
			if (m == null || code == null || !code.equals(p(q, "key").trim())) return "0";
			codes.remove(mobile);
			m.put("Mobile", mobile);
			return "1";
		}
		return "0";
	}

	private String sendCode(String to) {
		lastCode = String.format("%06d", random.nextInt(1000000));
		codes.put(to, lastCode);
		return lastCode;
	}

	private Object newsDetail(String guid) throws JSONException {
		JSONObject item = find(news, "guid", guid);
		JSONArray a = new JSONArray();
		if (item != null) a.put(item);
		return new JSONObject().put("return", item == null ? "404" : "200").put("infoList", a);
	}

	/** /img/{file}: a PNG from the class path root (stubs/data) */
	private Object image(String file) throws IOException {
		if (!file.matches("[A-Za-z0-9_]+\\.png")) return null;
		InputStream in = ShopServer.class.getResourceAsStream("/" + file);
		return in == null ? null : read(in);
	}

	private Object logistics(String code, String id) {
		for (JSONObject o : list(orders)) {
			if (id.length() > 0 && o.optString("ShipmentNumber").equals(id)
					&& (code.length() == 0 || o.optString("LogisticsCompanyCode").equalsIgnoreCase(code))) {
				StringBuilder b = new StringBuilder("<p>物流公司：" + esc(o.optString("LogisticsCompanyName", code)) + "</p><p>运单号："
						+ esc(id) + "</p><p>订单号：" + esc(o.optString("OrderNumber")) + "</p><ul>");
				JSONArray steps = o.optJSONArray("Tracking");
				for (int i = 0; steps != null && i < steps.length(); i++) {
					JSONObject st = steps.optJSONObject(i);
					b.append("<li>").append(esc(st.optString("Time"))).append(" ").append(esc(st.optString("Text"))).append("</li>");
				}
				if ("3".equals(o.optString("OderStatus"))) b.append("<li>已签收</li>");
				return new Html("物流跟踪", b.append("</ul>").toString());
			}
		}
		return new Html("物流跟踪", "<p>没有这个运单：" + esc(code) + " " + esc(id) + "</p>");
	}

	/** /pay?type=&order=&total=: no billing service here; the page tells the order's state */
	private Object payPage(Map<String, String> q) {
		String no = p(q, "order");
		JSONObject o = find(orders, "OrderNumber", no);
		String state = o == null ? "没有这个订单" : "0".equals(o.optString("OderStatus")) ? "未支付" : "已支付";
		return new Html("订单支付", "<p>订单号：" + esc(no) + "</p><p>金额：￥" + esc(p(q, "total")) + "</p><p id=\"state\">" + state
				+ "</p><p>此处不提供在线支付。</p>");
	}

	// ---- small helpers ----

	private static JSONObject ret(String code) throws JSONException {
		return new JSONObject().put("return", code);
	}

	private static JSONObject find(JSONArray a, String key, String value) {
		for (int i = 0; value != null && i < a.length(); i++) {
			JSONObject o = a.optJSONObject(i);
			if (o != null && value.equals(o.optString(key))) return o;
		}
		return null;
	}

	private static List<JSONObject> list(JSONArray a) {
		List<JSONObject> l = new ArrayList<JSONObject>();
		for (int i = 0; i < a.length(); i++) l.add(a.optJSONObject(i));
		return l;
	}

	private static void remove(JSONArray a, JSONObject o) {
		for (int i = 0; i < a.length(); i++) {
			if (a.opt(i) == o) {
				a.remove(i);
				return;
			}
		}
	}

	/** page index 1-based (0 is taken as 1), size rows */
	private static JSONArray page(List<JSONObject> l, int index, int size) {
		JSONArray a = new JSONArray();
		int from = (Math.max(index, 1) - 1) * Math.max(size, 0);
		for (int i = from; i < l.size() && i < from + size; i++) a.put(l.get(i));
		return a;
	}

	private List<JSONObject> messagesOf(String name, int kind) {
		List<JSONObject> l = new ArrayList<JSONObject>();
		for (JSONObject m : list(messages)) {
			if (m.optString("ReLoginID").equalsIgnoreCase(name) && m.optInt("Kind") == kind) l.add(m);
		}
		l.sort((x, y) -> y.optString("SendTime").compareTo(x.optString("SendTime")));
		return l;
	}

	private static String first(JSONObject o, String... keys) {
		for (String k : keys) {
			if (o.has(k) && !o.isNull(k)) return o.optString(k);
		}
		return "";
	}

	private static int intOf(String s, int def) {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	private static double dblOf(String s) {
		try {
			return Double.parseDouble(s.replace("￥", "").trim());
		} catch (NumberFormatException e) {
			return Double.NaN;
		}
	}

	/** money rounded to cents; whole amounts as integers so getInt and getString both read them plainly */
	private static Object num(double d) {
		double r = Math.round(d * 100) / 100.0;
		return r == Math.rint(r) ? (Object) Long.valueOf((long) r) : (Object) Double.valueOf(r);
	}

	private static void put(JSONObject o, String k, Object v) {
		try {
			o.put(k, v);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String now(String pattern) {
		return new SimpleDateFormat(pattern).format(new Date());
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
