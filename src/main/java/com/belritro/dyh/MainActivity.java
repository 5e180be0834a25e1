/*
 * Home screen with three menu buttons. The member-center and cart buttons read the "islogin"
 * preference, which is false if unset. When logged in they open their page directly; otherwise
 * they open UserLogin with an empty "mall" or "cart" extra. The category button opens
 * CatalogueActivity with no login check.
 */
package com.belritro.dyh;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import com.example.fangJDSliding.CatalogueActivity;

/**
 * 首页
 */
public class MainActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		//会员中心
		((Button) findViewById(R.id.menu2)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Read on every click rather than once in onCreate, so a login made after the home
				// screen opened is seen.
				boolean islogin = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("islogin", false);
				if(islogin){
					startActivity(new Intent(getApplicationContext(), MallActivity.class));
				}else{
					Intent intent = new Intent(getApplicationContext(), UserLogin.class);
					// The extra's value is empty; only its key differs between the two buttons.
					intent.putExtra("mall", "");
					startActivity(intent);
				}
			}
		});
		//购物车
		((Button) findViewById(R.id.menu3)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean islogin = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("islogin", false);
				if(islogin){
					startActivity(new Intent(getApplicationContext(), CartActivity2.class));
				}else{
					Intent intent = new Intent(getApplicationContext(), UserLogin.class);
					intent.putExtra("cart", "");
					startActivity(intent);
				}
			}
		});
		//商品分类
		((Button) findViewById(R.id.menu4)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getApplicationContext(), CatalogueActivity.class));
			}
		});
	}
}
