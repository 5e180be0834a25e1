/*
 * Lists the logged-in member's bank cards and hands the chosen card back to the screen that
 * started this one. Every onResume rebinds the buttons and reloads the list. A background thread
 * fetches the "Data" array through HttpConn and posts what=1 with the array, or what=0 on a JSON
 * error, to a handler on the main thread. The handler stores the array in jsonArray, the single
 * source read by both MyAdapter and the row click listener. A row tap returns result code 200 with
 * the card number, real name and bank name, then finishes.
 */
package com.belritro.dyh;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belritro.dyh.util.HttpConn;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddBankActivity extends Activity {

	/**
	 * Replaced on each successful load; the adapter and the click handler both index into it by
	 * list position.
	 */
	private JSONArray jsonArray;
	private Dialog pBar;
	private ListView lv;
	private HttpConn httpget = new HttpConn();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_bank);
		
	}

	@Override
	protected void onResume() {
		// Loading in onResume rather than onCreate refetches the list each time this screen
		// returns to the foreground.
		initLayout();
		super.onResume();
	}
	/**
	 * 初始化
	 */
	private void initLayout() {
		getBankList();//获取银行卡列表
		//返回拉
		((RelativeLayout) findViewById(R.id.relativeLayout)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AddBankActivity.this.finish();
			}
		});
		((Button) findViewById(R.id.btn_add)).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(AddBankActivity.this,AddBank2Activity.class));
			}
		});
	}

	/**
	 * 获取银行卡列表
	 */
	private void getBankList() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		final String name = sp.getString("name", "");
		// The dialog is dismissed only by the handler's 0 and 1 branches.
		pBar = new Dialog(this, R.style.dialog);
		pBar.setContentView(R.layout.progress);
		pBar.show();
		new Thread(){
			@Override
			public void run() {
				try {
					Message msg = new Message();
					// Only the first page of at most 5 cards is requested; the member id is
					// URL-encoded first.
					StringBuffer result = httpget.getArray("/api/GetMemberBank/"+AddBankActivity.toUTF8(name)+"?pageIndex=1&pageCount=5");
					JSONObject jsonObject = new JSONObject(result.toString());
					JSONArray jsonArray1 = jsonObject.getJSONArray("Data");
					msg.obj = jsonArray1;
					msg.what = 1;
					handler.sendMessage(msg);
				} catch (JSONException e) {
					handler.sendEmptyMessage(0);
					e.printStackTrace();
				}
			}
			
		}.start();
	}
	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs there
	 * and may touch views.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				pBar.dismiss();
				Toast.makeText(getApplicationContext(), "获取数据失败", Toast.LENGTH_SHORT).show();
				break;
			case 1:
				pBar.dismiss();
				jsonArray = (JSONArray) msg.obj;
				// An empty array shows the nocontent text and leaves the ListView without an
				// adapter.
				if(jsonArray.length()==0){
					TextView tv = (TextView) AddBankActivity.this.findViewById(R.id.nocontent);
					tv.setVisibility(View.VISIBLE);
				}else{
					lv = (ListView) AddBankActivity.this.findViewById(R.id.lv);
					MyAdapter adapter = new MyAdapter();
					lv.setAdapter(adapter);
					lv.setOnItemClickListener(new OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							try {
								JSONObject jsonObject = jsonArray.getJSONObject(position);
								Intent intent = new Intent(getApplicationContext(), PersonalAccountActivity.class);
								intent.putExtra("BankCard", jsonObject.getString("BankCardID"));
								intent.putExtra("RealName", jsonObject.getString("RealName"));
								intent.putExtra("BankName", jsonObject.getString("BankName"));
								// Callers must check for result code 200 to pick up the BankCard,
								// RealName and BankName extras.
								setResult(200, intent);
								
								finish();
								
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});
				}
				break;
			default:
				break;
			}
		}
	};
	private class MyAdapter extends BaseAdapter{
		@Override
		public int getCount() {
			// Row count follows the current jsonArray, which is non-empty whenever this adapter is
			// set.
			return jsonArray.length();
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
			// Recycled row views are reused, and only their two texts are overwritten.
			if(convertView==null){
				convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.bank_item, null);
			}
			try {
				JSONObject j = jsonArray.getJSONObject(position);
				String bankNumber = getBankNumber(j.getString("BankCardID"));
				((TextView) convertView.findViewById(R.id.bank_name)).setText(j.getString("BankName"));
				((TextView) convertView.findViewById(R.id.tv_card_number)).setText(bankNumber);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return convertView;
		}
		
	}
	//银行卡号只显示前四位和后四位
	public String getBankNumber(String bankNumber){
		// Keeps the first and last four characters, for example "6222021234567890123" →
		// "6222****0123". The input needs at least 4 characters or substring throws.
		return bankNumber.substring(0, 4)+"****"+bankNumber.substring(bankNumber.length()-4, bankNumber.length());
	}
	/**
	 * url中文转码
	 */
	public static String toUTF8(String str) {
		// Returns the string form-encoded in UTF-8, so "a b" becomes "a+b". If encoding throws,
		// the initial empty result is returned.
		String result = "";
		try {
			result = URLEncoder.encode(str, "utf-8");
		}catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return result;
	}
}
