/*
 * Exercises the order detail screen (OrderInfo) with Robolectric against the local ShopServer that
 * ShopTestBase starts. Each test opens one seeded order and waits for its status to load. It then
 * clicks that state's buttons and checks two things: the started page's intent, and the live order
 * JSON on the server afterwards. Child pages are built by hand from the captured start-for-result
 * intent, and their result is fed back into OrderInfo. This tests the hand-off of result code 1
 * without a real activity stack.
 */
package com.belritro.dyh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.allinpay.appayassistex.APPayActivity;
import com.belritro.dyh.util.HttpConn;
import com.belritro.dyh.util.ImplementDao;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import shopserver.ShopServer;

public class OrderInfoTest extends ShopTestBase {
	/**
	 * Order numbers the assertions below expect to be unpaid, paid, shipped and received on a
	 * freshly started server.
	 */
	private static final String UNPAID = "20240501100000001", PAID = "20240420093000002", SHIPPED = "20240410150000003",
			RECEIVED = "20240401120000004";

	/**
	 * Returns only once R.id.status is non-empty, so the order has been loaded and callers can
	 * read the buttons without racing the load.
	 */
	private OrderInfo order(String no) {
		login("654321");
		OrderInfo a = open(OrderInfo.class, new Intent(RuntimeEnvironment.getApplication(), OrderInfo.class).putExtra("ordernum", no));
		await(() -> text(a, R.id.status).length() > 0);
		return a;
	}

	/**
	 * Returns the element held in the server's orders array, so a put on it changes what later
	 * requests answer. Returns null when no order has that number.
	 */
	private JSONObject serverOrder(String no) throws Exception {
		for (int i = 0; i < server.orders().length(); i++) {
			if (server.orders().getJSONObject(i).getString("OrderNumber").equals(no)) return server.orders().getJSONObject(i);
		}
		return null;
	}

	@Test
	public void cancelsUnpaidOrder() throws Exception {
		// an order to be paid offline (线下) can only be cancelled here
		serverOrder(UNPAID).put("PaymentName", "线下");
		OrderInfo a = order(UNPAID);
		assertEquals("等待买家付款", text(a, R.id.status));
		assertEquals(View.GONE, a.findViewById(R.id.pay).getVisibility());
		click(a, R.id.close);
		// The confirm button lives in a popup window, not in the activity's views, so it is
		// reached through the application's latest popup.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.ok).performClick();
		await(a::isFinishing);
		assertEquals("取消成功", ShadowToast.getTextOfLatestToast());
		assertEquals(1, shadowOf(a).getResultCode());
		// "6" is the status ShopServer.cancel sets, and only for an order whose status was "0".
		assertEquals("6", serverOrder(UNPAID).getString("OderStatus"));
	}

	@Test
	public void startsPagesWithOrderExtras() {
		// Each row holds the order number, the button id, its expected label, the page it must
		// start, and extras as key/value pairs.
		Object[][] rows = {
				{UNPAID, R.id.pay, "付款", modePayment.class, new String[] {"OrderNumber", UNPAID, "productName", "纯棉T恤", "payNumber", "36.00"}},
				{RECEIVED, R.id.close, "查看物流", WebActivity.class, new String[] {"code", "sf", "id", "SF1000000004"}}};
		for (Object[] row : rows) {
			OrderInfo a = order((String) row[0]);
			assertEquals(row[2], text(a, (Integer) row[1]));
			click(a, (Integer) row[1]);
			Intent i = next(a);
			assertEquals(((Class<?>) row[3]).getName(), i.getComponent().getClassName());
			String[] extras = (String[]) row[4];
			// Pairs are read two at a time: extras[k] is the key and extras[k + 1] the expected
			// value, e.g. "payNumber" gives "36.00".
			for (int k = 0; k < extras.length; k += 2) assertEquals(extras[k + 1], i.getStringExtra(extras[k]));
		}
	}

	/**
	 * Refund, return, confirm receipt, comment: the child page changes the order, the typed text reaches the server
	 * whole, and OrderInfo passes its result 1 on.
	 */
	@Test
	public void childPagesChangeOrderAndPassResultOn() throws Exception {
		// Columns 0 to 11 are: order, status text, button, label, child page, field to type into
		// (0 = none), typed text, submit button, server key, expected value, extra the child's
		// next page must carry as "1" (null = child starts nothing), and server key that must hold
		// the typed text. The texts contain &, % and +, which ShopServer.parseQuery would split or
		// URLDecoder would alter unless the app encodes them.
		Object[][] rows = {
				{PAID, "等待卖家发货", R.id.pay, "申请退款", ReturnMoney.class, R.id.reason, "包装破损&缺少配件", R.id.submit, "RefundStatus", "0", "money", "RefundReason"},
				{SHIPPED, "等待买家确认收货", R.id.close, "申请退货", ReturnGoods.class, R.id.reason, "质量问题 100%", R.id.submit, "RefundStatus", "0", "goods", "RefundReason"},
				{SHIPPED, "等待买家确认收货", R.id.pay, "确认收货", ConfirmGoods.class, 0, null, R.id.confirm, "OderStatus", "3", null, null},
				{RECEIVED, "交易成功", R.id.pay, "我要评价", MyEvaluation.class, R.id.comment, "T恤很舒服+物流很快", R.id.submit, "IsBuyComment", "1", null, "Comment"}};
		for (Object[] row : rows) {
			OrderInfo a = order((String) row[0]);
			assertEquals(row[1], text(a, R.id.status));
			assertEquals(row[3], text(a, (Integer) row[2]));
			click(a, (Integer) row[2]);
			// Keeps the start-for-result intent so the child can be built from it and its result
			// delivered back to OrderInfo.
			ShadowActivity.IntentForResult f = shadowOf(a).getNextStartedActivityForResult();
			assertEquals(((Class<?>) row[4]).getName(), next(a).getComponent().getClassName());
			@SuppressWarnings("unchecked")
			Activity c = Robolectric.buildActivity((Class<Activity>) row[4], f.intent).setup().get();
			if ((Integer) row[5] != 0) ((EditText) c.findViewById((Integer) row[5])).setText((String) row[6]);
			click(c, (Integer) row[7]);
			// The server's order is only read after the child has finished.
			await(c::isFinishing);
			assertEquals(row[9], serverOrder((String) row[0]).getString((String) row[8]));
			if (row[11] != null) assertEquals(row[6], serverOrder((String) row[0]).getString((String) row[11]));
			Intent done = next(c);
			if (row[10] == null) assertNull(done);
			else assertEquals("1", done.getStringExtra((String) row[10]));
			// Delivers the child's result code and intent to OrderInfo the way the framework
			// would, after which OrderInfo must finish with code 1.
			shadowOf(a).receiveResult(f.intent, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
			assertTrue(a.isFinishing());
			assertEquals(1, shadowOf(a).getResultCode());
		}
	}

	/**
	 * The first open stores both product images in the "proimage" table. The second open, against
	 * a server where those image addresses no longer answer, must still show both, which only the
	 * stored copies can give.
	 */
	@Test
	public void cachesProductImages() throws Exception {
		order(UNPAID);
		JSONArray products = serverOrder(UNPAID).getJSONArray("ProductList");
		String[] urls = {products.getJSONObject(0).getString("ProductImg"), products.getJSONObject(1).getString("ProductImg")};
		ImplementDao dao = new ImplementDao(RuntimeEnvironment.getApplication());
		await(() -> dao.imgQuery("proimage", urls[0]) != null && dao.imgQuery("proimage", urls[1]) != null);

		// a second server holds the order with the first one's image addresses, which no longer answer
		ShopServer first = server;
		// The new server binds a new free port and its seed's {root} is replaced with that port,
		// so its orders point elsewhere.
		server = ShopServer.start();
		HttpConn.RootWeb = server.root();
		first.stop();
		JSONArray again = serverOrder(UNPAID).getJSONArray("ProductList");
		// Puts the old, now dead addresses back on the new server's order.
		for (int i = 0; i < 2; i++) again.getJSONObject(i).put("ProductImg", urls[i]);
		ListView lv = (ListView) order(UNPAID).findViewById(R.id.listview);
		await(() -> shown(lv, 0) && shown(lv, 1));
	}

	/**
	 * Builds the row's view afresh from the adapter; true once its image view has any drawable.
	 */
	private static boolean shown(ListView lv, int row) {
		View v = lv.getAdapter().getView(row, null, lv);
		return ((ImageView) v.findViewById(R.id.imageView1)).getDrawable() != null;
	}

	/**
	 * The total is set by hand and pay() is called directly. The payment activity is built from
	 * the captured intent and its result is passed back. ShopServer only marks an order paid
	 * through markPaid, so the status must stay "0".
	 */
	@Test
	public void allinpayAnswersUnpaid() throws Exception {
		OrderInfo a = order(UNPAID);
		((TextView) a.findViewById(R.id.total)).setText("￥36.00");
		a.pay();
		Intent pay = shadowOf(a).getNextStartedActivityForResult().intent;
		next(a);
		APPayActivity sdk = Robolectric.buildActivity(APPayActivity.class, pay).setup().get();
		shadowOf(a).receiveResult(pay, shadowOf(sdk).getResultCode(), shadowOf(sdk).getResultIntent());
		assertEquals("支付失败！", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals("0", serverOrder(UNPAID).getString("OderStatus"));
	}
}
