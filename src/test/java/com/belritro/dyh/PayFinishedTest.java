/*
 * Opens PayFinished with no extra, or with one extra set to "1", and checks the message each extra
 * selects. Also checks that cancel starts MallActivity and finishes the page.
 */
package com.belritro.dyh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class PayFinishedTest extends ShopTestBase {

	private PayFinished finished(String extra) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), PayFinished.class);
		// With null no extra is set at all, which must give the paid-order message.
		if (extra != null) i.putExtra(extra, "1");
		return open(PayFinished.class, i);
	}

	@Test
	public void textFollowsTheCallersExtra() {
		String[][] cases = {
				{null, "您的订单已支付成功，请等待卖家发货"},
				{"offpay", "您的订单已提交成功，请尽快付款。"},
				{"goods", "您的退货申请已经发送成功，请等待卖家处理"},
				{"money", "您的退款申请已经发送成功，请等待卖家处理"}};
		for (String[] c : cases) {
			// c[0] is the assertion message, so a failure names the case.
			assertEquals(c[0], c[1], text(finished(c[0]), R.id.text));
		}
	}

	@Test
	public void cancelOpensMall() {
		PayFinished a = finished("offpay");
		click(a, R.id.cancel);
		assertEquals(MallActivity.class.getName(), next(a).getComponent().getClassName());
		assertTrue(a.isFinishing());
	}
}
