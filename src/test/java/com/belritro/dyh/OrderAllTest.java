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
	public void listsOrdersOfTypeAndReloadsAfterChange() throws Exception {
		login("654321");
		Intent in = new Intent(RuntimeEnvironment.getApplication(), OrderAll.class).putExtra("type", "2").putExtra("title", "待发货");
		OrderAll a = open(OrderAll.class, in);
		ListView lv = (ListView) a.findViewById(R.id.listview);
		await(() -> lv.getAdapter() != null);
		assertEquals("待发货", text(a, R.id.title));
		assertEquals(2, lv.getAdapter().getCount());
		assertEquals(serverOrders("1"), rows(lv));

		lv.performItemClick(lv.getAdapter().getView(1, null, lv), 1, 1);
		ShadowActivity.IntentForResult next = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(OrderInfo.class.getName(), next.intent.getComponent().getClassName());
		assertEquals("订单号：" + next.intent.getStringExtra("ordernum"), text(lv.getAdapter().getView(1, null, lv), R.id.ordernum));

		for (int i = 0; i < server.orders().length(); i++) server.orders().getJSONObject(i).put("OderStatus", "2");
		shadowOf(a).receiveResult(next.intent, 1, null);
		await(() -> lv.getAdapter().getCount() == 0);
		assertEquals(1, shadowOf(a).getResultCode());
		assertEquals(View.VISIBLE, a.findViewById(R.id.nocontent).getVisibility());
	}
}
