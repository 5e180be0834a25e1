/*
 * Refund request form: prefills the amount from "BuyPrice", requires a reason, and sends the
 * order, shop, amount, reason and login name through OrderRequest.send to the path from getPath().
 * On success it opens PayFinished with the getExtraName() key set to "1", reports result 1 and
 * closes. ReturnGoods overrides both hooks to reuse the form.
 */
package com.belritro.dyh;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

/**
 * 申请退款
 */
public class ReturnMoney extends OrderRequest {

	private EditText money, reason;

	/** 请求路径 */
	protected String getPath() {
		return "/api/order/ReturnMoney/";
	}

	/** 传给PayFinished的extra名 */
	protected String getExtraName() {
		return "money";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.return_request);
		final String OrderID = getIntent().getStringExtra("OrderID");
		final String ShopID = getIntent().getStringExtra("ShopID");
		money = (EditText) findViewById(R.id.money);
		// The amount is prefilled but stays editable. An empty amount is still sent; only the
		// reason is required.
		money.setText(getIntent().getStringExtra("BuyPrice"));
		reason = (EditText) findViewById(R.id.reason);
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
				final String reasonStr = reason.getText().toString();
				final String moneyStr = money.getText().toString();
				if (reasonStr.equals("")) {
					Toast.makeText(getApplicationContext(), "请填写原因", Toast.LENGTH_SHORT).show();
					return;
				}
				// Money and reason go through toUTF8; the IDs and login name are appended as they
				// are.
				send(getPath() + "?OrderID=" + OrderID + "&ShopID=" + ShopID
						+ "&Money=" + PersonalAccountActivity.toUTF8(moneyStr)
						+ "&Reason=" + PersonalAccountActivity.toUTF8(reasonStr) + "&MemLoginID=" + name());
			}
		});
	}

	@Override
	protected void done() {
		Intent intent = new Intent(getApplicationContext(), PayFinished.class);
		intent.putExtra(getExtraName(), "1");
		startActivity(intent);
		setResult(1);
		finish();
	}

	@Override
	protected String failText() {
		return "提交失败";
	}
}
