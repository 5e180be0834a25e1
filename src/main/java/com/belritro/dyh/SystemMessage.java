/*
 * Shows the signed-in member's messages as a paged list, and lets the user open, mark as read and
 * delete them. onResume rebuilds the layout and a new MyAdapter, whose constructor fetches page 1
 * on a worker thread. Scrolling to the bottom calls upData for the next page, using requestTime as
 * the page number. Worker threads never touch views; they post to handler with what=1 to publish
 * the row count, 2 for a delete result (after which the activity restarts itself), and 3 to reveal
 * the empty notice. The adapter flags isdown and isend, shared across threads, keep more than one
 * fetch from running at once.
 */
package com.belritro.dyh;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.example.fangJDSliding.CatalogueActivity;
import com.belritro.dyh.util.HttpConn;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SystemMessage extends Activity{

	private Dialog dialog;
	private MyAdapter adapter;
	private HttpConn httpget = new HttpConn();
	/**
	 * Next page index to request. The adapter constructor fetches page 1 itself and sets this to
	 * 2 when the total count is non-zero; each non-empty page in upData bumps it again.
	 */
	private int requestTime = 1;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_msg);
	}
	
	@Override
	protected void onResume() {	
		// Runs on every resume, so each return to this screen replaces the adapter and refetches
		// page 1; the new adapter sets requestTime back to 2 when the count is non-zero.
		initLayout();
		getNetwork();
		super.onResume();
	}
	
	/**
	 * Two cases. With no active network at all, a dialog offers retry or the system settings
	 * screen. Retry dismisses the dialog and reruns onResume, which rebuilds everything. A network
	 * that exists but is not connected only shows a toast.
	 */
	private void getNetwork(){
		ConnectivityManager mConnectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
		if(mNetworkInfo != null){
			if (!mNetworkInfo.isConnected()) {
				Toast.makeText(getApplicationContext(), "网络不通", Toast.LENGTH_SHORT).show();
			}
		}else{
			dialog = new Dialog(this,R.style.dialog);
			dialog.setContentView(R.layout.dialog_internet);
			dialog.getWindow().setGravity(Gravity.CENTER);
			Button y = (Button) dialog.findViewById(R.id.ok);
			y.setOnClickListener(new android.view.View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					dialog.dismiss();
					onResume();
					
				}
			});
			Button n = (Button) dialog.findViewById(R.id.no);
			n.setOnClickListener(new android.view.View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					dialog.dismiss();
					Intent intent = new Intent(Settings.ACTION_SETTINGS);
					startActivity(intent);
					
				}
			});
			dialog.show();
		}
	}
	public void initLayout(){
		TextView t = (TextView) findViewById(R.id.title);
		t.setText("会员消息");
		ImageView img1 = (ImageView) findViewById(R.id.img1);
		img1.setVisibility(View.INVISIBLE);
		ImageView img2 = (ImageView) findViewById(R.id.img2);
		img2.setVisibility(View.VISIBLE);
		LinearLayout back = (LinearLayout) findViewById(R.id.back);
		back.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View arg0) {				
				finish();				
			}
		});
		LinearLayout more = (LinearLayout) findViewById(R.id.more);
		more.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				final View popUpView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.window_short, null);
				final PopupWindow popWindow = new PopupWindow(popUpView,LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
				// A background drawable combined with setFocusable(true) lets a touch outside the
				// popup or the back key close it.
				popWindow.setBackgroundDrawable(new BitmapDrawable());
				popWindow.setFocusable(true);
				Rect parentRect = new Rect();
				getWindow().getDecorView().getWindowVisibleDisplayFrame(parentRect);
				// 50 dp converted to pixels, minus 5 px: with density 2.0 this is 95 px below the
				// top of the visible frame.
				int titleBarHeight = (int) (50 * getResources().getDisplayMetrics().density - 5);
				int screenWidth = getWindowManager().getDefaultDisplay().getWidth();				
				LinearLayout layout = (LinearLayout) popUpView.findViewById(R.id.linearLayout);
				// measure(0, 0) passes UNSPECIFIED specs, so the width is the content's natural
				// width before the popup is ever drawn; (screenWidth - popupWidth) / 2 then
				// centres it, e.g. (1080 - 400) / 2 = 340.
				layout.measure(0, 0);
				int popupWidth = layout.getMeasuredWidth();					
				popWindow.showAtLocation((View) findViewById(R.id.my_msg), Gravity.TOP, (screenWidth-popupWidth)/2, parentRect.top+titleBarHeight);
				LinearLayout menu1 = (LinearLayout) popUpView.findViewById(R.id.menu1);
				menu1.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						startActivity(new Intent(getApplicationContext(),MainActivity.class));
						finish();
					}
				});
				LinearLayout menu2 = (LinearLayout) popUpView.findViewById(R.id.menu2);
				menu2.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {	
						// Without the "islogin" preference the login screen opens, with a marker
						// extra naming the wanted destination; this screen finishes either way.
						boolean islogin = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("islogin", false);
						if(islogin){
							startActivity(new Intent(getApplicationContext(),MallActivity.class));
						}else{
							Intent intent = new Intent(getApplicationContext(),UserLogin.class);
							intent.putExtra("mall", "");
							startActivity(intent);
						}
						finish();
					}
				});
				LinearLayout menu3 = (LinearLayout) popUpView.findViewById(R.id.menu3);
				menu3.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {					
						boolean islogin = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("islogin", false);
						if(islogin){
							startActivity(new Intent(getApplicationContext(),CartActivity2.class));
						}else{
							Intent intent = new Intent(getApplicationContext(),UserLogin.class);
							intent.putExtra("cart", "");
							startActivity(intent);
						}
						finish();
					}
				});
				LinearLayout menu4 = (LinearLayout) popUpView.findViewById(R.id.menu4);
				menu4.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {					
						startActivity(new Intent(getApplicationContext(),CatalogueActivity.class));
						finish();
					}
				});
				
			}
		});
		TextView text1 = (TextView) findViewById(R.id.text1);
		text1.setOnClickListener(new OnClickListener() {	
			@Override
			public void onClick(View arg0) {				
				startActivity(new Intent(getApplicationContext(),MyMessage.class));
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				finish();
			}
		});
		ListView listview = (ListView) findViewById(R.id.listview);
		adapter = new MyAdapter(getApplicationContext());
		listview.setAdapter(adapter);
		// Long-pressing a row opens the menu built in onCreateContextMenu; the long-click listener
		// below returns false so the press is not consumed and that menu still appears.
		registerForContextMenu(listview);
		listview.setOnItemLongClickListener(new OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {				
				return false;
			}
		});
		listview.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position,
					long id) {
				// The mark-as-read request runs in the background and its reply is ignored. The
				// detail screen receives text read from the tapped row's views, not from
				// messageList.
				new Thread(){
					@Override
					public void run(){
						try {
							httpget.getArray("/api/membermessage/IsReadedForMember?Guid="+adapter.getInfo(position).getString("Guid"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}.start();
				TextView title = (TextView) view.findViewById(R.id.Title);
				TextView content = (TextView) view.findViewById(R.id.Content);
				TextView time = (TextView) view.findViewById(R.id.SendTime);
				Intent i = new Intent(getApplicationContext(),MyMessageDetail.class);
				i.putExtra("title", title.getText().toString());
				i.putExtra("content", content.getText().toString());
				i.putExtra("time", time.getText().toString());
				// onActivityResult rebuilds the list only when the detail screen returns result
				// code 1.
				startActivityForResult(i, 0);
			}	
		});
		listview.setOnScrollListener(new OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {	
				if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {  
					// Loads more only once scrolling stops with the last row visible; upData
					// itself drops the call while a fetch is running or after paging has ended.
					if(view.getLastVisiblePosition()==view.getCount()-1){
						adapter.upData("/api/membermessage/tomember/list?pageIndex="+requestTime+"&pageSize=5&ReLoginID="+PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("name", ""),false);	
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
	 * 生成长按菜单
	 */
	@Override  
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo)  
	{  
	 super.onCreateContextMenu(menu, v, menuInfo);
	 ListView listview = (ListView)findViewById(R.id.listview);
		if (v == listview)  
		{         
			// Item id 0 is the id that onContextItemSelected handles as delete.
			menu.add(0, 0, 0, "删除");  
		}  
	}

	@Override  
	public boolean onContextItemSelected(MenuItem item)  
	{  
		// The row position indexes messageList directly, since each shown row is the entry at the
		// same index.
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();  
	       int selectedPosition = info.position;
	       switch (item.getItemId())  
	       {  
	           case 0:		    	  
	        	try {
	   				String msgid = adapter.getInfo(selectedPosition).getString("Guid");
	   			    delMessage(msgid);
	   			} catch (JSONException e) {
	   				e.printStackTrace();
	   			}  
	            break;  
	       }  
	       return super.onContextItemSelected(item);     
	}  
	
	/**
	 * 删除消息
	 */
	public void delMessage(final String msgid){
		new Thread(){
			public void run(){
				// Deletes on a background thread. The reply's "return" field reaches the handler
				// as what=2, and an unreadable reply as what=2 with an empty value.
				StringBuffer json = httpget.getArray("/api/membermessage/DeleteForMember/?msgId="+msgid+"&MemLoginID="+PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("name", ""));
				try {
					Message msg = Message.obtain();
					msg.obj = new JSONObject(json.toString()).getString("return");
					msg.what = 2;
					handler.sendMessage(msg);
				} catch (JSONException e) {
					handler.obtainMessage(2, "").sendToTarget();
					e.printStackTrace();
				}
			}
		}.start();	
	}
	
	/**
	 * bm holds one null slot per row; a row is shown only once its slot exists, not just because
	 * messageList holds it. The worker threads fill bm, and the handler copies its size into shown,
	 * the row count, on the main thread just before it notifies the list.
	 */
	class MyAdapter extends BaseAdapter{
		/**
		 * isend blocks further paging once a page comes back empty or unparsable; isdown is true
		 * while a fetch runs; count is the total the server reports.
		 */
		private ArrayList<Bitmap> bm = new ArrayList<Bitmap>();
		private JSONArray messageList = new JSONArray();
		private boolean isend = false;
		private boolean isdown = false;
		int count = 0;
		int shown = 0;

		public MyAdapter(Context c){
			// Set before the thread starts, so a scroll event cannot start upData while page 1 is
			// still loading.
			isdown = true;
			new Thread(){
				@Override
				public void run(){
					try {	
						StringBuffer json = httpget.getArray("/api/membermessage/tomember/list?pageIndex=1&pageSize=5&ReLoginID="+PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("name", ""));	
						// A reply exactly four characters long posts what=3 to show the empty
						// notice; parsing still continues below, and if it throws, the catch ends
						// paging.
						if(json.toString().length()==4){
							Message message = Message.obtain();
							message.what = 3;
							handler.sendMessage(message);
						}
						// When Data starts with "null", messageList stays empty and only Count is
						// read.
						if(new JSONObject(json.toString()).getString("Data").startsWith("null")){
							count = Integer.parseInt(new JSONObject(json.toString()).get("Count").toString());
						}else{
							messageList = new JSONObject(json.toString()).getJSONArray("Data");
							count = Integer.parseInt(new JSONObject(json.toString()).get("Count").toString());
						}
						if(count == 0){
							Message message = Message.obtain();
							message.what = 3;
							handler.sendMessage(message);
						}else{
							requestTime = 2;
						}
						// One slot per parsed message. The what=1 message that follows makes the
						// handler publish this size as the row count.
						for(int i=0;i<messageList.length();i++){
							bm.add(null);
						}			
						isdown = false;
						Message message = Message.obtain();
						message.what = 1;
						handler.sendMessage(message);
					} catch (JSONException e) {
						e.printStackTrace();
						isdown = false;
						isend = true;
					}					
				}
			}.start();
		}
		
		/**
		 * Returns null, after logging, when the position is outside messageList.
		 */
		public JSONObject getInfo(int position){
			JSONObject info = null;
			try {
				info = messageList.getJSONObject(position);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return info;
		}
		
		/**
		 * isRebuilt true 刷新    false 加载更多
		 * @param port
		 * @param isRebuilt
		 */
		public void upData(final String port , final boolean isRebuilt){	
			// A refresh clears isend, so a list that has ended can be fetched again.
			if(isRebuilt)
				isend = false;
			if(!isend && !isdown){
				isdown = true;
				new Thread(){
					@Override
					public void run(){
						StringBuffer temp = httpget.getArray(port);
						// An empty reply ends paging. If nothing has been paged yet (requestTime
						// 1), the list is emptied and the handler shows zero rows; otherwise the
						// loaded rows stay.
						if(temp.length()==0){
							isend = true;
							if(requestTime == 1){
								messageList = new JSONArray();
								bm.clear();
								isdown = false;
								Message message = Message.obtain();
								message.what = 1;
								handler.sendMessage(message);
							}else{
								isdown = false;
							}
						}else{
							// Bumped before parsing, so a page that fails to parse is still
							// skipped by the next request.
							requestTime++;
							try {													
								StringBuffer data = new StringBuffer();
								// On refresh, the whole reply text is parsed as the array, whereas
								// the append path below reads only its "Data" field.
								if(isRebuilt){
									bm.clear();
									data.append(temp);
								}else{
									// Splices the arrays as text: "[a,b]" becomes "[a,b," and the
									// new page "[c,d]" loses its first character, giving
									// "[a,b,c,d]".
									data.append(messageList.toString());
									data.setCharAt(data.length()-1, ',');
									data.append(new JSONObject(temp.toString()).getJSONArray("Data").toString().substring(1));
								}
								messageList = new JSONArray(data.toString());	
								int i = bm.size();
								int j = messageList.length();
								// Slots are added only while the merged list stays within count;
								// if it grows past count no slots are added, so those rows stay
								// hidden.
								if(j <= count){
									for(;i<j;i++){
										bm.add(null);
									}
								}		
								isdown = false;	
								Message message = Message.obtain();
								message.what = 1;
								handler.sendMessage(message);
							} catch (JSONException e) {
								e.printStackTrace();
								isdown = false;
								isend = true;
							}
						}			
					}
				}.start();
			}
		}
		
		@Override
		public int getCount() {
			// Returns shown rather than messageList's length, so rows appear only after the
			// handler copies bm's size on the main thread.
			return shown;
		}

		@Override
		public Object getItem(int arg0) {
			
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(getApplicationContext())
						.inflate(R.layout.mymsg_item, parent,false);
				holder.title = (TextView) convertView.findViewById(R.id.Title);
				holder.content = (TextView) convertView.findViewById(R.id.Content);
				holder.time = (TextView) convertView.findViewById(R.id.SendTime);
				holder.point = (ImageView) convertView.findViewById(R.id.circle);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			try {		
				holder.title.setText(messageList.getJSONObject(position).getString("Title"));
				holder.content.setText(messageList.getJSONObject(position).getString("Content"));
				// Slashes in SendTime are shown as dashes.
				holder.time.setText(messageList.getJSONObject(position).getString("SendTime").replace("/", "-"));
				int IsRead = messageList.getJSONObject(position).getInt("IsRead");
				// Unread (0) shows the dot, a red time and black content; read (1) hides the dot
				// and greys the content. Any other value leaves whatever styling the recycled view
				// last had.
				if(IsRead == 0){
					holder.point.setVisibility(View.VISIBLE);
					holder.time.setTextColor(Color.RED);
					holder.content.setTextColor(Color.BLACK);
				}else if(IsRead == 1){
					holder.point.setVisibility(View.GONE);
					holder.time.setTextColor(Color.BLACK);
					holder.content.setTextColor(Color.GRAY);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return convertView;
		}	
	}
	
	class ViewHolder{
		TextView title,content,time;
		ImageView point;
	}
	
	Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// If another fetch has already set isdown, this update is skipped and the row
				// count waits for that fetch's own what=1 message.
				if(!adapter.isdown){
					adapter.isdown = true;
					adapter.shown = adapter.bm.size();
					adapter.notifyDataSetChanged();
					adapter.isdown = false;
				}
				break;
			case 2:
				// A "202" return shows the success toast. In every case the activity finishes and
				// starts itself again, which reloads the list from page 1.
				if(msg.obj.equals("202")){
					Toast toast = Toast.makeText(getApplicationContext(), "删除成功", Toast.LENGTH_SHORT);
					toast.show();
				}else{
					Toast toast = Toast.makeText(getApplicationContext(), "删除失败", Toast.LENGTH_SHORT);
					toast.show();
				}
				finish();
				startActivity(new Intent(getApplicationContext(),SystemMessage.class));
				break;
			case 3:
				// Reveals the no-content view; the handler never hides it again.
				TextView txt = (TextView) findViewById(R.id.nocontent);
				txt.setVisibility(View.VISIBLE);
				break;
			}
			super.handleMessage(msg);
		}

	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(resultCode == 1){
			initLayout();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
}
