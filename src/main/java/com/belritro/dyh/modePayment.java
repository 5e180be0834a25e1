/*
 * Lets the user choose a payment method for one or several orders and carries the payment out. The
 * adapter's constructor fetches the method list on a worker thread into the shared `array`, and
 * message 1 then refreshes the list. A tap branches on the item's PaymentType: Alipay and ABCPay
 * hand off to WebActivity with order and total extras, BankTransfer records the method on the
 * orders and opens PayFinished, and PreDeposits opens a password popup. Balance payment is a chain
 * of Handler messages (4, 8, then 6, 7 or 9, then 3 or 5) in which worker threads make the HTTP
 * calls and post results back, while `toPay` blocks a second submit until a failure path resets
 * it.
 */
package com.belritro.dyh;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.belritro.dyh.util.HttpConn;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class modePayment extends Activity{
	private ListView listview;
	private ImageAdapter adapter;
	private Dialog pBar;  
	/**
	 * One instance is shared by every worker thread below; each call passes an API path.
	 */
	private HttpConn httpget = new HttpConn();						//创建httpget对象，通过它进行网络访问
	private ArrayList<String> shopname=new ArrayList<String>();							//订单的一些信息
	private String namelogin,password;
	/**
	 * payName and payNameGuid are filled by the list click and read later by UpdatePayment and
	 * handler case 3, so a method must be tapped before those run.
	 */
	private String PayPW,payName,payNameGuid,money,OrderNumber,productName,PaymentAmount;	//交易密码，发送名字等
	private String[] paymentName;
	private String[] paymentGuid;															//付款方式
	private ArrayList<Map<String, String>> PaymentList;
	/**
	 * Starts empty, so getCount returns 0 until the fetch thread swaps in the server's list.
	 */
	private JSONArray array = new JSONArray();
	/**
	 * True while no balance payment is in flight; the OK button checks it and each failure path
	 * sets it back to true.
	 */
	private Boolean toPay=true;
	private ArrayList<String> OrderNumberList=new ArrayList<String>();    //商品包裹号列表
	private String TradeID;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.modepayment);
		init();
	}
	private void init() {
		PayPW=PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("PayPW", "");
		namelogin=PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("name", "");
		money=this.getIntent().getStringExtra("payNumber");						//订单的总金额
		OrderNumber=this.getIntent().getStringExtra("OrderNumber");				//获得订单号，一个或多个订单号集合
		productName=this.getIntent().getStringExtra("productName");				//获取商品名称
		// Null versus non-null selects the single-order path (OrderNumber) or the multi-order path
		// (OrderNumberList and TradeID) in the click and balance flows.
		PaymentAmount=this.getIntent().getStringExtra("PaymentAmount");			//获取其他数据，判断商品状态
		OrderNumberList=this.getIntent().getStringArrayListExtra("OrderNumberList");//获取商品订单集合
		shopname=this.getIntent().getStringArrayListExtra("shopname");				//获取商品的名称区分多个商品与一个商品
		TradeID =this.getIntent().getStringExtra("TradeID");						//获取商品集合订单号
		TextView tv = (TextView) findViewById(R.id.textview1);
		tv.setText(money);															//订单的总金额
		LinearLayout buttonBack = (LinearLayout) findViewById(R.id.back);			//返回按钮
		buttonBack.setOnClickListener(new View.OnClickListener(){
			public void onClick(View view) {										//获取点击事件
				// Leaves for the order list with type "1" and closes this screen, just as
				// onBackPressed does.
				Intent intent = new Intent(getApplicationContext(),OrderAll.class);
				intent.putExtra("type", "1");
				intent.putExtra("title", "待付款");
				startActivityForResult(intent, 0);
				finish();
			}
		});
		listview = (ListView) findViewById(R.id.listview);							//ListView列表控制
		adapter = new ImageAdapter(this);
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {Message message;
					// getItemAtPosition returns the adapter's JSONObject for the row; a
					// PaymentType matching none of the four branches does nothing.
					if(((JSONObject)parent.getItemAtPosition(position)).getString("PaymentType").equals("Alipay.aspx")){
						payNameGuid=((JSONObject)parent.getItemAtPosition(position)).getString("Guid");//支付宝
						payName=((JSONObject)parent.getItemAtPosition(position)).getString("NAME");		
						// Order chosen for the web payment: with PaymentAmount null it is
						// OrderNumber; otherwise one shop name sends the first list entry, and
						// e.g. two shop names send TradeID.
						if (PaymentAmount==null) {								//分为购物车中多个商品与单一商品支付
							Intent intent=new Intent(getApplicationContext(), WebActivity.class);
							intent.putExtra("order", OrderNumber);
							intent.putExtra("flush", "flush");					//刷新交易
							intent.putExtra("type", "1");						//支付宝手机支付
							intent.putExtra("total", money);
							startActivity(intent);
						}else{
							Intent intent=new Intent(getApplicationContext(), WebActivity.class);
							if(shopname.size()==1){								//购物车中一个商品
								intent.putExtra("order", OrderNumberList.get(0));
								intent.putExtra("total", money);
								intent.putExtra("flush", "flush");				//刷新交易
								intent.putExtra("type", "1");					//支付宝手机支付
							}else{												//购物车中多个商品
								intent.putExtra("order", TradeID);
								intent.putExtra("flush", "flush");				//刷新交易
								intent.putExtra("type", "1");					//支付宝支付
								intent.putExtra("total", money);
							}
							startActivity(intent);
						}
					}else if(((JSONObject)parent.getItemAtPosition(position)).getString("PaymentType").equals("PreDeposits.aspx")){
						payNameGuid=((JSONObject)parent.getItemAtPosition(position)).getString("Guid");
						payName=((JSONObject)parent.getItemAtPosition(position)).getString("NAME");		//余额支付
						message = Message.obtain();
						message.what = 4;										//调用handler4，弹出支付密码框
						handler.sendMessage(message);							//使用handler
					}else if(((JSONObject)parent.getItemAtPosition(position)).getString("PaymentType").equals("BankTransfer.aspx")){
						payNameGuid=((JSONObject)parent.getItemAtPosition(position)).getString("Guid");		//银行转账
						payName=((JSONObject)parent.getItemAtPosition(position)).getString("NAME");			//银行支付
						// With no single order number, each entry of OrderNumberList gets its own
						// UpdatePayment call with URL-encoded name and login, then message 11
						// opens PayFinished marked "offpay"; otherwise UpdatePayment(2) covers the
						// single order and ends at the same screen.
						if (OrderNumber==null) {								//OrderNumber为点击购物车中出现
							new Thread() {
								public void run() {
									for (int i = 0; i < OrderNumberList.size(); i++) {
										try {
											// The response is not read, so one failed call does
											// not stop the loop.
											httpget.getArray("/api/order/UpdatePayment/"+OrderNumberList.get(i)+"/"+payNameGuid+"/"+URLEncoder.encode(payName, "utf-8")+"/"+URLEncoder.encode(namelogin, "UTF-8"));
										} catch (UnsupportedEncodingException e) {
											e.printStackTrace();
										}
									}
									Message message11 = new Message();
									message11.what = 11;
									handler.sendMessage(message11);
								}
							}.start();
						}else{
							UpdatePayment(2);
						}
					}else if(((JSONObject)parent.getItemAtPosition(position)).getString("PaymentType").equals("ABCPay.aspx")){
						Intent intent=new Intent(getApplicationContext(), WebActivity.class);
						intent.putExtra("order", OrderNumber);
						intent.putExtra("userName", namelogin);
						intent.putExtra("productName", productName);
						intent.putExtra("total", money);
						intent.putExtra("type", "3");
						startActivity(intent);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
	public class ImageAdapter extends BaseAdapter {
		public ImageAdapter(Context ctx) {//  网络访问
			new Thread() {
				public void run() {									//启动线程，用getArray  这个方法接收一个url变量
					try {
						// The reply is a JSON object whose "PaymentList" array becomes the data;
						// on a parse error message 1 is never sent and the list stays empty.
						StringBuffer result = httpget.getArray("/api/payment/");
						array=new JSONObject(result.toString()).getJSONArray("PaymentList");
						Message message1 = Message.obtain();		//PaymentList对应的值，得到全部的支付方式
						message1.what = 1;							//调用handler1
						handler.sendMessage(message1);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}.start();
		}
		public int getCount() {										//对应数据库中的每条记录
			return array.length();
		}
		/**
		 * Returns null when the position cannot be read from the array.
		 */
		public JSONObject getItem(int position) {
			JSONObject object = null;
			try {
				object = array.getJSONObject(position);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return object;
		}
		public long getItemId(int position) {
			return position;
		}
		/**
		 * Only the four known PaymentType values set the row's icon and name.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.pay_item, parent,false);
				holder = new ViewHolder();
				holder.imageview1 = (ImageView) convertView.findViewById(R.id.imageview1);
				holder.textview1 = (TextView) convertView.findViewById(R.id.textview1);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			try {
				if (array.getJSONObject(position).getString("PaymentType").equals("BankTransfer.aspx")) {
					holder.imageview1.setBackgroundResource(R.drawable.linepay);
					holder.textview1.setText(array.getJSONObject(position).getString("NAME"));
				} else if (array.getJSONObject(position).getString("PaymentType").equals("Alipay.aspx")) {
					holder.imageview1.setBackgroundResource(R.drawable.zhifu02);
					holder.textview1.setText(array.getJSONObject(position).getString("NAME"));
				} else if (array.getJSONObject(position).getString("PaymentType").equals("PreDeposits.aspx")) {
					holder.imageview1.setBackgroundResource(R.drawable.zhifu01);
					holder.textview1.setText(array.getJSONObject(position).getString("NAME"));
				}else if (array.getJSONObject(position).getString("PaymentType").equals("ABCPay.aspx")) {
					holder.imageview1.setBackgroundResource(R.drawable.linepay);
					holder.textview1.setText(array.getJSONObject(position).getString("NAME"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return convertView;
		}
	}
	/**
	 * Created on the main thread, so handleMessage runs there and can touch views for the worker
	 * threads that post to it.
	 */
	Handler handler = new Handler() {							//Handler处理类
		public void handleMessage(Message msg) {				//handleMessage() 获取消息，更新界面
			switch (msg.what) {
			case 1:
				adapter.notifyDataSetChanged();					//notifyDataSetChanged()通知数据集改变
				break;
			case 2:
				startActivity(new Intent(getApplicationContext(),PayFinished.class));
				finish();
				break;
			case 3:													//给订单状态赋值
				Message message=new Message();
				// The server's RESULT string counts as success when it is "true" or "1"; anything
				// else, including "", is reported as a failed payment.
				boolean aliPay=msg.obj.equals("true");
				boolean wxPay=msg.obj.equals("1");
				if (aliPay||wxPay) {								//支付成功
					// After a successful payment every order in the list is marked with the chosen
					// method before message 2 opens PayFinished.
					new Thread() {
						public void run() {
							for (int i = 0; i < OrderNumberList.size(); i++) {
								try {
									httpget.getArray("/api/order/UpdatePayment/"+OrderNumberList.get(i)+"/"+payNameGuid+"/"+URLEncoder.encode(payName, "utf-8")+"/"+URLEncoder.encode(namelogin, "UTF-8"));
								} catch (UnsupportedEncodingException e) {
									e.printStackTrace();
								}
							}											//如果支付成功，则需要更新订单的状态
							message.what = 2;
							handler.sendMessage(message);
						}
					}.start();
				}else{
					Toast.makeText(getApplicationContext(), "付款失败", Toast.LENGTH_SHORT).show();
					toPay=true;
				}
				break;
			case 4:
				prePayment();
				break;
			case 5:
				// Result of the single-order balance payment started by case 9.
				if (msg.obj.toString().equals("1")) {			//余额支付的处理
					UpdatePayment(1);
				}else{
					Toast.makeText(getApplicationContext(), "付款失败", Toast.LENGTH_SHORT).show();
					toPay=true;
				}
				break;
			case 6:
				Toast.makeText(getApplicationContext(), "余额不足", Toast.LENGTH_SHORT).show();
				toPay=true;
				break;
			case 7:
				// Pays each listed order in turn and posts message 3 once: after the last order,
				// or at the first non-success. With three orders where the second returns "false",
				// message 3 carries "false" at i=1 and the third is never paid. A null reply or
				// bad JSON posts "" instead.
				new Thread(){
					public void run() {
						for (int i = 0; i < OrderNumberList.size(); i++) {
							StringBuffer payresult=null;
							try {
								payresult = httpget.getArray("/api/order/BuyAdvancePayment/"+URLEncoder.encode(namelogin,"UTF-8")+"?OrderNumber="+OrderNumberList.get(i)+"&PayPwd="+URLEncoder.encode(password,"UTF-8"));																
							} catch (UnsupportedEncodingException e1) {
								e1.printStackTrace();
							}
							if (payresult!=null) {
								try {
									Message message = Message.obtain();
									message.obj=new JSONObject(payresult.toString()).getString("RESULT");
									message.what = 3;
									//最后一单的结果，或前面某一单的失败，就是整笔付款的结果
									if (i==OrderNumberList.size()-1 || !(message.obj.equals("true")||message.obj.equals("1"))) {
										handler.sendMessage(message);
										break;
									}
								} catch (JSONException e) {
									handler.obtainMessage(3, "").sendToTarget();
									e.printStackTrace();
									break;
								}
							}else{
								handler.obtainMessage(3, "").sendToTarget();
								break;
							}
						}
					}
				}.start();
				break;
			case 8:
				// A null result maps to "", which matches neither server code.
				String checkResult = msg.obj==null?"":msg.obj.toString();
				// "200" means the server accepted the password and "404" that it did not.
				if ("200".equals(checkResult)) {
					new Thread(){
						public void run() {
							// Compares the account's AdvancePayment with the total parsed from
							// money; e.g. a balance of 50.0 against "80.00" posts 6. Otherwise
							// PaymentAmount null posts 9 (one order) and non-null posts 7 (the
							// list).
							StringBuffer result=httpget.getArray("/api/account/"+namelogin);
							try {
								Double AdvancePayment=new JSONObject(result.toString()).getJSONObject("AccoutInfo").getDouble("AdvancePayment");
								Double totalPrice=Double.parseDouble(money);
								if (AdvancePayment<totalPrice) {
									Message message = Message.obtain();
									message.what = 6;
									handler.sendMessage(message);
								}else{
									if (PaymentAmount==null) {
										Message message = Message.obtain();
										message.what = 9;
										handler.sendMessage(message);
									}else{
										Message msg=new Message();
										msg.what=7;
										handler.sendMessage(msg);
									}
									
								}
							} catch (JSONException e) {
								handler.obtainMessage(3, "").sendToTarget();
								e.printStackTrace();
							}
						};
					}.start();
				} else if ("404".equals(checkResult)) {
					Toast.makeText(getApplicationContext(), "密码错误", Toast.LENGTH_SHORT).show();
					toPay=true;
				}
				break;
			case 9:
				new Thread(){
					// Stays null if encoding throws, which sends the else branch and posts 5 with
					// "".
					StringBuffer payresult;

					public void run() {try {
						payresult = httpget.getArray("/api/order/BuyAdvancePayment/"+URLEncoder.encode(namelogin,"UTF-8")+"?OrderNumber="+OrderNumber+"&PayPwd="+URLEncoder.encode(password,"UTF-8"));												
					} catch (UnsupportedEncodingException e1) {
						e1.printStackTrace();
					}
						if (payresult!=null) {
							try {
								Message message = Message.obtain();
								message.obj=new JSONObject(payresult.toString()).getString("RESULT");
								message.what = 5;
								handler.sendMessage(message);
							} catch (JSONException e) {
								handler.obtainMessage(5, "").sendToTarget();
								e.printStackTrace();
							}
						}else{
							handler.obtainMessage(5, "").sendToTarget();
						}
					}
				}.start();
				break;
			case 10:
				startActivity(new Intent(getApplicationContext(),PayFinished.class));
				finish();
				break;
			case 11:
				Intent intent = new Intent(getApplicationContext(),PayFinished.class);
				intent.putExtra("offpay", "offpay");							//信键值对进行传值
				startActivity(intent);
				finish();
				break;
			}
		}
	};
	/**
	 * 余额支付时要弹出一个框来填写支付密码
	 */
	public void prePayment(){
		// Popup for the balance payment; focusable so its EditText can take keyboard input.
		final View viewpay=LayoutInflater.from(getApplicationContext()).inflate(R.layout.pre_pay, null);
		final PopupWindow window=new PopupWindow(viewpay,ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		window.setBackgroundDrawable(new BitmapDrawable());
		window.setFocusable(true);
 		window.showAtLocation((View) findViewById(R.id.modepayment), Gravity.CENTER, 0, 0);
 		TextView cancel = (TextView)viewpay.findViewById(R.id.cancel);
 		cancel.setOnClickListener(new View.OnClickListener() {
 			@Override
 			public void onClick(View arg0) {
 				window.dismiss();
 			}
 		});
 		TextView ok = (TextView)viewpay.findViewById(R.id.ok);
 		ok.setOnClickListener(new View.OnClickListener() {
 			@Override
 			public void onClick(View arg0) {
 				// Taps while a payment is in flight are ignored; toPay goes false before the
 				// thread starts.
 				if (toPay) {
 					EditText ed = (EditText)viewpay.findViewById(R.id.edit);
 					password=ed.getText().toString();
 					// An empty locally stored trade password means none is set, so no check is
 					// sent.
 					if (!PayPW.equals("")) {
 						toPay=false;				//支付进行中
 						new Thread() {// 网络访问
 							public void run() {// 启动线程，校验交易密码
 								try {
 									// The reply's "return" field is handed to case 8 as a status
 									// code.
 									StringBuffer resultpanduan = httpget.getArray("/api/checkequalpaypwd/"+"?MemLoginID="+namelogin+"&PayPwd="+PersonalAccountActivity.toUTF8(password));
 									Message msg = Message.obtain();
 									msg.obj=new JSONObject(resultpanduan.toString()).getString("return");
 									msg.what=8;
 									handler.sendMessage(msg);
 								} catch (JSONException e) {
 									// A parse failure is routed as a failed payment, which also
 									// resets toPay.
 									handler.obtainMessage(3, "").sendToTarget();
 									e.printStackTrace();
 								}
 							};
 						}.start();
					}else{
						Toast.makeText(getApplicationContext(), "请设置交易密码", Toast.LENGTH_SHORT).show();
						toPay=true;
					}
 				}
 			}
 		});
	}
	
	/**
	 * Asynchronous GET that records the chosen method on OrderNumber; pay 1 (balance) opens
	 * PayFinished plainly, and any other value adds the "offpay" extra.
	 */
	public void UpdatePayment(final int pay) { 
			HttpUtils httpUtils = new HttpUtils();
			String url = HttpConn.RootWeb+"/api/order/UpdatePayment/"+OrderNumber+"/"+payNameGuid+"/"+payName+"/"+namelogin;
			httpUtils.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>(){
				
				public void onFailure(HttpException exception, String message) {
					Toast.makeText(getApplicationContext(), "付款失败", Toast.LENGTH_SHORT).show();
					toPay=true;
				}
				@Override
				public void onSuccess(ResponseInfo<String> result) {
					if (pay==1) {				//来自余额支付
						startActivity(new Intent(getApplicationContext(),PayFinished.class));
						finish();
					}else{
						Intent intent = new Intent(getApplicationContext(),PayFinished.class);
						intent.putExtra("offpay", "offpay");							//信键值对进行传值
						startActivity(intent);
						finish();
					}
				}
			});
	}
	/**
	 * Caches a row's two child views so recycled rows skip findViewById.
	 */
	static class ViewHolder {
		TextView textview1;
		ImageView imageview1;
	}
	//点击返回按钮的处理
	@Override  
		public void onBackPressed() {
		// Opens the order list like the back button, then the default handling closes this
		// activity.
		Intent intent = new Intent(getApplicationContext(),OrderAll.class);
		intent.putExtra("type", "1");
		intent.putExtra("title", "待付款");
		startActivityForResult(intent, 0);
			super.onBackPressed();  
		}
}
