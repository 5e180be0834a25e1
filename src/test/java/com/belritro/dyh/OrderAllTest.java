/*
 * Checks the order list screen for unpaid orders. It shows five orders a page, loads the rest on
 * scrolling, and opens OrderInfo for a tapped order. After result code 1 it reloads from the first
 * page and shows its empty view when nothing matches. rows and serverOrders both sort their lists,
 * so only the sets of order numbers are compared.
 */
package com.belritro.dyh;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

public class OrderAllTest extends ShopTestBase {
	private List<String> rows(ListView lv) {
		List<String> l = new ArrayList<String>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) l.add(text(lv.getAdapter().getView(i, null, lv), R.id.ordernum));
		Collections.sort(l);
		return l;
	}

	private List<String> serverOrders(String status) throws Exception {
		List<String> l = new ArrayList<String>();
		for (int i = 0; i < server.orders().length(); i++) {
			JSONObject o = server.orders().getJSONObject(i);
			if (o.getString("OderStatus").equals(status)) l.add("订单号：" + o.getString("OrderNumber"));
		}
		Collections.sort(l);
		return l;
	}

	@Test
	public void pagesUnpaidOrdersAndReloadsTheFirstPageAfterAChange() throws Exception {
		login("654321");
		// six more unpaid orders, older than the seed's: seven in all, the oldest last
		for (int i = 1; i <= 6; i++) {
			// CreateTime seconds run from 6 down to 1, so copy 6 is the oldest and is expected as
			// the last row, at index 6.
			server.orders().put(new JSONObject(server.orders().getJSONObject(4).toString())
					.put("OrderNumber", "2000010100000000" + i).put("CreateTime", "2000/01/01 00:00:0" + (7 - i)));
		}
		Intent in = new Intent(RuntimeEnvironment.getApplication(), OrderAll.class).putExtra("type", "1").putExtra("title", "待付款");
		OrderAll a = open(OrderAll.class, in);
		ListView lv = (ListView) a.findViewById(R.id.listview);
		await(() -> lv.getAdapter().getCount() > 0);
		assertEquals("待付款", text(a, R.id.title));
		assertEquals(5, lv.getAdapter().getCount());
		scrollToEnd(lv);
		await(() -> lv.getAdapter().getCount() == 7);
		assertEquals(serverOrders("0"), rows(lv));

		lv.performItemClick(lv.getAdapter().getView(6, null, lv), 6, 6);
		ShadowActivity.IntentForResult next = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(OrderInfo.class.getName(), next.intent.getComponent().getClassName());
		assertEquals("20000101000000006", next.intent.getStringExtra("ordernum"));

		// Moving every order to status 2 leaves none unpaid for the reload to find.
		for (int i = 0; i < server.orders().length(); i++) server.orders().getJSONObject(i).put("OderStatus", "2");
		shadowOf(a).receiveResult(next.intent, 1, null);
		await(() -> lv.getAdapter().getCount() == 0);
		// The list screen passes result code 1 on to whatever opened it.
		assertEquals(1, shadowOf(a).getResultCode());
		assertEquals(View.VISIBLE, a.findViewById(R.id.nocontent).getVisibility());
	}
}
