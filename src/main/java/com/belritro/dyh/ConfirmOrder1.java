/*
 * Confirms a single-product order: it shows the product passed in the launching Intent, loads the
 * member's default delivery address and shipping fees from the server, lets the user pick a
 * dispatch method, and submits the order. Network work runs on background threads, which report to
 * the UI only through the handler using message codes 1 (data loaded), 2 (order number obtained),
 * 3 (order post result), 4 (show a default fee) and 5 (load failed). Submitting takes two requests
 * in order: one fetches an order number, then postData posts the order built from the on-screen
 * label text. A new address from DeliveryAddress comes back through onActivityResult, which reruns
 * getData so the fees are fetched again for the new region code.
 */
package com.belritro.dyh;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 确认订单
 */
public class ConfirmOrder1 extends Activity{
	private HttpConn httpget = new HttpConn();
	private String name;
	private String mobile;
	private String address;
	private Dialog pBar;
	/**
	 * Product subtotal, price times quantity, computed in initLayout; shipping fees are added to
	 * it only when the total label is written.
	 */
	private float totalfee = 0f;
	private JSONObject object;
	/**
	 * The three fees come from the "WL" object of the fee-template response and stay null until
	 * the first fee request succeeds.
	 */
	private Double Post_fee;
	private Double Express_fee;
	private Double Ems_fee;
	/**
	 * Fee of the method last picked in the dispatch dialog; 0.0 until the user picks one.
	 */
	private Double postfee=0.0;
	private ArrayList<String> DispatchList;
	/**
	 * 1 once a delivery address is known, either loaded as the default or picked by the user,
	 * otherwise 0; commit only places an order when it is above 0.
	 */
	private int addressList = 0;
	/**
	 * True when all three fees are zero; the total then has no shipping and the dispatch picker
	 * does nothing.
	 */
	private Boolean baoyou = false;
	/**
	 * First three characters of the address code, sent as the fee request's region; "001" is used
	 * until an address supplies one.
	 */
	private String code = "001";
	private String blankPostalcode;
	private String OrderNumber;
	/**
	 * Blocks duplicate submits: cleared when commit starts an order and set back only when the
	 * order result is a failure.
	 */
	private Boolean postOrder = true;
	/**
	 * When true, getData fetches the default address; it is set false after the user picks an
	 * address so the fetch does not overwrite the pick.
	 */
	private Boolean getCode = true;
	/**
	 * Lets the duplicate-submit toast appear only once per activity instance.
	 */
	private Boolean showToast =true;
	private String productName;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.confirm_order1);
		// The progress dialog stays up until initLayout or failure message 5 dismisses it.
		pBar = new Dialog(this, R.style.dialog);   
		pBar.setContentView(R.layout.progress);
		pBar.show();
		getData();
	}
	/**
	 * Created during activity construction on the main thread, so its messages run on the UI
	 * thread; the worker threads post here instead of touching views.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) 
            {
               
            case 1:
            	// Address labels are refreshed only when getData fetched the default address;
            	// after a manual pick onActivityResult has already filled them.
            	if(getCode){
            		((TextView) findViewById(R.id.textView1)).setText("收货人 :"+name);
    				((TextView) findViewById(R.id.textView2)).setText(mobile);
    				((TextView) findViewById(R.id.textView3)).setText("收货地址 :"+address);
    				((TextView) findViewById(R.id.blank)).setText(blankPostalcode);
            	}
            	// Runs on every successful load, so after an address change the listeners are set
            	// again and the subtotal and fee display are recomputed.
            	initLayout();
            break;
            
            case 2:
            	postData();
				break;
            case 3:          
            	String returnCode=(String) msg.obj;            		
            	// A failed order-number or order request sends "" here, which lands in the failure
            	// branch and re-enables commit.
            	if (returnCode.equals("201")) { 
					Intent intent=new Intent(ConfirmOrder1.this,modePayment.class);
					intent.putExtra("OrderNumber", OrderNumber);
					intent.putExtra("productName", productName);
					// The total label is "￥" plus the amount, so substring(1) leaves the number,
					// e.g. "￥25.00" becomes "25.00".
					intent.putExtra("payNumber", ((TextView) findViewById(R.id.total)).getText().toString().substring(1));
					startActivity(intent);	
				}else{	
					Toast.makeText(getApplicationContext(), "下单失败", Toast.LENGTH_SHORT).show();
					postOrder = true;
				}    
				break;
                  
            case 4:
            	// The first non-zero fee in the order surface mail, EMS, express becomes the
            	// default display; e.g. Post_fee 0.0 and Ems_fee 15.0 show "EMS￥15.0" and a total
            	// of totalfee + 15.
            	if(!String.valueOf(Post_fee).equals("0.0")){
            		((TextView)ConfirmOrder1.this.findViewById(R.id.text1)).setText("平邮￥"+Post_fee.toString());
            		((TextView)ConfirmOrder1.this.findViewById(R.id.total)).setText("￥"+new DecimalFormat("0.00").format(totalfee+Post_fee));
            	}else if(!String.valueOf(Ems_fee).equals("0.0")){
            		((TextView)ConfirmOrder1.this.findViewById(R.id.text1)).setText("EMS￥"+Ems_fee.toString());
            		((TextView)ConfirmOrder1.this.findViewById(R.id.total)).setText("￥"+new DecimalFormat("0.00").format(totalfee+Ems_fee));
            	}else if(!String.valueOf(Express_fee).equals("0.0")){
            		((TextView)ConfirmOrder1.this.findViewById(R.id.text1)).setText("快递￥"+Express_fee.toString());
            		((TextView)ConfirmOrder1.this.findViewById(R.id.total)).setText("￥"+new DecimalFormat("0.00").format(totalfee+Express_fee));
            	}
            	break;
            case 5:
            	// Load failure: hide the progress dialog and tell the user.
            	pBar.dismiss();
            	Toast.makeText(getApplicationContext(), "数据获取失败", Toast.LENGTH_SHORT).show();
            	break;
                default:
                   break;
            }
			super.handleMessage(msg);
		}
	};

	public void getData() {
		// Network calls run off the UI thread; results reach the UI only through handler messages
		// 1 or 5.
		new Thread() {
			@Override
			public void run() {
				try {
					StringBuffer strarray = null ;
					if(getCode){
						// The default address is looked up by the "name" preference.
						strarray = httpget.getArray("/api/getmemberaddressisdefault/?MemLoginID="
								+ PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("name", ""));
						int  returnCount=new JSONObject(strarray.toString()).getInt("return");
						// A "return" of 1 means a default address exists; anything else fills in
						// prompt text.
						if (returnCount == 1) {
							JSONObject datalist = new JSONObject(strarray.toString()).getJSONObject("Data");
							name = datalist.getString("NAME").replace(",", "");
							mobile = datalist.getString("Mobile");
							address = datalist.getString("Area");
							if(!"".equals(datalist.getString("Postalcode")) && datalist.getString("Postalcode")!=null){
								blankPostalcode = datalist.getString("Postalcode");
							}else{
								blankPostalcode = "";	
							}
							// Only the first three characters of the address code are kept, e.g.
							// "110105" gives "110" as the fee region.
							code = datalist.getString("AddressCode").substring(0,3);
							addressList = 1;
						} else {
							// Placeholder prompts; with addressList 0, commit opens the address
							// picker instead of ordering.
							name = "填写收货人";
							mobile = "填写电话";
							address = "填写收货地址";
							addressList = 0;
						}
					}
					
					// Product guid and quantity are joined by a comma in one parameter, followed
					// by the region code.
					StringBuffer feeResult = httpget.getArray("/api/Appshopfeetemplate.ashx?productguid="+ getIntent().getStringExtra("guid")
							+","+ getIntent().getStringExtra("num")+"&code="+code);
					
					Express_fee = new JSONObject(feeResult.toString()).getJSONObject("WL").getDouble("Express");
					Ems_fee = new JSONObject(feeResult.toString()).getJSONObject("WL").getDouble("Ems");
					Post_fee = new JSONObject(feeResult.toString()).getJSONObject("WL").getDouble("Surface");
					// All three fees zero means free shipping, which initLayout shows as "包邮".
					if (Express_fee == 0 && Ems_fee == 0 && Post_fee == 0) {
						baoyou = true;
					}else{
						baoyou = false;
					}
					Message message = Message.obtain();
					message.what = 1;
					handler.sendMessage(message);

				} catch (JSONException e) {
					// A JSON parsing failure in either response ends with message 5 instead of a
					// layout refresh.
					handler.sendEmptyMessage(5);
					e.printStackTrace();
				}
			}
		}.start();
	}
	public void initLayout() {
		((LinearLayout) findViewById(R.id.back))
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						// Result code 3 with the original Intent is returned to the caller, as
						// onBackPressed also does.
						setResult(3,getIntent());
						finish();
					}
				});
		
		((LinearLayout) findViewById(R.id.more))
		.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {					
				final View mPopView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.window_short, null);
		   		final PopupWindow mPopWin = new PopupWindow(mPopView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);	
		   		// A background drawable plus focusability lets a touch outside close the popup.
		   		mPopWin.setBackgroundDrawable(new BitmapDrawable());
		   		mPopWin.setFocusable(true);
		   		Rect frame = new Rect();
				getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
				// show the menu centred horizontally, just below the title bar
		   		int yPos = (int) (50 * getResources().getDisplayMetrics().density - 5);
		   		// Measuring with unspecified specs gives the menu's width before it is shown, so
		   		// xPos can centre it on screen width.
		   		mPopView.measure(0, 0);
		   		final int xPos = (getWindowManager().getDefaultDisplay().getWidth() - ((LinearLayout) mPopView.findViewById(R.id.linearLayout)).getMeasuredWidth()) / 2;
		   		mPopWin.showAtLocation((View) findViewById(R.id.confirm_order), Gravity.TOP, xPos, frame.top + yPos);
		   		((LinearLayout) mPopView.findViewById(R.id.menu1)).setOnClickListener(new OnClickListener() {
		   			@Override
		   			public void onClick(View v) {
		   				// Every menu entry finishes this activity after starting the target
		   				// screen.
		   				startActivity(new Intent(getApplicationContext(), MainActivity.class));
		   				finish();
		   			}
		   		});
		   		((LinearLayout) mPopView.findViewById(R.id.menu2)).setOnClickListener(new OnClickListener() {
		   			@Override
		   			public void onClick(View v) {
		   				// When not logged in, UserLogin is opened with a "mall" marker extra
		   				// instead of the mall screen.
		   				boolean islogin = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("islogin", false);
   						if(islogin){
   							startActivity(new Intent(getApplicationContext(), MallActivity.class));
   						}else{
   							Intent intent = new Intent(getApplicationContext(), UserLogin.class);
   							intent.putExtra("mall", "");
   							startActivity(intent);
   						}
		   				finish();
		   			}
		   		});
		   		((LinearLayout) mPopView.findViewById(R.id.menu3)).setOnClickListener(new OnClickListener() {
		   			@Override
		   			public void onClick(View v) {
		   				boolean islogin = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("islogin", false);
						if (islogin) {
							startActivity(new Intent(getApplicationContext(),CartActivity2.class));
		   				}else{
		   					Intent intent = new Intent(getApplicationContext(), UserLogin.class);
		   					// Same login check as above, with a "cart" marker extra.
		   					intent.putExtra("cart", "");
		   					startActivity(intent);
		   				}
		   				finish();
		   			}
		   		});
		   		((LinearLayout) mPopView.findViewById(R.id.menu4)).setOnClickListener(new OnClickListener() {
		   			@Override
		   			public void onClick(View v) {
		   				startActivity(new Intent(getApplicationContext(), SearchActivity.class));
		   				finish();
		   			}
		   		});
		   	}
		});
		
		((RelativeLayout)findViewById(R.id.relativeLayout1)).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Request code 0; onActivityResult branches on the result code only.
				startActivityForResult(new Intent(
						getApplicationContext(),
						DeliveryAddress.class), 0);
				
			}
		});
		pBar.dismiss();
		// When isdown_img is false the bitmap passed as "bmp" is shown; otherwise a placeholder
		// drawable.
		boolean isdown_img = PreferenceManager.getDefaultSharedPreferences(
				getApplicationContext()).getBoolean("isdown_img", false);
		if (!isdown_img) {
			((ImageView) findViewById(R.id.imageView2))
					.setImageBitmap(getIntent().getExtras()
							.getParcelable("bmp"));
		} else {
			((ImageView) findViewById(R.id.imageView2))
					.setImageResource(R.drawable.product_details_bg);
		}
		((TextView) findViewById(R.id.textview_shopid)).setText(getIntent().getStringExtra("shopname"));
		((TextView) findViewById(R.id.textView4)).setText(getIntent().getStringExtra("name"));
		((TextView) findViewById(R.id.textView5)).setText(getIntent().getStringExtra("price"));
		((TextView) findViewById(R.id.textView6)).setText(getIntent().getStringExtra("num"));
		((TextView) findViewById(R.id.textView7)).setText(getIntent().getStringExtra("specname"));
		
		// Price and quantity are parsed back from the labels just filled from the extras, e.g.
		// "12.5" and "2" give totalfee 25.0; non-numeric text makes parseFloat throw.
		Float price= Float.parseFloat(((TextView) findViewById(R.id.textView5)).getText().toString());
		Float count= Float.parseFloat(((TextView) findViewById(R.id.textView6)).getText().toString());
		totalfee = price * count;
		// Free shipping hides the picker arrow and shows the subtotal alone; otherwise message 4
		// shows a default fee.
		if(baoyou){
			((TextView) findViewById(R.id.text1)).setText("包邮");
			((ImageView) findViewById(R.id.text11)).setVisibility(View.INVISIBLE);
			((TextView)findViewById(R.id.total)).setText("￥"+new DecimalFormat("0.00").format(totalfee));
		}else{
			Message message = Message.obtain();
			message.what = 4;
			handler.sendMessage(message);
		}
		

		
		((RelativeLayout) findViewById(R.id.relativeLayout3))
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if(!baoyou){
							// The list is rebuilt on each tap in fixed order surface mail,
							// express, EMS; a zero fee shows "包邮" after the method name so each
							// entry still starts with that name.
							DispatchList = new ArrayList<String>();
							
							if (new DecimalFormat("0.00").format(Post_fee).equals("0.00")) {
								DispatchList.add("平邮"+" "+"包邮");
							}else{
								DispatchList.add("平邮"+"￥"+ new DecimalFormat("0.00").format(Post_fee));
							}
							if (new DecimalFormat("0.00").format(Express_fee).equals("0.00")) {
								DispatchList.add("快递"+" "+"包邮");
							}else{
								DispatchList.add("快递"+"￥ "+new DecimalFormat("0.00").format(Express_fee));
							}
							if (new DecimalFormat("0.00").format(Ems_fee).equals("0.00")) {
								DispatchList.add("EMS"+" "+"包邮");
							}else{
								DispatchList.add("EMS"+"￥"+new DecimalFormat("0.00").format(Ems_fee));
							}
							dispatch();
						}
					}
				});
		
		
		((Button) findViewById(R.id.commit)).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The checks run in order: a submit already in progress, then a known address.
				if(postOrder){
					if(addressList>0){
						postOrder = false;
						new Thread() {
							@Override
							public void run() {
								// First request: obtain an order number; success sends message 2,
								// which runs postData.
								StringBuffer strarray=httpget.getArray("/api/getorderno");
								try {
									OrderNumber = new JSONObject(strarray.toString()).getString("OrderNumber");
									Message message = Message.obtain();
									message.what = 2;
	                                handler.sendMessage(message);
								
								} catch (JSONException e) {
									// Reuses the order-failure path so the user sees a toast and
									// can submit again.
									handler.obtainMessage(3, "").sendToTarget();
									e.printStackTrace();
								}
								
							}
					}.start();

					}else{
						// Without an address, commit opens the address picker instead.
						startActivityForResult(new Intent(
								getApplicationContext(),
								DeliveryAddress.class), 0);
					}
				}else{
					// Repeated taps while an order is in progress show the toast at most once.
					if(showToast){
						Toast.makeText(getApplicationContext(), "请勿重复提交", Toast.LENGTH_SHORT).show();
						showToast = false;
					}
				}
				
			}
		});
	}
	
	public void dispatch() {
		final Dialog dialog = new Dialog(ConfirmOrder1.this, R.style.MyDialog);
	    View view = LayoutInflater.from(getBaseContext()).inflate(R.layout.dialog, null);
	    final ListView listview = (ListView)view.findViewById(R.id.listview);
	    // The dialog lists the strings built by the relativeLayout3 listener, so DispatchList must
	    // be filled before this is called.
	    ArrayAdapter<String> adapter = new ArrayAdapter<String>(ConfirmOrder1.this, R.layout.list_item, DispatchList);
	    listview.setAdapter(adapter);
	    dialog.setContentView(view);
	    dialog.show();
	    listview.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int arg2,long arg3) {
				dialog.dismiss();
				// The picked text decides the fee by its prefix, e.g. "快递￥ 10.00" sets postfee to
				// Express_fee and the total to totalfee + 10.
				String str =  ((TextView)view.findViewById(R.id.name)).getText().toString();
				if(str.startsWith("平邮")){
					postfee = Post_fee;
				}
				if(str.startsWith("快递")){
					postfee = Express_fee;
				}
				if(str.startsWith("EMS")){
					postfee = Ems_fee;
				}
				if(str.startsWith("包邮")){
					postfee = 0.0;
				}
				((TextView)findViewById(R.id.text1)).setText(str);
				((TextView)findViewById(R.id.total)).setText("￥"+new DecimalFormat("0.00").format(totalfee+postfee));
			}
	     });
	}
	public void postData() {
		new Thread() {
			@Override
			public void run() {					
				JSONObject Param = new JSONObject();
				// The dispatch label's text is what postData parses for the shipping price.
				String youfei = ((TextView)findViewById(R.id.text1)).getText().toString();
				try {
					// Labels were written with either a full-width or ASCII colon, so both are
					// stripped along with the prefix and spaces.
					Param.put("Address",((TextView) findViewById(R.id.textView3)).getText().toString().replace("收货地址","").replaceAll(" ", "").replace("：", "").replace(":", ""));
					Param.put("ClientToSellerMsg", ((EditText) findViewById(R.id.editText)).getText());
					if(youfei.contains("￥")){
						// Text from the "￥" on, without the sign, is the fee, e.g. "快递￥ 10.00"
						// gives " 10.00"; labels such as "包邮" or "平邮 包邮" have no "￥" and send "0".
						Param.put("DispatchPrice", youfei.substring(youfei.indexOf("￥")).replace("￥", ""));
					}else{
						Param.put("DispatchPrice", "0");
					}
					Param.put("Email", "");
					Param.put("MemLoginID", PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("username", "").toLowerCase());
					Param.put("Mobile", ((TextView) findViewById(R.id.textView2)).getText());
					Param.put("Name", ((TextView) findViewById(R.id.textView1)).getText().toString().replace("收货人", "").replaceAll(" ", "").replace("：", "").replace(":", ""));
					Param.put("OrderNumber", OrderNumber);
					Param.put("OutOfStockOperate", "");
					Param.put("ProductDiscount", "1.0");
					Param.put("PostType", "2");
					Param.put("Postalcode", ((TextView) findViewById(R.id.blank)).getText());
					// Product price, payable price and order price all take the total label, which
					// already includes shipping.
					Param.put("ProductPrice", ((TextView) findViewById(R.id.total)).getText().toString().substring(1));
					Param.put("RegionCode", "");
					Param.put("ShouldPayPrice", ((TextView) findViewById(R.id.total)).getText().toString().substring(1));
					Param.put("Tel", "");
					Param.put("OrderPrice", ((TextView) findViewById(R.id.total)).getText().toString().substring(1));
					Param.put("OrderType", getIntent().getStringExtra("OrderType"));
					Param.put("IsBuyNow",1);
					// The product list is the "shoppingCart" array of the JSON passed in the
					// "result" extra.
					Param.put("ProductList",new JSONObject(getIntent().getStringExtra("result")).getJSONArray("shoppingCart"));			
					
					// The single order object is wrapped in a JSON array and sent as the form
					// field Data.
					StringBuffer strarray=httpget.postArray("/api/order/","Data=["+Param.toString()+"]");
					
					Message message = Message.obtain();
					
					// The first cart item's name is kept for the payment screen.
					productName=new JSONObject(getIntent().getStringExtra("result")).getJSONArray("shoppingCart").getJSONObject(0).getString("Name");
					
					// The server's "return" string is passed on; the handler treats only "201" as
					// success.
					message.obj=new JSONObject(strarray.toString()).getString("return");
					message.what = 3;	
					handler.sendMessage(message);
					
					
				} catch (JSONException e) {
					handler.obtainMessage(3, "").sendToTarget();
					e.printStackTrace();
				}
			}
		}.start();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result code 1 carries the picked address; labels use the full-width colon, which
		// postData strips.
		if (resultCode == 1) {
			((TextView) findViewById(R.id.textView1)).setText("收货人："+data.getExtras().getString("name"));
			((TextView) findViewById(R.id.textView2)).setText(data.getExtras().getString("mobile"));
			((TextView) findViewById(R.id.textView3)).setText("收货地址："+data.getExtras().getString("address"));
			// The region may change, so getData runs again to fetch fees for it, skipping the
			// default-address fetch since getCode is false.
			code = data.getExtras().getString("addresscode").substring(0,3);
			if(!"".equals(data.getExtras().getString("Postalcode")) && data.getExtras().getString("Postalcode")!=null){
				((TextView) findViewById(R.id.blank)).setText(data.getExtras().getString("Postalcode"));
			}else{
				((TextView) findViewById(R.id.blank)).setText("");
			}
			getCode=false;
			addressList = 1;
			getData();
			
		}
		// Result code 2 makes getData fetch the default address again along with the fees.
		if (resultCode == 2) {
			getCode=true;
			getData();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// Hardware back returns the same result code 3 as the title-bar back button.
		setResult(3,getIntent());
		finish();
		super.onBackPressed();
	}


	
}
