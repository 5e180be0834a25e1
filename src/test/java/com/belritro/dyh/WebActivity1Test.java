/*
 * Checks the URL the WebView in WebActivity1 loads: the "Url" extra when given, else some fallback
 * page plus an error toast.
 */
package com.belritro.dyh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class WebActivity1Test extends ShopTestBase {

	private String loaded(Intent i) {
		WebActivity1 a = open(WebActivity1.class, i);
		// Read from the WebView's shadow, which records the last URL passed to it.
		return shadowOf((WebView) a.findViewById(R.id.webview)).getLastLoadedUrl();
	}

	@Test
	public void loadsItsUrlExtra() {
		login("654321");
		String url = server.root() + "/logistics?code=SF&id=1";
		assertEquals(url, loaded(new Intent(RuntimeEnvironment.getApplication(), WebActivity1.class).putExtra("Url", url)));
	}

	@Test
	public void withoutUrlToastsAndLoadsItsFallbackPage() {
		// Only that some URL was loaded is checked, not which one.
		assertNotNull(loaded(new Intent(RuntimeEnvironment.getApplication(), WebActivity1.class)));
		assertEquals("url错误！", ShadowToast.getTextOfLatestToast());
	}
}
