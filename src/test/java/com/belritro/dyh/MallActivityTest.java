/*
 * Checks the member centre screen against the test server. expected rebuilds, from the server's
 * member, orders, messages and coin log, the eight strings the screen should show; shown reads
 * them back, counting a hidden badge as an empty string. The tests change server data, trigger a
 * reload by pull to refresh or by an order list result, and wait until both lists match. openMall
 * must run first, because the helpers read the mall field it sets.
 */
package com.belritro.dyh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ScrollView;

import com.example.fangJDSliding.CatalogueActivity;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class MallActivityTest extends ShopTestBase {
	private MallActivity mall;

	private MallActivity openMall() {
		login("654321");
		return mall = open(MallActivity.class);
	}

	/**
	 * A badge that is not VISIBLE reads as empty, which matches b(0), so a zero count must hide
	 * its view rather than show 0.
	 */
	private String badge(int id) {
		View v = mall.findViewById(id);
		return v.getVisibility() == View.VISIBLE ? text(mall, id) : "";
	}

	private List<String> shown() {
		return Arrays.asList(text(mall, R.id.username), text(mall, R.id.money), text(mall, R.id.tv_cash),
				text(mall, R.id.person_cash), badge(R.id.num1), badge(R.id.num2), badge(R.id.num3), badge(R.id.circle));
	}

	/** What the screen should show for the server's current state. */
	private List<String> expected() throws Exception {
		JSONObject m = server.member();
		// n counts orders with status 0, 1 and 2, one slot per order badge; orders with higher
		// statuses are ignored.
		int[] n = new int[3];
		for (int i = 0; i < server.orders().length(); i++) {
			int st = server.orders().getJSONObject(i).getInt("OderStatus");
			if (st < 3) n[st]++;
		}
		int msgs = 0;
		for (int i = 0; i < server.messages().length(); i++) {
			JSONObject o = server.messages().getJSONObject(i);
			// A message counts if its Kind is 0, whatever IsRead says, or if it is unread.
			if (o.getInt("Kind") == 0 || o.getInt("IsRead") == 0) msgs++;
		}
		JSONArray log = server.coinLog();
		int coin = 0;
		for (int i = 0; i < log.length(); i++) {
			// The last Type 0 entry in the log wins, so coin stays 0 when the log holds none.
			if (log.getJSONObject(i).getInt("Type") == 0) coin = log.getJSONObject(i).getInt("LastOperateCoin");
		}
		// The balance is formatted to two decimals, while both coin fields show whole numbers.
		return Arrays.asList("demo,138****5678", String.format("￥%.2f", m.getDouble("AdvancePayment")),
				"￥" + m.getInt("CurrentSilver"), "￥" + coin, b(n[0]), b(n[1]), b(n[2]), b(msgs));
	}

	private static String b(int n) {
		return n == 0 ? "" : String.valueOf(n);
	}

	private void awaitShown() throws Exception {
		List<String> want = expected();
		try {
			await(() -> want.equals(shown()));
		} catch (AssertionError e) {
			assertEquals(want, shown());
		}
	}

	/** Changes what getInfo loads: the balance and, by paying the unpaid order, two badges. */
	private void changeAccount() throws Exception {
		server.member().put("AdvancePayment", 463.5);
		for (int i = 0; i < server.orders().length(); i++) {
			server.markPaid(server.orders().getJSONObject(i).getString("OrderNumber"));
		}
	}

	@Test
	public void showsMemberAccountFromServer() throws Exception {
		openMall();
		awaitShown();
	}

	@SuppressWarnings("unchecked")
	private PullToRefreshBase<ScrollView> pull() throws Exception {
		PullToRefreshBase<ScrollView> sv = (PullToRefreshBase<ScrollView>) mall.findViewById(R.id.scrollView);
		// The refresh listener is read from PullToRefreshBase's private field and called directly,
		// which starts the same reload a pull gesture would.
		Field f = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener");
		f.setAccessible(true);
		((PullToRefreshBase.OnRefreshListener<ScrollView>) f.get(sv)).onRefresh(sv);
		return sv;
	}

	@Test
	public void pullToRefreshReloads() throws Exception {
		openMall();
		awaitShown();
		changeAccount();
		// Marking every message read leaves only Kind 0 messages in the message badge count.
		for (int i = 0; i < server.messages().length(); i++) server.messages().getJSONObject(i).put("IsRead", 1);
		pull();
		awaitShown();
	}

	@Test
	public void offlineDialogClosesAndAFailedPullEnds() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, opening the screen shows a dialog containing R.id.no, which the
		// loop below finds.
		shadowOf(cm).setActiveNetworkInfo(null);
		openMall();
		Dialog offline = null;
		for (Dialog d : ShadowDialog.getShownDialogs()) if (d.findViewById(R.id.no) != null) offline = d;
		// Tapping no closes the dialog and opens the system settings, and the account still loads
		// afterwards.
		offline.findViewById(R.id.no).performClick();
		assertFalse(offline.isShowing());
		assertEquals(Settings.ACTION_SETTINGS, next(mall).getAction());
		awaitShown();
		server.stop();
		PullToRefreshBase<ScrollView> sv = pull();
		// With the server down the reload fails, and the wait proves the refreshing state still
		// ends.
		sv.setRefreshing();
		await(() -> !sv.isRefreshing());
	}

	@Test
	public void orderListResultOneReloads() throws Exception {
		openMall();
		awaitShown();
		click(mall, R.id.relativeLayout2);
		Intent i = shadowOf(mall).getNextStartedActivityForResult().intent;
		changeAccount();
		// Result code 1 from the order list must make the screen load the changed account again.
		shadowOf(mall).receiveResult(i, 1, null);
		awaitShown();
	}

	@Test
	public void entriesOpenTheirScreens() {
		openMall();
		Object[][] rows = { { R.id.set, Setting.class, null }, { R.id.personal_account, PersonalAccountActivity.class, null },
				{ R.id.coupon, CouponDetailActivity.class, null }, { R.id.relativeLayout1, UserInfo.class, null },
				{ R.id.relativeLayout3, CollectProduct.class, null }, { R.id.relativeLayout4, CollectShop.class, null },
				{ R.id.relativeLayout5, MyMessage.class, null }, { R.id.relativeLayout6, SafeManager.class, null },
				{ R.id.linearLayout1, OrderAll.class, "1" }, { R.id.linearLayout2, OrderAll.class, "2" },
				{ R.id.linearLayout3, OrderAll.class, "3" }, { R.id.linearLayout4, OrderAll.class, "8" },
				{ R.id.linearLayout5, OrderAll.class, "7" }, { R.id.relativeLayout2, OrderAll.class, "0" },
				{ R.id.imagebutton1, MainActivity.class, null }, { R.id.imagebutton2, CatalogueActivity.class, null },
				{ R.id.imagebutton3, CartActivity2.class, null } };
		for (Object[] r : rows) {
			click(mall, (Integer) r[0]);
			Intent i = next(mall);
			assertEquals(((Class<?>) r[1]).getName(), i.getComponent().getClassName());
			// type is null for every entry that passes no type extra.
			assertEquals(r[2], i.getStringExtra("type"));
		}
	}
}
