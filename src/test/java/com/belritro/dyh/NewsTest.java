/*
 * Opens the news detail screen for article news-1 and waits for the server's text to fill the info
 * view. It then waits for the image view to hold a 120 by 60 bitmap; text and image are awaited
 * separately because each may arrive at a different time.
 */
package com.belritro.dyh;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class NewsTest extends ShopTestBase {

	@Test
	public void showsArticleAndImage() {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), CuxunDetail.class).putExtra("guid", "news-1");
		CuxunDetail a = open(CuxunDetail.class, i);
		await(() -> text(a, R.id.info).length() > 0);
		assertEquals("五一期间家电&数码全场满100减10，活动时间5月1日至5月5日; 露营 camping 装备同享。", text(a, R.id.info).trim());
		ImageView img = a.findViewById(R.id.img);
		await(() -> {
			Drawable d = img.getDrawable();
			Bitmap b = d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
			return b != null && b.getWidth() == 120 && b.getHeight() == 60;
		});
	}
}
