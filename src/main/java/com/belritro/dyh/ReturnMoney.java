package com.belritro.dyh;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.belritro.dyh.util.HttpConn;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 申请退款
 */
public class ReturnMoney extends Activity {

	private HttpConn httpget = new HttpConn();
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
		final String name = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("name", "");
		final String OrderID = getIntent().getStringExtra("OrderID");
		final String ShopID = getIntent().getStringExtra("ShopID");
		money = (EditText) findViewById(R.id.money);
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
				new Thread() {
					public void run() {
						StringBuffer result = httpget.getArray(getPath() + "?OrderID=" + OrderID + "&ShopID=" + ShopID
								+ "&Money=" + moneyStr + "&Reason=" + reasonStr + "&MemLoginID=" + name);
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
				Intent intent = new Intent(getApplicationContext(), PayFinished.class);
				intent.putExtra(getExtraName(), "1");
				startActivity(intent);
				setResult(1);
				finish();
			} else {
				Toast.makeText(getApplicationContext(), "提交失败", Toast.LENGTH_SHORT).show();
			}
			super.handleMessage(msg);
		}
	};
}
