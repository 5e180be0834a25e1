/*
 * Drives the order confirmation screen through Robolectric against the test server held by
 * ShopTestBase. It checks how the shipping choice, gold and silver coin use, an invoice and a
 * pickup area combine into the displayed total and into the order the server records. openOrder
 * logs in and opens ConfirmOrder with the extras a product page would pass, then waits for the
 * shipping line to fill. goldenScreen and use carry a coin amount through
 * UseCurrentGoldenActivity. Each result is handed back to ConfirmOrder with receiveResult before
 * the next assertion reads the screen.
 */
package com.belritro.dyh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

public class ConfirmOrderTest extends ShopTestBase {

	/** Opens ConfirmOrder as the product page does: 10 of g1001 at 12.50, default address in region 110. */
	private ConfirmOrder openOrder() {
		login("654321");
		ConfirmOrder a = open(ConfirmOrder.class, orderIntent());
		// The shipping line is empty until the order data has loaded, so waiting for text here
		// keeps later assertions from reading a half-filled screen.
		await(() -> text(a, R.id.text1).length() > 0);
		return a;
	}

	private static Intent orderIntent() {
		return new Intent(RuntimeEnvironment.getApplication(), ConfirmOrder.class)
				.putExtra("guid", "g1001").putExtra("num", "10").putExtra("price", "12.5")
				.putExtra("shopname", "好货小店").putExtra("name", "纯棉T恤").putExtra("specname", "M")
				.putExtra("OrderType", "0").putExtra("IsSendGolden", 1).putExtra("IsSendSilver", 1)
				.putExtra("IsSendSilverArea", 1).putExtra("bmp", Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888))
				.putExtra("result", "{\"shoppingCart\":[{\"Guid\":\"g1001\",\"Name\":\"纯棉T恤\",\"ShopPrice\":12.5,\"BuyNumber\":10}]}");
	}

	/**
	 * Clicks a row in the list of the most recently shown dialog, so it must come right after the
	 * click that opened that dialog. Index 2 on the shipping dialog is EMS, and index 1 on the
	 * area dialog is the pickup point later sent as "pick-1".
	 */
	private static void pick(int index) {
		ListView lv = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listview);
		lv.performItemClick(lv.getAdapter().getView(index, null, lv), index, index);
	}

	/**
	 * Taps the gold coin row and checks that it started UseCurrentGoldenActivity with request code
	 * 0. The silver row uses code 1 and the invoice row uses code 2, as the asserts below pin
	 * down.
	 */
	private static IntentForResult goldenScreen(Activity a) {
		click(a, R.id.relativeLayout6);
		IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(UseCurrentGoldenActivity.class.getName(), r.intent.getComponent().getClassName());
		assertEquals(0, r.requestCode);
		return r;
	}

	/** Types amount on the coin screen that r opened, confirms it there and hands its result back to a. */
	private UseCurrentGoldenActivity use(Activity a, IntentForResult r, String amount) {
		UseCurrentGoldenActivity u = open(UseCurrentGoldenActivity.class, r.intent);
		((TextView) u.findViewById(R.id.useCount)).setText(amount);
		click(u, R.id.use);
		// Whatever result code and intent the coin screen set on confirm are delivered as they
		// are. A back press instead leaves RESULT_CANCELED and a null intent, as the second test
		// shows.
		shadowOf(a).receiveResult(r.intent, shadowOf(u).getResultCode(), shadowOf(u).getResultIntent());
		return u;
	}

	@Test
	public void choosesShippingCoinsInvoiceAreaAndSubmitsOnce() throws Exception {
		ConfirmOrder a = openOrder();
		assertEquals("收货人 :张三", text(a, R.id.textView1));
		assertEquals("13812345678", text(a, R.id.textView2));
		assertEquals("收货地址 :北京朝阳区建国路1号", text(a, R.id.textView3));
		assertEquals("100020", text(a, R.id.blank));
		// region 110, 3 weight units: surface 6+2, express 8+4, EMS 15+10
		assertEquals("平邮￥8.0", text(a, R.id.text1));
		assertEquals("运费￥8.0", text(a, R.id.DispatchPrice));
		// The total is goods plus shipping: 10 × 12.50 = 125.00, plus 8.00 surface mail, gives
		// 133.00.
		assertEquals("￥133.00", text(a, R.id.total));
		assertEquals("可用金额￥120.00", text(a, R.id.currentGolden));
		assertEquals("可用现金券￥30.00", text(a, R.id.currentSilver));

		// the shipping chosen first stays in the total after the coin and invoice screens
		click(a, R.id.relativeLayout3);
		pick(2);
		assertEquals("EMS￥25.00", text(a, R.id.text1));
		// Switching to EMS at 25.00 gives 125 + 25 = 150.00.
		assertEquals("￥150.00", text(a, R.id.total));

		IntentForResult g = goldenScreen(a);
		assertEquals("golden", g.intent.getStringExtra("type"));
		assertEquals(120.0, g.intent.getDoubleExtra("golden", -1), 0);
		// Asking for 500 when only 120 is available makes the screen clamp the field to 120.0. It
		// returns code 0, the same value as RESULT_CANCELED, but with a result intent that
		// ConfirmOrder applies.
		UseCurrentGoldenActivity u = use(a, g, "500");
		assertEquals("120.0", text(u, R.id.useCount));
		assertEquals(0, shadowOf(u).getResultCode());
		assertEquals("-￥ 120.00", text(a, R.id.currentGolden));
		assertEquals("运费￥25.0", text(a, R.id.DispatchPrice));
		// 150.00 less 120.00 of gold leaves 30.00, while the shipping line keeps its 25.0.
		assertEquals("￥30.00", text(a, R.id.total));

		click(a, R.id.relativeLayout7);
		IntentForResult s = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(1, s.requestCode);
		use(a, s, "12");
		// the coins cover the goods (125) at most: the silver chosen last takes golden down to 113
		assertEquals("-￥ 12.00", text(a, R.id.currentSilver));
		assertEquals("-￥113.00", text(a, R.id.currentGolden));
		// 150 − 12 silver − 113 gold = 25.00, so only the shipping is left to pay.
		assertEquals("￥25.00", text(a, R.id.total));

		click(a, R.id.relativeLayout8);
		IntentForResult inv = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(2, inv.requestCode);
		InvoiceActivity iv = open(InvoiceActivity.class, inv.intent);
		((CheckBox) iv.findViewById(R.id.isinvoice)).setChecked(true);
		((TextView) iv.findViewById(R.id.invoice_title)).setText("某公司");
		((TextView) iv.findViewById(R.id.invoice_detail)).setText("办公用品");
		click(iv, R.id.confirm);
		shadowOf(a).receiveResult(inv.intent, shadowOf(iv).getResultCode(), shadowOf(iv).getResultIntent());
		assertEquals("使用发票", text(a, R.id.invoice));
		// Choosing an invoice leaves the total unchanged.
		assertEquals("￥25.00", text(a, R.id.total));

		click(a, R.id.relativeLayout9);
		pick(1);
		assertEquals("朝阳门自提点", text(a, R.id.area));

		// The order count is read before submitting so the new order can be found at index before,
		// whatever the server was seeded with.
		int before = server.orders().length();
		click(a, R.id.commit);
		// Submitting starts the payment screen with the new order number. The stored order must
		// carry that same number, status 0 and the amounts the screen showed.
		Intent pay = awaitStarted(a, modePayment.class);
		assertEquals(before + 1, server.orders().length());
		JSONObject o = server.orders().getJSONObject(before);
		assertEquals(pay.getStringExtra("OrderNumber"), o.getString("OrderNumber"));
		assertEquals("0", o.getString("OderStatus"));
		assertEquals("张三", o.getString("Name"));
		assertEquals("北京朝阳区建国路1号", o.getString("Address"));
		assertEquals("100020", o.getString("Postalcode"));
		assertEquals(25.0, o.getDouble("DispatchPrice"), 0);
		assertEquals(25.0, o.getDouble("ShouldPayPrice"), 0);
		assertEquals("pick-1", o.getString("ActiveArea"));
		assertEquals("某公司", o.getString("InvoiceTitle"));
		assertEquals("g1001", o.getJSONArray("ProductList").getJSONObject(0).getString("ProductGuid"));
		assertEquals("25.00", pay.getStringExtra("payNumber"));
		assertEquals("纯棉T恤", pay.getStringExtra("productName"));

		// A second submit from the same screen is refused with a toast and adds no order.
		click(a, R.id.commit);
		awaitToast("请勿重复提交");
		assertEquals(before + 1, server.orders().length());
		// the coins the order used are gone from the member's balances, in the member centre too
		assertEquals(7, server.member().getInt("CurrentGolden"));
		assertEquals(18, server.member().getInt("CurrentSilver"));
		// The mall screen loads the same balances: 120 − 113 = 7 gold and 30 − 12 = 18 silver.
		MallActivity mall = open(MallActivity.class);
		await(() -> "￥7".equals(text(mall, R.id.person_cash)) && "￥18".equals(text(mall, R.id.tv_cash)));
	}

	@Test
	public void backFromAmountScreenKeepsTotalsAndAnAddressPickDropsTheCoins() throws Exception {
		ConfirmOrder a = openOrder();
		IntentForResult g = goldenScreen(a);
		UseCurrentGoldenActivity u = open(UseCurrentGoldenActivity.class, g.intent);
		((TextView) u.findViewById(R.id.useCount)).setText(".");
		// A lone dot in the amount field is shown as ￥ 00.00 instead of failing to parse.
		assertEquals("￥ 00.00", text(u, R.id.translate));
		u.onBackPressed();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(u).getResultCode());
		assertNull(shadowOf(u).getResultIntent());
		// After the cancelled result is delivered, the 133.00 total and the full 120.00 of gold
		// remain.
		shadowOf(a).receiveResult(g.intent, Activity.RESULT_CANCELED, null);
		assertEquals("￥133.00", text(a, R.id.total));
		assertEquals("可用金额￥120.00", text(a, R.id.currentGolden));

		use(a, goldenScreen(a), "20");
		// 133.00 less 20.00 of gold.
		assertEquals("￥113.00", text(a, R.id.total));
		// another address (region 310) shows its fees and the coins afresh, and sends none of them
		click(a, R.id.relativeLayout1);
		IntentForResult d = shadowOf(a).getNextStartedActivityForResult();
		DeliveryAddress addresses = open(DeliveryAddress.class, d.intent);
		ListView lv = (ListView) addresses.findViewById(R.id.listview);
		// The address list fills asynchronously; the second of its two addresses is picked.
		await(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 2);
		lv.performItemClick(lv.getAdapter().getView(1, null, lv), 1, 0);
		shadowOf(a).receiveResult(d.intent, shadowOf(addresses).getResultCode(), shadowOf(addresses).getResultIntent());
		await(() -> "平邮￥12.0".equals(text(a, R.id.text1)));
		assertEquals("可用金额￥120.00", text(a, R.id.currentGolden));
		click(a, R.id.relativeLayout3);
		pick(2);
		// 155.00 is the 125 of goods plus a 30.00 EMS fee for region 310. None of the 20 gold
		// chosen earlier is taken off.
		assertEquals("￥155.00", text(a, R.id.total));
		click(a, R.id.commit);
		awaitStarted(a, modePayment.class);
		// The member's gold stays at 120 because the address change dropped the coins.
		assertEquals(120, server.member().getInt("CurrentGolden"));
	}

	@Test
	public void aFailedLoadOrSubmitCanBeLeftOrTriedAgain() throws Exception {
		login("654321");
		// With the server down, the load fails with a toast and the loading dialog is closed, so
		// the screen can still be left.
		server.stop();
		open(ConfirmOrder.class, orderIntent());
		awaitToast("数据获取失败");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		startServer();
		ConfirmOrder a = openOrder();
		server.stop();
		// A failed submit shows a toast and does not count as a submission, so once the server is
		// back the same button goes on to payment.
		click(a, R.id.commit);
		awaitToast("下单失败");
		startServer();
		click(a, R.id.commit);
		awaitStarted(a, modePayment.class);
	}
}
