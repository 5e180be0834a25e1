/*
 * Clicks each entry of the About screen's "more" popup and checks which page it opens. For the
 * mall and cart entries this depends on whether the login prefs are set.
 */
package com.belritro.dyh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.example.fangJDSliding.CatalogueActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class PopupMenuTest extends ShopTestBase {
	/** Opens the "more" popup on the About screen, clicks the entry and checks what it starts. */
	private void pick(int menu, Class<?> target, String extra) {
		AboutActivity host = open(AboutActivity.class);
		click(host, R.id.more);
		// The menu lives in a popup window, reached through the application's latest popup.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(menu).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent i = next(host);
		assertEquals(target.getName(), i.getComponent().getClassName());
		// When logged out, the login page must carry an extra naming the entry that led there.
		if (extra != null) assertTrue(i.hasExtra(extra));
		// Each pick leaves the About screen.
		assertTrue(host.isFinishing());
	}

	@Test
	public void entriesWhenLoggedOut() {
		pick(R.id.menu1, MainActivity.class, null);
		pick(R.id.menu2, UserLogin.class, "mall");
		pick(R.id.menu3, UserLogin.class, "cart");
		pick(R.id.menu4, CatalogueActivity.class, null);
	}

	@Test
	public void memberEntriesWhenLoggedIn() {
		login("654321");
		pick(R.id.menu2, MallActivity.class, null);
		pick(R.id.menu3, CartActivity2.class, null);
	}
}
