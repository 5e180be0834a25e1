/*
 * Checks that the settings switch for not downloading images is stored in the default prefs and
 * read back when the screen reopens. It also checks that an order's product rows then show the
 * placeholder resource. A further test checks that the about entry opens AboutActivity.
 */
package com.belritro.dyh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class SettingTest extends ShopTestBase {
	@Test
	public void noImagesSwitchMakesOrderRowsShowPlaceholder() throws Exception {
		login("654321");
		click(open(Setting.class), R.id.isdown_img);
		assertTrue(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getBoolean("isdown_img", false));
		// A freshly opened settings screen must show the stored value.
		assertTrue(((CheckBox) open(Setting.class).findViewById(R.id.isdown_img)).isChecked());
		Intent i = new Intent(RuntimeEnvironment.getApplication(), OrderInfo.class)
				.putExtra("ordernum", server.orders().getJSONObject(0).getString("OrderNumber"));
		ListView lv = (ListView) open(OrderInfo.class, i).findViewById(R.id.listview);
		// Waits until the order's rows exist, since they come from the server.
		await(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > 0);
		ImageView img = (ImageView) lv.getAdapter().getView(0, null, lv).findViewById(R.id.imageView1);
		// The drawable must come from the placeholder resource, not from an image.
		assertEquals(R.drawable.product_details_bg, shadowOf(img.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void aboutEntryOpensAbout() {
		Setting s = open(Setting.class);
		click(s, R.id.about);
		assertEquals(AboutActivity.class.getName(), next(s).getComponent().getClassName());
	}
}
