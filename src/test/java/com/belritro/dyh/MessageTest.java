/*
 * Checks the message screens against the test server. SystemMessage lists messages five to a page
 * with unread marks; tapping one marks it read on the server and opens MyMessageDetail, and a long
 * press can delete it. MyMessage lists its own messages, and the two screens switch to each other
 * by tab. list waits for the adapter to reach a row count, and row builds a fresh row view from
 * the adapter, so assertions do not depend on which views the ListView has laid out.
 */
package com.belritro.dyh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

public class MessageTest extends ShopTestBase {

	private SystemMessage systemMessage() {
		login("");
		return open(SystemMessage.class);
	}

	private static ListView list(Activity a, int rows) {
		ListView lv = (ListView) a.findViewById(R.id.listview);
		await(() -> lv.getAdapter().getCount() == rows);
		return lv;
	}

	private static View row(ListView lv, int i) {
		return lv.getAdapter().getView(i, null, lv);
	}

	private JSONObject msg(String guid) {
		for (int i = 0; i < server.messages().length(); i++) {
			JSONObject m = server.messages().optJSONObject(i);
			if (guid.equals(m.optString("Guid"))) return m;
		}
		// Returns null when no message has that Guid, which is how a deletion is checked.
		return null;
	}

	@Test
	public void systemMessageShowsUnreadMarksAndPagesToTheTotal() {
		SystemMessage a = systemMessage();
		ListView lv = list(a, 5);
		// Rows are newest first. Row 0 is the seventh notice and is unread, shown with a visible
		// circle and a red send time.
		View r = row(lv, 0);
		assertEquals("系统通知7", text(r, R.id.Title));
		assertEquals("2024-04-07 09:00:00", text(r, R.id.SendTime));
		assertEquals(View.VISIBLE, r.findViewById(R.id.circle).getVisibility());
		assertEquals(Color.RED, ((TextView) r.findViewById(R.id.SendTime)).getCurrentTextColor());
		assertEquals(View.GONE, row(lv, 4).findViewById(R.id.circle).getVisibility());
		// Scrolling to the end loads the next page: the 5 rows shown plus the 2 left make 7.
		scrollToEnd(lv);
		relayoutBeforeResult(lv);
		list(a, 7);
		assertEquals("系统通知1", text(row(lv, 6), R.id.Title));
		scrollToEnd(lv);
		// A further scroll finds nothing more and sets the adapter's isend flag, so the count
		// stays at 7.
		await(() -> ReflectionHelpers.<Boolean>getField(lv.getAdapter(), "isend"));
		assertEquals(7, lv.getAdapter().getCount());
	}

	@Test
	public void tapMarksReadAndOpensDetailAndTheRebuiltListStillPages() throws Exception {
		// Six older, already read messages raise the total to 13, so after a rebuild three pages
		// are needed: 5, then 10, then 13.
		for (int i = 1; i <= 6; i++) {
			server.messages().put(new JSONObject().put("Guid", "old-" + i).put("Kind", 0).put("ReLoginID", "demo").put("Title", "旧通知" + i)
					.put("Content", "").put("SendTime", "2024/03/0" + i + " 09:00:00").put("IsRead", 1));
		}
		login("");
		ActivityController<SystemMessage> c = start(SystemMessage.class);
		SystemMessage a = c.get();
		ListView lv = list(a, 5);
		lv.performItemClick(row(lv, 0), 0, 0);
		await(() -> msg("msg-7").optInt("IsRead") == 1);
		IntentForResult f = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(MyMessageDetail.class.getName(), f.intent.getComponent().getClassName());
		MyMessageDetail d = open(MyMessageDetail.class, f.intent);
		assertEquals("系统通知7", text(d, R.id.msg_title));
		assertEquals("这是第7条系统通知。", text(d, R.id.msg_content));
		assertEquals("2024-04-07 09:00:00", text(d, R.id.msg_time));
		click(d, R.id.back);
		assertEquals(1, shadowOf(d).getResultCode());
		// back on the list, the result and then onResume each build it anew from page 1
		c.pause().stop();
		shadowOf(a).receiveResult(f.intent, 1, null);
		c.restart().resume();
		ListView rebuilt = list(a, 5);
		// The rebuilt first row no longer shows the unread circle, since msg-7 was marked read.
		await(() -> row(rebuilt, 0).findViewById(R.id.circle).getVisibility() == View.GONE);
		scrollToEnd(rebuilt);
		list(a, 10);
		scrollToEnd(rebuilt);
		list(a, 13);
		Set<String> titles = new HashSet<String>();
		for (int i = 0; i < 13; i++) titles.add(text(row(rebuilt, i), R.id.Title));
		// Thirteen distinct titles show that no page was loaded twice or skipped after the
		// rebuild.
		assertEquals(13, titles.size());
	}

	@Test
	public void longPressDeleteRemovesOnServerAndReopens() {
		SystemMessage a = systemMessage();
		ListView lv = list(a, 5);
		lv.getChildAt(0).performLongClick();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		// The long press opens a menu whose first item is delete.
		assertEquals("删除", menu.getListView().getAdapter().getItem(0).toString());
		((ShadowAlertDialog) Shadow.extract(menu)).clickOnItem(0);
		awaitToast("删除成功");
		assertNull(msg("msg-7"));
		// After deleting, the screen finishes and starts itself again to show the new list.
		assertTrue(a.isFinishing());
		assertEquals(SystemMessage.class.getName(), next(a).getComponent().getClassName());
	}

	@Test
	public void myMessageListsItsMessagesAndTabsSwitch() {
		login("");
		MyMessage m = open(MyMessage.class);
		ListView lv = list(m, 2);
		assertEquals("订单已发货", text(row(lv, 0), R.id.Title));
		assertEquals(View.VISIBLE, row(lv, 0).findViewById(R.id.circle).getVisibility());
		lv.performItemClick(row(lv, 0), 0, 0);
		assertEquals(MyMessageDetail.class.getName(), next(m).getComponent().getClassName());
		// The circle disappears from the list at once, while the read mark reaches the server
		// asynchronously.
		assertEquals(View.GONE, row(lv, 0).findViewById(R.id.circle).getVisibility());
		await(() -> msg("msg-8").optInt("IsRead") == 1);
		click(m, R.id.text2);
		Intent i = next(m);
		assertTrue(m.isFinishing());
		SystemMessage s = open(SystemMessage.class, i);
		list(s, 5);
		click(s, R.id.text1);
		assertEquals(MyMessage.class.getName(), next(s).getComponent().getClassName());
		assertTrue(s.isFinishing());
	}
}
