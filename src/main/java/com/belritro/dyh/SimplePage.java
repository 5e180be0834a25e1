/*
 * Subclasses with empty bodies, such as CartActivity2 and SearchActivity, get this layout and back
 * behavior unchanged, and getTitle() gives each its own title.
 */
package com.belritro.dyh;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

/**
 * 只有标题栏的页面：标题取自清单里的 android:label，返回键关闭页面
 */
public class SimplePage extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.simple_page);
		((TextView) findViewById(R.id.title)).setText(getTitle());
		//返回
		findViewById(R.id.back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
