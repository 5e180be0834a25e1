/*
 * Member message list, the first tab of the message screen. getData fetches the member's messages
 * on a worker thread, and handler swaps the result into list, which MyAdapter renders, marking
 * unread items with a circle. Tapping a row sends a read mark in the background, sets IsRead to 1
 * locally so the circle disappears without reloading, and opens MyMessageDetail. The second tab
 * label replaces this activity with SystemMessage.
 */
package com.belritro.dyh;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belritro.dyh.util.HttpConn;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的消息（消息页的第一个标签）
 */
public class MyMessage extends Activity {

	private HttpConn httpget = new HttpConn();
	/**
	 * Starts empty so the adapter reports zero rows until the first reply arrives. handler
	 * replaces it wholesale rather than appending.
	 */
	private JSONArray list = new JSONArray();
	private MyAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_msg);
		((TextView) findViewById(R.id.title)).setText("我的消息");
		((ImageView) findViewById(R.id.img1)).setVisibility(View.VISIBLE);
		((ImageView) findViewById(R.id.img2)).setVisibility(View.INVISIBLE);
		((LinearLayout) findViewById(R.id.more)).setVisibility(View.GONE);
		//返回
		((LinearLayout) findViewById(R.id.back)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		//会员消息
		((TextView) findViewById(R.id.text2)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getApplicationContext(), SystemMessage.class));
				// The fade makes the tab switch look in place, and finish() removes this tab so
				// back does not return to it.
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				finish();
			}
		});
		ListView listview = (ListView) findViewById(R.id.listview);
		adapter = new MyAdapter();
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					// optString yields an empty Guid instead of throwing when the field is absent.
					final JSONObject item = list.getJSONObject(position);
					// 标为已读，结果不用
					new Thread() {
						public void run() {
							httpget.getArray("/api/membermessage/IsReadedForMember?Guid=" + item.optString("Guid"));
						};
					}.start();
					// Changing the shared JSONObject in place updates the row on the redraw that
					// notifyDataSetChanged triggers.
					item.put("IsRead", 1);
					adapter.notifyDataSetChanged();
					Intent i = new Intent(getApplicationContext(), MyMessageDetail.class);
					i.putExtra("title", item.getString("Title"));
					i.putExtra("content", item.getString("Content"));
					i.putExtra("time", item.getString("SendTime").replace("/", "-"));
					startActivity(i);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		getData();
	}

	private void getData() {
		final String name = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("name", "");
		new Thread() {
			public void run() {
				// Page index 1 is fixed here, and getData is only called from onCreate, so only
				// the first page of messages is loaded.
				StringBuffer json = httpget.getArray("/api/membermessage/list/1/" + name);
				JSONArray data = new JSONArray();
				try {
					// On a parse failure data stays an empty array, so handler shows the
					// no-content label instead of failing.
					data = new JSONObject(json.toString()).getJSONArray("Data");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				Message msg = Message.obtain();
				msg.obj = data;
				handler.sendMessage(msg);
			};
		}.start();
	}

	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			list = (JSONArray) msg.obj;
			adapter.notifyDataSetChanged();
			if (list.length() == 0) {
				((TextView) findViewById(R.id.nocontent)).setVisibility(View.VISIBLE);
			}
			super.handleMessage(msg);
		}
	};

	class MyAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return list.length();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled: convertView is inflated only when null. The texts and the
			// circle's visibility are set again for each position, so a reused row shows no stale
			// state.
			if (convertView == null) {
				convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.mymsg_item, parent, false);
			}
			try {
				JSONObject item = list.getJSONObject(position);
				((TextView) convertView.findViewById(R.id.Title)).setText(item.getString("Title"));
				((TextView) convertView.findViewById(R.id.Content)).setText(item.getString("Content"));
				((TextView) convertView.findViewById(R.id.SendTime)).setText(item.getString("SendTime").replace("/", "-"));
				ImageView circle = (ImageView) convertView.findViewById(R.id.circle);
				// A missing IsRead counts as 1 (read); only an explicit 0 shows the unread circle.
				if (item.optInt("IsRead", 1) == 0) {
					circle.setVisibility(View.VISIBLE);
				} else {
					circle.setVisibility(View.GONE);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return convertView;
		}
	}
}
