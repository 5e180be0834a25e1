package com.belritro.dyh;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belritro.dyh.util.HttpConn;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我要评价
 */
public class MyEvaluation extends Activity {

	private HttpConn httpget = new HttpConn();
	private EditText comment;
	private String OrderID = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_evaluation);
		final String name = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("name", "");
		try {
			OrderID = new JSONObject(getIntent().getStringExtra("object")).getString("Guid");
			JSONArray array = new JSONArray(getIntent().getStringExtra("array"));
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
				new Thread() {
					public void run() {
						StringBuffer result = httpget.getArray("/api/order/Comment/?OrderID=" + OrderID + "&Content=" + content + "&MemLoginID=" + name);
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
				Toast.makeText(getApplicationContext(), "评价成功", Toast.LENGTH_SHORT).show();
				setResult(1);
				finish();
			} else {
				Toast.makeText(getApplicationContext(), "评价失败", Toast.LENGTH_SHORT).show();
			}
			super.handleMessage(msg);
		}
	};
}
