/*
 * Lets the user choose how much of one balance to spend. The balance is "golden" when the type
 * extra says so and "silver" otherwise, and both amounts arrive as intent extras. The text watcher
 * keeps a two-decimal preview and caps the entry at the balance. Use returns the preview amount in
 * the launching intent with result code 0; tapping the title returns 5 with no data.
 */
package com.belritro.dyh;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import java.text.DecimalFormat;

public class UseCurrentGoldenActivity extends Activity{

	private TextView tv_title;
	private TextView tv_use;
	private TextView et_useCount;
	private TextView tv_text1;
	private TextView tv_text2;
	private TextView tv_amout;
	private TextView tv_translate;
	private String type = "";
	private double golden;
	private double silver;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_golden);
		init();
	}
	
	private void init(){
		tv_title = (TextView) findViewById(R.id.title);
		tv_use = (TextView) findViewById(R.id.use);
		tv_text1 = (TextView) findViewById(R.id.text1);
		tv_text2 = (TextView) findViewById(R.id.text2);
		tv_amout = (TextView) findViewById(R.id.amout);
		tv_translate = (TextView) findViewById(R.id.translate);
		et_useCount = (TextView) findViewById(R.id.useCount);
		tv_title.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				setResult(5);
				finish();
			}
		});	
		// A missing extra gives -1. A null type takes the silver branch, because
		// "golden".equals(null) is false.
		golden = getIntent().getDoubleExtra("golden", -1);
		silver = getIntent().getDoubleExtra("silver", -1);
		type = getIntent().getStringExtra("type");
		if("golden".equals(type)){
			tv_title.setText("使用个人账户");
			tv_text1.setText("可用个人账户");
			tv_text2.setText("使用个人账户");
			tv_amout.setText("￥ "+new DecimalFormat("0.00").format(golden));
		}else{
			tv_title.setText("使用现金券");
			tv_text1.setText("可用现金券");
			tv_text2.setText("使用现金券");
			tv_amout.setText("￥ "+new DecimalFormat("0.00").format(silver));
		}
		et_useCount.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The preview is shown with two decimals, so "12.5" appears as "￥ 12.50". A lone
				// decimal point counts as an empty field.
				if(!"".equals(s+"") && !".".equals(s+""))
					tv_translate.setText("￥ "+new DecimalFormat("0.00").format(Double.parseDouble(s+"")));
				else
					tv_translate.setText("￥ 00.00");
			}
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
				
			}
			@Override
			public void afterTextChanged(Editable s) {
				// Caps the entry at the balance: with 30.0 available, typing 45 resets the field
				// to "30.0" and the preview to "￥ 30.00". That setText fires the watcher again,
				// but the value is now within the cap, so it stops there.
				if(!"".equals(s+"") && !".".equals(s+"")){
					if("golden".equals(type)){
						if(golden < Double.parseDouble(s+"")){
							et_useCount.setText(golden+"");
							tv_translate.setText("￥ "+new DecimalFormat("0.00").format(golden));
						}
					}else{
						if(silver < Double.parseDouble(s+"")){
							et_useCount.setText(silver+"");
							tv_translate.setText("￥ "+new DecimalFormat("0.00").format(silver));
						}
					}
				}else{
					tv_translate.setText("￥ 00.00");
				}
			}
		});
		tv_use.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// The amount is the preview text with the currency sign removed, e.g. "￥ 12.50"
				// gives "12.50", and an empty field gives "00.00". It is stored under a key that
				// depends on the type.
				Intent intent = getIntent();
				if("golden".equals(type)){
					intent.putExtra("goldenResult", tv_translate.getText().toString().replace("￥", "").trim());
				}else{
					intent.putExtra("silverResult", tv_translate.getText().toString().replace("￥", "").trim());
				}
				setResult(0, intent);
				finish();
			}
		});
	}
}
