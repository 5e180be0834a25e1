/*
 * Opens each page that needs no server data and checks its title text and that its back button
 * finishes it.
 */
package com.belritro.dyh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.example.fangJDSliding.CatalogueActivity;

import org.junit.Test;

public class SimplePagesTest extends ShopTestBase {
	@Test
	public void pagesOnlyOpenedShowTheirTitleAndGoBack() {
		Object[][] pages = { { CartActivity2.class, "购物车" }, { SearchActivity.class, "搜索" },
				{ UserInfo.class, "个人资料" }, { CollectProduct.class, "商品收藏" }, { CollectShop.class, "店铺收藏" },
				{ CatalogueActivity.class, "商品分类" } };
		for (Object[] page : pages) {
			@SuppressWarnings("unchecked")
			Activity a = open((Class<Activity>) page[0]);
			assertEquals(page[1], text(a, R.id.title));
			click(a, R.id.back);
			assertTrue(a.isFinishing());
		}
	}
}
