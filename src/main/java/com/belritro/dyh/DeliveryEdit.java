/*
 * Adds a delivery address. The region is picked in DeliveryProvince and comes back through
 * onActivityResult, check() validates the typed fields, and a background thread sends everything
 * to the address API. The reply's "return" value goes to handler on the main thread, which closes
 * the page on "201" and otherwise shows a failure toast.
 */
package com.belritro.dyh;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belritro.dyh.util.HttpConn;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 新增收货地址
 */
public class DeliveryEdit extends Activity {
	private HttpConn http = new HttpConn();
	private String email;
	private String mobile;
	private String code;
	private String name;
	/**
	 * Region code from DeliveryProvince; it stays null until a region is picked, and check()
	 * treats null as missing required input.
	 */
	private String Addresscode;
	private String address;
	/**
	 * A JSON parse failure arrives here as an empty string and takes the failure branch.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if ("201".equals(msg.obj)) {
				Toast.makeText(getApplicationContext(), "添加成功", Toast.LENGTH_SHORT).show();
				finish();
			} else {
				Toast.makeText(getApplicationContext(), "添加失败", Toast.LENGTH_SHORT).show();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.delivery_edit1);
		findViewById(R.id.delete).setVisibility(View.GONE);
		findViewById(R.id.moren).setVisibility(View.GONE);
		((LinearLayout) findViewById(R.id.back)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((TextView) findViewById(R.id.ecity)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Only resultCode 1 from the picker updates the region, so backing out keeps the
				// earlier choice.
				startActivityForResult(new Intent(getApplicationContext(), DeliveryProvince.class), 0);
			}
		});
		findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (check()) {
					new Thread() {
						public void run() {
							Message msg = Message.obtain();
							// Field values come from the member strings that check() just filled.
							// The login name is the "name" preference, or empty if unset.
							StringBuffer result = http.getArray("/api/address/?NAME=" + PersonalAccountActivity.toUTF8(name)
									+ "&Email=" + PersonalAccountActivity.toUTF8(email)
									+ "&AddressValue=" + PersonalAccountActivity.toUTF8(((TextView) findViewById(R.id.ecity)).getText().toString())
									+ "&Address=" + PersonalAccountActivity.toUTF8(address)
									+ "&Mobile=" + PersonalAccountActivity.toUTF8(mobile)
									+ "&Postalcode=" + PersonalAccountActivity.toUTF8(code)
									+ "&Addresscode=" + Addresscode
									+ "&MemLoginID=" + PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("name", ""));
							try {
								msg.obj = new JSONObject(result.toString()).getString("return");
							} catch (JSONException e) {
								msg.obj = "";
								e.printStackTrace();
							}
							handler.sendMessage(msg);
						};
					}.start();
				}
			}
		});
	}

	/**
	 * Fills the member strings, then checks in order: required fields and region, mobile format,
	 * email, name pattern. The first failure shows its toast and returns false.
	 */
	protected boolean check() {
		boolean flag = false;
		name = ((EditText) findViewById(R.id.ename)).getText().toString();
		mobile = ((EditText) findViewById(R.id.emobile)).getText().toString();
		address = ((EditText) findViewById(R.id.eaddress)).getText().toString();
		code = ((EditText) findViewById(R.id.ecode)).getText().toString();
		email = ((EditText) findViewById(R.id.eemail)).getText().toString();
		String email_zhengze = "^([a-zA-Z0-9_\\.\\-])+\\@(([a-zA-Z0-9\\-])+\\.)+([a-zA-Z0-9]{2,4})+$";
		if (name.length() > 0 && mobile.length() > 0 && address.length() > 0 && Addresscode != null
				&& ((TextView) findViewById(R.id.ecity)).getText().toString().length() > 0) {
			if (isMobileNO(mobile)) {
				// Email is optional: an empty field skips the pattern. Otherwise it needs name
				// characters, @, one or more dot-ended labels and a final 2 to 4 letters or
				// digits.
				if (email.length() > 0 && !email.matches(email_zhengze)) {
					Toast.makeText(getApplicationContext(), "请输入正确的邮箱", Toast.LENGTH_SHORT).show();
				} else if (!name.matches("^[一-龥]{2,4}$")) {
					Toast.makeText(getApplicationContext(), "收货姓名必须为2-4个字的汉字", Toast.LENGTH_SHORT).show();
				} else {
					flag = true;
				}
			} else {
				Toast.makeText(getApplicationContext(), "请输入正确的手机号", Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(getApplicationContext(), "请输入必填信息", Toast.LENGTH_SHORT).show();
		}
		return flag;
	}

	/**
	 * 手机号：11位，以13-19开头
	 */
	public static boolean isMobileNO(String mobiles) {
		// Example: 1, then 3, then nine more digits matches; 12 followed by nine digits, or only
		// ten digits in all, fails.
		return mobiles != null && mobiles.matches("^1[3-9]\\d{9}$");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == 1) {
			Addresscode = data.getStringExtra("id");
			((TextView) findViewById(R.id.ecity)).setText(data.getStringExtra("name"));
		}
	}
}
