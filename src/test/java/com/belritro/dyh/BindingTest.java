/*
 * Tests binding an email address or mobile number with a verification code that the server records
 * as lastCode. The email screen checks the address format locally and against the member's bound
 * email before a code is sent, then passes the code on as "getnum" for the second screen to
 * compare. The phone test builds BindingPhone2 by hand and waits through waitFor, so the worker's
 * request finishes while the resend countdown is still pending.
 */
package com.belritro.dyh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class BindingTest extends ShopTestBase {

	private static void type(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	/** Waits without running the main looper. */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Polls every 20 ms and fails with "timed out" after ten seconds.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	@Test
	public void emailRefusesBadAddresses() {
		login("654321");
		BindingEmail a = open(BindingEmail.class);
		// An empty field is refused first.
		click(a, R.id.confirm);
		awaitToast("请填写邮箱地址");
		type(a, R.id.ed_phone, "demo@");
		click(a, R.id.confirm);
		awaitToast("请正确填写邮箱地址");
		type(a, R.id.ed_phone, "other@example.com");
		click(a, R.id.confirm);
		// A well-formed address that is not the member's is refused by the server, and no code is
		// generated.
		awaitToast("该用户未绑定邮箱或者该邮箱不是该用户绑定的邮箱");
		assertNull(server.lastCode());
	}

	@Test
	public void emailBindsWithSentCode() {
		login("654321");
		BindingEmail a = open(BindingEmail.class);
		type(a, R.id.ed_phone, "demo@example.com");
		click(a, R.id.confirm);
		Intent i = awaitStarted(a, BindingEmail2.class);
		assertEquals("demo@example.com", i.getStringExtra("phonenum"));
		// The code the server sent travels to the second screen as "getnum".
		assertEquals(server.lastCode(), i.getStringExtra("getnum"));
		BindingEmail2 b = open(BindingEmail2.class, i);
		// The "x" prefix makes the typed code wrong.
		type(b, R.id.ed_code, "x" + server.lastCode());
		click(b, R.id.confirm);
		awaitToast("验证码错误");
		type(b, R.id.ed_code, server.lastCode());
		click(b, R.id.confirm);
		awaitToast("邮箱绑定成功");
		// Success opens SafeManager, whose email entry leads back to BindingEmail.
		SafeManager m = open(SafeManager.class, awaitStarted(b, SafeManager.class));
		click(m, R.id.binding_email);
		awaitStarted(m, BindingEmail.class);
	}

	@Test
	public void phoneBindsWithSentCode() throws InterruptedException {
		login("654321");
		Intent i = new Intent(RuntimeEnvironment.getApplication(), BindingPhone2.class)
				.putExtra("phonenum", "13900002222").putExtra("getnum", "");
		// Built by hand up to resume.
		BindingPhone2 a = Robolectric.buildActivity(BindingPhone2.class, i).create().start().resume().get();
		a.findViewById(R.id.getPW).performClick();
		waitFor(() -> server.lastCode() != null);
		// the code is sent while the resend countdown still runs
		await(() -> text(a, R.id.getPW).endsWith("秒后可再次获取"));
		type(a, R.id.ed_phone, server.lastCode());
		a.findViewById(R.id.confirm).performClick();
		// Waits on the server's stored Mobile, since the bind request runs on a worker thread.
		waitFor(() -> "13900002222".equals(server.member().optString("Mobile")));
		awaitToast("手机绑定成功");
		awaitStarted(a, SafeManager.class);
	}
}
