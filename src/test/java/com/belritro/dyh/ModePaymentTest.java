/*
 * Checks the payment method screen, modePayment, against the test server for a single order or a
 * cart of orders. single and cart build the starting intent, start opens the screen and waits for
 * the four methods the server lists, and tap clicks the row whose PaymentType matches. Balance
 * payment goes through a password popup, bank transfer records the method without paying, and the
 * online methods open WebActivity on a server pay URL. status reads an order's state back from the
 * server, where 0 means unpaid and 1 means paid.
 */
package com.belritro.dyh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class ModePaymentTest extends ShopTestBase {
	private static final String NO = "20240501100000001";

	private modePayment single() {
		return start(new Intent().putExtra("OrderNumber", NO).putExtra("productName", "纯棉T恤").putExtra("payNumber", "36.00"));
	}

	/** As a cart would start it for the given orders (one shop name per order). */
	private modePayment cart(String total, String... nos) {
		// Each order number doubles as its shop name, and TradeID T1 names the whole payment.
		return start(new Intent().putExtra("payNumber", total).putExtra("PaymentAmount", total).putExtra("TradeID", "T1")
				.putStringArrayListExtra("OrderNumberList", new ArrayList<String>(Arrays.asList(nos)))
				.putStringArrayListExtra("shopname", new ArrayList<String>(Arrays.asList(nos))));
	}

	private modePayment start(Intent i) {
		modePayment a = open(modePayment.class, i.setClass(RuntimeEnvironment.getApplication(), modePayment.class));
		await(() -> list(a).getAdapter().getCount() == 4);
		return a;
	}

	private static ListView list(modePayment a) {
		return (ListView) a.findViewById(R.id.listview);
	}

	private static void tap(modePayment a, String type) {
		ListView lv = list(a);
		for (int p = 0; p < lv.getAdapter().getCount(); p++) {
			// Each adapter item is a server JSONObject, and every row whose PaymentType matches is
			// clicked.
			if (((JSONObject) lv.getAdapter().getItem(p)).optString("PaymentType").equals(type)) {
				lv.performItemClick(lv.getAdapter().getView(p, null, lv), p, p);
			}
		}
		// Idling the main looper runs what the click posted, such as showing the password popup.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void payFromBalance(modePayment a, String pw) {
		tap(a, "PreDeposits.aspx");
		// The password field and OK button live in the most recent popup window, not in a dialog.
		View v = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		((EditText) v.findViewById(R.id.edit)).setText(pw);
		v.findViewById(R.id.ok).performClick();
	}

	private String status(String no) throws Exception {
		for (int i = 0; i < server.orders().length(); i++) {
			JSONObject o = server.orders().getJSONObject(i);
			if (o.getString("OrderNumber").equals(no)) return o.getString("OderStatus");
		}
		return null;
	}

	/** Copies the unpaid seed order under another number. */
	private void addUnpaid(String no) throws Exception {
		// Index 4 is the seed's unpaid order, so copying its JSON gives a second unpaid order with
		// its own number and Guid.
		JSONObject o = new JSONObject(server.orders().getJSONObject(4).toString());
		server.orders().put(o.put("OrderNumber", no).put("Guid", "g" + no));
	}

	@Test
	public void listsServerPayments() {
		login("654321");
		modePayment a = single();
		ListView lv = list(a);
		assertEquals("36.00", text(a, R.id.textview1));
		String[] names = {"支付宝", "余额支付", "银行转账", "农行支付"};
		for (int p = 0; p < 4; p++) assertEquals(names[p], text(lv.getAdapter().getView(p, null, lv), R.id.textview1));
	}

	@Test
	public void balanceRefusals() throws Exception {
		login("");
		// With an empty payment password at login, the screen refuses at once, so the toast is
		// read without waiting.
		payFromBalance(single(), "654321");
		assertEquals("请设置交易密码", ShadowToast.getTextOfLatestToast());
		login("654321");
		payFromBalance(single(), "111111");
		awaitToast("密码错误");
		server.member().put("AdvancePayment", 10);
		payFromBalance(single(), "654321");
		awaitToast("余额不足");
		// A balance of 10 is below the 36.00 due, so the order stays unpaid.
		assertEquals("0", status(NO));
		server.member().put("AdvancePayment", 500);
		server.markPaid(NO);
		payFromBalance(single(), "654321");
		// An order that is already paid is refused, and the 500 balance is not charged.
		awaitToast("付款失败");
		assertEquals(500, server.member().getInt("AdvancePayment"));
	}

	@Test
	public void aPaymentThatCannotReachTheServerFailsAndCanBeRetried() throws Exception {
		login("654321");
		modePayment a = single();
		server.stop();
		payFromBalance(a, "654321");
		awaitToast("付款失败");
		// Resetting the toasts makes the next wait see only the bank transfer's failure and not
		// the earlier one with the same text.
		ShadowToast.reset();
		tap(a, "BankTransfer.aspx");
		awaitToast("付款失败");
		assertNull(next(a));
		startServer();
		// The password popup stays open after the failure, so pressing OK again retries once the
		// server is back.
		View v = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		v.findViewById(R.id.ok).performClick();
		awaitStarted(a, PayFinished.class);
		assertEquals("1", status(NO));
	}

	@Test
	public void paysFromBalance() throws Exception {
		login("654321");
		modePayment a = single();
		payFromBalance(a, "654321");
		assertNull(awaitStarted(a, PayFinished.class).getStringExtra("offpay"));
		assertTrue(a.isFinishing());
		assertEquals("1", status(NO));
		// Paying from the balance marks the order paid and lowers the member's balance, here to
		// 464.
		assertEquals(464, server.member().getInt("AdvancePayment"));
	}

	@Test
	public void paysCartFromBalance() throws Exception {
		login("654321");
		addUnpaid("N2");
		// an order that fails stops the payment: the orders after it stay unpaid
		payFromBalance(cart("72.00", "N9", "N2"), "654321");
		awaitToast("付款失败");
		assertEquals("0", status("N2"));
		modePayment a = cart("72.00", NO, "N2");
		payFromBalance(a, "654321");
		awaitStarted(a, PayFinished.class);
		assertEquals("1", status(NO));
		assertEquals("1", status("N2"));
		// 428 is 464 less a second 36.00, so the failed first attempt took nothing from the
		// balance.
		assertEquals(428, server.member().getInt("AdvancePayment"));
	}

	@Test
	public void bankTransfer() throws Exception {
		login("654321");
		addUnpaid("N2");
		for (modePayment a : new modePayment[] {single(), cart("72.00", "N2")}) {
			tap(a, "BankTransfer.aspx");
			// Bank transfer opens PayFinished marked offpay without paying the order.
			assertEquals("offpay", awaitStarted(a, PayFinished.class).getStringExtra("offpay"));
		}
		assertEquals("0", status(NO));
		// Indexes 4 and 5 are the seed order and the N2 copy, and both now record the transfer as
		// their payment method.
		for (int i = 4; i < 6; i++) assertEquals("银行转账", server.orders().getJSONObject(i).getString("PaymentName"));
	}

	@Test
	public void onlinePaymentPages() {
		login("654321");
		String r = server.root() + "/pay?type=";
		// Alipay uses type 1 with the order and total. ABC payment uses type 3 and adds the user
		// name and the URL-encoded product name. A cart of one order sends that order's number,
		// while a cart of several sends TradeID T1 and the combined total.
		Object[][] rows = {
				{single(), "Alipay.aspx", r + "1&order=" + NO + "&total=36.00"},
				{single(), "ABCPay.aspx", r + "3&order=" + NO + "&total=36.00&userName=demo&productName=%E7%BA%AF%E6%A3%89T%E6%81%A4"},
				{cart("36.00", NO), "Alipay.aspx", r + "1&order=" + NO + "&total=36.00"},
				{cart("72.00", NO, "N2"), "Alipay.aspx", r + "1&order=T1&total=72.00"}};
		for (Object[] row : rows) {
			modePayment a = (modePayment) row[0];
			tap(a, (String) row[1]);
			Intent i = awaitStarted(a, WebActivity.class);
			WebActivity w = Robolectric.buildActivity(WebActivity.class, i).setup().get();
			// The web screen must load exactly the URL built from the intent it received.
			assertEquals(row[2], shadowOf((WebView) w.findViewById(R.id.webview)).getLastLoadedUrl());
		}
	}
}
