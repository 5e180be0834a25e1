/*
 * Plain stand-in for the payment screen of a billing SDK (com.allinpay.appayassistex.APPayActivity):
 * it shows nothing and at once answers RESULT_OK with extra "result" =
 * {"allinpay_pay_res":"allinpay_pay_fail","payAmount":<orderAmount of the request>,"payTime":""},
 * i.e. the order always stays unpaid.
 */
package com.allinpay.appayassistex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class APPayActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		JSONObject result = new JSONObject();
		try {
			result.put("allinpay_pay_res", "allinpay_pay_fail");
			result.put("payTime", "");
			String payJson = getIntent().getStringExtra("payJson");
			result.put("payAmount", payJson == null ? "" : new JSONObject(payJson).optString("orderAmount"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		setResult(RESULT_OK, new Intent().putExtra("result", result.toString()));
		finish();
	}
}
