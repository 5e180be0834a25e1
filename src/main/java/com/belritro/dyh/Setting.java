/*
 * Settings page: the checkbox mirrors the "isdown_img" flag in the default shared preferences,
 * unchecked if unset, and writes each change back at once. The about row opens AboutActivity.
 */
package com.belritro.dyh;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

/**
 * 设置
 */
public class Setting extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting);
		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		//返回
		((LinearLayout) findViewById(R.id.back)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Setting.this.finish();
			}
		});
		//不下载图片
		CheckBox isdown_img = (CheckBox) findViewById(R.id.isdown_img);
		// The checked state is set before the listener is attached, so loading the stored value
		// does not trigger a write.
		isdown_img.setChecked(sp.getBoolean("isdown_img", false));
		isdown_img.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// commit() writes synchronously, so the new value is stored before the callback
				// returns.
				sp.edit().putBoolean("isdown_img", isChecked).commit();
			}
		});
		//关于我们
		((RelativeLayout) findViewById(R.id.about)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getApplicationContext(), AboutActivity.class));
			}
		});
	}
}
