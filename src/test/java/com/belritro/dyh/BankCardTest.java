/*
 * Tests the bank card list and the add-card screen against server.bankCards(), which starts with
 * one card. The list shows each number with only its first and last four digits, and tapping a row
 * returns that card with result code 200. Adding a card needs a region chosen through
 * DeliveryProvince; a valid form is posted and then opens the list, while incomplete forms or
 * wrong numbers are refused before any request is made.
 */
package com.belritro.dyh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class BankCardTest extends ShopTestBase {

	/**
	 * Waits for the adapter to exist and hold exactly rows entries, since the list loads on a
	 * worker thread.
	 */
	private ListView awaitList(AddBankActivity a, int rows) {
		ListView lv = (ListView) a.findViewById(R.id.lv);
		await(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == rows);
		return lv;
	}

	/**
	 * Logs in, opens the add screen and fills in the name, bank and card number, leaving the
	 * region unset.
	 */
	private AddBank2Activity form(String name, String bank, String card) {
		login("654321");
		AddBank2Activity a = open(AddBank2Activity.class);
		((EditText) a.findViewById(R.id.real_name)).setText(name);
		((EditText) a.findViewById(R.id.et_bank_name)).setText(bank);
		((EditText) a.findViewById(R.id.et_bankcard)).setText(card);
		return a;
	}

	@Test
	public void listsMaskedCardsAndReturnsTheTappedOne() throws Exception {
		// Adds a second card, so the list shows two rows.
		server.bankCards().put(new JSONObject().put("BankCardID", "6217000011118888").put("RealName", "李四").put("BankName", "建设银行"));
		login("654321");
		AddBankActivity a = open(AddBankActivity.class);
		ListView lv = awaitList(a, 2);
		// The first four digits, four stars and the last four: "6217000011118888" shows as
		// "6217****8888".
		assertEquals("6222****4567", text(lv.getAdapter().getView(0, null, lv), R.id.tv_card_number));
		View row = lv.getAdapter().getView(1, null, lv);
		assertEquals("6217****8888", text(row, R.id.tv_card_number));
		assertEquals("建设银行", text(row, R.id.bank_name));

		// Result 200 carries the full, unmasked number.
		lv.performItemClick(row, 1, 0);
		assertEquals(200, shadowOf(a).getResultCode());
		Intent r = shadowOf(a).getResultIntent();
		assertEquals("6217000011118888", r.getStringExtra("BankCard"));
		assertEquals("李四", r.getStringExtra("RealName"));
		assertEquals("建设银行", r.getStringExtra("BankName"));
		assertTrue(a.isFinishing());
	}

	@Test
	public void showsNoContentWithoutCards() {
		// Removes the only seeded card, so the list is empty.
		server.bankCards().remove(0);
		login("654321");
		AddBankActivity a = open(AddBankActivity.class);
		await(() -> a.findViewById(R.id.nocontent).getVisibility() == View.VISIBLE);
	}

	@Test
	public void addsACardWithTheChosenRegionAndListsIt() throws Exception {
		// The space and & in the bank name check that it reaches the server unchanged.
		AddBank2Activity a = form("王五", "招商银行 南山&科技园支行", "6225880011112222333");
		click(a, R.id.rl_area);
		IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(DeliveryProvince.class.getName(), r.intent.getComponent().getClassName());
		DeliveryProvince p = open(DeliveryProvince.class, r.intent);
		ListView regions = (ListView) p.findViewById(R.id.listview);
		// Row 2 is the region stored later as "上海" with code "310".
		regions.performItemClick(regions.getAdapter().getView(2, null, regions), 2, 0);
		shadowOf(a).receiveResult(r.intent, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
		assertEquals("上海", text(a, R.id.ecity));

		click(a, R.id.add_bank);
		// A successful add opens AddBankActivity rather than returning a result.
		Intent list = awaitStarted(a, AddBankActivity.class);
		assertEquals("添加成功", ShadowToast.getTextOfLatestToast());
		JSONObject card = server.bankCards().getJSONObject(1);
		assertEquals("6225880011112222333", card.getString("BankCardID"));
		assertEquals("王五", card.getString("RealName"));
		assertEquals("招商银行 南山&科技园支行", card.getString("BankName"));
		assertEquals("上海", card.getString("Address"));
		assertEquals("310", card.getString("AddressCode"));
		// Opened with the intent the add screen used, the list shows both cards; the 19-digit
		// "6225880011112222333" shows as "6225****2333".
		ListView lv = awaitList(open(AddBankActivity.class, list), 2);
		assertEquals("6225****2333", text(lv.getAdapter().getView(1, null, lv), R.id.tv_card_number));
	}

	@Test
	public void refusesAWrongNumberOrAMissingRegionLocally() throws Exception {
		AddBank2Activity a = form("王五", "招商银行", "6225880011112222333");
		// No region has been chosen yet, so the form is refused as incomplete.
		click(a, R.id.add_bank);
		assertEquals("请填写完整的信息", ShadowToast.getTextOfLatestToast());
		Intent region = new Intent().putExtra("id", "310").putExtra("name", "上海");
		click(a, R.id.rl_area);
		// Feeds in a region result with code 1 directly, without opening the province screen.
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, 1, region);
		((EditText) a.findViewById(R.id.et_bankcard)).setText("622588001111222");
		click(a, R.id.add_bank);
		assertEquals("请输入正确的卡号", ShadowToast.getTextOfLatestToast());
		// No progress dialog means no request was started, and the server still has only one card.
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals(1, server.bankCards().length());
	}
}
