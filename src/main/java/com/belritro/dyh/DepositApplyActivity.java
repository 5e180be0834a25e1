/*
 * Shows a paged history of coin balance changes for the user named in default shared preferences.
 * getWithdrawalList fetches one page of up to COUNT rows for the current page number, appends each
 * row to list as a string map and refreshes MyAdapter, which draws each map as one row. The scroll
 * listener asks for the next page when the list comes to rest on its last row. The page counter is
 * stepped back whenever a fetch fails, so the same page is requested again.
 */
package com.belritro.dyh;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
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

/**
 * 代金券详情*/
public class DepositApplyActivity extends Activity{

	/**
	 * Page index starting at 1 and sent as pageIndex; it is raised before each further fetch.
	 */
	private int page=1;//页面初始数据
	private int COUNT=5;//每次请求数据条数
	private HttpConn httpget=new HttpConn();
	private JSONArray jsonArray=new JSONArray();
	/**
	 * A new progress dialog is made for every fetch and dismissed in both callbacks.
	 */
	private Dialog pBar;
	
	//列表信息
	private ArrayList<HashMap<String, String>> list=new ArrayList<HashMap<String,String>>();
	
	//列表
	private ListView lv;
	private MyAdapter adapter;
	/**
	 * Cleared once a page comes back with fewer than COUNT rows; after that, reaching the bottom
	 * only shows a toast.
	 */
	private Boolean moreData=true;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_deposit_apply);
		initLayout();
	};
	
	/**初始化UI*/
	private void initLayout(){
		//返回
		((RelativeLayout) findViewById(R.id.relativeLayout)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		lv=(ListView) findViewById(R.id.lv);
		adapter=new MyAdapter();
		lv.setAdapter(adapter);
		
		//获取提现详情
		getWithdrawalList();
		
		//滑动监听
		lv.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// More rows load only when a scroll stops with the last row visible. For example,
				// with 5 rows loaded, a last visible position of 4 equals 5 - 1, so page 2 is
				// requested.
				if(scrollState==AbsListView.OnScrollListener.SCROLL_STATE_IDLE){
					//用户行为
					if(lv.getLastVisiblePosition() == lv.getCount() -1){
						//当都已加载且当前的是这个列表显示的最后一个
						if(moreData){
							page++;
							getWithdrawalList();
						}else{
							Toast.makeText(getApplicationContext(), "没有更多数据了", Toast.LENGTH_SHORT).show();
						}
						
					}
				}
				
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				
			}
		});
	}
	
	/**
	 * 获取提现列表
	 * */
	private void getWithdrawalList(){
		final String name=PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("name","");
		HttpUtils httpUtils=new HttpUtils();
		// Type=0 and OperateType=3 are fixed filters; only pageIndex changes between calls.
		String url=HttpConn.RootWeb+"/api/GetCoinModifyLog/"+name+"?pageIndex="+page+"&pageCount="+COUNT+"&Type=0&OperateType=3";
		pBar=new Dialog(this,R.style.dialog);
		pBar.setContentView(R.layout.progress);
		pBar.show();
		httpUtils.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException arg0, String arg1) {
				pBar.dismiss();
				// Undoes the increment made before this fetch, so the next scroll to the bottom
				// retries the same page.
				page--;
				Toast.makeText(getApplicationContext(), "数据获取失败", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				pBar.dismiss();
				String result=responseInfo.result;
				
				try {
					JSONObject json=new JSONObject(result);
					// Only the Data array is read; each response replaces jsonArray, while rows
					// build up in list.
					jsonArray=json.getJSONArray("Data");
					
					// A short page marks the end: with COUNT 5, a page of 3 rows, or an empty one,
					// turns off further loads.
					if(jsonArray.length()<COUNT){
						moreData=false;
					}
					
					for(int i=0; i<jsonArray.length();i++){
						
						HashMap<String, String> map=new HashMap<String, String>();
						map.put("OperateType", jsonArray.getJSONObject(i).getString("OperateType"));
						map.put("OperateCoin", jsonArray.getJSONObject(i).getString("OperateCoin"));
						map.put("LastOperateCoin", jsonArray.getJSONObject(i).getString("LastOperateCoin"));
						map.put("Memo", jsonArray.getJSONObject(i).getString("Memo"));
						map.put("CreateTime", jsonArray.getJSONObject(i).getString("CreateTime"));
						map.put("CurrentCoin", jsonArray.getJSONObject(i).getString("CurrentCoin"));
						list.add(map);
						

					}
					
					// The empty view appears only while no rows have arrived at all; otherwise the
					// adapter is told the list has grown.
					if(list.isEmpty()) {
						((TextView)findViewById(R.id.nocontent)).setVisibility(View.VISIBLE);
					}
					else{
						adapter.notifyDataSetChanged();
					}
		
				} catch (JSONException e) {
					// Rewinds the page just as a network failure does.
					page--;
					Toast.makeText(getApplicationContext(), "数据获取失败", Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * 
	 * 自适应列表适配器
	 */
	private class MyAdapter extends BaseAdapter{

			@Override
			public int getCount() {
				return list.size();
			}
			@Override
			public Object getItem(int position) {
				// Returns the position itself, not the row map; rows are read from list directly.
				return position;
			}
			@Override
			public long getItemId(int position) {
				return position;
			}

			/**
			 * Fills a row from the map at position. An OperateType of "1" or "5" shows OperateCoin
			 * in green with a plus sign, and any other value, including a missing one, shows it in
			 * red with a minus sign. For example, type "3" with 20 shows -￥20.
			 */
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				
				// A recycled row is reused as it is; every text and the amount color are set
				// below, so nothing from its previous row remains.
				if(convertView==null){
					convertView=LayoutInflater.from(getApplicationContext()).inflate(R.layout.deposit_apply_detail_item, null);
				}
								
				//改前金额
				((TextView)convertView.findViewById(R.id.tv_money_before)).setText("￥"+list.get(position).get("CurrentCoin"));
				//改后金额
				((TextView)convertView.findViewById(R.id.tv_money_after)).setText("￥"+list.get(position).get("LastOperateCoin"));
				//操作描述
				((TextView)convertView.findViewById(R.id.tv_money_change)).setText(list.get(position).get("Memo"));
				//日期
				((TextView)convertView.findViewById(R.id.tv_date)).setText(list.get(position).get("CreateTime"));
				
				//账户变动金额
				if("1".equals(list.get(position).get("OperateType"))
						||"5".equals(list.get(position).get("OperateType"))){
					//收入
					((TextView)convertView.findViewById(R.id.tv_operate_money)).setTextColor(getResources().getColor(R.color.green));
					((TextView)convertView.findViewById(R.id.tv_operate_money)).setText("+￥"+list.get(position).get("OperateCoin"));
				}else{
					//支出
					((TextView)convertView.findViewById(R.id.tv_operate_money)).setTextColor(Color.RED);
					((TextView)convertView.findViewById(R.id.tv_operate_money)).setText("-￥"+list.get(position).get("OperateCoin"));
				}
				return convertView;
			}
			
		}
	
	
}
