/*
 * Tests the delivery address screens against the server's address list, which starts with two
 * entries, "addr-1" and "addr-2". Each test logs in, drives a screen through its views and then
 * checks both what the screen reports and the JSON the server now stores. Helpers wait for the
 * list to reach a row count, find a stored address by Guid, and open DeliveryUpdate with one
 * address's fields as extras.
 */
package com.belritro.dyh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class AddressTest extends ShopTestBase {

	/**
	 * Waits until the adapter exists and has exactly rows entries, since loading runs on a worker
	 * thread.
	 */
	private ListView list(DeliveryAddress a, int rows) {
		ListView lv = a.findViewById(R.id.listview);
		await(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == rows);
		return lv;
	}

	/**
	 * Reads server.addresses() on each lookup, so changes made by the app are seen; returns null
	 * once the Guid is gone.
	 */
	private JSONObject address(String guid) {
		for (int i = 0; i < server.addresses().length(); i++) {
			if (guid.equals(server.addresses().optJSONObject(i).optString("Guid"))) return server.addresses().optJSONObject(i);
		}
		return null;
	}

	/**
	 * Copies the stored fields as String extras; "ecity" takes AddressValue and IsDefault goes in
	 * as an int.
	 */
	private DeliveryUpdate update(String guid) {
		JSONObject o = address(guid);
		Intent i = new Intent(RuntimeEnvironment.getApplication(), DeliveryUpdate.class);
		for (String k : new String[] {"Area", "NAME", "Mobile", "Postalcode", "Email", "AddressCode", "Guid", "Address"}) {
			i.putExtra(k, o.optString(k));
		}
		i.putExtra("ecity", o.optString("AddressValue")).putExtra("IsDefault", o.optInt("IsDefault"));
		return open(DeliveryUpdate.class, i);
	}

	private static void type(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	@Test
	public void pickReturnsAddress() {
		login("654321");
		DeliveryAddress a = open(DeliveryAddress.class);
		ListView lv = list(a, 2);
		// Row 1 is the second address; picking it sets result code 1 with that address's fields
		// and finishes the list.
		lv.performItemClick(lv.getAdapter().getView(1, null, lv), 1, 0);
		assertEquals(1, shadowOf(a).getResultCode());
		Intent r = shadowOf(a).getResultIntent();
		assertEquals("李四", r.getExtras().getString("name"));
		assertEquals("13900001111", r.getExtras().getString("mobile"));
		assertEquals("上海浦东新区世纪大道100号", r.getExtras().getString("address"));
		assertEquals("310115", r.getExtras().getString("addresscode"));
		assertEquals("200120", r.getExtras().getString("Postalcode"));
		assertTrue(a.isFinishing());
	}

	@Test
	public void contextMenuDeletes() {
		login("654321");
		DeliveryAddress a = open(DeliveryAddress.class);
		ListView lv = list(a, 2);
		// The long-press menu appears as an AlertDialog whose list holds the menu items.
		assertTrue(lv.showContextMenuForChild(lv.getChildAt(1)));
		ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		assertEquals("删除", ((MenuItem) menu.getAdapter().getItem(0)).getTitle().toString());
		menu.performItemClick(menu.getAdapter().getView(0, null, menu), 0, 0);
		// The list reloads after the delete, leaving only "张三".
		awaitToast("删除成功");
		lv = list(a, 1);
		assertEquals("张三", text(lv.getAdapter().getView(0, null, lv), R.id.textView1));
		assertNull(address("addr-2"));
		// the last one too: the list empties and says so
		assertTrue(lv.showContextMenuForChild(lv.getChildAt(0)));
		menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		menu.performItemClick(menu.getAdapter().getView(0, null, menu), 0, 0);
		// Zero rows, the "nocontent" view shown and an empty list on the server.
		list(a, 0);
		await(() -> a.findViewById(R.id.nocontent).getVisibility() == View.VISIBLE);
		assertEquals(0, server.addresses().length());
	}

	@Test
	public void addsAddress() {
		login("654321");
		// Kept as a controller so the list can be paused and resumed after the add.
		ActivityController<DeliveryAddress> c = start(DeliveryAddress.class);
		DeliveryAddress a = c.get();
		list(a, 2);
		click(a, R.id.more);
		DeliveryEdit e = open(DeliveryEdit.class, awaitStarted(a, DeliveryEdit.class));
		click(e, R.id.ecity);
		// The region is picked through startActivityForResult to DeliveryProvince; the test runs
		// that screen itself and hands its result back.
		Intent toProvince = shadowOf(e).getNextStartedActivityForResult().intent;
		assertEquals(DeliveryProvince.class.getName(), toProvince.getComponent().getClassName());
		DeliveryProvince p = open(DeliveryProvince.class, toProvince);
		ListView lv = p.findViewById(R.id.listview);
		// Row 2 is the region later stored as "上海" with code "310".
		lv.performItemClick(lv.getAdapter().getView(2, null, lv), 2, 0);
		// Delivers the province screen's result to the edit screen as if it had returned on its
		// own.
		shadowOf(e).receiveResult(toProvince, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
		type(e, R.id.ename, "王五");
		type(e, R.id.emobile, "13700001234");
		type(e, R.id.eaddress, "南京路1号");
		type(e, R.id.ecode, "200001");
		click(e, R.id.save);
		awaitToast("添加成功");
		assertTrue(e.isFinishing());
		// The new address is appended as the third entry, index 2.
		JSONObject o = server.addresses().optJSONObject(2);
		assertEquals("王五", o.optString("NAME"));
		assertEquals("13700001234", o.optString("Mobile"));
		// Area is the region name followed by the street: "上海" + "南京路1号".
		assertEquals("上海南京路1号", o.optString("Area"));
		assertEquals("310", o.optString("AddressCode"));
		// back on the list, it reloads on resume and shows the new address
		c.pause().resume();
		relayoutBeforeResult(a.findViewById(R.id.listview));
		list(a, 3);
	}

	@Test
	public void updateSaves() {
		login("654321");
		DeliveryUpdate a = update("addr-2");
		type(a, R.id.ename, "王五");
		// The # and & check that the street reaches the server unchanged.
		type(a, R.id.eaddress, "浦东新区世纪大道200号B座3#&4#楼");
		click(a, R.id.save);
		// A save ends with result code 3; the test waits because the request runs off the main
		// thread.
		await(() -> shadowOf(a).getResultCode() == 3);
		assertEquals("王五", address("addr-2").optString("NAME"));
		assertEquals("上海浦东新区世纪大道200号B座3#&4#楼", address("addr-2").optString("Area"));
	}

	@Test
	public void updateDeletesOnlyNonDefault() {
		login("654321");
		DeliveryUpdate d = update("addr-1");
		click(d, R.id.delete);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Deleting addr-1 is refused with a toast and the screen stays open.
		awaitToast("默认地址不能删除");
		assertFalse(d.isFinishing());
		DeliveryUpdate a = update("addr-2");
		click(a, R.id.delete);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Deleting a non-default address also ends with result code 3.
		await(() -> shadowOf(a).getResultCode() == 3);
		assertNull(address("addr-2"));
		// The default flag of addr-1 is untouched.
		assertEquals(1, address("addr-1").optInt("IsDefault"));
	}

	@Test
	public void setsDefault() {
		login("654321");
		DeliveryUpdate a = update("addr-2");
		click(a, R.id.moren);
		// Setting the default ends with result code 2 and moves the flag from addr-1 to addr-2.
		await(() -> shadowOf(a).getResultCode() == 2);
		assertEquals(1, address("addr-2").optInt("IsDefault"));
		assertEquals(0, address("addr-1").optInt("IsDefault"));
	}

	@Test
	public void checksRefuseBadInput() {
		login("654321");
		DeliveryUpdate a = update("addr-2");
		// A seven-digit number is refused as a mobile number.
		type(a, R.id.emobile, "1234567");
		click(a, R.id.save);
		awaitToast("请输入正确的手机号");
		type(a, R.id.emobile, "13900001111");
		// "li@" has nothing after the @ and fails the email check.
		type(a, R.id.eemail, "li@");
		click(a, R.id.save);
		awaitToast("请输入正确的邮箱");
		// With the email cleared and the name empty, the required-field check fires.
		type(a, R.id.eemail, "");
		type(a, R.id.ename, "");
		click(a, R.id.save);
		awaitToast("请输入必填信息");
		assertFalse(a.isFinishing());
		// None of the attempts reached the server, so the stored name and empty email stay
		// unchanged.
		assertEquals("李四", address("addr-2").optString("NAME"));
		assertEquals("", address("addr-2").optString("Email"));
	}
}
