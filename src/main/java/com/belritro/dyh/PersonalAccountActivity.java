/*
 * Shows the signed-in user's account balance and offers a withdrawal dialog that submits a
 * withdrawal request to the server. On creation three background threads fetch the bank card list,
 * the current balance and the withdrawable balance. Each thread posts its parsed JSON to a
 * main-thread Handler keyed by message code, and the Handler stores the values in fields. The
 * withdrawal dialog reads those fields when it opens: the first bank card and the withdrawable
 * amount. A bank picked on AddBankActivity replaces the card through onActivityResult. A confirmed
 * amount is sent by applyDeposit, which refreshes both balances when the server replies with 200.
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
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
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
import java.text.SimpleDateFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PersonalAccountActivity extends Activity {
	private TextView tv_person_count;
	private EditText et_deposit_number;
	/**
	 * The same field holds either the loading progress dialog from getCountInfo or the withdrawal
	 * dialog, whichever was assigned last, and every dismiss call acts on that one.
	 */
	private Dialog dialog;
	private JSONArray bankArray;
	private Dialog pBar;// 自定义进度条
	/**
	 * Comes either from the first entry of the fetched bank list or from the AddBankActivity
	 * result, and is sent as BankNum in applyDeposit.
	 */
	private String BankCardID;
	private String RealName;
	private TextView tv_card_number;
	private TextView tv_bank;
	private HttpConn httpget = new HttpConn();
	/**
	 * Together with COUNT this requests only the first page of five bank cards, as in
	 * "?pageIndex=1&pageCount=5".
	 */
	private int page = 1;
	private final int COUNT = 5;// 每页显示的数量
	/**
	 * The amount the user may withdraw, filled by message code 4. It stays 0 until that reply
	 * arrives or when the server does not return 200.
	 */
	private int AvailableGolden;
	/**
	  * 返回的余额
	  * 
	  */
	private int CurrentCoin;// 总的余额
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			// Message codes: 1 is the current balance, 2 a non-empty bank list, 3 a failed balance
			// parse, and 4 the withdrawable balance. Any other code, such as 0 from an empty bank
			// list, is ignored.
			switch (msg.what) {
			case 1:
				try {
					dialog.dismiss();
					JSONObject json = (JSONObject) msg.obj;
					// On a non-200 reply the earlier CurrentCoin value is shown again, so the
					// label reads "￥0" if no balance has arrived yet.
					if ("200".equals(json.getString("return"))) {
						CurrentCoin = json.getInt("CurrentGolden");
					}
					tv_person_count.setText("￥" + CurrentCoin);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case 2:
				bankArray = (JSONArray) msg.obj;
				break;
			case 3:
				dialog.dismiss();
				break;
			case 4:
				try {
					JSONObject json = (JSONObject) msg.obj;
					if ("200".equals(json.getString("return"))) {
						AvailableGolden = json.getInt("AvailableGolden");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_person_count);
		initLayout();
	}

	private void initLayout() {
		// The fetches start before tv_person_count is looked up. This works because their replies
		// are handled on the main thread only after onCreate has returned.
		getBankList();
		getCountInfo();
		getUseCoin();
		this.tv_person_count = (TextView) findViewById(R.id.tv_person_count);
		// 返回
		RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.relativeLayout);
		relativeLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// 资金变动
		RelativeLayout change_detail = (RelativeLayout) findViewById(R.id.change_detail);
		change_detail.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(PersonalAccountActivity.this,
						ChangeDetailActivity.class));
			}
		});
		// 提现申请
		RelativeLayout deposit_apply = (RelativeLayout) findViewById(R.id.deposit_apply);
		deposit_apply.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(PersonalAccountActivity.this,
						DepositApplyActivity.class));
			}
		});

		TextView tv_deposit = (TextView) findViewById(R.id.tv_deposit);
		tv_deposit.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Assigning here replaces any progress dialog still held in the field, so later
				// dismiss calls act on this withdrawal dialog.
				dialog = new Dialog(PersonalAccountActivity.this,
						R.style.MyDialog);
				LayoutInflater factory = LayoutInflater
						.from(PersonalAccountActivity.this.getBaseContext());
				View view = factory.inflate(R.layout.dialog6, null);
				et_deposit_number = (EditText) view
						.findViewById(R.id.et_deposit_number);

				tv_card_number = (TextView) view
						.findViewById(R.id.tv_card_number);
				tv_bank = (TextView) view.findViewById(R.id.tv_bank);
				// 默认显示第一张银行卡
				try {
					// If the bank list has not arrived or was empty, the card and bank labels keep
					// their layout defaults and BankCardID stays at its previous value.
					if (bankArray != null) {

						String bankName = bankArray.getJSONObject(0).getString(
								"BankName");
						BankCardID = bankArray.getJSONObject(0).getString(
								"BankCardID");
						RealName = bankArray.getJSONObject(0).getString(
								"RealName");
						String bankCardId = getBankNumber(BankCardID);
						tv_card_number.setText(bankCardId);
						tv_bank.setText(bankName);

					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// 设置余额
				TextView tv_money = (TextView) view.findViewById(R.id.tv_money);
				// Shows the value cached when the dialog opens. A reply that arrives while the
				// dialog is open does not update this label.
				tv_money.setText("￥" + AvailableGolden);
				dialog.setContentView(view);
				dialog.show();
				RelativeLayout select_bank = (RelativeLayout) view
						.findViewById(R.id.select_bank);
				select_bank.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(PersonalAccountActivity.this,
								AddBankActivity.class);
						// Request code 100 is not checked in onActivityResult; only the result
						// code 200 matters there.
						startActivityForResult(intent, 100);
					}
				});
				// 取消提现申请
				Button btn_cancel = (Button) view
						.findViewById(R.id.btn_cancel);
				btn_cancel.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				// 确定提现申请
				Button btn_confirm = (Button) view
						.findViewById(R.id.btn_confirm);
				btn_confirm.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						String count = et_deposit_number.getText().toString()
								.trim();

						// With AvailableGolden at 100, "150" shows the maximum warning, exact "0"
						// shows the zero warning and "50" is submitted. The comparison uses a
						// double, so "99.5" passes.
						if (TextUtils.isEmpty(count)) {
							Toast.makeText(PersonalAccountActivity.this,
									"请输入提现金额", Toast.LENGTH_SHORT).show();
						} else if (!TextUtils.isEmpty(count)
								&& Double.parseDouble(count) > AvailableGolden) {
							Toast.makeText(getApplicationContext(),
									"最多只能提现" + AvailableGolden + "元",
									Toast.LENGTH_SHORT).show();

						} else if (count.equals("0")) {
							Toast.makeText(getApplicationContext(),
									"提现金额不能为0", Toast.LENGTH_SHORT).show();

						} else {
							applyDeposit();
						}
						// The dialog closes after every branch, including a failed check, so the
						// user must reopen it to try again.
						dialog.dismiss();
					}
				});
			}
		});

	}

	/**
	 * 获取账户可用总余额
	 */
	public void getUseCoin() {
		SharedPreferences loginSettings = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		// An empty name is used when nothing is stored, giving the path "/api/GetAvailableGolden/"
		// with no user.
		final String name = loginSettings.getString("name", "");
		new Thread() {
			public void run() {
				Message msg = new Message();
				try {
					StringBuffer result = httpget
							.getArray("/api/GetAvailableGolden/" + name);
					JSONObject json = new JSONObject(result.toString());
					msg.obj = json;
					msg.what = 4;
					handler.sendMessage(msg);
				} catch (JSONException e) {
					e.printStackTrace();

				}

			}

		}.start();
	}

	private void getCountInfo() {
		// 显示加载进度
		dialog = new Dialog(this, R.style.dialog);
		dialog.setContentView(R.layout.progress);
		dialog.show();
		SharedPreferences loginSettings = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		final String name = loginSettings.getString("name", "");
		new Thread() {
			public void run() {
				Message msg = new Message();
				try {
					StringBuffer result = httpget
							.getArray("/api/GetCurrentGolden/" + name);
					JSONObject json = new JSONObject(result.toString());
					msg.obj = json;
					msg.what = 1;
					handler.sendMessage(msg);

				} catch (JSONException e) {
					// Code 3 only dismisses the progress dialog, so a parse failure does not leave
					// the spinner on screen.
					handler.sendEmptyMessage(3);
					e.printStackTrace();

				}

			}
		}.start();
	}

	/**
	 * 获取银行卡列表
	 */
	private void getBankList() {
		SharedPreferences loginSettings = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		final String name = loginSettings.getString("name", "");
		new Thread() {
			public void run() {
				Message msg = new Message();
				try {
					// The name is URL-encoded here, so characters outside ASCII are sent as
					// percent-escaped UTF-8 bytes.
					String user = toUTF8(name);
					StringBuffer result = httpget.getArray("/api/GetMemberBank/"
							+ user + "?pageIndex=" + page + "&pageCount="
							+ COUNT);
					JSONObject json = new JSONObject(result.toString());
					JSONArray array = json.getJSONArray("Data");
					msg.obj = array;
					// A missing "Data" key throws before this check, leaving what at 0; an empty
					// array also leaves it at 0. In both cases the handler ignores the message and
					// bankArray stays as it was.
					if (array != null && array.length() > 0)
						msg.what = 2;// 判断数组是否为空
				} catch (JSONException e) {

					e.printStackTrace();

				}
				// Sent outside the try block, so exactly one message is posted whether parsing
				// succeeded or not.
				handler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * 申请提现
	 */
	public void applyDeposit() {
		pBar = new Dialog(this, R.style.dialog);
		pBar.setContentView(R.layout.progress);
		pBar.show();
		HttpUtils httpUtils = new HttpUtils();
		String Money = et_deposit_number.getText().toString().trim();
		String BankName = tv_bank.getText().toString();
		SharedPreferences loginSettings = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		String name = loginSettings.getString("name", "");
		// The amount is sent as both Money and Gold, and UserRemark is sent empty. Every value is
		// URL-encoded, and a null value becomes an empty parameter.
		String OrderNumber = getOrderNumber();
		String url = HttpConn.RootWeb+"/api/account/ApplyPayCoin/add/?BankNum=" + toUTF8(BankCardID)
				+ "&Memlogin=" + toUTF8(name) + "&Money=" + toUTF8(Money)
				+ "&UserRemark=&OrderNumber=" + toUTF8(OrderNumber) + "&Gold=" + toUTF8(Money)
				+ "&BankName=" + toUTF8(BankName) + "&BankUserName=" + toUTF8(RealName);
		httpUtils.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException exception, String msg) {
				pBar.dismiss();
				dialog.dismiss();
				Toast.makeText(PersonalAccountActivity.this, "申请失败",
						Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				pBar.dismiss();
				try {
					String data = responseInfo.result;

					JSONObject jsonobject = new JSONObject(data);
					int result = jsonobject.getInt("return");
					// On success the progress dialog from getCountInfo replaces the field before
					// dialog.dismiss() runs on the next line.
					if (result == 200) {
						// 申请成功，刷新余额数据
						getUseCoin();
						getCountInfo();
						dialog.dismiss();
						Toast.makeText(PersonalAccountActivity.this, "申请成功",
								Toast.LENGTH_SHORT).show();
					} else {
						dialog.dismiss();
						Toast.makeText(PersonalAccountActivity.this, "申请失败",
								Toast.LENGTH_SHORT).show();
					}

				} catch (JSONException e) {
					dialog.dismiss();
					Toast.makeText(PersonalAccountActivity.this, "申请失败",
							Toast.LENGTH_SHORT).show();

					e.printStackTrace();
				}

			}
		});

	}

	/**
	 * Keeps the first four and last four characters, for example "1234567890123456" gives
	 * "1234****3456". Input shorter than four characters makes substring throw.
	 */
	public String getBankNumber(String bankNumber) {
		// 只显示卡号的前四位和后四位
		String BankNumber = bankNumber.substring(0, 4);
		BankNumber += "****";
		BankNumber += bankNumber.substring(bankNumber.length() - 4,
				bankNumber.length());
		return BankNumber;
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result code 200 is the custom value this screen expects, with extras BankCard, BankName
		// and RealName. Other result codes, including a cancelled pick, leave the current card
		// unchanged.
		if (resultCode == 200) {
			BankCardID = data.getStringExtra("BankCard");
			String bankName = data.getStringExtra("BankName");
			String bankNumber = getBankNumber(BankCardID);
			RealName = data.getStringExtra("RealName");
			// The labels exist only after the withdrawal dialog has been opened once; before that
			// only the fields are updated.
			if (tv_card_number != null && tv_bank != null) {

				tv_card_number.setText(bankNumber);
				tv_bank.setText(bankName);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public String getOrderNumber() {
		long date = System.currentTimeMillis();
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
				"yyyyMMddHHmmssSSS");
		// Produces "T" followed by 17 digits down to milliseconds, so two calls in the same
		// millisecond return the same number.
		return "T" + simpleDateFormat.format(date);
	}
	/**
	 * URL地址不能够是中文，需要转码成UTF-8
	 * 
	 * @param name
	 * @return
	 */
	public static String toUTF8(String name) {
		// Returns an empty string for null input or if encoding fails. URLEncoder turns a space
		// into "+" and each non-ASCII byte into a %XX escape.
		String username = "";
		if (name == null) {
			return username;
		}
		try {
			username = URLEncoder.encode(name, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return username;
	}

}
