/*
 * Second step of binding an email: shows the target passed in the "phonenum" extra and compares
 * the typed code with the "getnum" extra received from the launching screen. On a match it opens
 * SafeManager and closes itself. An empty entry or a mismatch only shows a toast and leaves the
 * page open.
 */
package com.belritro.dyh;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * 绑定邮箱：输入验证码
 */
public class BindingEmail2 extends Activity {

	private EditText ed_code;
	/**
	 * Expected code copied from the launching Intent. If the extra is absent this stays null, and
	 * then no non-empty entry can equal it, so every attempt reports a wrong code.
	 */
	private String getnum;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.binding_email2);
		getnum = getIntent().getStringExtra("getnum");
		((TextView) findViewById(R.id.tv_email)).setText(getIntent().getStringExtra("phonenum"));
		ed_code = (EditText) findViewById(R.id.ed_code);
		((Button) findViewById(R.id.confirm)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String code = ed_code.getText().toString();
				if (code.equals("")) {
					Toast.makeText(getApplicationContext(), "请输入验证码", Toast.LENGTH_SHORT).show();
				} else if (code.equals(getnum)) {
					Toast.makeText(getApplicationContext(), "邮箱绑定成功", Toast.LENGTH_SHORT).show();
					startActivity(new Intent(getApplicationContext(), SafeManager.class));
					BindingEmail2.this.finish();
				} else {
					Toast.makeText(getApplicationContext(), "验证码错误", Toast.LENGTH_SHORT).show();
				}
			}
		});
		//返回
		((LinearLayout) findViewById(R.id.back)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				BindingEmail2.this.finish();
			}
		});
	}
}
