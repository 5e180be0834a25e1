package com.belritro.dyh;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.fangJDSliding.CatalogueActivity;
import com.belritro.dyh.util.HttpConn;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.net.URLEncoder;
import java.text.DecimalFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Member centre screen. Network results reach the views either in xUtils callbacks or through the
 * handler below.
 */
public class MallActivity extends Activity{
	private DisplayImageOptions options;
	private ImageView userhead;
	private PullToRefreshScrollView scrollView;
	private TextView tv_person_cash;
	/**
	 * Sum of unread member messages and messages sent to the member. The getMessage thread writes
	 * it and case 3 shows it as a badge.
	 */
	private int messageCount;
	private Dialog dialog;
	private String managePhone;
	private HttpConn httpget = new HttpConn();
	/**
	 * What codes: 1 carries the account JSONObject, 2 means HttpConn.Num1..Num3 were updated, 3
	 * means messageCount was updated, 4 carries a coin-log JSONArray, and 5 reports a failed coin
	 * load.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				try {
					// Ends the pull-to-refresh spinner. Case 3 does the same, because a pull
					// starts both getInfo and getMessage.
					scrollView.onRefreshComplete();
					// An empty Mobile shows as "username," with nothing after the comma.
					if("".equals(((JSONObject)msg.obj).getString("Mobile"))) {
						managePhone = "";
					}else {
						// Keeps the first three characters and everything from index seven, so
						// "13812345678" becomes "138****5678". This assumes at least seven
						// characters; a shorter string throws StringIndexOutOfBoundsException,
						// which this catch does not handle.
						managePhone = ((JSONObject)msg.obj).getString("Mobile").substring(0, 3)+
								"****"+((JSONObject)msg.obj).getString("Mobile").substring(7, ((JSONObject)msg.obj).getString("Mobile").length());
					}
					((TextView)findViewById(R.id.username)).setText(PreferenceManager.getDefaultSharedPreferences(
							getApplicationContext()).getString("username", "")+","+managePhone);
					((TextView)findViewById(R.id.money)).setText("￥"+new DecimalFormat("0.00").format(((JSONObject)msg.obj).getDouble("AdvancePayment")));
					// For a JSON null, getString returns the text "null", so that text marks a
					// missing photo and the image view keeps what it already shows.
					if(!((JSONObject)msg.obj).getString("Photo").equals("null"))
						ImageLoader.getInstance().displayImage(((JSONObject)msg.obj).getString("Photo"), userhead, options);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case 2:
				// Each order badge is hidden at 0, shows the count from 1 to 99 and shows "99+"
				// above that. A negative count leaves the badge as it was.
				if(httpget.Num1>0){
					((TextView)findViewById(R.id.num1)).setVisibility(View.VISIBLE);
					if(httpget.Num1>99){
						((TextView)findViewById(R.id.num1)).setText("99+");
					}else{
						((TextView)findViewById(R.id.num1)).setText(httpget.Num1+"");
					}
				}else if(httpget.Num1==0){
					((TextView)findViewById(R.id.num1)).setVisibility(View.GONE);
				}
				if(httpget.Num2>0){
					((TextView)findViewById(R.id.num2)).setVisibility(View.VISIBLE);
					if(httpget.Num2>99){
						((TextView)findViewById(R.id.num2)).setText("99+");
					}else{
						((TextView)findViewById(R.id.num2)).setText(httpget.Num2+"");
					}
				}else if(httpget.Num2==0){
					((TextView)findViewById(R.id.num2)).setVisibility(View.GONE);
				}
				if(httpget.Num3>0){
					((TextView)findViewById(R.id.num3)).setVisibility(View.VISIBLE);
					if(httpget.Num3>99){
						((TextView)findViewById(R.id.num3)).setText("99+");
					}else{
						((TextView)findViewById(R.id.num3)).setText(httpget.Num3+"");
					}
				}else if(httpget.Num3==0){
					((TextView)findViewById(R.id.num3)).setVisibility(View.GONE);
				}
				break;

			case 3:
				// Same badge rule for the combined message count, e.g. 3 + 120 shows "99+".
				if(messageCount==0){
					((TextView)findViewById(R.id.circle)).setVisibility(View.GONE);
				}else{
					((TextView)findViewById(R.id.circle)).setVisibility(View.VISIBLE);
					if(messageCount>99){
						((TextView)findViewById(R.id.circle)).setText("99+");
					}else{
						((TextView)findViewById(R.id.circle)).setText(messageCount+"");
					}
				}
				scrollView.onRefreshComplete();
				break;
			case 4:
				//获取账户余额信息
				dialog.dismiss();
				// Expects msg.obj to be the "Data" array of the coin log. The first entry's
				// LastOperateCoin is shown as the balance, and an empty list shows ￥0.
				JSONArray countList = (JSONArray)msg.obj;
				try {
					if(countList.length()>0){
						int CurrentCoin = countList.getJSONObject(0).getInt("LastOperateCoin");
						tv_person_cash.setText("￥"+CurrentCoin);
					}else{
						tv_person_cash.setText("￥0");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			// Failure path: closes the progress dialog and shows a zero balance.
			case 5:
				dialog.dismiss();
				tv_person_cash.setText("￥0.0");
				Toast.makeText(MallActivity.this, "加载失败", Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
		
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mall);
		
		userhead = (ImageView)findViewById(R.id.userhead);
		// The same placeholder is used while loading, for an empty URI and on failure. RGB_565
		// uses 2 bytes per pixel instead of 4 and has no alpha, so a 200x200 avatar takes 80 000
		// bytes.
		options = new DisplayImageOptions.Builder().imageScaleType(ImageScaleType.EXACTLY).showImageOnLoading(R.drawable.pic1) 
				.showImageForEmptyUri(R.drawable.pic1).showImageOnFail(R.drawable.pic1).cacheInMemory(true).cacheOnDisc(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();
	}
	@Override
	protected void onResume() {
		//判断手机网络状态
		getNetwork();
		// Must run before the loaders, because the handler and the callbacks use scrollView and
		// tv_person_cash, which it assigns. Everything reloads on each resume, so returning from
		// another screen shows fresh data.
		initLayout();
		getInfo();
		
		getCountInfo();//获取账户余额
		getCashList();//获取红包信息
		
		//获取消息等信息
		getMessage();
		super.onResume();
	}
	
	//获取个人账户余额
	private void getCountInfo(){
		// Each request's callbacks dismiss its own progress dialog, even when a later resume has
		// put a newer one in the dialog field.
		final Dialog dialog = this.dialog = new Dialog(this,R.style.dialog);
		dialog.setContentView(R.layout.progress);
		dialog.show();
		HttpUtils httpUtils = new HttpUtils();
		String name = PreferenceManager.getDefaultSharedPreferences(
				getApplicationContext()).getString("name", "");
		// Only the newest of five log entries is read, and its LastOperateCoin is treated as the
		// current balance.
		String url = HttpConn.RootWeb+"/api/GetCoinModifyLog/"+URLEncoder.encode(name)+"?pageIndex=1&pageCount=5&Type=0&OperateType=-1";
		httpUtils.send(HttpMethod.GET, url, new RequestCallBack<String>() {
			@Override
			public void onFailure(HttpException arg0, String arg1) {
				dialog.dismiss();
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				dialog.dismiss();
				String result = responseInfo.result;
				try {
					JSONObject jsonObject = new JSONObject(result);
					JSONArray countList = jsonObject.getJSONArray("Data");
					if(countList.length()>0){
						int CurrentCoin = countList.getJSONObject(0).getInt("LastOperateCoin");
						tv_person_cash.setText("￥"+CurrentCoin);
					}else{
						tv_person_cash.setText("￥0");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	//获取红包信息
	private void getCashList(){
		HttpUtils httpUtils = new HttpUtils();
		String name = PreferenceManager.getDefaultSharedPreferences(
				getApplicationContext()).getString("name", "");
		// The name is escaped with the platform default charset before it goes into the path.
		String url = HttpConn.RootWeb+"/api/GetCurrentSilver/"+URLEncoder.encode(name);
		httpUtils.send(HttpMethod.GET, url, new RequestCallBack<String>() {
			@Override
			public void onFailure(HttpException arg0, String arg1) {
				Toast.makeText(MallActivity.this, "获取数据失败", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				String result = responseInfo.result;
				try {
					JSONObject jsonObject = new JSONObject(result);
					// The server reports success with the string "200" in "return". Any other
					// value shows a toast and leaves the old amount.
					if("200".equals(jsonObject.getString("return"))){
						int CurrentCash = jsonObject.getInt("CurrentSilver");
						((TextView)findViewById(R.id.tv_cash)).setText("￥"+CurrentCash);
					}else{
						Toast.makeText(MallActivity.this, "数据加载失败", Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * A null active network means no connection at all, and a dialog offers retry or system
	 * settings. A network that exists but is not connected only gets a toast.
	 */
	private void getNetwork(){
		ConnectivityManager mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE); 
	       NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo(); 
	       if (mNetworkInfo != null) { 
	          if(!mNetworkInfo.isConnected()){
	        	  Toast.makeText(getApplicationContext(), "网络不通", Toast.LENGTH_SHORT).show();
	          }
	       }else{
	    	  final Dialog dialog = new Dialog(this,R.style.dialog);
	   		  dialog.setContentView(R.layout.dialog_internet);
	   		  dialog.getWindow().setGravity(Gravity.CENTER);
	   		  ((Button)dialog.findViewById(R.id.ok)).setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					dialog.dismiss();
					// Retry calls onResume directly, so every loader fires again, including
					// another network check.
					onResume();
				}
			  });
	   		 ((Button)dialog.findViewById(R.id.no)).setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						dialog.dismiss();
						//打开系统设置
						Intent intent = new Intent(Settings.ACTION_SETTINGS);
						startActivity(intent);
					}
			  });
	   		  dialog.show();
	       }
	}

	/**
	 * Called on every resume, so views are looked up again and each setOnClickListener replaces
	 * the previous listener rather than adding one.
	 */
	public void initLayout(){
		tv_person_cash = (TextView)findViewById(R.id.person_cash);
		scrollView = (PullToRefreshScrollView)findViewById(R.id.scrollView);
		// A pull reloads account info, order counts and messages, but not the balance or the red
		// packet amount.
		scrollView.setOnRefreshListener(new OnRefreshListener<ScrollView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
				getInfo();
				getMessage();
			}		
		});
		
		((LinearLayout)findViewById(R.id.set)).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				startActivity(new Intent(getApplicationContext(), Setting.class));
			}
		});
		((ImageButton)findViewById(R.id.imagebutton1)).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(getApplicationContext(),MainActivity.class));
    			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			}
		});
		//个人账户
		((RelativeLayout)findViewById(R.id.personal_account)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MallActivity.this,PersonalAccountActivity.class));
			}
		});
		//优惠券详情
		((RelativeLayout)findViewById(R.id.coupon)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MallActivity.this,CouponDetailActivity.class));
			}
		});
		((ImageButton)findViewById(R.id.imagebutton2)).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(getApplicationContext(),CatalogueActivity.class));
    			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			}
		});
		((ImageButton)findViewById(R.id.imagebutton3)).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(getApplicationContext(),CartActivity2.class));
    			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			}
		});
		((RelativeLayout)findViewById(R.id.relativeLayout1)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				startActivity(new Intent(getApplicationContext(), UserInfo.class));
			}
		});
		((LinearLayout)findViewById(R.id.linearLayout)).getBackground().setAlpha(100);
		((RelativeLayout)findViewById(R.id.linearLayout1)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The "type" extra selects the order list. Types 1, 2 and 3 match the t values
				// counted for the badges in getInfo, and 0 lists all orders.
				Intent intent = new Intent(getApplicationContext(), OrderAll.class);
				intent.putExtra("type", "1");
				intent.putExtra("title", "待付款");
				startActivityForResult(intent, 0);
			}
		});
		((RelativeLayout)findViewById(R.id.linearLayout2)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(getApplicationContext(), OrderAll.class);
				intent.putExtra("type", "2");
				intent.putExtra("title", "待发货");
				startActivityForResult(intent, 0);
			}
		});
		((RelativeLayout)findViewById(R.id.linearLayout3)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(getApplicationContext(), OrderAll.class);
				intent.putExtra("type", "3");
				intent.putExtra("title", "待收货");
				startActivityForResult(intent, 0);
			}
		});
		((LinearLayout)findViewById(R.id.linearLayout4)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(getApplicationContext(), OrderAll.class);
				intent.putExtra("type", "8");
				intent.putExtra("title", "待评价");
				startActivityForResult(intent, 0);
			}
		});
		((LinearLayout)findViewById(R.id.linearLayout5)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(getApplicationContext(), OrderAll.class);
				intent.putExtra("type", "7");
				intent.putExtra("title", "退款/退货");
				startActivityForResult(intent, 0);
			}
		});
		((RelativeLayout)findViewById(R.id.relativeLayout2)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(getApplicationContext(), OrderAll.class);
				intent.putExtra("type", "0");
				intent.putExtra("title", "全部订单");
				startActivityForResult(intent, 0);
			}
		});
		((RelativeLayout)findViewById(R.id.relativeLayout3)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				startActivity(new Intent(getApplicationContext(), CollectProduct.class));
			}
		});
		((RelativeLayout)findViewById(R.id.relativeLayout4)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				startActivity(new Intent(getApplicationContext(), CollectShop.class));
			}
		});
		((RelativeLayout)findViewById(R.id.relativeLayout5)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				startActivity(new Intent(getApplicationContext(), MyMessage.class));
			}
		});
		((RelativeLayout)findViewById(R.id.relativeLayout6)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				startActivity(new Intent(getApplicationContext(), SafeManager.class));
			}
		});
	}
	/**
	 * Both requests run on one background thread. A JSON error in either response drops the update
	 * and leaves the badge as it was, but still sends message 3.
	 */
	private void getMessage(){
		new Thread(){
			public void run() {
				String name = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("name", "");
		        StringBuffer result = httpget.getArray("/api/membermessage/list/1/"+name);
		        StringBuffer result1 = httpget.getArray("/api/membermessage/tomember/list?pageIndex=1&pageSize=5&ReLoginID="+name);
				try {
					JSONObject jsonObject = new JSONObject(result.toString());
					int number = jsonObject.getInt("noread");
					
					JSONObject jsonObject1 = new JSONObject(result1.toString());
					int number1 = jsonObject1.getInt("Count");
					
					// For example, 3 unread plus 120 sent to the member gives 123.
					messageCount = number+number1;
					
					Message message = Message.obtain();
					message.what = 3;
					handler.sendMessage(message);
					
				} catch (JSONException e) {
					// Message 3 with messageCount unchanged still ends a pull-to-refresh.
					handler.sendEmptyMessage(3);
					e.printStackTrace();
				}
			}
		}.start();
	}
	/**
	 * name is read once on the main thread and shared by both threads. The threads run
	 * independently, so messages 1 and 2 can arrive in either order.
	 */
	public void getInfo(){
		String name = PreferenceManager.getDefaultSharedPreferences(
				getApplicationContext()).getString("name", "");
		new Thread(){
			public void run() {
				StringBuffer result = httpget.getArray("/api/account/"+name);
				try {
					JSONObject jsonObject = new JSONObject(result.toString());
					JSONObject object = jsonObject.getJSONObject("AccoutInfo");
					Message msg = Message.obtain();
					msg.obj = object;
					msg.what = 1;
					handler.sendMessage(msg);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}.start();
		new Thread(){
			public void run() {
		        // Only the Count field of each response is read.
		        StringBuffer result1 = httpget.getArray("/api/order/member/OrderList?pageIndex=0&pageCount=0&memLoginID="+name+"&t=1");
		        StringBuffer result2 = httpget.getArray("/api/order/member/OrderList?pageIndex=0&pageCount=0&memLoginID="+name+"&t=2");
		        StringBuffer result3 = httpget.getArray("/api/order/member/OrderList?pageIndex=0&pageCount=0&memLoginID="+name+"&t=3");
				try {
					JSONObject jsonObject = new JSONObject(result1.toString());
					int number1 = jsonObject.getInt("Count");
				
					JSONObject jsonObject2 = new JSONObject(result2.toString());
					int number2 = jsonObject2.getInt("Count");
					
					JSONObject jsonObject3 = new JSONObject(result3.toString());
					int number3 = jsonObject3.getInt("Count");
						
					// Counts are published through static fields of HttpConn before message 2 is
					// sent, and the handler reads them back through httpget.
					HttpConn.Num1 = number1;
					HttpConn.Num2 = number2;
					HttpConn.Num3 = number3;
					
					Message messageNum = Message.obtain();
					messageNum.what = 2;
					handler.sendMessage(messageNum);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only result code 1 reloads account info and order counts. The request code is not
		// checked.
		if(resultCode == 1){
			getInfo();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	@Override
	public void onBackPressed() {
		// MainActivity is started before this activity finishes, so Back leads there instead of to
		// whatever screen was below.
		startActivity(new Intent(getApplicationContext(),MainActivity.class));
		super.onBackPressed();
	}
}
