/*
 * Subclasses call send with a full API path after setting their layout, and handler passes the
 * outcome to their done or failText. A reply that fails to parse becomes an empty string, which
 * counts as failure.
 */
package com.belritro.dyh;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.belritro.dyh.util.HttpConn;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 订单的确认收货、退款/退货申请和评价页：请求在子线程里发出，应答的 "return" 为 "200" 时调用 done()，否则提示 failText()
 */
public abstract class OrderRequest extends Activity {

	private HttpConn httpget = new HttpConn();

	/**
	 * Created with the activity on the main thread, so done() and the toast run there.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.obj.equals("200")) {
				done();
			} else {
				Toast.makeText(getApplicationContext(), failText(), Toast.LENGTH_SHORT).show();
			}
			super.handleMessage(msg);
		}
	};

	/** 当前会员的登录名 */
	protected String name() {
		return PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("name", "");
	}

	protected void send(final String path) {
		new Thread() {
			public void run() {
				StringBuffer result = httpget.getArray(path);
				Message msg = Message.obtain();
				try {
					// Only the "return" field is read; the rest of the reply is ignored.
					msg.obj = new JSONObject(result.toString()).getString("return");
				} catch (JSONException e) {
					e.printStackTrace();
					msg.obj = "";
				}
				handler.sendMessage(msg);
			};
		}.start();
	}

	protected abstract void done();

	protected abstract String failText();
}
