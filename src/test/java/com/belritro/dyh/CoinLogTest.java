/*
 * Tests three log screens that all read the shared server.coinLog(). SCREENS gives each screen's
 * list id and first-page row count, and openLog logs in, starts the screen and waits for that
 * count. The tests check the sign and colour of each amount, loading further pages when the list
 * is scrolled to its end, and the "nocontent" view for an empty log.
 */
package com.belritro.dyh;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class CoinLogTest extends ShopTestBase {
	/** screen, its list, rows on the first page of the seed log */
	private static final Object[][] SCREENS = { { ChangeDetailActivity.class, R.id.mlv, 5 },
			{ DepositApplyActivity.class, R.id.lv, 2 }, { CouponDetailActivity.class, R.id.lv, 3 } };

	/**
	 * The last screen opened, kept so the coupon log can be paused, stopped and restarted.
	 */
	private ActivityController<Activity> shown;

	@SuppressWarnings("unchecked")
	private ListView openLog(Object[] screen, int rows) {
		login("654321");
		shown = start((Class<Activity>) screen[0]);
		Activity a = shown.get();
		ListView lv = (ListView) a.findViewById((Integer) screen[1]);
		// Waits for exactly rows entries, since the log loads on a worker thread.
		await(() -> lv.getAdapter().getCount() == rows);
		return lv;
	}

	/**
	 * Appends n entries for member "demo" with the given Type and OperateType, each for one coin.
	 */
	private void addLog(int type, int operateType, int n) throws Exception {
		for (int i = 0; i < n; i++) {
			server.coinLog().put(new JSONObject().put("MemLoginID", "demo").put("Type", type).put("OperateType", operateType)
					.put("OperateCoin", 1).put("CurrentCoin", 0).put("LastOperateCoin", 0).put("Memo", "x")
					.put("CreateTime", "2024-05-01 10:00:00").put("Date", "2024-05-01").put("ExpireTime", ""));
		}
	}

	@Test
	public void showsIncomeGreenAndExpenseRed() {
		// Income shows in the app's green colour with "+", expenses in Color.RED with "-".
		int green = RuntimeEnvironment.getApplication().getResources().getColor(R.color.green);
		// screen index, row, memo, amount, colour
		Object[][] rows = { { 0, 0, "签到奖励", "+￥20", green }, { 0, 1, "提现到工商银行(4567)", "-￥15", Color.RED },
				{ 1, 0, "提现到工商银行(4567)", "-￥15", Color.RED }, { 2, 0, "购物抵扣", "-￥5", Color.RED },
				{ 2, 1, "活动红包", "+￥15", green } };
		ListView[] lists = new ListView[3];
		for (Object[] r : rows) {
			int s = (Integer) r[0];
			// Each screen is opened once, at its first row in the table.
			if (lists[s] == null) lists[s] = openLog(SCREENS[s], (Integer) SCREENS[s][2]);
			View row = lists[s].getAdapter().getView((Integer) r[1], null, lists[s]);
			assertEquals(r[2], text(row, R.id.tv_money_change));
			TextView money = (TextView) row.findViewById(R.id.tv_operate_money);
			assertEquals(r[3], money.getText().toString());
			assertEquals(r[4], money.getCurrentTextColor());
		}
	}

	@Test
	public void loadsTheNextPageAtTheEndOfTheList() throws Exception {
		// Seven extra entries give each screen more than one page.
		addLog(0, 3, 4);
		addLog(1, 2, 3);
		// screen index, rows after each page
		int[][] pages = { { 0, 5, 10, 12 }, { 1, 5, 6 }, { 2, 5, 6 } };
		for (int[] p : pages) {
			ListView lv = openLog(SCREENS[p[0]], p[1]);
			for (int i = 2; i < p.length; i++) {
				int rows = p[i];
				// Reaching the end of the list asks for the next page.
				scrollToEnd(lv);
				relayoutBeforeResult(lv);
				await(() -> lv.getAdapter().getCount() == rows);
			}
			if (p[0] == 0) {
				// A scroll past the last page finds nothing more and says so.
				scrollToEnd(lv);
				assertEquals("没有更多数据了", ShadowToast.getTextOfLatestToast());
			}
			if (p[0] == 2) {
				// left and come back to, the coupon log shows its first page once and pages again
				shown.pause().stop().restart().resume();
				// 5 rather than 11 shows the first page replaced the earlier rows instead of being
				// added to them.
				await(() -> lv.getAdapter().getCount() == 5);
				scrollToEnd(lv);
				await(() -> lv.getAdapter().getCount() == 6);
			}
		}
	}

	@Test
	public void showsNoContentForAnEmptyLog() {
		while (server.coinLog().length() > 0) server.coinLog().remove(0);
		for (Object[] screen : SCREENS) {
			ListView lv = openLog(screen, 0);
			await(() -> lv.getRootView().findViewById(R.id.nocontent).getVisibility() == View.VISIBLE);
		}
	}
}
