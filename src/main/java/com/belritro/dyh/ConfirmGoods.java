package com.belritro.dyh;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belritro.dyh.util.HttpConn;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 确认收货
 */
public class ConfirmGoods extends Activity {

	private HttpConn httpget = new HttpConn();
	private String guid, name;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.confirm_goods);
		guid = getIntent().getStringExtra("guid");
		name = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("name", "");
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
				new Thread() {
					public void run() {
						StringBuffer result = httpget.getArray("/api/order/ConfirmGoods/" + guid + "?MemLoginID=" + name);
						Message msg = Message.obtain();
						try {
							msg.obj = new JSONObject(result.toString()).getString("return");
						} catch (JSONException e) {
							e.printStackTrace();
							msg.obj = "";
						}
						handler.sendMessage(msg);
					};
				}.start();
			}
		});
	}

	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.obj.equals("200")) {
				Toast.makeText(getApplicationContext(), "确认收货成功", Toast.LENGTH_SHORT).show();
				setResult(1);
				finish();
			} else {
				Toast.makeText(getApplicationContext(), "确认收货失败", Toast.LENGTH_SHORT).show();
			}
			super.handleMessage(msg);
		}
	};
}
