/*
 * Security menu with two actions: back closes it, and the bind-email row opens BindingEmail. It
 * keeps no state of its own. BindingEmail2 also opens this page after a successful code check.
 */
package com.belritro.dyh;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

/**
 * 安全管理
 */
public class SafeManager extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.safe_manager);
		//返回
		((LinearLayout) findViewById(R.id.back)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				SafeManager.this.finish();
			}
		});
		//绑定邮箱
		((RelativeLayout) findViewById(R.id.binding_email)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getApplicationContext(), BindingEmail.class));
			}
		});
	}
}
