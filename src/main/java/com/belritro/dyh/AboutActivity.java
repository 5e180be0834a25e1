/*
 * Shows a static about screen with a header holding a back button and a "more" button. Each tap on
 * "more" builds a small popup menu just under the top of the visible window, centred horizontally.
 * Each of its four entries starts another screen and then finishes this one. The mall and cart
 * entries first read the "islogin" flag from the default shared preferences and open UserLogin
 * instead when it is false.
 */
package com.belritro.dyh;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.example.fangJDSliding.CatalogueActivity;

/**
 * 关于我们
 */
public class AboutActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		//返回
		LinearLayout back = (LinearLayout) findViewById(R.id.back);
		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Back only finishes this screen; it starts no other screen.
				AboutActivity.this.finish();
			}
		});
		
		//更多菜单
		LinearLayout more = (LinearLayout) findViewById(R.id.more);
		more.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A new popup and a new set of menu listeners are built on every tap, so nothing
				// is kept between taps.
				LayoutInflater mLayoutInflater = LayoutInflater.from(AboutActivity.this.getApplicationContext());
				View window_short = mLayoutInflater.inflate(R.layout.window_short, null);
				final PopupWindow mPopupWindow = new PopupWindow(window_short, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				// The background drawable together with setFocusable(true) lets a touch outside
				// the popup or the back key dismiss it.
				mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
				mPopupWindow.setFocusable(true);
				Rect frame = new Rect();
				AboutActivity.this.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
				// 得到展开高度
				float density = getResources().getDisplayMetrics().density;
				// Vertical offset is 50 dp less 5 px; at density 2.0 that is 95 px below
				// frame.top.
				int unzoomHeight = (int) (50 * density - 5);
				int screenWidth = AboutActivity.this.getWindowManager().getDefaultDisplay().getWidth();
				LinearLayout ll = (LinearLayout) window_short.findViewById(R.id.linearLayout);
				// measure(0, 0) asks for the unconstrained size, so the width is the menu's
				// natural width. For example, a 1080 px screen and a 400 px menu give x = (1080 -
				// 400) / 2 = 340.
				ll.measure(0, 0);
				int popupWidth = ll.getMeasuredWidth();
				// The mall_setting view only supplies the window token; the position comes from
				// the gravity and the offsets.
				mPopupWindow.showAtLocation((View) AboutActivity.this.findViewById(R.id.mall_setting), Gravity.TOP, (screenWidth-popupWidth)/2, frame.top + unzoomHeight);
				
				LinearLayout menu1 = (LinearLayout) window_short.findViewById(R.id.menu1);
				menu1.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						startActivity(new Intent(AboutActivity.this.getApplicationContext(), MainActivity.class));
						AboutActivity.this.finish();
					}
				});
				
				LinearLayout menu2 = (LinearLayout) window_short.findViewById(R.id.menu2);
				menu2.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// When not logged in, the login screen gets a "mall" extra with an empty
						// value. Only the key name differs from the cart branch.
						boolean islogin = PreferenceManager.getDefaultSharedPreferences(AboutActivity.this.getApplicationContext()).getBoolean("islogin", false);
						if(islogin){
							startActivity(new Intent(AboutActivity.this.getApplicationContext(), MallActivity.class));
						}else{
							Intent intent = new Intent(AboutActivity.this.getApplicationContext(), UserLogin.class);
							intent.putExtra("mall", "");
							startActivity(intent);
						}
						AboutActivity.this.finish();
					}
				});
				
				LinearLayout menu3 = (LinearLayout) window_short.findViewById(R.id.menu3);
				menu3.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						boolean islogin = PreferenceManager.getDefaultSharedPreferences(AboutActivity.this.getApplicationContext()).getBoolean("islogin", false);
						if(islogin){
							startActivity(new Intent(AboutActivity.this.getApplicationContext(), CartActivity2.class));
						}else{
							Intent intent = new Intent(AboutActivity.this.getApplicationContext(), UserLogin.class);
							intent.putExtra("cart", "");
							startActivity(intent);
						}
						AboutActivity.this.finish();
					}
				});
				
				LinearLayout menu4 = (LinearLayout) window_short.findViewById(R.id.menu4);
				menu4.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						startActivity(new Intent(AboutActivity.this.getApplicationContext(), CatalogueActivity.class));
						AboutActivity.this.finish();
					}
				});
			}
		});
	}
}
