/*
 * Turns the starting intent's extras into a server page address before the parent's onCreate runs,
 * and hands it over as the intent's "Url" extra. Each value is URL-encoded, and absent extras
 * become empty parameters.
 */
package com.belritro.dyh;

import android.content.Intent;
import android.os.Bundle;

import com.belritro.dyh.util.HttpConn;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 物流查询（extras "code"、"id"）和支付页面（extras "type"、"order"、"total"，type 3 另有 "userName"、"productName"），
 * 由 WebActivity1 按 "Url" 打开
 */
public class WebActivity extends WebActivity1 {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Intent intent = getIntent();
		String url;
		if (intent.getStringExtra("type") == null) {
			url = HttpConn.RootWeb + "/logistics?code=" + encode(intent.getStringExtra("code"))
					+ "&id=" + encode(intent.getStringExtra("id"));
		} else {
			url = HttpConn.RootWeb + "/pay?type=" + encode(intent.getStringExtra("type"))
					+ "&order=" + encode(intent.getStringExtra("order"))
					+ "&total=" + encode(intent.getStringExtra("total"));
			if ("3".equals(intent.getStringExtra("type"))) {
				url += "&userName=" + encode(intent.getStringExtra("userName"))
						+ "&productName=" + encode(intent.getStringExtra("productName"));
			}
		}
		// Must come before super.onCreate, which is where the parent reads "Url".
		intent.putExtra("Url", url);
		super.onCreate(savedInstanceState);
	}

	private String encode(String value) {
		// An absent extra gives an empty value, e.g. no "id" yields "...&id=".
		if (value == null) {
			return "";
		}
		try {
			// For example "A 1&2" becomes "A+1%262".
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Every Java platform supports UTF-8, so this branch is not reached in practice.
			return value;
		}
	}
}
