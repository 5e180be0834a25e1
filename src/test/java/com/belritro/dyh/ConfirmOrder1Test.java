package com.belritro.dyh;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.Bitmap;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ConfirmOrder1Test extends ShopTestBase {

	@Test
	public void submitCreatesOrderAndOpensPayment() throws Exception {
		login("654321");
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ConfirmOrder1.class)
				.putExtra("guid", "g1002").putExtra("num", "2").putExtra("price", "3")
				.putExtra("shopname", "好货小店").putExtra("name", "陶瓷水杯").putExtra("specname", "默认")
				.putExtra("OrderType", "0").putExtra("bmp", Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888))
				.putExtra("result", "{\"shoppingCart\":[{\"Guid\":\"g1002\",\"Name\":\"陶瓷水杯\",\"ShopPrice\":3,\"BuyNumber\":2}]}");
		ConfirmOrder1 a = open(ConfirmOrder1.class, i);
		await(() -> text(a, R.id.text1).length() > 0);
		// region 110, 1 weight unit: surface 6
		assertEquals("收货人 :张三", text(a, R.id.textView1));
		assertEquals("平邮￥6.0", text(a, R.id.text1));
		assertEquals("￥12.00", text(a, R.id.total));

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
		assertEquals("12.00", pay.getStringExtra("payNumber"));
		assertEquals("陶瓷水杯", pay.getStringExtra("productName"));
	}
}
