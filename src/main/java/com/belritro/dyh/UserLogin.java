/*
 * Logs a member in and then moves on to the screen that asked for the login. The login button
 * reads the trimmed name and the raw password, refuses empty fields with a toast, shows a progress
 * dialog and sends the request on a worker thread. The worker always posts exactly one Message to
 * the handler, and its what field stays 0 unless the reply's "return" is "200". On success the
 * handler stores the login state in default shared preferences, opens the mall or cart screen if
 * the starting intent carries that extra, and finishes; any other result shows the error toast.
 */
package com.belritro.dyh;

import android.app.Activity;
import android.app.Dialog;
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

import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * 登录
 */
public class UserLogin extends Activity {
	/**
	 * getArray returns an empty buffer when the request fails, so parsing it as JSON throws and
	 * the failure ends in the catch below.
	 */
	private HttpConn httpget = new HttpConn();
	/**
	 * Created anew on each accepted click and dismissed by the handler; it is always set before
	 * the worker thread starts, so the handler never sees it null.
	 */
	private Dialog pBar;
	private String loginName;
	private String password;
	/**
	 * Built during field initialisation on the main thread, so handleMessage runs on the UI thread
	 * and may touch the dialog and start activities.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			pBar.dismiss();
			if (msg.what == 1) {
				// commit() writes synchronously, so the values are stored before the next activity
				// is started.
				PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
						.putBoolean("islogin", true)
						.putString("name", loginName)
						.putString("username", loginName)
						.putString("PayPW", (String) msg.obj)
						.commit();
				// "mall" wins when both extras are present; with neither, the screen only closes
				// and the user returns to the previous one.
				if (getIntent().hasExtra("mall")) {
					startActivity(new Intent(getApplicationContext(), MallActivity.class));
				} else if (getIntent().hasExtra("cart")) {
					startActivity(new Intent(getApplicationContext(), CartActivity2.class));
				}
				finish();
			} else {
				Toast.makeText(getApplicationContext(), "用户名或密码错误", Toast.LENGTH_SHORT).show();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_login);
		((LinearLayout) findViewById(R.id.back)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((Button) findViewById(R.id.login)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				loginName = ((EditText) findViewById(R.id.loginname)).getText().toString().trim();
				password = ((EditText) findViewById(R.id.loginpwd)).getText().toString();
				if (loginName.length() == 0 || password.length() == 0) {
					Toast.makeText(getApplicationContext(), "请输入用户名和密码", Toast.LENGTH_SHORT).show();
					return;
				}
				pBar = new Dialog(UserLogin.this, R.style.dialog);
				pBar.setContentView(R.layout.progress);
				pBar.show();
				new Thread() {
					public void run() {
						Message msg = Message.obtain();
						try {
							// Both values are URL-encoded as UTF-8, so "a b&c" is sent as
							// "a+b%26c"; HttpConn leaves % as it is, so an & in the password
							// cannot split the query.
							StringBuffer result = httpget.getArray("/api/login/?MemLoginID=" + URLEncoder.encode(loginName, "UTF-8") + "&Pwd=" + URLEncoder.encode(password, "UTF-8"));
							JSONObject json = new JSONObject(result.toString());
							// getString throws if "return" is absent, which the catch treats like
							// a failed login.
							if (json.getString("return").equals("200")) {
								// optString defaults to "", so an absent PayPW is stored as an
								// empty string, not null.
								msg.obj = json.optString("PayPW", "");
								msg.what = 1;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						// Sent whether the request worked or threw, so the progress dialog is
						// always dismissed.
						handler.sendMessage(msg);
					};
				}.start();
			}
		});
	}
}
