/*
 * Shows a confirmation screen whose message is picked from the launching intent's extras, with a
 * back control, a "more" popup menu and a cancel button that each leave this screen. A tap on
 * "more" builds a new popup on every tap and places it horizontally centred, just below the title
 * bar. Each of the popup's four entries opens another screen and then finishes this one. The
 * second and third entries read the "islogin" flag from default shared preferences and send the
 * user to UserLogin instead when it is false.
 */
package com.belritro.dyh;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.example.fangJDSliding.CatalogueActivity;

public class PayFinished extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pay_finished);
		initLayout();

	}

	public void initLayout() {
		LinearLayout back = (LinearLayout) findViewById(R.id.back);
		back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				PayFinished.this.finish();
			}
		});
		LinearLayout more = (LinearLayout) findViewById(R.id.more);
		// The popup, its position and its item listeners are all rebuilt on each tap, so no popup
		// state is kept between taps.
		more.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				View popView = LayoutInflater.from(getApplicationContext())
						.inflate(R.layout.window_short, null);
				PopupWindow window = new PopupWindow(popView,
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				// 设置一个透明的背景，不然无法实现点击弹框外，弹框消失
				window.setBackgroundDrawable(new BitmapDrawable());
				// 设置点击弹框外部，弹框消失
				window.setFocusable(true);
				// 获取状态栏高度
				Rect frame = new Rect();
				// The visible display frame's top edge is the status bar height, which is added to
				// the vertical offset below.
				getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
				// 这里的50dp其实是popupWindow在标题栏下面，这样就不会挡住标题栏
				int statusBarHeight = (int) (50 * getResources()
						.getDisplayMetrics().density) - 5;
				int screenWidth = getWindowManager().getDefaultDisplay()
						.getWidth();
				LinearLayout main = (LinearLayout) popView
						.findViewById(R.id.linearLayout);
				// A measure spec of 0 is MeasureSpec.UNSPECIFIED, so the menu layout reports its
				// natural content width before it is shown.
				main.measure(0, 0);
				// For example, a 1080-pixel screen and a 400-pixel menu give an x offset of (1080
				// - 400) / 2 = 340, centring the popup.
				int popupWidth = main.getMeasuredWidth();
				// 设置popupWindow的显示位置，此处是在屏幕顶部且水平居中的位置
				window.showAtLocation((View) findViewById(R.id.pay_finished),
						Gravity.TOP, (screenWidth - popupWidth) / 2,
						statusBarHeight + frame.top);

				LinearLayout menu1 = (LinearLayout) popView
						.findViewById(R.id.menu1);
				// set the listener for item
				menu1.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						startActivity(new Intent(getApplicationContext(),
								MainActivity.class));
						finish();
					}
				});
				LinearLayout menu2 = (LinearLayout) popView
						.findViewById(R.id.menu2);
				menu2.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// The login flag defaults to false when it was never written, so a fresh
						// install always takes the login branch.
						SharedPreferences goodsSettings = PreferenceManager
								.getDefaultSharedPreferences(getApplicationContext());
						boolean islogin = goodsSettings.getBoolean("islogin",
								false);
						if (islogin) {
							startActivity(new Intent(getApplicationContext(),
									MallActivity.class));
						} else {
							Intent intent = new Intent(getApplicationContext(),
									UserLogin.class);
							// Only the key marks the destination here; the value is an empty
							// string, so a receiver has to test for presence rather than content.
							intent.putExtra("mall", "");
							startActivity(intent);
						}
						finish();

					}
				});
				LinearLayout menu3 = (LinearLayout) popView
						.findViewById(R.id.menu3);
				menu3.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {

						SharedPreferences goodsSettings = PreferenceManager
								.getDefaultSharedPreferences(getApplicationContext());
						boolean islogin = goodsSettings.getBoolean("islogin",
								false);
						if (islogin) {
							startActivity(new Intent(getApplicationContext(),
									CartActivity2.class));
						} else {
							Intent intent = new Intent(getApplicationContext(),
									UserLogin.class);
							intent.putExtra("cart", "");
							startActivity(intent);
						}
						finish();

					}
				});
				LinearLayout menu4 = (LinearLayout) popView
						.findViewById(R.id.menu4);
				menu4.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						startActivity(new Intent(getApplicationContext(),
								CatalogueActivity.class));
						finish();
					}
				});
			}
		});
		// Cancel goes to MallActivity and finishes this screen, unlike the back control, which
		// only finishes.
		Button cancel = (Button) findViewById(R.id.cancel);
		cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				startActivity(new Intent(getApplicationContext(),
						MallActivity.class));
				finish();
			}
		});
		// These checks run in order and each overwrites the same TextView. If more than one extra
		// is present, the last matching one wins, so "money" beats "goods", which beats "offpay".
		// With none present, the layout's own text stays.
		if (getIntent().getStringExtra("offpay") != null) {
			TextView tv = (TextView) findViewById(R.id.text);
			tv.setText("您的订单已提交成功，请尽快付款。");

		}
		if (getIntent().getStringExtra("goods") != null) {
			TextView tv = (TextView) findViewById(R.id.text);
			tv.setText("您的退货申请已经发送成功，请等待卖家处理");

		}
		if (getIntent().getStringExtra("money") != null) {
			TextView tv = (TextView) findViewById(R.id.text);
			tv.setText("您的退款申请已经发送成功，请等待卖家处理");

		}
	}
}
