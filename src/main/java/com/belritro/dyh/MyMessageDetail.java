/*
 * Shows one message's title, content and time from the Intent extras. The result is set before any
 * button is wired, so both the back button and the system back key return it.
 */
package com.belritro.dyh;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 消息详情
 */
public class MyMessageDetail extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_message_detail);
		// 返回1，让列表页刷新
		setResult(1);
		((TextView) findViewById(R.id.msg_title)).setText(getIntent().getStringExtra("title"));
		((TextView) findViewById(R.id.msg_content)).setText(getIntent().getStringExtra("content"));
		((TextView) findViewById(R.id.msg_time)).setText(getIntent().getStringExtra("time"));
		//返回
		((LinearLayout) findViewById(R.id.back)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MyMessageDetail.this.finish();
			}
		});
	}
}
