/*
 * Confirm-receipt page for one order: shows the order number and price from the Intent extras and,
 * on confirm, sends the order's guid with the member's login name through OrderRequest.send. A
 * successful reply reports result 1 and closes the page. Any other reply shows the text from
 * failText().
 */
package com.belritro.dyh;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * 确认收货
 */
public class ConfirmGoods extends OrderRequest {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.confirm_goods);
		final String guid = getIntent().getStringExtra("guid");
		((TextView) findViewById(R.id.order_number)).setText("订单号：" + getIntent().getStringExtra("OrderNumber"));
		((TextView) findViewById(R.id.price)).setText("￥" + getIntent().getStringExtra("price"));
		//返回
		((LinearLayout) findViewById(R.id.back)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ConfirmGoods.this.finish();
			}
		});
		((Button) findViewById(R.id.confirm)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				send("/api/order/ConfirmGoods/" + guid + "?MemLoginID=" + name());
			}
		});
	}

	@Override
	protected void done() {
		Toast.makeText(getApplicationContext(), "确认收货成功", Toast.LENGTH_SHORT).show();
		// Result code 1 marks that the order changed; OrderAll treats the same code as a signal to
		// reload from page 1.
		setResult(1);
		finish();
	}

	@Override
	protected String failText() {
		return "确认收货失败";
	}
}
