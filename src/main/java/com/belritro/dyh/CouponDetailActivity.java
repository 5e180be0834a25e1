/*
 * Shows a paged list of coin change records for the user whose name is stored in default shared
 * preferences. Each onResume resets paging and the list, requests page 1 through getCashList, and
 * binds a fresh MyAdapter to the ListView. Scrolling until the last row is visible asks for the
 * next page. getCashList appends parsed rows to the shared list and refreshes the adapter, while
 * page and moreData track how far paging has gone. MyAdapter reads the same list to draw each row
 * and picks a plus or minus style from OperateType.
 */
package com.belritro.dyh;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belritro.dyh.util.HttpConn;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CouponDetailActivity extends Activity {
	private HttpConn httpget = new HttpConn();
	private MyAdapter adapter;
	private ListView lv;
	private JSONArray jsonArray;
	/**
	 * One-based page index sent as pageIndex. It is raised before each further request and lowered
	 * again on failure, so after a response it names the last page that loaded.
	 */
	private int page = 1;
	private ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
	/**
	 * Set to false once a page returns fewer than 5 rows, which is the pageCount in the URL. After
	 * that, scrolling to the end only shows a toast.
	 */
	private Boolean moreData = true;
	private Dialog pBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_coupon_detail);
	}
	
	@Override
	protected void onResume() {
		initLayout();
		super.onResume();
	}

	/**
	 * State is reset first, so coming back to this screen reloads from page 1 instead of appending
	 * the same rows to the old list.
	 */
	private void initLayout() {
		page = 1;
		list.clear();
		moreData = true;
		// The request is asynchronous and its callback runs on the main thread after this method
		// returns, so the adapter created below exists by the time onSuccess calls
		// notifyDataSetChanged.
		getCashList();
		lv = (ListView) findViewById(R.id.lv);
		adapter = new MyAdapter();
		lv.setAdapter(adapter);
		lv.setOnScrollListener(new AbsListView.OnScrollListener() {

			/**
			 * 滚动状态改变的时候回调的方法
			 */
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// A load is triggered only when scrolling stops with the last row visible. For
				// example, with 10 rows loaded, lastIndex is 9.
				int lastIndex = lv.getAdapter().getCount() - 1;// 数组是从0开始
																// 所以要减1
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
						&& lv.getLastVisiblePosition() == lastIndex) {

					if (moreData) {
						// page is advanced before the request. Both failure paths in getCashList
						// step it back.
						page++;
						getCashList();
					} else
						Toast.makeText(getApplicationContext(), "没有更多数据了",
								Toast.LENGTH_SHORT).show();
				}

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}
		});
		LinearLayout ll_back = (LinearLayout) findViewById(R.id.ll_back);
		ll_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

	}

	public void getCashList() {
		HttpUtils httpUtils = new HttpUtils();// 工具类
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		String username = sp.getString("name", "");

		// Uses the stored username and the current page, and asks for 5 records of the type and
		// operation given in the query.
		String url = HttpConn.RootWeb + "/api/GetCoinModifyLog/"
				+ username + "?pageIndex=" + page
				+ "&pageCount=5&Type=1&OperateType=-1";// 服务器地址
		// A new progress dialog is created for every request and dismissed in whichever callback
		// runs.
		pBar = new Dialog(this, R.style.dialog);
		pBar.setContentView(R.layout.progress);
		pBar.show();
		// HttpUtils的callBack子类的方法都执行在主线程。
		httpUtils.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {
			// 访问失败回调方法
			public void onFailure(HttpException arg0, String arg1) {
				pBar.dismiss();
				// Rolls back page so that the next scroll to the end retries the same page.
				page--;
				Toast.makeText(CouponDetailActivity.this, "数据获取失败",
						Toast.LENGTH_SHORT).show();
			}

			// 访问成功回调方法
			public void onSuccess(ResponseInfo<String> responseInfo) {
				pBar.dismiss();
				String result = responseInfo.result;

				try {
					JSONObject jsonObject = new JSONObject(result);
					jsonArray = jsonObject.getJSONArray("Data");
					// A short page means there is nothing more to fetch. For example, 3 rows on
					// page 2 set moreData to false.
					if (jsonArray.length() < 5)
						moreData = false;

					for (int i = 0; i < jsonArray.length(); i++) {
						HashMap<String, String> item = new HashMap<String, String>();
						item.put("OperateType", jsonArray.getJSONObject(i)
								.getString("OperateType"));
						item.put("OperateCoin", jsonArray.getJSONObject(i)
								.getString("OperateCoin"));
						item.put("LastOperateCoin", jsonArray.getJSONObject(i)
								.getString("LastOperateCoin"));
						item.put("Memo", jsonArray.getJSONObject(i)
								.getString("Memo"));
						// The CreateTime key is filled from the response's Date field, and the
						// Date key from CreateTime. The adapter displays CreateTime.
						item.put("CreateTime", jsonArray.getJSONObject(i)
								.getString("Date"));
						item.put("Date", jsonArray.getJSONObject(i)
								.getString("CreateTime"));
						item.put("CurrentCoin", jsonArray.getJSONObject(i)
								.getString("CurrentCoin"));
						item.put("ExpireTime", jsonArray.getJSONObject(i)
								.getString("ExpireTime"));
						list.add(item);
					}
					// The empty-state text is shown only while no rows have been loaded at all. A
					// later empty page just leaves the current rows in place.
					if (list.isEmpty()) {
						TextView nocontent = (TextView) findViewById(R.id.nocontent);
						nocontent.setVisibility(View.VISIBLE);
					} else
						adapter.notifyDataSetChanged();
				} catch (JSONException e) {
					// A parse error is handled like a network failure: page is rolled back so that
					// the next attempt requests the same page.
					page--;
					Toast.makeText(CouponDetailActivity.this, "数据获取失败",
							Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}

			}
		});
	}

	/**
	 * Renders the entries of the activity's list; getItem and getItemId both return the position.
	 */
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
			// Row views are recycled, so every field below, including the visibility and colour
			// set in both branches, is written on each call to overwrite what the previous row
			// left.
			if (convertView == null) {
				convertView = LayoutInflater.from(getApplicationContext())
						.inflate(R.layout.change_coupon_detail_item, null);
			}

			((TextView) convertView.findViewById(R.id.tv_date))
					.setText(list.get(position).get("CreateTime"));
			((TextView) convertView.findViewById(R.id.tv_time)).setText(list
					.get(position).get("ExpireTime"));
			((TextView) convertView.findViewById(R.id.tv_money_before))
					.setText("￥" + list.get(position).get("CurrentCoin"));
			((TextView) convertView.findViewById(R.id.tv_money_after))
					.setText("￥" + list.get(position).get("LastOperateCoin"));
			((TextView) convertView.findViewById(R.id.tv_money_change))
					.setText(list.get(position).get("Memo"));
			// OperateType 1 or 5 is shown as income, with a green "+" amount and the expiry row
			// visible. Any other value is shown in red with "-" and the expiry row hidden.
			if ("1".equals(list.get(position).get("OperateType"))||"5".equals(list.get(position).get("OperateType"))) {
				((RelativeLayout) convertView.findViewById(R.id.rl_gq_time))
						.setVisibility(View.VISIBLE);
				((TextView) convertView.findViewById(R.id.tv_operate_money))
						.setTextColor(getResources().getColor(R.color.green));				
				((TextView) convertView.findViewById(R.id.tv_operate_money))
						.setText("+￥"
								+ list.get(position).get("OperateCoin"));
			} else
				{
				((RelativeLayout) convertView.findViewById(R.id.rl_gq_time))
						.setVisibility(View.GONE);
				((TextView) convertView.findViewById(R.id.tv_operate_money))
						.setTextColor(Color.RED);
				((TextView) convertView.findViewById(R.id.tv_operate_money))
						.setText("-￥"
								+ list.get(position).get("OperateCoin"));
				}

			return convertView;
		}
	}
}
