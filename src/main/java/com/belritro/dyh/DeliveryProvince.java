/*
 * Region picker: lists names from the province_name array and, on a tap, returns the name together
 * with the code at the same index of province_code. The two arrays must stay in the same order,
 * and province_code must be at least as long as province_name, because position indexes both.
 */
package com.belritro.dyh;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

/**
 * 选择地区，返回 "id"（地区码）和 "name"
 */
public class DeliveryProvince extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.delivery_province);
		final String[] names = getResources().getStringArray(R.array.province_name);
		final String[] codes = getResources().getStringArray(R.array.province_code);
		((LinearLayout) findViewById(R.id.back)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		ListView lv = (ListView) findViewById(R.id.listview);
		lv.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent();
				intent.putExtra("id", codes[position]);
				intent.putExtra("name", names[position]);
				// Result code 1 is what DeliveryEdit accepts as a valid pick. Pressing back just
				// finishes with no data.
				setResult(1, intent);
				finish();
			}
		});
	}
}
