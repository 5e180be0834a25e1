/*
 * Runs a buy-now order confirmation screen. A background thread fetches the member's default
 * address, coin balances, pickup areas and shipping fee template, then posts to handler, whose
 * case 1 fills the address views and calls initLayout on the main thread. initLayout computes the
 * discounted goods amount, picks a starting shipping fee and wires the buttons; child screens
 * report back through onActivityResult, which recomputes the discount, limits coin use to the
 * amount and rewrites the total. Submitting fetches an order number, then case 2 runs postData,
 * whose reply arrives as case 3; the total TextView's text is read back as the amount to pay.
 */
package com.belritro.dyh;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belritro.dyh.util.HttpConn;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfirmOrder extends Activity {

	/**
	 * Labels for the member's golden and silver balances (and later the amounts used), the
	 * discount in force and the discounted goods amount.
	 */
	private TextView tv_golden, tv_silver,tv_discount,tv_amout;
	/**
	 * Balances fetched in getData; they are passed to UseCurrentGoldenActivity as the upper limit
	 * the member can spend.
	 */
	private double currentGolden;
	private double currentSilver;
	/**
	 * Parallel lists filled by getData: index i of areaName is shown in the chooser and index i of
	 * areaGuid is sent as ActiveArea; index 0 is the placeholder entry with guid "0".
	 */
	private ArrayList<String> areaName,areaGuid;
	private HttpConn httpget = new HttpConn();
	private Dialog pBar;
	private String name, mobile, address;
	
	/**
	 * Goods price times quantity, before (totalfee1) and after (totalfee) the discount from
	 * initLayout; used only for the first total shown.
	 */
	private float totalfee1 = 0, totalfee = 0;
	/**
	 * Fees for the three shipping methods from the fee template, the fee currently chosen
	 * (postfee) and the discounted goods amount (amout) that later totals start from.
	 */
	private Double Express_fee, Ems_fee, Post_fee,postfee = 0.0, amout;
	/**
	 * 1 once a delivery address is known, 0 otherwise; commit only creates an order when it is
	 * above 0.
	 */
	private int addressList = 0;
	/**
	 * True when all three template fees are zero, meaning free shipping; the shipping chooser is
	 * then disabled.
	 */
	private Boolean baoyou = false;
	private ArrayList<String> DispatchList;
	/**
	 * First three characters of the address code, sent to the fee template so fees match the
	 * region; "001" is used until an address supplies one.
	 */
	private String code = "001",guid;
	
	/**
	 * postOrder blocks a second submit until an order attempt fails; getCode selects a full reload
	 * in getData instead of only the fee lookup; showToast limits the repeat-submit warning to one
	 * display.
	 */
	private Boolean postOrder = true,getCode=true,showToast=true;
	private String OrderNumber,blankPostalcode,productName;
	
	/**
	 * Coin amounts the member chose to spend; reset to zero on every initLayout and limited to the
	 * goods amount in onActivityResult.
	 */
	private double useGolden = 0.00,useSilver = 0.00;
	private double sendGoldenCoin = 0.00,sendSilverCoin = 0.00;
	
	/**
	 * Reused for each child screen launched from initLayout.
	 */
	private Intent intent;
	private Boolean isInvoice = false;
	/**
	 * productDiscount is kept as the text of the discount factor, "1.0" meaning none, and is sent
	 * as ProductDiscount.
	 */
	private String invoice_title,invoice_detail,productDiscount="1.0";
	
	 /**
	  * Runs on the main thread, so the worker threads in getData, commit and postData report
	  * through these message codes instead of touching most views themselves.
	  */
	 private Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					// When getCode is false the address views were already filled from the
					// DeliveryAddress result, so only the layout is rebuilt.
					if(getCode){
						((TextView) findViewById(R.id.textView1)).setText("收货人 :"+ name);
						((TextView) findViewById(R.id.textView2)).setText(mobile);
						((TextView) findViewById(R.id.textView3)).setText("收货地址 :"+ address);
						((TextView) findViewById(R.id.blank)).setText(blankPostalcode);
					}
					initLayout();
					break;
				case 2:
					postData();
					break;
				case 3:
						// The server's "return" value; "201" means the order was created, and the
						// empty string sent on a parse error falls into the failure branch.
						if(msg.obj.equals("201")){
							Intent intent = new Intent(ConfirmOrder.this,modePayment.class);
							intent.putExtra("OrderNumber", OrderNumber);
							intent.putExtra("productName", productName);
							// substring(1) drops the leading currency sign so only the number,
							// such as "27.00", is passed on.
							intent.putExtra("payNumber", ((TextView)findViewById(R.id.total)).getText().toString().substring(1));
							startActivity(intent);
						}else{
							Toast.makeText(getApplicationContext(), "下单失败",
									Toast.LENGTH_SHORT).show();
							// Re-enables the submit button so the member can try again.
							postOrder = true;
						}
					break;
				case 4:
					// 设置运费
					if(!("" + Post_fee).equals("0.0")){
						postfee = Post_fee;
						((TextView)findViewById(R.id.text1)).setText("平邮￥"+Post_fee.toString());
						((TextView)findViewById(R.id.DispatchPrice)).setText("运费￥"+Post_fee.toString());
						((TextView)findViewById(R.id.total)).setText("￥"+new DecimalFormat("0.00").format(totalfee + Post_fee.doubleValue()));
					}
					else if(!("" + Ems_fee).equals("0.0")){
						postfee = Ems_fee;
						((TextView)findViewById(R.id.text1)).setText("EMS￥"+Ems_fee.toString());
						((TextView)findViewById(R.id.DispatchPrice)).setText("运费￥"+Ems_fee.toString());
						((TextView)findViewById(R.id.total)).setText("￥"+new DecimalFormat("0.00").format(totalfee + Ems_fee.doubleValue()));
					}
					else if(!("" + Express_fee).equals("0.0")){
						postfee = Express_fee;
						((TextView)findViewById(R.id.text1)).setText("快递￥"+ Express_fee.toString());
						((TextView)findViewById(R.id.DispatchPrice)).setText("运费￥"+Express_fee.toString());
						((TextView)findViewById(R.id.total)).setText("￥"+new DecimalFormat("0.00").format(totalfee + Express_fee.doubleValue()));
					}
					break;
				case 5:
					// Closes the progress dialog shown in onCreate, since initLayout, which
					// normally dismisses it, is not reached.
					pBar.dismiss();
					Toast.makeText(getApplicationContext(), "数据获取失败", Toast.LENGTH_SHORT).show();
					break;
				}
				super.handleMessage(msg);
			}
		};
	 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.confirm_order);
		
		tv_golden = (TextView) findViewById(R.id.currentGolden);
		tv_silver = (TextView) findViewById(R.id.currentSilver);
		tv_discount = (TextView) findViewById(R.id.discount);
		tv_amout = (TextView) findViewById(R.id.amout);

		// Progress dialog stays up until initLayout or a load error dismisses it.
		pBar = new Dialog(this, R.style.dialog);
		pBar.setContentView(R.layout.progress);
		pBar.show();

		getData();
	}
	 
	 /**
	  * Loads screen data off the main thread and ends by sending message 1, or 5 on a JSON error.
	  * With getCode true it also reloads address, balances and areas; with getCode false only the
	  * fee template is fetched for the current code.
	  */
	 public void getData(){
		 new Thread() {
				public void run() {
					try {			
						// Each request below is keyed by the login name stored in default shared
						// preferences.
						if(getCode){
							StringBuffer addressResult = httpget
									.getArray("/api/getmemberaddressisdefault/?MemLoginID="
											+ PreferenceManager
													.getDefaultSharedPreferences(
															getApplicationContext()).getString(
															"name", ""));
							StringBuffer goldenResult = httpget.getArray("/api/GetCurrentGolden/"
									+ PreferenceManager
											.getDefaultSharedPreferences(
													getApplicationContext())
											.getString("name", ""));
							StringBuffer silverResult = httpget.getArray("/api/GetCurrentSilver/"
									+ PreferenceManager
											.getDefaultSharedPreferences(
													getApplicationContext())
											.getString("name", ""));	
							// Only the first page of five pickup areas is requested.
							StringBuffer areaResult = httpget.getArray("/api/GetSinceTheLift/?pageIndex=1&pageCount=5");
							
						currentGolden = new JSONObject(goldenResult.toString()).getDouble("CurrentGolden");
						currentSilver = new JSONObject(silverResult.toString()).getDouble("CurrentSilver");
						JSONArray datalist2 = new JSONObject(areaResult.toString()).getJSONArray("Data");
							areaName = new ArrayList<String>();
							areaGuid = new ArrayList<String>();
							// Placeholder entry; postData compares the chosen area text with it to
							// decide which silver rate applies.
							areaName.add("请选择");
							areaGuid.add("0");
							for(int i =0;i<datalist2.length();i++){
								areaName.add(datalist2.getJSONObject(i).getString("Name"));
								areaGuid.add(datalist2.getJSONObject(i).getString("Guid"));
							}
						
						// A "return" of 1 means a default address exists; otherwise placeholder
						// prompts are shown and addressList stays 0, so commit opens the address
						// screen.
						if (new JSONObject(addressResult.toString()).getInt("return") ==1 ) {
							JSONObject datalist = new JSONObject(addressResult.toString())
									.getJSONObject("Data");
							// Commas are removed from the recipient name.
							name = datalist.getString("NAME").replace(",", "");
							mobile = datalist.getString("Mobile");
							address = datalist.getString("Area");
							if(!"".equals(datalist.getString("Postalcode")) && datalist.getString("Postalcode")!=null){
								blankPostalcode = datalist.getString("Postalcode");
							}else{
								blankPostalcode = "";
							}
							
							if(TextUtils.isEmpty(datalist.getString("AddressCode"))){
							}else{
								// Only the first three characters are kept, so the code must have
								// at least three; an empty AddressCode leaves the previous code in
								// place.
								code = datalist.getString("AddressCode").substring(0, 3);
							}
							
							addressList = 1;
						} else {
							name = "填写收货人";
							mobile = "填写电话";
							address = "填写收货地址";
							addressList = 0;
						}
						}

						// Fee template request built from the product guid and quantity extras,
						// joined by a comma, plus the region code.
						StringBuffer array = httpget
								.getArray("/api/Appshopfeetemplate.ashx?productguid="
										+ getIntent()
												.getStringExtra("guid")
										+ ","
										+ getIntent()
												.getStringExtra("num")
										+ "&code="
										+ code);
						Express_fee = new JSONObject(
								array.toString()).getJSONObject("WL")
								.getDouble("Express");
						Ems_fee = new JSONObject(array.toString())
								.getJSONObject("WL").getDouble("Ems");
						Post_fee = new JSONObject(array.toString())
								.getJSONObject("WL").getDouble("Surface");
						// Free shipping only when every fee is exactly zero; one non-zero fee
						// makes handler case 4 choose a method.
						if (Express_fee == 0.0 && Ems_fee == 0.0
								&& Post_fee == 0.0) {
							baoyou = true;
						} else {
							baoyou = false;
						}
						

						Message msg = Message.obtain();
						msg.what = 1;
						handler.sendMessage(msg);

					} catch (JSONException e) {
						handler.sendEmptyMessage(5);
						e.printStackTrace();
					}

				}

			}.start();
	 }
	 
	/**
	 * Called from handler case 1, so it runs again after each getData, rebinding every listener
	 * and clearing coin use. Computes the discounted amount and first total, then either shows
	 * free shipping or defers the fee choice to case 4.
	 */
	public void initLayout() {
		 
		((LinearLayout) findViewById(R.id.back)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Result code 3 with the launching intent tells the caller the screen was left
				// without ordering; onBackPressed does the same.
				ConfirmOrder.this.setResult(3,getIntent());
				finish();
			}
		});

		 findViewById(R.id.more).setOnClickListener(new OnClickListener() {

				public void onClick(View arg0) {
					View popupWindow_view = LayoutInflater.from(
							getApplicationContext()).inflate(R.layout.window_short,
							null);

					PopupWindow popupWindow = new PopupWindow(popupWindow_view,
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					// A background is set so the focusable popup can be dismissed by touches
					// outside it.
					popupWindow.setBackgroundDrawable(new BitmapDrawable());
					popupWindow.setFocusable(true);
					Rect frame = new Rect();
					getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
					float density = getResources().getDisplayMetrics().density;
					// Top offset below the title bar: 50 density units minus 5 pixels, for example
					// 95 pixels at density 2.
					int titleBarHeight = (int) (50 * density - 5);
					int screenWidth = getWindowManager().getDefaultDisplay()
							.getWidth();
					// Measuring with unspecified specs gives the inner layout a width before it is
					// shown, so the popup can be centred: (screenWidth - popupWidth) / 2.
					popupWindow_view.measure(0, 0);
					int popupWidth = ((LinearLayout) popupWindow_view
							.findViewById(R.id.linearLayout)).getMeasuredWidth();
					popupWindow.showAtLocation((View) ConfirmOrder.this
							.findViewById(R.id.confirm_order), Gravity.TOP,
							(screenWidth - popupWidth) / 2, frame.top + titleBarHeight);

					( (LinearLayout) popupWindow_view
							.findViewById(R.id.menu1))
							.setOnClickListener(new OnClickListener() {

								public void onClick(View arg0) {
									startActivity(new Intent(
											getApplicationContext(),
											MainActivity.class));
									// Each menu entry finishes this screen after starting its
									// target, so the order in progress is dropped.
									finish();
								}
							});
					( (LinearLayout) popupWindow_view.findViewById(R.id.menu2))
							.setOnClickListener(new OnClickListener() {

								public void onClick(View arg0) {
									// Mall and cart need a login; otherwise UserLogin is opened
									// with an extra ("mall" or "cart") naming the intended
									// destination.
									boolean isLogin = PreferenceManager
											.getDefaultSharedPreferences(
													getApplicationContext())
											.getBoolean("islogin", false);
									Intent intent = null;
									if (isLogin) {
										intent = new Intent(
												getApplicationContext(),
												MallActivity.class);
										startActivity(intent);
									} else {
										intent = new Intent(
												getApplicationContext(),
												UserLogin.class);
										intent.putExtra("mall", "");
										startActivity(intent);
									}
									finish();
								}
							});
					( (LinearLayout) popupWindow_view
							.findViewById(R.id.menu3))
							.setOnClickListener(new OnClickListener() {

								public void onClick(View arg0) {
									boolean isLogin = PreferenceManager
											.getDefaultSharedPreferences(
													getApplicationContext())
											.getBoolean("islogin", false);
									Intent intent = null;
									if (isLogin) {
										intent = new Intent(
												getApplicationContext(),
												CartActivity2.class);
										startActivity(intent);
									} else {
										intent = new Intent(
												getApplicationContext(),
												UserLogin.class);
										intent.putExtra("cart", "");
										startActivity(intent);
									}
									finish();
								}
							});

					( (LinearLayout) popupWindow_view
							.findViewById(R.id.menu4))
							.setOnClickListener(new OnClickListener() {

								public void onClick(View arg0) {
									startActivity(new Intent(
											getApplicationContext(),
											SearchActivity.class));
									finish();
								}
							});

				}
			});
	    
	    // Coin use is cleared because balances may have been reloaded; later totals start from
	    // zero coins.
	    useGolden = 0.00;
	    useSilver = 0.00;
	    tv_golden.setText("可用金额￥"+new DecimalFormat("0.00").format(currentGolden));
	    tv_silver.setText("可用现金券￥"+ new DecimalFormat("0.00").format(currentSilver));
	    
	    findViewById(R.id.relativeLayout6).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				intent = new Intent(getApplicationContext(),UseCurrentGoldenActivity.class);
				intent.putExtra("type", "golden");
				intent.putExtra("golden", currentGolden);
				// Request code 0 is shared with the address screen; onActivityResult tells them
				// apart by result code, 0 for coin use and 1 for an address.
				startActivityForResult(intent, 0);
			}
		});
	    findViewById(R.id.relativeLayout7).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				intent = new Intent(getApplicationContext(),UseCurrentGoldenActivity.class);
				intent.putExtra("type", "silver");
				intent.putExtra("silver", currentSilver);
				startActivityForResult(intent, 1);
			}
		});
	    findViewById(R.id.relativeLayout8).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				intent = new Intent(getApplicationContext(),InvoiceActivity.class);	  
				intent.putExtra("isInvoice", isInvoice);
				if(isInvoice){
					intent.putExtra("title", invoice_title);
					intent.putExtra("detail", invoice_detail);
				}
				startActivityForResult(intent, 2);
			}
		});
	    findViewById(R.id.relativeLayout9).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				chooseArea();
			}
		});
	    
	    
	    // An IsSendGolden of 0 sets the IsSendSilver label to the "no" text; a missing extra reads
	    // as -1 and leaves it unchanged.
	    if(getIntent().getIntExtra("IsSendGolden", -1)==0){
	    	((TextView)findViewById(R.id.IsSendSilver)).setText("否");
	    }
	    // When silver is not given by area, the area chooser row is hidden, so the area text stays
	    // at its layout value.
	    if(getIntent().getIntExtra("IsSendSilverArea", -1)==0){
	    	((TextView)findViewById(R.id.IsSendSilverArea)).setText("否");
	    	findViewById(R.id.relativeLayout9).setVisibility(View.GONE);
	    }
	    	    
	    double orderDiscount=1.00;
	    
	    // The ProductDiscount2 factor applies only when both coin rewards are off; otherwise the
	    // discount is 1 and shown as none.
	    if(getIntent().getIntExtra("IsSendGolden", -1)==0 && getIntent().getIntExtra("IsSendSilver", -1)==0){
	    	 tv_discount.setText(getIntent().getDoubleExtra("ProductDiscount2", 1.00)+"");
	    	 orderDiscount  = getIntent().getDoubleExtra("ProductDiscount2", 1.00);
	    	 productDiscount = orderDiscount + "";
	    }else{
	    	tv_discount.setText("无折扣");
	    	productDiscount = "1.0";
	    }
	    
	    if(baoyou){
	    	((TextView)findViewById(R.id.DispatchPrice)).setText("运费￥ 0.00");
	    }

	    // Discounted goods amount, for example price "10.00", num "3" and factor 0.9 give 27.0;
	    // the extras must parse as numbers.
	    amout = Double.parseDouble(getIntent().getStringExtra("price"))* Double.parseDouble(getIntent().getStringExtra("num"));
	    
	    amout = amout * orderDiscount;
	    
	    tv_amout.setText("￥ "+amout);
	    
		// 收货人地址
		RelativeLayout relativeLayout1 = (RelativeLayout) findViewById(R.id.relativeLayout1);
		relativeLayout1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				startActivityForResult(new Intent(getApplicationContext(),
						DeliveryAddress.class),0);
			}
		});

		// Data is on screen, so the progress dialog from onCreate is closed here.
		pBar.dismiss();
		boolean isdown_img = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext()).getBoolean(
						"isdown_img", false);
		if (!isdown_img) {
			// The product image is taken from the "bmp" extra unless the isdown_img preference is
			// set, in which case a stock drawable is used.
			Bitmap bmp = getIntent().getExtras().getParcelable(
					"bmp");
			((ImageView) ConfirmOrder.this.findViewById(R.id.imageView2))
					.setImageBitmap(bmp);
		} else {
			((ImageView) findViewById(R.id.imageView2)).setImageResource(R.drawable.product_details_bg);
		}

		((TextView) findViewById(R.id.textview_shopid)).setText(getIntent().getStringExtra("shopname"));
		((TextView) findViewById(R.id.textView4)).setText(getIntent().getStringExtra("name"));
		((TextView) findViewById(R.id.textView5)).setText(getIntent().getStringExtra("price"));
		((TextView) findViewById(R.id.textView6)).setText(getIntent().getStringExtra("num"));
		((TextView) findViewById(R.id.textView7)).setText(getIntent().getStringExtra("specname"));

		// Price and count are read back from the views just filled from the same extras, giving
		// the float totalfee used for the first total.
		Float price = Float.parseFloat(((TextView) findViewById(R.id.textView5)).getText().toString());
		Float count = Float.parseFloat(((TextView) findViewById(R.id.textView6)).getText().toString());

		totalfee1 = price * count;
		totalfee = (float) (totalfee1*orderDiscount);
		if (baoyou) {
			((TextView) findViewById(R.id.text1)).setText("包邮");
			postfee = 0.0;
			((ImageView) findViewById(R.id.text11)).setVisibility(View.INVISIBLE);
			((TextView) findViewById(R.id.total)).setText("￥" + new DecimalFormat(
									"0.00").format(totalfee));
		} else {
			// The fee choice and total are set through handler case 4 instead of directly here.
			Message msg = Message.obtain();
			msg.what = 4;
			handler.sendMessage(msg);
		}
		// 选择邮费
		RelativeLayout relativeLayout3 = (RelativeLayout) findViewById(R.id.relativeLayout3);
		relativeLayout3.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!baoyou) {
					DispatchList = new ArrayList<String>();
					// Builds one entry per method in the order surface, express, EMS; a fee that
					// formats as 0.00 is listed as free, and dispatch maps the chosen text back to
					// a fee by its prefix.
					if (new DecimalFormat("0.00").format(Post_fee).equals("0.00")) {
						
						DispatchList.add("平邮 包邮");
					} else {
						DispatchList.add("平邮￥" + new DecimalFormat("0.00").format(Post_fee));
					}
					if (new DecimalFormat("0.00").format(Express_fee).equals(
							"0.00")) {
						
						DispatchList.add("快递 包邮");
					} else {
						DispatchList.add("快递￥ " + new DecimalFormat("0.00").format(Express_fee));
					}
					if (new DecimalFormat("0.00").format(Ems_fee).equals("0.00")) {
						
						DispatchList.add("EMS 包邮");
					} else {
						DispatchList.add("EMS￥" + new DecimalFormat("0.00").format(Ems_fee));
					}

					dispatch();
				}
			}
		});

		Button commit = (Button) findViewById(R.id.commit);
		commit.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// postOrder is cleared before the thread starts so a second tap cannot create a
				// second order; it is reset only by handler case 3 on failure.
				if(postOrder){
					if(addressList>0){
						postOrder = false;
						// 提交订单
						new Thread() {
							public void run() {
								// An order number is obtained first, and postData, started by
								// message 2, sends it with the order.
								StringBuffer orderNoResult = httpget.getArray("/api/getorderno");
								JSONObject json;
								try {
									json = new JSONObject(orderNoResult.toString());
									OrderNumber = json.getString("OrderNumber");
									Message msg = Message.obtain();
									msg.what = 2;
									handler.sendMessage(msg);
								} catch (JSONException e) {
									// A parse error is reported as an empty return code, which
									// handler case 3 treats as a failed order.
									handler.obtainMessage(3, "").sendToTarget();
									e.printStackTrace();
								} 
							}
						}.start();
					}else{
						startActivityForResult(new Intent(getApplicationContext(),DeliveryAddress.class), 0);
					}
				}else{
					// A repeat tap shows its warning once; showToast is not reset afterwards.
					if(showToast){
						Toast.makeText(getApplicationContext(), "请勿重复提交",Toast.LENGTH_SHORT).show();
						showToast = false;
					}
				}	
			}
		});
	}
	 
	 
		/**
		 * Shows the pickup areas in a list dialog; the tapped index picks both the name shown in
		 * the area view and the guid kept for ActiveArea.
		 */
		protected void chooseArea() {
			final Dialog dialog = new Dialog(this,R.style.MyDialog);
			View view = LayoutInflater.from(getBaseContext()).inflate(R.layout.dialog,null);
			ListView listview = (ListView) view.findViewById(R.id.listview);
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,R.layout.list_item,areaName);
			listview.setAdapter(adapter);
			dialog.setContentView(view);
			dialog.show();

			listview.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View v, int index,
						long arg3) {
					guid = areaGuid.get(index);
					((TextView) ConfirmOrder.this.findViewById(R.id.area)).setText(areaName.get(index));
					dialog.dismiss();
				}
			});
		}

	 
	 /**
	  * Shows DispatchList in a list dialog and sets postfee from the tapped entry's text prefix,
	  * then recomputes the total as amout - useGolden - useSilver + postfee.
	  */
	 public void dispatch() {
			final Dialog dialog = new Dialog(this,R.style.MyDialog);
			View view = LayoutInflater.from(getBaseContext()).inflate(R.layout.dialog,null);
			ListView listview = (ListView) view.findViewById(R.id.listview);
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,R.layout.list_item,DispatchList);
			listview.setAdapter(adapter);
			dialog.setContentView(view);
			dialog.show();

			listview.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> arg0, View view, int arg2,
						long arg3) {
					dialog.dismiss();
					// The chosen text is read from the row's name view, so DispatchList entries
					// must begin with the method names tested below.
					String fee = ((TextView)view.findViewById(R.id.name)).getText().toString();
					 if(fee.startsWith("平邮")){
						 postfee = Post_fee;
					 }
					 if(fee.startsWith("快递")){
						 postfee = Express_fee;
					 }
					 if(fee.startsWith("EMS")){
						 postfee = Ems_fee;
					 }
					 if(fee.startsWith("包邮")){
						 postfee = 0.0;
					 }
					 ((TextView) ConfirmOrder.this.findViewById(R.id.text1)).setText(fee);
					 ((TextView) ConfirmOrder.this.findViewById(R.id.DispatchPrice)).setText("运费￥"+String.valueOf(postfee));
					((TextView) ConfirmOrder.this.findViewById(R.id.total)).setText("￥"+ new DecimalFormat("0.00").format(amout - useGolden - useSilver + postfee));
				}
			});
	 
	 }
	 
	 /**
	  * Builds the order JSON on a worker thread from the views, intent extras and coin fields,
	  * posts it wrapped in a one-element array, and sends the server's return code as message 3; a
	  * JSON error sends an empty code.
	  */
	 public  void postData(){
		 new Thread() {
				public void run() {
					JSONObject Param = new JSONObject();
					// The shipping label is parsed for its fee: the text after the currency sign,
					// such as " 12.50", becomes 12.5, and a label without the sign (free shipping)
					// leaves 0.
					String youfei = ((TextView)findViewById(R.id.text1)).getText().toString();
					Double dispatchPrice = 0.0,shouldPayPrice = 0.0;
					// The payable total is the total view's text without its leading currency
					// sign.
					shouldPayPrice = Double.parseDouble(((TextView)findViewById(R.id.total)).getText().toString().substring(1));
					 try {
							Param.put("Address", ((TextView)findViewById(R.id.textView3)).getText().toString().replace("收货地址", "").replaceAll(" ","").replace("：", "").replace(":", ""));
							Param.put("ClientToSellerMsg", ((EditText)findViewById(R.id.editText)).getText());
							if(youfei.contains("￥")){
								dispatchPrice = Double.parseDouble(youfei.substring(youfei.indexOf("￥")).replace("￥", ""));
							}
							Param.put("DispatchPrice", dispatchPrice+"");
							Param.put("Email", "");
							// SendGoldenCoin and SendSilverCoin are first set from the reward
							// flags and then overwritten below with computed amounts.
							Param.put("SendGoldenCoin", getIntent().getIntExtra("IsSendGolden", 0));
							Param.put("SendSilverCoin", getIntent().getIntExtra("IsSendSilver", 0));
							// With no area chosen, silver earned is (total - shipping) *
							// SendSilverRate, for example (110 - 10) * 0.05 = 5.0; with an area it
							// uses SendSilverAreaRate, or 0 when silver is spent.
							if("请选择".equals(((TextView)findViewById(R.id.area)).getText().toString())){
								Param.put("SendSilverCoin", (shouldPayPrice-dispatchPrice)*getIntent().getDoubleExtra("SendSilverRate", 0.00));
							}else{
								if( ((int)useSilver) >0){
									Param.put("SendSilverCoin",0);
								}else{
									Param.put("SendSilverCoin", (shouldPayPrice-dispatchPrice)*getIntent().getDoubleExtra("SendSilverAreaRate", 0.00));
								}
							}
							// Coin amounts are cast to int, so fractions such as 12.75 are sent as
							// 12.
							Param.put("UseGoldenCoin", (int)useGolden);
							Param.put("UseSilverCoin", (int)useSilver);
							
							// Golden coins are earned only when none are spent, at (total -
							// shipping) * SendGoldenRate.
							if(((int)useGolden)>0){
								Param.put("SendGoldenCoin",0);
							}else{
								Param.put("SendGoldenCoin", (shouldPayPrice-dispatchPrice)*getIntent().getDoubleExtra("SendGoldenRate", 0.00));
							}
							
							Param.put("IsFlagShip", getIntent().getIntExtra("IsIntegralShop", 0));
							Param.put("GoldenPrice", (int)useGolden);
							Param.put("SilverPrice", (int)useSilver);
							Param.put("ActiveArea", guid);
							Param.put("InvoiceTitle", invoice_title);
							Param.put("InvoiceContent", invoice_detail);
							Param.put("ProductDiscount", productDiscount);
							Param.put("MemLoginID", PreferenceManager
											.getDefaultSharedPreferences(
													getApplicationContext()).getString("username", "").toLowerCase());
							Param.put("Mobile", ((TextView)findViewById(R.id.textView2)).getText());
							// The label prefix, spaces and both full-width and ASCII colons are
							// removed so only the recipient name is sent; the address at Param
							// "Address" is cleaned the same way.
							Param.put("Name", ((TextView)findViewById(R.id.textView1)).getText().toString().replace("收货人", "").replaceAll(" ","").replace("：", "").replace(":", ""));
							Param.put("OrderNumber", OrderNumber);
							Param.put("OutOfStockOperate", "");
							Param.put("PostType", "2");
							Param.put("JoinActiveType", 0);
							Param.put("Postalcode", ((TextView)findViewById(R.id.blank)).getText());
							Param.put("ProductPrice", getIntent().getStringExtra("price"));
							Param.put("RegionCode", "");
							Param.put("ShouldPayPrice", shouldPayPrice+"");
							Param.put("Tel", "");
							Param.put("OrderPrice", ((TextView)findViewById(R.id.total)).getText().toString().substring(1));
							Param.put("OrderType", getIntent().getStringExtra("OrderType"));
							Param.put("IsBuyNow", 1);
							Param.put("ProductList", new JSONObject(getIntent().getStringExtra("result")).getJSONArray("shoppingCart"));
							
							
							// The order is posted as a form field whose value is a JSON array
							// holding this one object.
							StringBuffer result = httpget.postArray("/api/ordernew/","Data=["+Param.toString()+"]");
							Message msg = Message.obtain();

							// The first cart item's name is kept for the payment screen opened by
							// handler case 3.
							productName = new JSONObject(getIntent().getStringExtra("result")).getJSONArray("shoppingCart").getJSONObject(0).getString("Name");
							msg.obj = new JSONObject(result.toString()).getString("return");
							msg.what = 3;
							handler.sendMessage(msg);
							
							
							
					 } catch(JSONException e){
							handler.obtainMessage(3, "").sendToTarget();
							e.printStackTrace();
					 }
				}
				 
			 }.start();
	 }
	 

	 /**
	  * Result code 0 with data comes from the coin or invoice screens (request codes 0, 1, 2),
	  * code 1 from the address screen, and code 2 asks for a full reload.
	  */
	 @Override
	 protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		 
		 if(resultCode==0 && data!=null){
			 
			 // The goods amount is rebuilt from price and quantity before the discount is chosen
			 // again, so discounts are not applied twice.
			 amout = Double.parseDouble(getIntent().getStringExtra("price"))* Double.parseDouble(getIntent().getStringExtra("num")); 
			 
			 if(data.getStringExtra("goldenResult")!=null){
		    	 useGolden = Double.parseDouble(data.getStringExtra("goldenResult"));
		     }
		     if(data.getStringExtra("silverResult")!=null){
		    	 useSilver = Double.parseDouble(data.getStringExtra("silverResult"));
		     }
		     
		     Double discount1= 0.00;
		     
		     // Spending any coins applies ProductDiscount1; with no coins and both rewards off
		     // ProductDiscount2 applies; otherwise no discount.
		     if(useGolden>0 || useSilver>0){
		    	 productDiscount =  getIntent().getDoubleExtra("ProductDiscount1", 1.00)+"";
		    	 tv_discount.setText(productDiscount+"");
		    	 discount1 = amout *(1-Double.parseDouble(productDiscount));
		    	 tv_amout.setText("￥ "+(Double.parseDouble(productDiscount)*amout));
		    	 amout = amout - discount1;
		     }
		     else if(useGolden==0 && useSilver==0 && getIntent().getIntExtra("IsSendGolden", -1)==0 && getIntent().getIntExtra("IsSendSilver", -1)==0){
		    	 productDiscount =  getIntent().getDoubleExtra("ProductDiscount2", 1.00)+"";
		    	 tv_discount.setText(productDiscount+"");
		    	 discount1 = amout *(1-Double.parseDouble(productDiscount));
		    	 tv_amout.setText("￥ "+(Double.parseDouble(productDiscount)*amout));
		    	 amout = amout - discount1;
		     }
		     else{
		    	 productDiscount = "1.0";
		    	 tv_discount.setText("无折扣");
		    	 discount1 = 0.00;
		    	 tv_amout.setText("￥ "+amout);
		    	 amout = amout - discount1;
		     }
		     
		     // Golden coins were just chosen: if both coins exceed the amount, golden is capped at
		     // the amount and silver gets the rest, for example amount 50, golden 40, silver 20
		     // give golden 40 and silver 10.
		     if(requestCode ==0){
		    	  if(useGolden+useSilver>amout){
		    		  useGolden =  useGolden<amout?useGolden:amout;
		    		  useSilver = amout - useGolden;
		    		  tv_golden.setText("-￥ "+new DecimalFormat("0.00").format(useGolden));
		    		  tv_silver.setText("-￥"+new DecimalFormat("0.00").format(useSilver));
		    	  }else{
		    		  tv_golden.setText("-￥ "+new DecimalFormat("0.00").format(useGolden));
		    	  }
		     }else if(requestCode ==1){
		    	 if(useGolden+useSilver>amout){
		    		 useSilver = useSilver<amout?useSilver:amout;
		    		 useGolden = amout - useSilver ;
		    		 tv_silver.setText("-￥ "+new DecimalFormat("0.00").format(useSilver));
		    		 tv_golden.setText("-￥"+ new DecimalFormat("0.00").format(useGolden));
		    	 }else{
		    		 tv_silver.setText("-￥ "+new DecimalFormat("0.00").format(useSilver));
		    	 }
		     }else if(requestCode ==2){
		    	 // The invoice title and detail are kept only when an invoice is requested, and
		    	 // are passed back when the invoice screen is reopened.
		    	 isInvoice = data.getBooleanExtra("isInvoice", false);
		    	 if(isInvoice){
		    		 invoice_title = data.getStringExtra("title");
		    		 invoice_detail = data.getStringExtra("detail");
		    		 ((TextView) findViewById(R.id.invoice)).setText("使用发票");
		    		 
		    	 }else{
		    		 ((TextView) findViewById(R.id.invoice)).setText("不使用发票");
		    	 }
		     }

		     
				((TextView) findViewById(R.id.total)).setText("￥"
						+ new DecimalFormat("0.00").format(amout - useGolden
								- useSilver + postfee));
		     
		 }
		 
		 // A new address was picked: the views are filled from the result, the region code is
		 // taken from its first three characters, and getData reruns with getCode false so only
		 // the fees are refreshed before initLayout clears coin use.
		 if(resultCode==1){
	    		((TextView) findViewById(R.id.textView1)).setText("收货人："
						+ data.getExtras().getString("name"));
	    		((TextView) findViewById(R.id.textView2)).setText(data.getExtras()
						.getString("mobile"));
	    		((TextView) findViewById(R.id.textView3)).setText("收货地址："
						+ data.getExtras().getString("address"));
	    		code = data.getExtras().getString("addresscode").substring(0, 3);
	    		if(!"".equals(data.getExtras().getString("Postalcode")) && data.getExtras().getString("Postalcode")!=null){
	    			((TextView) findViewById(R.id.blank)).setText(data.getExtras().getString("Postalcode"));
				}else{
					((TextView) findViewById(R.id.blank)).setText("");
				}
	    		getCode=false;
	    		addressList=1;
	    		getData();
	     }
		 
		 // A full reload of address, balances, areas and fees.
		 if(resultCode==2){
			 getCode = true;
			 getData();
		 }
		 
		 super.onActivityResult(requestCode, resultCode, data);
	}
	 
	 @Override
	 public void onBackPressed() {
		 	// Reports result code 3 with the launching intent, as the back row in initLayout does,
		 	// before finishing.
		 	ConfirmOrder.this.setResult(3,getIntent());
		 	finish();
			super.onBackPressed();
   }
}
