/*
 * Shows the phone number passed in the intent and lets the user request a verification code and
 * submit it to bind that number to the account saved under the "name" preference. Both requests
 * run on worker threads through HttpConn, and each hands its response string to one of two
 * handlers on the main thread. The bind handler shows the outcome in a toast and opens
 * SafeManager. sendtime keeps a 60-second countdown on the getPW button; it starts when the screen
 * opens and is requested again after each code request and each bind attempt. A header menu opens
 * a popup with four navigation entries, and each entry finishes this screen.
 */
package com.belritro.dyh;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.example.fangJDSliding.CatalogueActivity;
import com.belritro.dyh.util.HttpConn;

import java.util.Timer;
import java.util.TimerTask;

public class BindingPhone2 extends Activity {
	private HttpConn httpget = new HttpConn();
	private Button getPW;
	private int recLen = 60;
	/**
	 * True only while no countdown is running; sendtime starts one only then.
	 */
	private Boolean send = true;
	private EditText ed_code;

	private String getnum, name;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.binding_phone2);
		// The countdown starts before getData looks up getPW. This works because the first tick
		// runs one second later, after onCreate has assigned the button.
		this.sendtime();
		ed_code = (EditText) this.findViewById(R.id.ed_phone);
		// handler1 compares the code-request response with getnum. name is sent as the member id
		// in both requests and is an empty string when the preference is absent.
		getnum = getIntent().getStringExtra("getnum");
		SharedPreferences spreferences = PreferenceManager
				.getDefaultSharedPreferences(BindingPhone2.this.getApplicationContext());
		name = spreferences.getString("name", "");
		getData();
	}

	/**
	 * Fills the phone text from the "phonenum" extra and attaches every click listener on this
	 * screen. handler1 calls it again, which replaces those listeners with fresh ones.
	 */
	private void getData() {
		((TextView) this.findViewById(R.id.text)).setText(getIntent().getStringExtra("phonenum"));
		getPW = (Button) this.findViewById(R.id.getPW);

		((Button) this.findViewById(R.id.getPW)).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The network call stays off the main thread. handler1 was created on the main
				// thread, so its handleMessage runs there.
				new Thread() {
					public void run() {

						sendtime();
						StringBuffer array = httpget
								.getArray("/Api/CheckInfo.ashx?type=16&mobile=" + getIntent().getStringExtra("phonenum") + "&mid=" + name);

						Message msg = Message.obtain();
						msg.obj = array.toString();
						handler1.sendMessage(msg);

					};
				}.start();

			}
		});

		((Button) this.findViewById(R.id.confirm)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty field only shows a toast; no request is made.
				if (!(ed_code.getText().toString().equals(""))) {
					new Thread() {
						public void run() {
							// type=13 sends the typed code as key, together with the mobile and
							// the member id. handler treats a response of exactly "1" as success.
							StringBuffer array = httpget.getArray("/Api/CheckInfo.ashx?type=13&mobile="
									+ getIntent().getStringExtra("phonenum") + "&MemID=" + name + "&key=" + ed_code.getText().toString());
							sendtime();
							Message msg = Message.obtain();
							msg.obj = array.toString();
							handler.sendMessage(msg);
						};
					}.start();
				} else {
					Toast.makeText(getApplicationContext(), "请输入验证码", Toast.LENGTH_SHORT).show();
				}
			}
		});
		((LinearLayout) this.findViewById(R.id.back)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				BindingPhone2.this.finish();
			}
		});
		((LinearLayout) this.findViewById(R.id.more)).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				View background = LayoutInflater.from(BindingPhone2.this.getApplicationContext()).inflate(R.layout.window_short, null);
				PopupWindow pop = new PopupWindow(background, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				// A background drawable is set so the focusable popup can be dismissed by touching
				// outside it or by pressing back.
				pop.setBackgroundDrawable(new BitmapDrawable());
				pop.setFocusable(true);

				Rect frame = new Rect();
				BindingPhone2.this.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
				float density = BindingPhone2.this.getResources().getDisplayMetrics().density;
				// The popup is centred horizontally and placed below the top of the visible frame.
				// For example, with density 2, a 1080-pixel screen and a 400-pixel menu, x is
				// (1080 - 400) / 2 = 340 and the y offset is 50 * 2 - 5 = 95 plus frame.top.
				int statusBarHeight = (int) (50 * density - 5);
				int screenWidth = BindingPhone2.this.getWindowManager().getDefaultDisplay().getWidth();
				// measure(0, 0) passes unspecified size specs, so the layout reports its natural
				// width before the popup is placed.
				background.measure(0, 0);
				int popWidth = ((LinearLayout) background.findViewById(R.id.linearLayout)).getMeasuredWidth();
				int x = (screenWidth - popWidth) / 2;
				pop.showAtLocation((View) BindingPhone2.this.findViewById(R.id.mall_setting), Gravity.TOP, x, statusBarHeight + frame.top);

				((LinearLayout) background.findViewById(R.id.menu1)).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						startActivity(new Intent(BindingPhone2.this.getApplicationContext(), MainActivity.class));
						BindingPhone2.this.finish();
					}
				});

				((LinearLayout) background.findViewById(R.id.menu2)).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						SharedPreferences spreferences = PreferenceManager.getDefaultSharedPreferences(BindingPhone2.this
								.getApplicationContext());
						// The mall entry needs a login. Without the islogin flag, UserLogin opens
						// with a "mall" extra instead, and this screen finishes either way; the
						// cart entry below works the same way.
						boolean is_login = spreferences.getBoolean("islogin", false);
						if (is_login) {
							startActivity(new Intent(BindingPhone2.this.getApplicationContext(), MallActivity.class));
						} else {
							Intent intent = new Intent(BindingPhone2.this.getApplicationContext(), UserLogin.class);
							intent.putExtra("mall", "");
							startActivity(intent);
						}
						BindingPhone2.this.finish();
					}
				});
				((LinearLayout) background.findViewById(R.id.menu3)).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						SharedPreferences spreferences = PreferenceManager.getDefaultSharedPreferences(BindingPhone2.this
								.getApplicationContext());
						boolean is_login = spreferences.getBoolean("islogin", false);
						if (is_login) {
							startActivity(new Intent(BindingPhone2.this.getApplicationContext(), CartActivity2.class));
						} else {
							Intent intent = new Intent(BindingPhone2.this.getApplicationContext(), UserLogin.class);
							intent.putExtra("cart", "");
							startActivity(intent);
						}
						BindingPhone2.this.finish();
					}
				});

				((LinearLayout) background.findViewById(R.id.menu4)).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						startActivity(new Intent(BindingPhone2.this.getApplicationContext(), CatalogueActivity.class));
						BindingPhone2.this.finish();
					}
				});
			}
		});
	}

	/**
	 * Any reply other than "1" counts as failure. Both outcomes show a toast and open SafeManager,
	 * and neither finishes this screen.
	 */
	Handler handler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			if (msg.obj.equals("1")) {
				Toast.makeText(BindingPhone2.this, "手机绑定成功", Toast.LENGTH_SHORT).show();
				startActivity(new Intent(getApplicationContext(), com.belritro.dyh.SafeManager.class));
			} else {
				Toast.makeText(BindingPhone2.this, "输入的验证码有误，手机绑定失败", Toast.LENGTH_SHORT).show();
				startActivity(new Intent(getApplicationContext(), com.belritro.dyh.SafeManager.class));

			}
			super.handleMessage(msg);
		}
	};

	Handler handler1 = new Handler() {

		public void handleMessage(android.os.Message msg) {

			// Only a reply equal to the getnum extra reruns getData; any other reply is ignored.
			if (getnum.equals(msg.obj)) {
				getData();
			}

			super.handleMessage(msg);
		}

	};

	// Counts down the resend button once per second and re-enables it at zero; a call while a
	// countdown runs starts no second one.
	private void sendtime() {
		if (recLen > 0 && send) {
			send = false;
			final Timer timer = new Timer();
			TimerTask task = new TimerTask() {
				public void run() {
					runOnUiThread(new Runnable() {
						public void run() {
							// This runs on the UI thread, so recLen and the button's text and
							// clickable state all change on the main thread.
							if (recLen < 1) {
								getPW.setText("再次获取 ");
								timer.cancel();
								recLen = 60;
								send = true;
								getPW.setClickable(true);
							} else {
								recLen--;
								getPW.setText(recLen + "秒后可再次获取");
								getPW.setClickable(false);
							}
						}
					});
				}
			};
			// Ticks start after one second and repeat every second. Starting from 60, the button
			// first shows 59 and reaches 0 after 60 ticks; the 61st tick restores the label and
			// makes the button clickable again.
			timer.schedule(task, 1000, 1000);
		}
	}

}
