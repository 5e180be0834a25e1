/*
 * Edits one saved delivery address that arrives in the launching Intent's extras. initLayout fills
 * the form from those extras and wires the city picker and the save, delete and set-default
 * controls. Save and set-default first run check(), which copies the form into the instance fields
 * that the request URLs read. Each network call runs on a new thread, reads the JSON field
 * "return" and posts it to handler. The handler's what code picks the toast and the result code
 * passed back before the activity finishes, and "201" is the only value treated as success.
 */
package com.belritro.dyh;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belritro.dyh.util.HttpConn;

import org.json.JSONException;
import org.json.JSONObject;

public class DeliveryUpdate extends Activity{
	/**
	 * Shared by the three request threads; only getArray is used, always with paths starting at
	 * /api.
	 */
	private HttpConn http=new HttpConn();
	private String email;
	private String mobile;
	private String code;
	private String name;
	/**
	 * Address code sent with every save; it starts as the AddressCode extra and is replaced by the
	 * id the city picker returns.
	 */
	private String Addresscode;
	private String address;
	/**
	 * Created with the activity on the main thread, so messages posted from the worker threads are
	 * handled there, where toasts and finish() can run. A what of 1 means set-default, 2 delete
	 * and 3 save; a reply that fails to parse arrives as an empty obj and is shown as a failure.
	 */
	Handler handler=new Handler(){
		public void handleMessage(android.os.Message msg) {
			switch(msg.what){
			case 0:
				break;
			case 1:
				// On set-default success the launching Intent is reused and returned with result
				// code 2, carrying its Address extra back under the key address.
				if(msg.obj.equals("201")){
					Toast.makeText(getApplicationContext(), "修改成功", Toast.LENGTH_SHORT).show();
					final Intent i=getIntent();
					i.putExtra("address",getIntent().getStringExtra("Address"));
					setResult(2, i);
					finish();
				}else{
					Toast.makeText(getApplicationContext(), "修改失败", Toast.LENGTH_SHORT).show();
				}
				break;
			case 2:
				// On delete success the unchanged launching Intent is returned with result code 3.
				if(msg.obj.equals("201")){
					Toast.makeText(getApplicationContext(), "删除成功", Toast.LENGTH_SHORT).show();
					setResult(3, getIntent());
					finish();
				}else{
					Toast.makeText(getApplicationContext(), "删除失败", Toast.LENGTH_SHORT).show();
				}
				break;
			case 3:
				// Save success also returns result code 3, the same code as delete.
				if(msg.obj.equals("201")){
					Toast.makeText(getApplicationContext(), "修改成功", Toast.LENGTH_SHORT).show();
					setResult(3, getIntent());
					finish();
				}else{
					Toast.makeText(getApplicationContext(), "修改失败", Toast.LENGTH_SHORT).show();
				}	
			}
			
		};
	};
	
	
	protected void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.delivery_edit1);
		initLayout();
		
	}
	public void initLayout() {
		// The city drops commas and pipes and the area drops commas, then the city text is cut out
		// of the area so the address field shows only the rest. For example, ecity "A,B|" gives
		// "AB", and Area "A,B,Rd 1" gives "ABRd 1", so the address field shows "Rd 1".
		String city=getIntent().getStringExtra("ecity").replace(",","").replace("|", "");
		String area=getIntent().getStringExtra("Area").replace(",","");
		((EditText) findViewById(R.id.eaddress)).setText(area.replace(city, ""));// 地址
		((TextView) findViewById(R.id.ecity)).setText(city);// 城市
		((TextView) findViewById(R.id.ecity)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Request code 0; onActivityResult ignores request codes and reacts only to result
				// code 1.
				Intent intent1=new Intent(getApplicationContext(), DeliveryProvince.class);
				startActivityForResult(intent1,0);
			}
		});
		;
		((TextView) findViewById(R.id.ename)).setText(getIntent().getStringExtra("NAME"));// 姓名
		((TextView) findViewById(R.id.emobile)).setText(getIntent().getStringExtra("Mobile"));// 电话
		((TextView) findViewById(R.id.ecode)).setText(getIntent().getStringExtra("Postalcode"));// 邮编
		((TextView) findViewById(R.id.eemail)).setText(getIntent().getStringExtra("Email"));// 邮箱
		// Kept so that a save made without picking a new city sends the original code.
		Addresscode = getIntent().getStringExtra("AddressCode");// 地址码

		 ((LinearLayout) findViewById(R.id.back)).setOnClickListener(new View.OnClickListener() {

		 @Override
		 public void onClick(View arg0) {
		 finish();
		
		 }
		 });

		// The update is sent only when check() passes, and every text value it sends comes from
		// the fields check() has just filled.
		findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (check()) {
					new Thread() {
						public void run() {
							Message msg = Message.obtain();
							try {
								// The record is named twice, by id and by guid, both from the Guid
								// extra. Text values pass through toUTF8, while Addresscode and
								// MemLoginID are appended as they are. MemLoginID is the name
								// stored in default shared preferences, or empty if none is
								// stored.
								StringBuffer result = http
										.getArray("/api/address/?id="
												+ getIntent().getStringExtra(
														"Guid")
												+ "&NAME="
												+ PersonalAccountActivity.toUTF8(name)
												+ "&Email="
												+ PersonalAccountActivity.toUTF8(email)
												+ "&AddressValue="
												+ PersonalAccountActivity.toUTF8(((TextView) findViewById(R.id.ecity))
														.getText().toString())
												+ "&Address=" + PersonalAccountActivity.toUTF8(address)
												+ "&Mobile=" + PersonalAccountActivity.toUTF8(mobile)
												+ "&Postalcode=" + PersonalAccountActivity.toUTF8(code)
												+ "&Addresscode=" + Addresscode
												+ "&MemLoginID="
												+ PreferenceManager
														.getDefaultSharedPreferences(
																getApplicationContext())
														.getString("name", "")+"&guid="+getIntent().getStringExtra(
																"Guid"));
								JSONObject json = new JSONObject(result
										.toString());
								// A what of 3 routes the server's return value to the save branch
								// of handler.
								msg.obj = json.getString("return");
								msg.what = 3;
							} catch (JSONException e) {
								// An empty obj never equals "201", so a reply that cannot be
								// parsed is reported as a failed save.
								msg.obj = "";
								msg.what = 3;
								e.printStackTrace();
							}
							handler.sendMessage(msg);
						};
					}.start();

				}

			}
		});
		findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Deletion asks for confirmation first; the cancel button's empty listener just
				// lets the dialog close.
				final AlertDialog.Builder b = new AlertDialog.Builder(DeliveryUpdate.this);
				b.setIcon(R.drawable.ic_launcher);
				b.setTitle("确认删除");
				b.setPositiveButton("确认", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only an address whose IsDefault extra is 0, or absent, is deleted; for
						// any other value a toast refuses and nothing is sent.
						if(getIntent().getIntExtra("IsDefault", 0)==0){
							new Thread() {
								public void run() {
									Message msg = Message.obtain();
									try {
										// Delete sends t=1 on the del path, while set-default
										// calls the same path with t=2.
										StringBuffer result = http.getArray("/api/address/del/"+getIntent().getStringExtra("Guid")+"?t=1&MemLoginID="+PreferenceManager
					.getDefaultSharedPreferences(
							getApplicationContext())
					.getString("name", ""));
										JSONObject json = new JSONObject(result
												.toString());
										msg.obj=json.getString("return");
										msg.what = 2;
									} catch (JSONException e) {
										msg.obj = "";
										msg.what = 2;
										e.printStackTrace();
									}
									handler.sendMessage(msg);
								};
							}.start();
						}else{
							Toast.makeText(getApplicationContext(), "默认地址不能删除", Toast.LENGTH_SHORT).show();
						}

								}
								});
							b.setNegativeButton("取消", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {

								}
								});
							b.show();
			}
		});
		
		((TextView) findViewById(R.id.moren)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (check()) {
					new Thread() {
						public void run() {
							Message msg = Message.obtain();
							// what is set before the try, so both a parsed reply and a parse
							// failure reach the set-default branch.
							msg.what=1;
							try {
								
								// Set-default first saves the current form with the same URL that
								// save uses, then sends the t=2 del call. result is overwritten,
								// so only the second reply is parsed.
								StringBuffer result = http
										.getArray("/api/address/?id="
												+ getIntent().getStringExtra(
														"Guid")
												+ "&NAME="
												+ PersonalAccountActivity.toUTF8(name)
												+ "&Email="
												+ PersonalAccountActivity.toUTF8(email)
												+ "&AddressValue="
												+ PersonalAccountActivity.toUTF8(((TextView) findViewById(R.id.ecity))
														.getText().toString())
												+ "&Address=" + PersonalAccountActivity.toUTF8(address)
												+ "&Mobile=" + PersonalAccountActivity.toUTF8(mobile)
												+ "&Postalcode=" + PersonalAccountActivity.toUTF8(code)
												+ "&Addresscode=" + Addresscode
												+ "&MemLoginID="
												+ PreferenceManager
														.getDefaultSharedPreferences(
																getApplicationContext())
														.getString("name", "")+"&guid="+getIntent().getStringExtra(
																"Guid"));
								result = http
										.getArray("/api/address/del/" +getIntent().getStringExtra("Guid")+ "?t=2&MemLoginID="
												+ PreferenceManager
														.getDefaultSharedPreferences(
																getApplicationContext())
														.getString("name", ""));
								JSONObject json = new JSONObject(result
										.toString());
								msg.obj=json.getString("return");								
								
							} catch (JSONException e) {
								msg.obj="";
								e.printStackTrace();
							}
							handler.sendMessage(msg);
						};
					}.start();

				}
				
			}
		});
		
	}

	
	 /**
	  * Copies the form into the name, mobile, address, code and email fields, then checks the
	  * rules in order. Name, mobile, address and city must be non-empty, and
	  * DeliveryEdit.isMobileNO must accept the mobile. The email must be empty or match the
	  * pattern, and the name must be 2 to 4 characters in the 一 to 龥 range. Only the first rule
	  * that fails shows a toast, and the method returns true only when all pass. A five-character
	  * Chinese name with a valid phone and no email fails only the name rule.
	  */
	 protected boolean check() {
		 Boolean flag=false;
			name = ((EditText) findViewById(R.id.ename)).getText().toString();
			mobile = ((EditText) findViewById(R.id.emobile)).getText()
					.toString();
			address = ((TextView) findViewById(R.id.eaddress)).getText()
					.toString();
			
			code = ((EditText) findViewById(R.id.ecode)).getText().toString();
			email = ((EditText) findViewById(R.id.eemail)).getText().toString();
			String email_zhengze = "^([a-zA-Z0-9_\\.\\-])+\\@(([a-zA-Z0-9\\-])+\\.)+([a-zA-Z0-9]{2,4})+$";

			if (name.length() > 0
					&& mobile.length() > 0
					&& address.length() > 0
					&& (((TextView) findViewById(R.id.ecity)).getText()
							.toString().length() > 0)) {
				if (DeliveryEdit.isMobileNO(mobile)) {
					if(email.length() > 0&&!email.matches(email_zhengze)){
						Toast.makeText(getApplicationContext(), "请输入正确的邮箱", Toast.LENGTH_SHORT).show();		
					}else if(!name.matches("^[一-龥]{2,4}$")){
						Toast.makeText(getApplicationContext(), "收货姓名必须为2-4个字的汉字", Toast.LENGTH_SHORT).show();	
					}else{
						flag=true;
					}


				} else {
		Toast.makeText(getApplicationContext(), "请输入正确的手机号",
				Toast.LENGTH_SHORT).show();
			}
			} else {
		Toast.makeText(getApplicationContext(), "请输入必填信息",
				Toast.LENGTH_SHORT).show();
			}
			return flag;			
		}
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
			// Any request code is accepted; a result code of 1 from the picker replaces both the
			// address code that is sent and the city that is shown.
			if (resultCode==1) {
				Addresscode=data.getStringExtra("id");
				((TextView) findViewById(R.id.ecity)).setText(data.getStringExtra("name"));
			}
	};
}
