/*
 * Review page for an order: reads the order Guid from the "object" JSON extra and the first
 * product name from the "array" JSON extra. It then sends the typed review through
 * OrderRequest.send. A successful reply reports result 1 and closes; empty text is refused with a
 * toast before any request.
 */
package com.belritro.dyh;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我要评价
 */
public class MyEvaluation extends OrderRequest {

	private EditText comment;
	/**
	 * Stays empty if the "object" extra fails to parse as JSON with a Guid. The request is still
	 * sent, with this empty value.
	 */
	private String OrderID = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_evaluation);
		try {
			OrderID = new JSONObject(getIntent().getStringExtra("object")).getString("Guid");
			JSONArray array = new JSONArray(getIntent().getStringExtra("array"));
			// An empty array leaves the layout's product name text in place.
			if (array.length() > 0) {
				((TextView) findViewById(R.id.product_name)).setText(array.getJSONObject(0).getString("ProductName"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		comment = (EditText) findViewById(R.id.comment);
		//返回
		((LinearLayout) findViewById(R.id.back)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((Button) findViewById(R.id.submit)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				final String content = comment.getText().toString();
				if (content.equals("")) {
					Toast.makeText(getApplicationContext(), "请填写评价", Toast.LENGTH_SHORT).show();
					return;
				}
				// Only the content goes through toUTF8; OrderID and the login name are appended as
				// they are.
				send("/api/order/Comment/?OrderID=" + OrderID + "&Content=" + PersonalAccountActivity.toUTF8(content) + "&MemLoginID=" + name());
			}
		});
	}

	@Override
	protected void done() {
		Toast.makeText(getApplicationContext(), "评价成功", Toast.LENGTH_SHORT).show();
		setResult(1);
		finish();
	}

	@Override
	protected String failText() {
		return "评价失败";
	}
}
