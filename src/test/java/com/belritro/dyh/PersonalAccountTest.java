package com.belritro.dyh;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

public class PersonalAccountTest extends ShopTestBase {
	private PersonalAccountActivity a;

	private void openAccount() {
		login("654321");
		a = open(PersonalAccountActivity.class);
		await(() -> "￥120".equals(text(a, R.id.tv_person_count)));
	}

	/** Opens the withdrawal dialog once the available amount and the first card have loaded. */
	private Dialog dialog() {
		Dialog[] d = new Dialog[1];
		await(() -> {
			click(a, R.id.tv_deposit);
			d[0] = ShadowDialog.getLatestDialog();
			if ("￥100".equals(label(d[0], R.id.tv_money)) && "6222****4567".equals(label(d[0], R.id.tv_card_number))) return true;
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
	public void withdrawsToACardChosenInTheCardList() throws Exception {
		server.bankCards().put(new JSONObject().put("BankCardID", "6217000011118888").put("RealName", "张三").put("BankName", "建设银行"));
		openAccount();
		Dialog d = dialog();
		assertEquals("工商银行", label(d, R.id.tv_bank));

		d.findViewById(R.id.select_bank).performClick();
		IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(100, r.requestCode);
		AddBankActivity bank = open(AddBankActivity.class, r.intent);
		ListView lv = (ListView) bank.findViewById(R.id.lv);
		await(() -> lv.getAdapter() != null);
		lv.performItemClick(lv.getAdapter().getView(1, null, lv), 1, 0);
		assertEquals(200, shadowOf(bank).getResultCode());
		shadowOf(a).receiveResult(r.intent, 200, shadowOf(bank).getResultIntent());
		assertEquals("6217****8888", label(d, R.id.tv_card_number));
		assertEquals("建设银行", label(d, R.id.tv_bank));

		int logged = server.coinLog().length();
		confirm(d, "20");
		awaitToast("申请成功");
		JSONObject entry = server.coinLog().getJSONObject(logged);
		assertEquals("提现到建设银行(8888)", entry.getString("Memo"));
		assertEquals(20, entry.getInt("OperateCoin"));
		assertEquals(80, server.member().getInt("AvailableGolden"));
		await(() -> "￥100".equals(text(a, R.id.tv_person_count)));
	}

	@Test
	public void refusesEmptyZeroAndTooLargeAmounts() throws Exception {
		openAccount();
		int logged = server.coinLog().length();
		String[][] cases = { { "", "请输入提现金额" }, { "0", "提现金额不能为0" }, { "101", "最多只能提现100元" } };
		for (String[] c : cases) {
			confirm(dialog(), c[0]);
			awaitToast(c[1]);
		}
		assertEquals(logged, server.coinLog().length());
		assertEquals(100, server.member().getInt("AvailableGolden"));
	}
}
