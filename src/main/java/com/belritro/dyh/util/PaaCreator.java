/*
 * Builds the payment request as JSON from an order number and amount, adding the local time as
 * yyyyMMddHHmmss and a random number.
 */
package com.belritro.dyh.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 生成交给支付控件的支付请求
 */
public class PaaCreator {
	public static JSONObject randomPaa(String orderNumber, String amount) {
		JSONObject paa = new JSONObject();
		try {
			paa.put("orderNo", orderNumber);
			paa.put("orderAmount", amount);
			paa.put("orderDatetime", new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date()));
			// nextInt(90000000) gives 0 to 89999999, so the value runs from 10000000 to 99999999
			// and always has eight digits.
			paa.put("random", String.valueOf(10000000 + new Random().nextInt(90000000)));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return paa;
	}
}
