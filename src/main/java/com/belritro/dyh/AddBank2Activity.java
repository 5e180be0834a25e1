/*
 * Collects a bank card holder's name, bank name, card number and a region, then registers the card
 * with the server. The region comes from DeliveryProvince, started for a result; its "id" goes
 * into cityCode and its "name" into the ecity text view. On submit all four values must be
 * non-empty and the card number must be 16 or 19 digits. addBankCard then sends one GET with a
 * progress dialog up. A JSON reply with "return" 200 opens AddBankActivity and finishes this
 * screen; any other outcome only shows a failure toast.
 */
package com.belritro.dyh;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belritro.dyh.util.HttpConn;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class AddBank2Activity extends Activity implements OnClickListener{
	private EditText real_name;
	private EditText et_bank_name;
	private EditText et_bankcard;
	private Button add_bank;
	private String RealName;
	private String BankName;
	private String BankCardID;
	/**
	 * Region text read from the ecity view at submit time and sent as the Address parameter.
	 */
	private String ecity;
	private LinearLayout rl_area;
	private HttpConn httpget = new HttpConn();
	/**
	 * Region code assigned only in onActivityResult and sent as the AddressCode parameter.
	 */
	private String cityCode;
	private Dialog pBar;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_bank2);
		initLayout();
	}
	//初始化
	private void initLayout() {
		real_name = (EditText) findViewById(R.id.real_name);
		et_bank_name = (EditText) findViewById(R.id.et_bank_name);
		et_bankcard = (EditText) findViewById(R.id.et_bankcard);
		add_bank = (Button) findViewById(R.id.add_bank);
		rl_area = (LinearLayout) findViewById(R.id.rl_area);
		
		rl_area.setOnClickListener(this);
		//返回
		((RelativeLayout) findViewById(R.id.relativeLayout)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AddBank2Activity.this.finish();
			}
		});
		//点击事件
		add_bank.setOnClickListener(new OnClickListener() {	
			
			@Override
			public void onClick(View v) {
				RealName=real_name.getText().toString().trim();
				BankName=et_bank_name.getText().toString().trim();
				BankCardID=et_bankcard.getText().toString().trim();
				// The card check runs on every submit but only matters once all four fields are
				// non-empty.
				boolean bankCard = isBankCard(BankCardID);
				//选择的地区
				ecity = ((TextView) AddBank2Activity.this.findViewById(R.id.ecity)).getText().toString().trim();
				
				// The region counts as filled by the text shown in the ecity view, not by whether
				// cityCode was set.
				if(TextUtils.isEmpty(RealName)||TextUtils.isEmpty(BankName)||TextUtils.isEmpty(BankCardID)||TextUtils.isEmpty(ecity)){
					Toast.makeText(AddBank2Activity.this, "请填写完整的信息", Toast.LENGTH_SHORT).show();
				}else{
					if(!bankCard){//判断银行只有16和19
						Toast.makeText(AddBank2Activity.this, "请输入正确的卡号", Toast.LENGTH_SHORT).show();
					}else{
						addBankCard();//添加
					}
					
				}
				
			}
		});
	}
	/**
	 * 添加银行卡
	 */
	public void addBankCard(){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// The member id comes from the "name" preference, with an empty string when absent.
		String name = sp.getString("name", "");
		HttpUtils httpUtils = new HttpUtils();
		// The free-text values are percent-encoded through PersonalAccountActivity.toUTF8.
		// BankCardID is inserted as is, since it already passed the digits-only check; cityCode is
		// inserted as received.
		String url1 = HttpConn.RootWeb+"/api/account/memberBank/add?AddressCode="+cityCode+"&MemLoginID="+PersonalAccountActivity.toUTF8(name)+"&BankName="+
				PersonalAccountActivity.toUTF8(BankName)+"&RealName="+PersonalAccountActivity.toUTF8(RealName)+"&BankCardID="+BankCardID+"&Address="+PersonalAccountActivity.toUTF8(ecity);
		pBar = new Dialog(this, R.style.dialog);
		pBar.setContentView(R.layout.progress);
		pBar.show();
		httpUtils.send(HttpRequest.HttpMethod.GET, url1, new RequestCallBack<String>() {
			@Override
			public void onFailure(HttpException error, String message) {
				// The dialog is dismissed on both the failure and the success path before any
				// toast.
				pBar.dismiss();
				Toast.makeText(getApplicationContext(), "添加失败", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				pBar.dismiss();
				String result = responseInfo.result;
				try {
					JSONObject jsonObject = new JSONObject(result);
					// getInt throws when "return" is missing or not a number, which lands in the
					// catch and shows the same failure toast.
					int res=jsonObject.getInt("return");
					if(res==200){
						startActivity(new Intent(getApplicationContext(),AddBankActivity.class));
						finish();
						Toast.makeText(getApplicationContext(), "添加成功", Toast.LENGTH_SHORT).show();
					}else{
						Toast.makeText(getApplicationContext(), "添加失败", Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					Toast.makeText(getApplicationContext(), "添加失败", Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
			}
		});
	}
	//选择地址
	@Override
	public void onClick(View v) {
		Intent intent =new Intent(this, DeliveryProvince.class);
		// Request code 2 is sent but onActivityResult does not check it.
		startActivityForResult(intent, 2);
	}
	//获取传过来的值
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only result code 1 is accepted; a cancelled or other result leaves the previous region
		// and code untouched.
		if(resultCode==1){
			cityCode = data.getStringExtra("id");
			((TextView)findViewById(R.id.ecity)).setText(data.getStringExtra("name"));
		}
	}
	
	//验证银行卡
	public boolean isBankCard(String bankCard){
		// Both alternatives are anchored, so find() accepts only a whole string of exactly 19 or
		// exactly 16 digits. For example, 16 digits pass, while 17 digits or "1234 5678…" fail.
		String regex="^\\d{19}$|^\\d{16}$";
		Pattern pattern=Pattern.compile(regex);
		Matcher matcher=pattern.matcher(bankCard);
		return matcher.find();
	}
}
