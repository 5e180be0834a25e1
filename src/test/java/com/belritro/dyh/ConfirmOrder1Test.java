/*
 * Tests the confirm-order screen as the cart starts it, for two of product g1002 at price 3. The
 * first test checks the shown receiver, shipping and total, that submitting adds one order on the
 * server, and that the payment screen gets the same order number and amount. The second checks
 * that a failed load shows a toast and closes the dialog, that a bad cart or a stopped server
 * makes a submit fail, and that the same screen can submit again later.
 */
package com.belritro.dyh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.graphics.Bitmap;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ConfirmOrder1Test extends ShopTestBase {
	/**
	 * Cart data for the "result" extra: 2 × 3 gives the goods total of 12.
	 */
	private static final String CART = "{\"shoppingCart\":[{\"Guid\":\"g1002\",\"Name\":\"陶瓷水杯\",\"ShopPrice\":3,\"BuyNumber\":2}]}";

	/** As the cart starts it for 2 of g1002 at 3 with this cart data. */
	private static Intent cart(String result) {
		// A 1 × 1 bitmap fills the "bmp" extra.
		return new Intent(RuntimeEnvironment.getApplication(), ConfirmOrder1.class)
				.putExtra("guid", "g1002").putExtra("num", "2").putExtra("price", "3")
				.putExtra("shopname", "好货小店").putExtra("name", "陶瓷水杯").putExtra("specname", "默认")
				.putExtra("OrderType", "0").putExtra("bmp", Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888))
				.putExtra("result", result);
	}

	private ConfirmOrder1 openCart(String result) {
		ConfirmOrder1 a = open(ConfirmOrder1.class, cart(result));
		// Waits for the shipping text, which appears once loading finishes.
		await(() -> text(a, R.id.text1).length() > 0);
		return a;
	}

	@Test
	public void submitCreatesOrderAndOpensPayment() throws Exception {
		login("654321");
		ConfirmOrder1 a = openCart(CART);
		// region 110, 1 weight unit: surface 6
		assertEquals("收货人 :张三", text(a, R.id.textView1));
		// Surface mail costs 6.0; the total ￥12.00 is 2 × 3 without shipping, matching
		// ShouldPayPrice below.
		assertEquals("平邮￥6.0", text(a, R.id.text1));
		assertEquals("￥12.00", text(a, R.id.total));

		// The new order is expected at index before.
		int before = server.orders().length();
		click(a, R.id.commit);
		Intent pay = awaitStarted(a, modePayment.class);
		assertEquals(before + 1, server.orders().length());
		JSONObject o = server.orders().getJSONObject(before);
		assertEquals(pay.getStringExtra("OrderNumber"), o.getString("OrderNumber"));
		assertEquals("0", o.getString("OderStatus"));
		assertEquals("北京朝阳区建国路1号", o.getString("Address"));
		assertEquals(6.0, o.getDouble("DispatchPrice"), 0);
		assertEquals(12.0, o.getDouble("ShouldPayPrice"), 0);
		assertEquals("g1002", o.getJSONArray("ProductList").getJSONObject(0).getString("ProductGuid"));
		// The amount is passed with two decimals.
		assertEquals("12.00", pay.getStringExtra("payNumber"));
		assertEquals("陶瓷水杯", pay.getStringExtra("productName"));
	}

	@Test
	public void failuresAreToldAndTheOrderCanBeSentAgain() throws Exception {
		login("654321");
		// Stopping the server first makes the screen's initial load fail.
		server.stop();
		open(ConfirmOrder1.class, cart(CART));
		awaitToast("数据获取失败");
		// The progress dialog is dismissed after the failure.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		startServer();
		// "{}" has no shoppingCart, so the submit fails even with the server up.
		click(openCart("{}"), R.id.commit);
		awaitToast("下单失败");
		// Clears earlier toasts, so the next check sees only a new one.
		ShadowToast.reset();
		ConfirmOrder1 a = openCart(CART);
		// Stopped after the screen has loaded, so only the submit fails.
		server.stop();
		click(a, R.id.commit);
		awaitToast("下单失败");
		startServer();
		// The same screen succeeds after the restart, so a failed submit leaves it usable.
		click(a, R.id.commit);
		awaitStarted(a, modePayment.class);
	}
}
