/*
 * Shows one order's details and lets the buyer act on it according to its status. addData fetches
 * the order on a worker thread and posts message 1, after which initLayout fills the text views,
 * builds the product list and picks which buttons to show and what they do. Every network call
 * runs on its own thread and sends its result back through the handler's message codes, so the UI
 * is only touched on the main thread. Product images come from a local database first and are
 * downloaded and cached on a miss. Payment goes either through APPayAssistEx or through a balance
 * payment that first checks the pay password.
 */
package com.belritro.dyh;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.allinpay.appayassistex.APPayAssistEx;
import com.example.fangJDSliding.CatalogueActivity;
import com.belritro.dyh.util.HttpConn;
import com.belritro.dyh.util.ImplementDao;
import com.belritro.dyh.util.PaaCreator;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderInfo extends Activity {
	private MyAdapter adapter;
	private HttpConn httpget = new HttpConn();
	private ImplementDao database = new ImplementDao(this);
	/**
	 * Holds the "Orderinfo" object. The addData worker writes it before posting message 1, and
	 * from then on initLayout and every click listener read it on the main thread.
	 */
	private JSONObject jsonObject;
	private String OrderNumber;
	private JSONArray ProductList;
	private Dialog pBar;
	/**
	 * Sum of ShopPrice times BuyNumber over all products, built in addData. For example, 2 × 5.00
	 * plus 1 × 3.50 gives 13.50. It starts at 0.0 and is not reset, so each addData run adds to
	 * it.
	 */
	private Double ProductPrice = 0.0;
	private int IsBuyComment;
	private String RefundStatus ,productName;
	private Boolean toPay = true;
	private String password, name;
	private String PayPW;
	/**
	 * Parallel arrays filled by message 10. For any i, paymentName[i] and paymentGuid[i] come from
	 * the same PaymentList entry.
	 */
	private String[] paymentGuid, paymentName;
	private int index;
	private ArrayList<Map<String, String>> PaymentList;
	/**
	 * The order's Guid, set at the end of initLayout. Cancelling and confirming receipt send it.
	 */
	private String guid;

	/**
	 * Runs on the main thread, and worker threads post their results here. Each message code
	 * drives one step: 0 order not loaded, 1 order loaded, 2 cancel result, 3 payment result, 4
	 * trade result, 5 image ready, 6 balance too low, 7 pay from balance, 9 password check, 10
	 * payment list ready, 11 start the payment control, 12 delete result.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The worker threads never touch views. Every branch below runs on the main thread
			// because the workers only send messages here.
			switch (msg.what) {
			case 0:
				pBar.dismiss();
				Toast.makeText(getApplicationContext(), "数据获取失败", Toast.LENGTH_SHORT).show();
				break;
			case 1:
				pBar.dismiss();
				initLayout();// 解析数据
				break;
			case 2:
				String cancelResult = (String) msg.obj;
				// The server answer is compared as a string. On success, result code 1 goes back
				// with the intent that opened this screen, and the screen closes.
				if (cancelResult.equals("200")) {
					Toast.makeText(getApplicationContext(), "取消成功", Toast.LENGTH_SHORT).show();
					setResult(1, getIntent());
					OrderInfo.this.finish();
				} else {
					Toast.makeText(getApplicationContext(), "取消失败", Toast.LENGTH_SHORT).show();
				}
				break;
			case 3:
				String payResult = (String) msg.obj;
				// Either "true" or "1" counts as success. Both branches end in finish(), so after
				// a failure the toast and the toPay reset happen just before the screen closes.
				if (payResult.equals("true") || payResult.equals("1")) {
					Toast.makeText(getApplicationContext(), "付款成功", Toast.LENGTH_SHORT).show();
					setResult(1, getIntent());
				} else {
					Toast.makeText(getApplicationContext(), "付款失败", Toast.LENGTH_SHORT).show();
					toPay = true;
				}
				finish();
				break;
			case 4:
				String tradeResult = (String) msg.obj;
				if (tradeResult.equals("true")) {
					Toast.makeText(getApplicationContext(), "交易成功", Toast.LENGTH_SHORT).show();
					setResult(1, getIntent());
				} else {
					Toast.makeText(getApplicationContext(), "交易失败", Toast.LENGTH_SHORT).show();
				}
				finish();
				break;
			case 5:
				adapter.notifyDataSetChanged();
				break;
			case 6:
				Toast.makeText(getApplicationContext(), "余额不足", Toast.LENGTH_SHORT).show();
				toPay = true;
				break;
			case 7:
				// Message 7 comes from the balance check in case 9 once the balance covers the
				// total. Name and password are URL-encoded into the query. The RESULT field is
				// passed on as message 3, and an unreadable reply becomes "", which case 3 treats
				// as a failure.
				new Thread() {
					public void run() {
						StringBuffer payresult = httpget
								.getArray("/api/order/BuyAdvancePayment/" + name
										+ "?OrderNumber=" + encodeParam(OrderNumber)
										+ "&PayPwd=" + encodeParam(password));
						try {
							Message message = Message.obtain();
							message.obj = new JSONObject(payresult.toString())
									.getString("RESULT");
							message.what = 3;
							handler.sendMessage(message);
						} catch (JSONException e) {
							handler.obtainMessage(3, "").sendToTarget();
							e.printStackTrace();
						}
					}
				}.start();
				break;
			case 9:
				String panduan = (String) msg.obj;
				// "200" means the server accepted the pay password. Any other value shows a
				// wrong-password toast and allows another try.
				if (panduan.equals("200")) {
					new Thread() {
						public void run() {
							try {
								StringBuffer result = httpget
										.getArray("/api/account/" + name);
								Double AdvancePayment = new JSONObject(result
										.toString()).getJSONObject("AccoutInfo")
										.getDouble("AdvancePayment");
								// Strips the five-character label written by initLayout. For
								// example, "实付款：￥12.50" becomes "12.50" before parsing.
								Double totalPrice = Double
										.parseDouble(((TextView) findViewById(R.id.order_price))
												.getText().toString()
												.substring(5));
								// 比较预存款和支付金额
								if (AdvancePayment < totalPrice) {
									Message message = Message.obtain();
									message.what = 6;
									handler.sendMessage(message);
								} else {
									Message message = Message.obtain();
									message.what = 7;
									handler.sendMessage(message);
								}
							} catch (JSONException e) {
								// An unreadable account reply is reported as message 3 with "", so
								// the payment counts as failed and the screen closes.
								handler.obtainMessage(3, "").sendToTarget();
								e.printStackTrace();
							}

						}
					}.start();
				} else {
					Toast.makeText(getApplicationContext(), "密码错误", Toast.LENGTH_SHORT)
							.show();
					toPay = true;
				}
				break;
			case 10:
				// Turns the list built by getPayment into the name and guid arrays. An empty
				// PaymentList gives two empty arrays.
				paymentName = new String[PaymentList.size()];
				paymentGuid = new String[PaymentList.size()];
				for (int i = 0; i < PaymentList.size(); i++) {
					paymentName[i] = PaymentList.get(i).get("name");
					paymentGuid[i] = PaymentList.get(i).get("guid");
				}
				break;
			case 11:
				pay();
				break;

			case 12:
				String ok = (String) msg.obj;
				// Calling equals on the constant tolerates a null obj. On success the mall screen
				// opens and this one closes.
				if ("ok".equals(ok)) {
					Toast.makeText(getApplicationContext(), "删除成功", Toast.LENGTH_SHORT).show();
					Intent intent = new Intent(getApplicationContext(), MallActivity.class);
					startActivity(intent);
					OrderInfo.this.finish();
				} else {
					Toast.makeText(getApplicationContext(), "删除失败", Toast.LENGTH_SHORT).show();
				}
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
		setContentView(R.layout.order_info);
		// The pay password and login name are read once here, and the later payment steps use
		// these values. The empty default means no pay password is set, and the balance payment
		// then refuses to start.
		PayPW = PreferenceManager.getDefaultSharedPreferences(
				getApplicationContext()).getString("PayPW", "");
		name = PreferenceManager.getDefaultSharedPreferences(
				getApplicationContext()).getString("name", "");
		// getPayment and addData each start a worker thread. They don't wait for each other, so
		// messages 10 and 1 may arrive in either order.
		getPayment();
		/**
		 * 返回键的点击事件
		 */
		LinearLayout back = (LinearLayout) findViewById(R.id.back);
		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		/**
		 * 菜单键的点击事件
		 */
		LinearLayout more = (LinearLayout) findViewById(R.id.more);
		more.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// 引入窗口配置文件
				View view = LayoutInflater.from(getApplicationContext())
						.inflate(R.layout.window_short, null);
				// 创建弹出窗口
				final PopupWindow window = new PopupWindow(view,
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				// 为弹出窗口创建空的背景
				window.setBackgroundDrawable(new BitmapDrawable());
				// 设置支持获取焦点，事件才会传递到窗口
				window.setFocusable(true);
				// 获取需要在其上方显示的控件的位置信息
				Rect frame = new Rect();
				// frame.top is where the visible area starts. The popup goes dp pixels below it.
				getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
				// 获取当前屏幕的px
				final float scale = OrderInfo.this.getResources()
						.getDisplayMetrics().density;
				// Converts 50 dp to pixels and subtracts 5. At a density of 2.0 this gives 95 px.
				int dp = (int) (50 * scale - 5.0f);
				// 取WINDOW的宽度
				int width = getWindowManager().getDefaultDisplay().getWidth();
				LinearLayout linearLayout = (LinearLayout) view
						.findViewById(R.id.linearLayout);
				linearLayout.measure(0, 0);
				int windowWidth = linearLayout.getMeasuredWidth();
				// Centers the popup horizontally. With a screen 1080 px wide and a popup 400 px
				// wide, x = (1080 − 400) / 2 = 340.
				window.showAtLocation((View) findViewById(R.id.order_info),
						Gravity.TOP, (width - windowWidth) / 2, frame.top + dp);

				/**
				 * 四个按钮的点击事件监听
				 */
				LinearLayout menu1 = (LinearLayout) view
						.findViewById(R.id.menu1);
				menu1.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getApplicationContext(),
								MainActivity.class);
						startActivity(intent);
						finish();
					}
				});
				/**
				 * 商城
				 */
				LinearLayout menu2 = (LinearLayout) view
						.findViewById(R.id.menu2);
				menu2.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Mall and cart open only for a logged-in user. Otherwise the login screen
						// opens with an extra that names the target.
						boolean islogin = PreferenceManager
								.getDefaultSharedPreferences(getApplicationContext())
								.getBoolean("islogin", false);
						if (islogin) {
							Intent intent = new Intent(
									getApplicationContext(), MallActivity.class);
							startActivity(intent);
						} else {
							Intent intent = new Intent(
									getApplicationContext(), UserLogin.class);
							intent.putExtra("mall", "");
							startActivity(intent);
						}
						// Each menu entry closes this screen after starting the next one.
						finish();
					}
				});
				/**
				 * 购物车
				 */
				LinearLayout menu3 = (LinearLayout) view
						.findViewById(R.id.menu3);
				menu3.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						boolean islogin = PreferenceManager
								.getDefaultSharedPreferences(getApplicationContext())
								.getBoolean("islogin", false);
						if (islogin) {
							Intent intent = new Intent(
									getApplicationContext(), CartActivity2.class);
							startActivity(intent);
						} else {
							Intent intent = new Intent(
									getApplicationContext(), UserLogin.class);
							intent.putExtra("cart", "");
							startActivity(intent);
						}
						finish();
					}
				});
				/**
				 * 分类
				 */
				LinearLayout menu4 = (LinearLayout) view
						.findViewById(R.id.menu4);
				menu4.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getApplicationContext(),
								CatalogueActivity.class);
						startActivity(intent);
						finish();
					}
				});
			}
		});
		addData();
	}

	/**
	 * 查询支付方式
	 */
	public void getPayment() {
		Thread thread = new Thread() {
			public void run() {
				try {
					// A failed or unparsable reply throws JSONException. Then no message 10 is
					// posted, and paymentName and paymentGuid stay null.
					StringBuffer result = httpget.getArray("/api/payment/");
					JSONArray list = new JSONObject(result.toString())
							.getJSONArray("PaymentList");
					PaymentList = new ArrayList<Map<String, String>>();
					for (int i = 0; i < list.length(); i++) {
						HashMap<String, String> map = new HashMap<String, String>();
						map.put("guid", list.getJSONObject(i).getString("Guid"));
						map.put("name",
								list.getJSONObject(i).getString("NAME"));
						PaymentList.add(map);
					}
					Message msg = Message.obtain();
					msg.what = 10;
					handler.sendMessage(msg);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			};
		};
		thread.start();
	}

	/**
	 * 数据填充
	 * **/
	public void addData() {
		// 进度条开始
		pBar = new Dialog(OrderInfo.this, R.style.dialog);
		pBar.setContentView(R.layout.progress);
		pBar.show();
		new Thread() {
			public void run() {
				// 按订单号获取订单详情
				StringBuffer result = httpget.getArray("/api/order/"
						+ getIntent().getStringExtra("ordernum"));
				try {
					jsonObject = new JSONObject(result.toString())
							.getJSONObject("Orderinfo");
					ProductList = jsonObject.getJSONArray("ProductList");
					// Reads the first product unconditionally. An empty ProductList throws here,
					// and message 0 is sent instead of message 1.
					productName = ProductList.getJSONObject(0).getString("ProductName");
					for (int i = 0; i < ProductList.length(); i++) {
						// Multiplies unit price by quantity for each product and adds the results
						// into ProductPrice.
						ProductPrice += ProductList.getJSONObject(i)
								.getDouble("ShopPrice")
								* ProductList.getJSONObject(i).getDouble(
										"BuyNumber");
					}
					Message msg = Message.obtain();
					msg.what = 1;
					handler.sendMessage(msg);
				} catch (JSONException e) {
					handler.sendEmptyMessage(0);
					e.printStackTrace();
				}
			};
		}.start();
	}
	
	protected void pay() {
		// Builds the payment request from the order number and the "total" text without its first
		// character. It then hands the JSON string to APPayAssistEx.startPay with the mode "00".
		JSONObject payData = PaaCreator.randomPaa(OrderNumber,  ((TextView) findViewById(R.id.total)).getText().toString().substring(1));

		APPayAssistEx.startPay(this, payData.toString(), "00");
	}

	/** 解析数据填充TextView，设置事件监听 **/
	public void initLayout() {
		/** 判断订单状态，显示按钮 **/
		try {
			// Status codes 0 to 3 wire the buttons. Codes 4 to 6 only set the status text. If
			// OderStatus is not a number, the exception is caught and no buttons are set up, but
			// the list and the details below are still filled.
			TextView status = (TextView) findViewById(R.id.status);
			// 订单状态码
			int i = Integer.parseInt(jsonObject.getString("OderStatus"));
			IsBuyComment = Integer.parseInt(jsonObject
					.getString("IsBuyComment"));
			RefundStatus = jsonObject.getString("RefundStatus");
			switch (i) {
			case 0:// 买家
				status.setText("等待买家付款");
				delOrPay();
				break;
			case 1:// 卖家
				status.setText("等待卖家发货");
				RefundMoney();
				break;
			case 2:// 交流
				status.setText("等待买家确认收货");
				RefundGoods();
				receiveGoods();
				break;
			case 3:
				status.setText("交易成功");
				MyEvaluation();
				break;
			case 4:
				status.setText("订单关闭");
				break;
			case 5:
				status.setText("卖家关闭订单");
				break;
			case 6:
				status.setText("买家关闭订单");
				break;
			default:
				break;
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// 填充产品listview-----start
		ListView listview = (ListView) findViewById(R.id.listview);
		// The constructor starts the image threads, and they post message 5, which calls
		// adapter.notifyDataSetChanged. That message is handled on this same main thread only
		// after initLayout returns, so adapter is assigned by then.
		adapter = new MyAdapter();
		listview.setAdapter(adapter);
		// 填充产品listview-----end

		try {
			if (!jsonObject.getString("PaymentName").equals(null)) {
				TextView address_address = (TextView) findViewById(R.id.address_address);
				address_address.setText("收货地址：" + jsonObject.getString("Address"));
			}
			// 设置收货人信息
			((TextView) findViewById(R.id.address_mem)).setText("收货人："
					+ jsonObject.getString("Name"));
			((TextView) findViewById(R.id.address_mobile)).setText("电话："
					+ jsonObject.getString("Mobile"));
			((TextView) findViewById(R.id.address_Postalcode)).setText("邮编："
					+ jsonObject.getString("Postalcode"));
			((TextView) findViewById(R.id.shop_name)).setText("店名："
					+ jsonObject.getString("ShopName"));
			((TextView) findViewById(R.id.order_pay)).setText("支付方式："
					+ jsonObject.getString("PaymentName"));
			((TextView) findViewById(R.id.sales)).setText("卖家："
					+ jsonObject.getString("ShopID"));
			((TextView) findViewById(R.id.tele)).setText("电话："
					+ jsonObject.getString("shopPhone"));
			((TextView) findViewById(R.id.order_number)).setText("订单号："
					+ jsonObject.getString("OrderNumber"));
			((TextView) findViewById(R.id.order_time)).setText("订单时间："
					+ jsonObject.getString("CreateTime").replace("/", "-"));
			((TextView) findViewById(R.id.order_payment)).setText("支付方式："
					+ jsonObject.getString("PaymentName"));
			((TextView) findViewById(R.id.order_words)).setText("订单留言："
					+ jsonObject.getString("ClientToSellerMsg"));
			// If ShouldPayPrice is exactly zero, the amount already paid is shown instead. For
			// example, ShouldPayPrice 0 and AlreadPayPrice 25 show "实付款：￥25.00".
			Double ShouldPayPrice = jsonObject.getDouble("ShouldPayPrice");
			BigDecimal data1 = new BigDecimal(ShouldPayPrice);

			if (data1.compareTo(BigDecimal.ZERO) == 0) {
				ShouldPayPrice = jsonObject.getDouble("AlreadPayPrice");
			}
			((TextView) findViewById(R.id.order_price)).setText("实付款：￥"
					+ new DecimalFormat("0.00").format(ShouldPayPrice));

			((TextView) findViewById(R.id.order_ems)).setText("运费：￥"
					+ new DecimalFormat("0.00").format(jsonObject
							.getDouble("DispatchPrice")));
			// These are set after the buttons are wired above. The listeners read them when
			// clicked, not when created. If any earlier getString in this block throws, both stay
			// null.
			OrderNumber = jsonObject.getString("OrderNumber");
			guid = jsonObject.getString("Guid");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	class MyAdapter extends BaseAdapter {
		/**
		 * A synchronized list, because the worker threads set slots while getView reads them on
		 * the main thread.
		 */
		private List<Bitmap> bm = Collections.synchronizedList(new ArrayList<Bitmap>());

		public MyAdapter() {
			// One null slot per product is added before its loader thread starts, so the loader
			// can fill that slot by index.
			for (int i = 0; i < ProductList.length(); i++) {
				bm.add(null);
				addbm(i);
			}
		}

		// 从数据库取照片
		private void addbm(final int position) {
			new Thread() {
				public void run() {
					try {
						String path = ProductList.getJSONObject(position)
								.getString("ProductImg");
						// Looks up the image by the "proimage" table and the image path. A hit
						// fills the slot and refreshes the list; a miss starts a download.
						Bitmap photo = database.imgQuery("proimage", path);// 在数据库中查询
						if (bm.size() > position) {
							if (photo != null) {
								bm.set(position, photo);
								Message message = Message.obtain();
								message.what = 5;
								handler.sendMessage(message);
							} else {
								bmdown(position);
							}
						} else {
							// When the slot doesn't exist, the decoded bitmap is recycled instead
							// of kept.
							if (photo != null && !photo.isRecycled()) {
								photo.recycle();
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
			}.start();
		}

		// 从网上下载照片
		private void bmdown(final int position) {
			new Thread() {
				public void run() {
					try {
						String path = ProductList.getJSONObject(position)
								.getString("ProductImg");
						Bitmap temp = httpget.getImage(path);
						if (temp != null && bm.size() > position) {
							// 获得图片的宽高
							float width = temp.getWidth();
							float height = temp.getHeight();
							// 设置想要的大小
							Matrix matrix = new Matrix();
							// Scales each side to 150 px on its own, so the aspect ratio changes.
							// A 300×600 image gets factors 0.5 and 0.25 and ends up 150×150.
							float scaleWidth = 150 / width;
							float scaleHeight = 150 / height;
							matrix.postScale(scaleWidth, scaleHeight);

							Bitmap lphoto = Bitmap.createBitmap(temp, 0, 0,
									(int) width, (int) height, matrix, true);

							bm.set(position, lphoto);
							Message message = Message.obtain();
							message.what = 5;
							handler.sendMessage(message);
							// Stores the scaled image after the refresh is posted, so the next
							// addbm for this path finds it in the database.
							database.imgInsert("proimage", path, lphoto);
						} else {
							if (temp != null && !temp.isRecycled()) {
								temp.recycle();
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
			}.start();
		}

		@Override
		public int getCount() {
			return ProductList.length();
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
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// Reuses a recycled row when the ListView passes one in and inflates a new row
			// otherwise.
			if (convertView == null) {
				convertView = LayoutInflater
						.from(getApplicationContext()).inflate(R.layout.search_item,
								parent, false);
			}
			TextView textview1 = (TextView) convertView.findViewById(R.id.textView1);
			TextView textview2 = (TextView) convertView.findViewById(R.id.textView2);
			TextView textview3 = (TextView) convertView.findViewById(R.id.textView3);
			try {
				textview1.setText(ProductList.getJSONObject(position).getString("ProductName"));
				textview2.setTextColor(Color.GRAY);
				textview2.setTextSize(12);
				textview2.setText(ProductList.getJSONObject(position)
						.getString("SpecificationName").replace(";", " ").replace("&nbsp", " "));
				// Shows the unit price as BuyPrice divided by BuyNumber. For example, BuyPrice 30
				// and BuyNumber 3 show "订单金额  ￥10.00  x3".
				double price = ProductList.getJSONObject(position).getDouble("BuyPrice")/ProductList.getJSONObject(position).getDouble("BuyNumber");
				textview3.setText("订单金额  ￥" + new DecimalFormat("0.00").format(price) + "  x"
						+ ProductList.getJSONObject(position).getString("BuyNumber"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			ImageView imageview = (ImageView) convertView.findViewById(R.id.imageView1);

			boolean isdown_img = PreferenceManager
					.getDefaultSharedPreferences(getApplicationContext())
					.getBoolean("isdown_img", false);
			// When the isdown_img preference is true, every row shows the fixed placeholder
			// drawable. Otherwise a row shows its loaded bitmap, or nothing until the loader fills
			// the slot.
			if (isdown_img == false) {
				if (bm.get(position) != null) {
					imageview.setImageBitmap(bm.get(position));// 显示相应图片
				} else {
					imageview.setImageDrawable(null);
				}
			} else {
				imageview.setImageResource(R.drawable.product_details_bg);
			}
			return convertView;
		}
	}

	/** 订单状态码“0”买家“ **/
	public void delOrPay() {
		((Button) findViewById(R.id.close)).setVisibility(View.VISIBLE);
		// optString gives "" for a missing field. So the pay button shows unless the payment name
		// is exactly "线下".
		if (!jsonObject.optString("PaymentName").equals("线下")) {
			((Button) findViewById(R.id.pay)).setVisibility(View.VISIBLE);
		}
		// 买家取消订单点击事件
		((Button) findViewById(R.id.close)).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// 订单管理对话框事件------start
						// 引入窗口配置文件
						View view = LayoutInflater.from(
								getApplicationContext()).inflate(
								R.layout.del_order, null);
						// Alpha 200 out of 255 makes the popup background partly transparent.
						view.getBackground().setAlpha(200);
						// 创建弹出窗口
						final PopupWindow window = new PopupWindow(view,
								LayoutParams.FILL_PARENT,
								LayoutParams.WRAP_CONTENT);
						// 为弹出窗口创建空的背景
						window.setBackgroundDrawable(new BitmapDrawable());
						// 设置支持获取焦点，事件才会传递到窗口
						window.setFocusable(true);
						// 显示在界面上
						window.showAtLocation((View) findViewById(R.id.order_info),
								Gravity.BOTTOM, 0, 0);

						// 事件监听
						/**
						 * 取消器
						 */
						Button ok = (Button) view.findViewById(R.id.ok);
						ok.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								window.dismiss();// 点击确定关闭当前窗口
								new Thread() {
									public void run() {
										// 提交订单号
										StringBuffer result = httpget
												.getArray("/api/order/OrderUpdate/"
														+ guid);
										try {
											Message msg = Message.obtain();
											msg.obj = new JSONObject(result
													.toString()).getString("return");
											msg.what = 2;
											handler.sendMessage(msg);
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
								}.start();
							}
						});
						/**
						 * 保留器
						 */
						Button no = (Button) view.findViewById(R.id.no);
						no.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								window.dismiss();// 点击取消关闭当前窗口
							}
						});

					}
				});

		((Button) findViewById(R.id.pay))
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						/** 点击付款跳转到支付方式页面 **/
						Intent intent = new Intent(OrderInfo.this, modePayment.class);
						intent.putExtra("OrderNumber", OrderNumber);
						intent.putExtra("productName", productName);
						intent.putExtra("payNumber", ((TextView) findViewById(R.id.order_price)).getText().toString().substring(5));
						startActivity(intent);
					}
				});
	}

	/** 预存款支付弹出框 **/
	public void prePayment() {
		// 引入窗口配置文件
		View pop = LayoutInflater.from(
				getApplicationContext()).inflate(
				R.layout.pre_pay, null);
		// 创建弹出窗口
		final PopupWindow window = new PopupWindow(pop,
				LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		// 为弹出窗口创建空的背景
		window.setBackgroundDrawable(new BitmapDrawable());
		// 设置支持获取焦点，事件才会传递到窗口
		window.setFocusable(true);
		// 显示在界面上
		window.showAtLocation((View) findViewById(R.id.order_info),
				Gravity.CENTER, 0, 0);

		// Cancelling closes both the popup and the whole screen.
		TextView cancel = (TextView) pop	.findViewById(R.id.cancel);
		
		cancel.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				window.dismiss();
				finish();
			}
			
		});
		/**
		 * 确认支付，验证密码
		 */
		TextView ok = (TextView) pop.findViewById(R.id.ok);
		ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// toPay blocks a second submission while the password check and payment are in
				// flight. Every failure path in the handler (messages 3, 6 and 9) sets it back to
				// true; an unreadable answer is reported as message 3.
				if (toPay) {
					password = ((EditText) pop.findViewById(R.id.edit)).getText().toString();
					// With no pay password stored, only a toast is shown and toPay stays true.
					if (!PayPW.equals("")) {
						toPay = false;
						new Thread() {
							public void run() {
								// Sends the login name and the typed password to the check
								// endpoint. Its "return" field is handled as message 9.
								StringBuffer resultpanduan = httpget.getArray("/api/checkequalpaypwd/?MemLoginID="
												+ encodeParam(name) + "&PayPwd=" + encodeParam(password));
								try {
									// 发送到handle
									Message msg = Message.obtain();
									msg.obj = new JSONObject(resultpanduan.toString()).getString("return");
									msg.what = 9;
									handler.sendMessage(msg);
								} catch (JSONException e) {
									handler.obtainMessage(3, "").sendToTarget();
									e.printStackTrace();
								}
							}
						}.start();
					} else {
						Toast.makeText(getApplicationContext(), "请设置交易密码", Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
	}
	
	
	
	/**
	 * 买家确认收货，卖家签收事件处理
	 */
	public void receiveGoods(){
		((Button) findViewById(R.id.pay)).setVisibility(View.VISIBLE);
		((Button) findViewById(R.id.pay)).setText("确认收货");
		((Button) findViewById(R.id.pay))
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Started for a result. A result code of 1 from this screen makes
						// onActivityResult close this one as well.
						Intent intent = new Intent(getApplicationContext(),ConfirmGoods.class);
						intent.putExtra("price", ((TextView) findViewById(R.id.order_price)).getText().toString().substring(5));
						intent.putExtra("guid", guid);
						intent.putExtra("OrderNumber", OrderNumber);
						startActivityForResult(intent, 0);
					}
				});
	}
	
	/**
	 * 卖家发货
	 */
	public void RefundMoney() {
		((Button) findViewById(R.id.pay)).setVisibility(View.VISIBLE);
		// RefundStatus is matched as text. "null" offers a refund request, "0" hides the button
		// row and shows the refund notice, and "2" shows that the seller refused. Any other value
		// leaves the button visible with no listener set here.
		if (RefundStatus.equals("null")) {
			((Button) findViewById(R.id.pay)).setText("申请退款");
			// 退款事件处理
			((Button) findViewById(R.id.pay))
					.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View arg0) {
							try {
								Intent intent = new Intent(
										getApplicationContext(),ReturnMoney.class);
								intent.putExtra("OrderID", jsonObject.getString("Guid"));
								intent.putExtra("ShopID", jsonObject.getString("ShopID"));
								intent.putExtra("BuyPrice",jsonObject.getString("ProductPrice"));
								startActivityForResult(intent, 0);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});
		
		} else if (RefundStatus.equals("0")) {
			((LinearLayout) findViewById(R.id.linearLayout1))
					.setVisibility(View.GONE);
			((TextView) findViewById(R.id.refund_money))
					.setVisibility(View.VISIBLE);
			
		} else if(RefundStatus.equals("2")){
			((LinearLayout) findViewById(R.id.linearLayout1))
			.setVisibility(View.GONE);
			((TextView) findViewById(R.id.refund_money))
			.setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.refund_money)).setText("卖家拒绝退款");
		}
	}

	/**
	 * 交流----买家发起退货
	 ***/
	public void RefundGoods() {
		((Button) findViewById(R.id.close)).setVisibility(View.VISIBLE);
		// Same matching as RefundMoney, applied to the close button. "0" relabels it as returning,
		// "2" hides it, and other values leave it as it is.
		if (RefundStatus.equals("null")) {
			((Button) findViewById(R.id.close)).setText("申请退货");
			// 退货事件处理
			((Button) findViewById(R.id.close))
					.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View arg0) {
							try {
								Intent intent = new Intent(
										getApplicationContext(),ReturnGoods.class);
								intent.putExtra("OrderID", jsonObject.getString("Guid"));
								intent.putExtra("ShopID", jsonObject.getString("ShopID"));
								intent.putExtra("BuyPrice",jsonObject.getString("ProductPrice"));
								startActivityForResult(intent, 0);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});
		} else if (RefundStatus.equals("0")) {
			((Button) findViewById(R.id.close)).setText("正在退货");
		} else if(RefundStatus.equals("2")){
			((Button) findViewById(R.id.close)).setVisibility(View.GONE);
		}
	}

	/**
	 * 交易成功-----我要评价
	 **/
	public void MyEvaluation() {
		((Button) findViewById(R.id.close)).setVisibility(View.VISIBLE);
		((Button) findViewById(R.id.close)).setText("查看物流");
		((Button) findViewById(R.id.close))
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							// 转到web页面查看物流
							Intent intent = new Intent(
									getApplicationContext(), WebActivity.class);
							// The logistics page gets the carrier code and the shipment number as
							// the "code" and "id" extras.
							intent.putExtra("code", jsonObject
									.getString("LogisticsCompanyCode"));
							intent.putExtra("id", jsonObject
									.getString("ShipmentNumber"));
							startActivity(intent);
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}
				});
		// 我要评价
		if (IsBuyComment == 0) {
			((Button) findViewById(R.id.pay)).setVisibility(View.VISIBLE);
			((Button) findViewById(R.id.pay)).setText("我要评价");
			((Button) findViewById(R.id.pay))
					.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View arg0) {
							// Passes the whole order object and the product array as JSON strings
							// for the evaluation screen to parse.
							Intent intent = new Intent(getApplicationContext(),MyEvaluation.class);
							intent.putExtra("object", jsonObject.toString());
							intent.putExtra("array", ProductList.toString());
							startActivityForResult(intent, 0);
						}
					});
		}
	}
	
	/** 支付结果 */
	 @Override
	 protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	  //处理支付控件返回的支付结果
	  
	  /*************************************************
		*  功能：支付控件的请求码 1356 等于  requestCode：
		* **********************************************/
	  if(1356 == requestCode && data != null) {
	   //解析支付结果
	   String payRes = null;
	   String payAmount = null;
	   String payTime = null;
	   try {
	    // If the "result" extra is not valid JSON, payRes stays null and the failure dialog is
	    // shown.
	    JSONObject resultJson = new JSONObject(data.getExtras().getString("result"));
	    
	    payRes = resultJson.getString("allinpay_pay_res");
	    payAmount = resultJson.getString("payAmount");
	    payTime = resultJson.getString("payTime");
	   } catch (JSONException e) {
	    e.printStackTrace();
	   }

	   if(payRes != null && payRes.equals("allinpay_pay_success")) {
	    //支付成功
	    showAppayRes("支付成功！");
	   } else {
	    //支付失败
	    showAppayRes("支付失败！");
	   }
	   Log.d("payResult", "payRes: " + payRes + "  payAmount: " + payAmount + "  payTime: " + payTime);
	  }
	  // Independent of the request code. Any screen started for a result that returns code 1 makes
	  // this screen pass result 1 to its own caller and close.
	  if (resultCode == 1) {
		  setResult(1, getIntent());
		  finish();
	}
	  super.onActivityResult(requestCode, resultCode, data);
	 }
	 
	 /**
	  * Returns "" for null, so a missing value is sent as an empty query parameter. Otherwise it
	  * encodes as UTF-8 form data: "a b&c" becomes "a+b%26c". UTF-8 is a required charset, so the
	  * catch branch is not expected to run.
	  */
	 private static String encodeParam(String value) {
		 if (value == null) {
			 return "";
		 }
		 try {
			 return URLEncoder.encode(value, "UTF-8");
		 } catch (UnsupportedEncodingException e) {
			 throw new IllegalStateException(e);
		 }
	 }

	 /**
	  * Shows the message in a dialog whose single button only dismisses it.
	  */
	 public void showAppayRes(String res) {
		  new AlertDialog.Builder(this)
		   .setMessage(res)
		   .setPositiveButton("确定", null)
		   .show();
		 }
}
