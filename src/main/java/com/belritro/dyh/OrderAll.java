/*
 * Paged order list. getData loads one page of five orders of the "type" extra on a worker thread,
 * and handler, on the main thread, replaces the list for page 1 or appends later pages. getData
 * clears moreData before each request, so a second scroll cannot fire a duplicate while one is
 * pending. Tapping a row opens OrderInfo for a result; result code 1 reloads from page 1 and
 * passes 1 on to this page's caller.
 */
package com.belritro.dyh;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belritro.dyh.util.HttpConn;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 订单列表，extra "type" 为订单类型，"title" 为标题
 */
public class OrderAll extends Activity {
	private HttpConn httpget = new HttpConn();
	/**
	 * Each entry holds OrderNumber and ShouldPayPrice, the price already formatted with two
	 * decimals.
	 */
	private List<Map<String, String>> list = new ArrayList<Map<String, String>>();
	private Dialog pBar;
	private MyAdapter adapter = new MyAdapter();
	/** 下一次请求的页码，每页 5 条 */
	private int page = 1;
	/** 上一页满 5 条时为 true：滑到最后一行再加载下一页；请求发出时置为 false */
	private boolean moreData = true;
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			pBar.dismiss();
			TextView nocontent = (TextView) findViewById(R.id.nocontent);
			List<Map<String, String>> data = (List<Map<String, String>>) msg.obj;
			// 第 1 页替换列表，之后的页接在后面
			if (msg.arg1 == 1) {
				list.clear();
			}
			list.addAll(data);
			// A short page, for example 3 rows, means the end was reached and stops scroll
			// loading. A full page of 5 keeps it on; if exactly 5 rows were left, the next request
			// returns 0 rows and stops it then.
			moreData = data.size() == 5;
			if (list.size() == 0) {
				nocontent.setVisibility(View.VISIBLE);
			} else {
				nocontent.setVisibility(View.GONE);
			}
			adapter.notifyDataSetChanged();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_all);
		((TextView) findViewById(R.id.title)).setText(getIntent().getStringExtra("title"));
		((LinearLayout) findViewById(R.id.back)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((ListView) findViewById(R.id.listview)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				Intent i = new Intent(getApplicationContext(), OrderInfo.class);
				i.putExtra("ordernum", list.get(arg2).get("OrderNumber"));
				startActivityForResult(i, 0);
			}
		});
		((ListView) findViewById(R.id.listview)).setAdapter(adapter);
		((ListView) findViewById(R.id.listview)).setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Example: after pages 1 and 2 the list holds 10 rows, positions 0 to 9. When
				// scrolling comes to rest with row 9 visible, page becomes 3 and getData requests
				// pageIndex 3.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && moreData
						&& view.getLastVisiblePosition() == view.getCount() - 1) {
					page++;
					getData();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
		getData();
	}

	public void getData() {
		// Page is copied before the thread starts and sent back in arg1, so handler knows whether
		// the reply is page 1 even if page has changed since.
		final int index = page;
		moreData = false;
		pBar = new Dialog(this, R.style.dialog);
		pBar.setContentView(R.layout.progress);
		pBar.show();
		new Thread() {
			@Override
			public void run() {
				String name = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("name", "");
				StringBuffer result = httpget.getArray("/api/order/member/OrderList?pageIndex=" + index + "&pageCount=5&memLoginID="
						+ name + "&t=" + getIntent().getStringExtra("type"));
				List<Map<String, String>> data = new ArrayList<Map<String, String>>();
				try {
					JSONArray datalist = new JSONObject(result.toString()).getJSONArray("Data");
					for (int i = 0; i < datalist.length(); i++) {
						Map<String, String> map = new HashMap<String, String>();
						map.put("OrderNumber", datalist.getJSONObject(i).getString("OrderNumber"));
						// Formatted to two decimals, e.g. 12.5 becomes 12.50.
						map.put("ShouldPayPrice", new DecimalFormat("0.00").format(datalist.getJSONObject(i).getDouble("ShouldPayPrice")));
						data.add(map);
					}
				} catch (JSONException e) {
					// A parse error partway through drops the rows already read, so the page
					// counts as empty and stops further loading.
					data.clear();
					e.printStackTrace();
				}
				Message msg = Message.obtain();
				msg.obj = data;
				msg.arg1 = index;
				handler.sendMessage(msg);
			}
		}.start();
	}

	class MyAdapter extends BaseAdapter {

		public int getCount() {
			return list.size();
		}

		public Object getItem(int arg0) {
			return list.get(arg0);
		}

		public long getItemId(int arg0) {
			return arg0;
		}

		public View getView(int position, View view, ViewGroup parent) {
			if (view == null) {
				view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.order_all_item, parent, false);
			}
			((TextView) view.findViewById(R.id.ordernum)).setText("订单号：" + list.get(position).get("OrderNumber"));
			((TextView) view.findViewById(R.id.orderprice)).setText("￥" + list.get(position).get("ShouldPayPrice"));
			return view;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == 1) {
			setResult(1);
			// Resetting to page 1 makes handler clear the list before adding fresh rows.
			page = 1;
			getData();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
