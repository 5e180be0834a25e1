/*
 * Tests withdrawing coins from the personal account screen through its dialog, against the member
 * and bank cards on the local server. One test adds a card from inside the dialog and then
 * withdraws to it. The other checks that bad amounts are refused without any request changing the
 * server.
 */
package com.belritro.dyh;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class PersonalAccountTest extends ShopTestBase {
	/**
	 * Set by openAccount; dialog() clicks on this activity.
	 */
	private PersonalAccountActivity a;

	private void openAccount() {
		login("654321");
		a = open(PersonalAccountActivity.class);
		// The balance label filling with the server's value shows the account has loaded.
		await(() -> "￥120".equals(text(a, R.id.tv_person_count)));
	}

	/** Opens the withdrawal dialog once the available amount and the first card (if any) have loaded. */
	private Dialog dialog(String cardNumber) {
		// A one-element array so the lambda can hand the dialog out.
		Dialog[] d = new Dialog[1];
		// Reopens the dialog until it shows both loaded values, dismissing each one opened too
		// early, since a dialog opened before the loads end shows old text.
		await(() -> {
			click(a, R.id.tv_deposit);
			d[0] = ShadowDialog.getLatestDialog();
			if ("￥100".equals(label(d[0], R.id.tv_money)) && cardNumber.equals(label(d[0], R.id.tv_card_number))) return true;
			d[0].dismiss();
			return false;
		});
		return d[0];
	}

	private static String label(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	private void confirm(Dialog d, String amount) {
		((EditText) d.findViewById(R.id.et_deposit_number)).setText(amount);
		d.findViewById(R.id.btn_confirm).performClick();
	}

	@Test
	public void withdrawsToACardAddedFromTheDialogByAMemberWithoutCards() throws Exception {
		// With the first card removed, dialog("") expects an empty card number, i.e. a member with
		// no cards.
		server.bankCards().remove(0);
		openAccount();
		Dialog d = dialog("");
		assertEquals("请选择银行卡", label(d, R.id.tv_bank));

		d.findViewById(R.id.select_bank).performClick();
		IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
		// 100 is the request code the dialog's bank picker uses.
		assertEquals(100, r.requestCode);
		ActivityController<AddBankActivity> list = Robolectric.buildActivity(AddBankActivity.class, r.intent).setup();
		AddBankActivity bank = list.get();
		click(bank, R.id.btn_add);
		AddBank2Activity form = open(AddBank2Activity.class, next(bank));
		((EditText) form.findViewById(R.id.real_name)).setText("王五");
		((EditText) form.findViewById(R.id.et_bank_name)).setText("招商银行");
		((EditText) form.findViewById(R.id.et_bankcard)).setText("6225880011112222333");
		click(form, R.id.rl_area);
		// Answers the area picker as it would, with code 1 and an id and name.
		shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivityForResult().intent, 1,
				new Intent().putExtra("id", "310").putExtra("name", "上海"));
		click(form, R.id.add_bank);
		awaitStarted(form, AddBankActivity.class);

		// back on the list that the dialog opened, which reloads when it shows again
		list.pause().resume();
		ListView lv = (ListView) bank.findViewById(R.id.lv);
		await(() -> lv.getAdapter() != null);
		lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
		// 200 is the result code the list sets when a card is picked.
		assertEquals(200, shadowOf(bank).getResultCode());
		shadowOf(a).receiveResult(r.intent, 200, shadowOf(bank).getResultIntent());
		// The card is masked as its first four digits, four stars and its last four.
		assertEquals("6225****2333", label(d, R.id.tv_card_number));
		assertEquals("招商银行", label(d, R.id.tv_bank));

		// The log's length before the request is the index the new entry gets.
		int logged = server.coinLog().length();
		confirm(d, "20");
		awaitToast("申请成功");
		JSONObject entry = server.coinLog().getJSONObject(logged);
		// applyPayCoin builds the memo from the bank name and the card's last four digits.
		assertEquals("提现到招商银行(2333)", entry.getString("Memo"));
		assertEquals(20, entry.getInt("OperateCoin"));
		// 100 available minus 20 withdrawn.
		assertEquals(80, server.member().getInt("AvailableGolden"));
		await(() -> "￥100".equals(text(a, R.id.tv_person_count)));
	}

	@Test
	public void refusesEmptyZeroAndTooLargeAmounts() throws Exception {
		openAccount();
		int logged = server.coinLog().length();
		// The last amount is beyond int range and must still give the "too large" message.
		String[][] cases = { { "", "请输入提现金额" }, { "0", "提现金额不能为0" }, { "101", "最多只能提现100元" },
				{ "99999999999", "最多只能提现100元" } };
		for (String[] c : cases) {
			// Cleared so a toast from the previous case cannot satisfy awaitToast.
			ShadowToast.reset();
			confirm(dialog("6222****4567"), c[0]);
			awaitToast(c[1]);
		}
		// No log entry and an unchanged balance show that no refused amount reached the server.
		assertEquals(logged, server.coinLog().length());
		assertEquals(100, server.member().getInt("AvailableGolden"));
	}
}
