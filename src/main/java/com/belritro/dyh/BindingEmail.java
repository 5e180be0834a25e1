/*
 * Takes an email address, checks its format locally, then confirms it against the server in two
 * chained requests. A background thread calls CheckInfo type=4 with the email and the stored
 * member name and posts the reply text to handler. On the main thread, handler goes on only if the
 * reply is exactly "1", starting a second request whose reply goes to handler1. handler1 opens
 * BindingEmail2 with the email and that reply, then finishes this screen. The header also has back
 * and the same four-entry popup menu used on other screens.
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
import android.widget.Toast;

import com.example.fangJDSliding.CatalogueActivity;
import com.belritro.dyh.util.HttpConn;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BindingEmail extends Activity {

	private EditText ed_email;
	private Button but_confirm;
	/**
	 * Member id read once from the "name" preference when the views are set up.
	 */
	private String name;
	/**
	 * Set on each confirm tap and read later by both request threads and handler1. A second tap
	 * before the replies arrive changes what the later steps send.
	 */
	private String emailStr;
	/**
	 * 网络请求
	 */
	private HttpConn httpget=new HttpConn();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.binding_email);//布局文件
		initLayoutView();
	}
	
	private void initLayoutView() {
		//找布局文件
		ed_email =(EditText)findViewById(R.id.ed_phone);
		but_confirm =(Button)findViewById(R.id.confirm);
		
		
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		name = sp.getString("name", "");
		//给点击事件
		but_confirm.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The input is not trimmed, so leading or trailing spaces make the format check
				// fail.
				emailStr =ed_email.getText().toString();
				String email_zhengze="^([a-zA-Z0-9_\\.\\-])+\\@(([a-zA-Z0-9\\-])+\\.)+([a-zA-Z0-9]{2,4})+$";
				
				if(emailStr.equals("")){
					Toast.makeText(getApplicationContext(), "请填写邮箱地址", Toast.LENGTH_SHORT).show();
				}else if(emailStr.matches(email_zhengze)){
					//校验邮箱是否为该用户绑定的邮箱
					new Thread(){
						public void run() {
							// Email and name go into the query without URL encoding.
							StringBuffer result = httpget.getArray("/Api/CheckInfo.ashx?type=4&Email="+emailStr+"&mid="+name);
							// No what code is set; the handler decides only from the reply text in
							// obj.
							Message msg=Message.obtain();
							msg.obj=result.toString();
							handler.sendMessage(msg);
						};
					
					}.start();
					
				}else{
					Toast.makeText(getApplicationContext(), "请正确填写邮箱地址", Toast.LENGTH_SHORT).show();
				}
				
			}
		});
		//返回
		((LinearLayout) findViewById(R.id.back)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				BindingEmail.this.finish();
			}
		});
		
		//更多菜单
		LinearLayout more = (LinearLayout) findViewById(R.id.more);
		more.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				LayoutInflater mLayoutInflater = LayoutInflater.from(BindingEmail.this.getApplicationContext());
				View window_short = mLayoutInflater.inflate(R.layout.window_short, null);
				final PopupWindow mPopupWindow = new PopupWindow(window_short, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
				// Focusable popup with a background drawable closes on an outside touch or the
				// back key.
				mPopupWindow.setFocusable(true);
				Rect frame = new Rect();
				BindingEmail.this.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
				// 得到展开高度
				float density = getResources().getDisplayMetrics().density;
				// 50 dp less 5 px below the visible frame top, for example 95 px at density 2.0.
				int unzoomHeight = (int) (50 * density - 5);
				int screenWidth = BindingEmail.this.getWindowManager().getDefaultDisplay().getWidth();
				LinearLayout ll = (LinearLayout) window_short.findViewById(R.id.linearLayout);
				ll.measure(0, 0);
				int popupWidth = ll.getMeasuredWidth();
				// x centres the menu using its unconstrained measured width.
				mPopupWindow.showAtLocation((View) BindingEmail.this.findViewById(R.id.mall_setting), Gravity.TOP, (screenWidth-popupWidth)/2, frame.top + unzoomHeight);
				
				LinearLayout menu1 = (LinearLayout) window_short.findViewById(R.id.menu1);
				menu1.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						startActivity(new Intent(BindingEmail.this.getApplicationContext(), MainActivity.class));
						BindingEmail.this.finish();
					}
				});
				
				LinearLayout menu2 = (LinearLayout) window_short.findViewById(R.id.menu2);
				menu2.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						boolean islogin = PreferenceManager.getDefaultSharedPreferences(BindingEmail.this.getApplicationContext()).getBoolean("islogin", false);
						if(islogin){
							startActivity(new Intent(BindingEmail.this.getApplicationContext(), MallActivity.class));
						}else{
							Intent intent = new Intent(BindingEmail.this.getApplicationContext(), UserLogin.class);
							// The "mall" extra key, versus "cart" below, is the only difference in
							// the two login intents.
							intent.putExtra("mall", "");
							startActivity(intent);
						}
						BindingEmail.this.finish();
					}
				});
				
				LinearLayout menu3 = (LinearLayout) window_short.findViewById(R.id.menu3);
				menu3.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						boolean islogin = PreferenceManager.getDefaultSharedPreferences(BindingEmail.this.getApplicationContext()).getBoolean("islogin", false);
						if(islogin){
							startActivity(new Intent(BindingEmail.this.getApplicationContext(), CartActivity2.class));
						}else{
							Intent intent = new Intent(BindingEmail.this.getApplicationContext(), UserLogin.class);
							intent.putExtra("cart", "");
							startActivity(intent);
						}
						BindingEmail.this.finish();
					}
				});
				
				LinearLayout menu4 = (LinearLayout) window_short.findViewById(R.id.menu4);
				menu4.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						startActivity(new Intent(BindingEmail.this.getApplicationContext(), CatalogueActivity.class));
						BindingEmail.this.finish();
					}
				});
			}
		});
		
	}
	
	
	// 邮箱校验结果的处理
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			// The whole reply must equal "1"; any other text, including extra whitespace, shows
			// the not-bound toast.
			if (msg.obj.toString().equals("1")) {
				// 验证成功请求更新邮箱验证
				new Thread() {
					public void run() {

						// Same endpoint and values as the first check, but with the parameter
						// spelled "email" in lower case.
						StringBuffer result1 = httpget.getArray("/Api/CheckInfo.ashx?type=4&email=" + emailStr
										+ "&mid=" + name);
						Message msg = Message.obtain();
						msg.obj = result1.toString();
						handler1.sendMessage(msg);
					};

				}.start();

			} else {
				Toast.makeText(getApplicationContext(), "该用户未绑定邮箱或者该邮箱不是该用户绑定的邮箱",
						Toast.LENGTH_SHORT).show();
			}
			super.handleMessage(msg);
		}
	};
	private Handler handler1 = new Handler() {
		public void handleMessage(android.os.Message msg) {
			// The reply content is not inspected; any reply moves on to BindingEmail2.
			Intent it = new Intent(BindingEmail.this, BindingEmail2.class);
			// The email travels under the key "phonenum" and the second reply under "getnum".
			it.putExtra("phonenum", emailStr);
			it.putExtra("getnum", msg.obj.toString());
			startActivity(it);
			BindingEmail.this.finish();
			super.handleMessage(msg);
		};
	};
	
	
	/**
	 * 匹配邮箱
	 */
	public static boolean isEmail(String email){
		String regex = "^\\w+@\\w+\\.(\\w{2,3}|\\w{2,3}\\.\\w{2,3})$";
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(email);
		return matcher.matches();
		
	} 
}
