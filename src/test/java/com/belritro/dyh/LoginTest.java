/*
 * Checks the login screen. The launcher's member centre and cart entries send a logged-out user to
 * UserLogin with an extra naming the target. A correct login then starts that target, finishes
 * UserLogin and stores the login in the default shared preferences. Empty or wrong input must
 * leave those preferences empty.
 */
package com.belritro.dyh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class LoginTest extends ShopTestBase {
	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	private static void submit(UserLogin a, String name, String pwd) {
		((EditText) a.findViewById(R.id.loginname)).setText(name);
		((EditText) a.findViewById(R.id.loginpwd)).setText(pwd);
		click(a, R.id.login);
	}

	@Test
	public void memberCentreFromLauncherLogsInThenOpensTarget() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.belritro.dyh");
		// Each row pairs a menu button with the extra UserLogin should receive and the screen it
		// should open after logging in.
		Object[][] rows = { { R.id.menu2, "mall", MallActivity.class }, { R.id.menu3, "cart", CartActivity2.class } };
		for (Object[] r : rows) {
			// Clearing the preferences first makes each launch start logged out, so the menu goes
			// to UserLogin.
			prefs().edit().clear().commit();
			MainActivity main = open(MainActivity.class, launch);
			click(main, (Integer) r[0]);
			Intent i = next(main);
			assertEquals(UserLogin.class.getName(), i.getComponent().getClassName());
			assertTrue(i.hasExtra((String) r[1]));
			UserLogin login = open(UserLogin.class, i);
			// The password is read from the server's member record so it matches whatever the
			// server was seeded with.
			submit(login, "demo", server.member().getString("Pwd"));
			awaitStarted(login, (Class<?>) r[2]);
			assertTrue(login.isFinishing());
			assertTrue(prefs().getBoolean("islogin", false));
			assertEquals("demo", prefs().getString("name", null));
			assertEquals("demo", prefs().getString("username", null));
			assertEquals(server.member().getString("PayPwd"), prefs().getString("PayPW", null));
		}
	}

	@Test
	public void emptyFieldOrWrongPasswordStaysLoggedOut() {
		UserLogin login = open(UserLogin.class, new Intent(RuntimeEnvironment.getApplication(), UserLogin.class).putExtra("mall", ""));
		submit(login, "demo", "");
		awaitToast("请输入用户名和密码");
		submit(login, "demo", "000000");
		awaitToast("用户名或密码错误");
		// Neither failure starts another screen, finishes the login screen or writes any
		// preference.
		assertNull(next(login));
		assertFalse(login.isFinishing());
		assertTrue(prefs().getAll().isEmpty());
	}
}
