/*
 * Lists coin balance change records for the account saved under the "name" preference, fetched
 * from the server five records per page. getChangeDetail parses each page on a worker thread and
 * posts it to a handler, which appends the rows to the shared list and refreshes the adapter on
 * the main thread. Scrolling to the last row while idle requests the next page, until a short page
 * has cleared moreData. A progress dialog covers each request, and the adapter colours each row by
 * its operation type.
 */
package com.belritro.dyh;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belritro.dyh.util.HttpConn;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChangeDetailActivity extends Activity {

	private HttpConn httpget = new HttpConn();
	private Dialog pBar;
	private ListView lv;
	private MyAdapter adapter;
	/**
	 * Page index starts at 1 and is advanced by the scroll listener before each further request;
	 * a failed request sets it back.
	 */
	private int page = 1;
	private ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
	/**
	 * Cleared once a page returns fewer than five rows and never set again, so later scrolls to
	 * the end only show a toast.
	 */
	private Boolean moreData = true;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_detail);
		initLayout();

	}

	private void initLayout() {
		lv = (ListView) findViewById(R.id.mlv);

		((RelativeLayout) this.findViewById(R.id.relativeLayout)).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// The first page is requested before the adapter exists. This holds because the result
		// reaches the handler on the main thread only after initLayout has returned and set the
		// adapter.
		getChangeDetail(page);

		adapter = new MyAdapter();
		lv.setAdapter(adapter);

		lv.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// The idle state avoids requesting during a fling, and the last visible position
				// equals count - 1 only when the final row is on screen.
				if (scrollState == OnScrollListener.SCROLL_STATE_IDLE
						&& view.getLastVisiblePosition() == view.getCount() - 1) {
					if (moreData) {
						page += 1;
						getChangeDetail(page);
					} else {
						Toast.makeText(getApplicationContext(), "没有更多数据了", Toast.LENGTH_SHORT).show();
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
	}

	private class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Recycled rows are reused as they are, so the code below sets every text, colour and
			// visibility again to clear values left from a previous row.
			if (convertView == null) {
				convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.change_detail_item,
						null);
			}
			String details = list.get(position).get("Memo");
			((TextView) convertView.findViewById(R.id.tv_money_before)).setText("￥"+list.get(position).get("CurrentCoin"));
			((TextView) convertView.findViewById(R.id.tv_money_after)).setText("￥"+list.get(position).get(
					"LastOperateCoin"));
			// An empty Memo is replaced by a fixed label.
			if("".equals(list.get(position).get("Memo")))
				details = "充值";
			((TextView) convertView.findViewById(R.id.tv_money_change)).setText(details);
			((TextView) convertView.findViewById(R.id.tv_date)).setText(list.get(position).get("CreateTime"));
			((TextView) convertView.findViewById(R.id.tv_time)).setText(list.get(position).get("ExpireTime"));
			// Operation types 1 and 5 show the amount in green with a plus sign and make
			// rl_tx_time visible. Every other type shows it in red with a minus sign and hides
			// that row.
			if ("1".equals(list.get(position).get("OperateType"))
					|| "5".equals(list.get(position).get("OperateType"))) {
				((TextView) convertView.findViewById(R.id.tv_operate_money)).setTextColor(getResources().getColor(
						R.color.green));
				((TextView) convertView.findViewById(R.id.tv_operate_money)).setText("+￥"
						+ list.get(position).get("OperateCoin"));
				((RelativeLayout) convertView.findViewById(R.id.rl_tx_time)).setVisibility(View.VISIBLE);
			} else {
				((RelativeLayout) convertView.findViewById(R.id.rl_tx_time)).setVisibility(View.GONE);
				((TextView) convertView.findViewById(R.id.tv_operate_money)).setTextColor(Color.RED);
				((TextView) convertView.findViewById(R.id.tv_operate_money)).setText("-￥"
						+ list.get(position).get("OperateCoin"));
			}
			return convertView;
		}

	}

	/**
	 * what 0 means the JSON could not be parsed, 1 carries the page's rows, and 2 means the page
	 * was empty.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {

			case 0:
				// Each case dismisses pBar, which holds the dialog from the most recent
				// getChangeDetail call.
				pBar.dismiss();
				// The failed page is asked for again on the next scroll to the end.
				page--;
				Toast.makeText(getApplicationContext(), "数据获取失败", Toast.LENGTH_SHORT).show();
				break;
			case 1:
				pBar.dismiss();
				// For what 1, msg.obj is the row list built in getChangeDetail.
				list.addAll((ArrayList<HashMap<String, String>>) msg.obj);
				adapter.notifyDataSetChanged();
				break;
			case 2:
				pBar.dismiss();
				adapter.notifyDataSetChanged();
				if (list.isEmpty())
					((TextView) findViewById(R.id.nocontent)).setVisibility(View.VISIBLE);
				break;
			}
		}
	};

	/**
	 * The page parameter shadows the field, so the request uses the value the caller passes.
	 */
	public void getChangeDetail(final int page) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		final String name = sp.getString("name", "");
		pBar = new Dialog(ChangeDetailActivity.this, R.style.dialog);
		pBar.setContentView(R.layout.progress);
		pBar.show();
		new Thread() {
			String url;

			public void run() {
				Message msg = new Message();
				ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
				// pageCount=5 matches the short-page test below. For example, with 12 records,
				// pages 1 and 2 return 5 rows each and page 3 returns 2, which clears moreData.
				url = "/api/GetCoinModifyLog/" + toUTF8(name) + "?pageIndex=" + page
						+ "&pageCount=5&Type=0&OperateType=-1";
				try {
					StringBuffer array = httpget.getArray(url);

					JSONObject datas = new JSONObject(array.toString());
					JSONArray jArray = datas.getJSONArray("Data");
					if (jArray.length() < 5) {
						moreData = false;
					}
					for (int i = 0; i < jArray.length(); i++) {
						HashMap<String, String> map = new HashMap<String, String>();
						// getString throws JSONException when a field is missing, so one
						// incomplete record discards the whole page through what 0, as does a body
						// that is not JSON.
						map.put("OperateType", jArray.getJSONObject(i).getString("OperateType"));
						map.put("OperateCoin", jArray.getJSONObject(i).getString("OperateCoin"));
						map.put("LastOperateCoin", jArray.getJSONObject(i).getString("LastOperateCoin"));
						map.put("Memo", jArray.getJSONObject(i).getString("Memo"));
						map.put("CreateTime", jArray.getJSONObject(i).getString("CreateTime"));
						map.put("Date", jArray.getJSONObject(i).getString("Date"));
						map.put("CurrentCoin", jArray.getJSONObject(i).getString("CurrentCoin"));
						map.put("ExpireTime", jArray.getJSONObject(i).getString("ExpireTime"));
						rows.add(map);
					}

					// The rows join the list on the main thread, where the adapter reads it. An
					// empty page shows the nocontent view only while the list holds no entries.
					msg.obj = rows;
					if (jArray.length() == 0) {
						msg.what = 2;
					} else {
						msg.what = 1;
					}
					handler.sendMessage(msg);
				} catch (JSONException e) {
					handler.sendEmptyMessage(0);
				}

			};
		}.start();

	}

	/**
	 * Form encoding turns spaces into '+' and other unsafe characters into UTF-8 percent escapes;
	 * for example, "a b" becomes "a+b". Every Java platform supports UTF-8, so the empty-string
	 * fallback is not reached here.
	 */
	public static String toUTF8(String str) {
		String result = "";
		try {
			result = URLEncoder.encode(str, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return result;
	}

}
