/*
 * Lists the stored user's delivery addresses, returns a tapped address to the caller, and deletes
 * an address chosen from the long-press menu. Each onResume wires the back and add buttons and
 * calls getData, which shows a progress dialog and parses the address list on a worker thread. The
 * worker passes the parsed rows to handler, which replaces the list field and binds a new
 * MyAdapter on the main thread. The caller learns the outcome from the result code: 1 with the
 * chosen address extras, or 2 when the screen is left without a choice.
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
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belritro.dyh.util.HttpConn;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeliveryAddress extends Activity {
	private HttpConn httpget = new HttpConn();
	/**
	 * Assigned only in handler on the main thread, so the adapter never sees it change while
	 * drawing. It is null until the first load returns.
	 */
	private List<Map<String, String>> list;
	private Dialog pBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.delivery_address);
	}

	@Override
	protected void onResume() {
		// Runs on every resume, so returning from DeliveryEdit reloads the list.
		initLayout();
		getData();
		super.onResume();
	}

	public void initLayout() {
		LinearLayout back = (LinearLayout) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Result 2 tells the caller that nothing was chosen; the caller's own intent is
				// passed back unchanged.
				setResult(2, getIntent());
				finish();
			}
		});
		LinearLayout more = (LinearLayout) findViewById(R.id.more);
		more.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(getApplicationContext(),
						DeliveryEdit.class));
			}
		});
	}

	public void getData() {
		pBar = new Dialog(this, R.style.dialog);
		pBar.setContentView(R.layout.progress);
		pBar.show();
		new Thread() {

			@Override
			public void run() {
				SharedPreferences sp = PreferenceManager
						.getDefaultSharedPreferences(getApplicationContext());
				StringBuffer result = httpget.getArray("/api/address/"
						+ sp.getString("name", ""));
				Message msg = Message.obtain();
				try {
					// Filled here and handed to the main thread, where the adapter reads list.
					List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
					JSONObject json = new JSONObject(result.toString());
					JSONArray datalist = json.getJSONArray("AddressList");
					// An empty AddressList sends what 0 with an empty rows list. That list is
					// still bound, so the adapter always has a list to count.
					if (datalist.length() != 0) {
						for (int i = 0; i < datalist.length(); i++) {
							Map<String, String> map = new HashMap<String, String>();
							map.put("name", datalist.getJSONObject(i)
									.getString("NAME"));
							map.put("mobile", datalist.getJSONObject(i)
									.getString("Mobile"));
							map.put("address", datalist.getJSONObject(i)
									.getString("Address"));
							map.put("addresscode", datalist.getJSONObject(i)
									.getString("AddressCode"));
							map.put("guid", datalist.getJSONObject(i)
									.getString("Guid"));
							map.put("Area", datalist.getJSONObject(i)
									.getString("Area"));
							map.put("Postalcode", datalist.getJSONObject(i)
									.getString("Postalcode"));
							rows.add(map);
						}
						// Message codes used by handler: 0 means no addresses, 1 means rows
						// present, 2 is a delete reply, and 3 is a load failure.
						msg.what = 1;
					} else
						msg.what = 0;
					msg.obj = rows;
					handler.sendMessage(msg);
				} catch (JSONException e) {
					// On a load failure the handler only dismisses the dialog and shows a toast,
					// so list keeps its previous contents.
					handler.sendEmptyMessage(3);
					e.printStackTrace();
				}

			}

		}.start();
	}

	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				pBar.dismiss();
				// Binding an adapter over the empty list clears rows left from an earlier load,
				// for example after the last address has been deleted.
				list = (List<Map<String, String>>) msg.obj;
				((ListView) findViewById(R.id.listview)).setAdapter(new MyAdapter());
				TextView nocontent = (TextView) findViewById(R.id.nocontent);
				nocontent.setVisibility(View.VISIBLE);
				break;
			case 1:
				pBar.dismiss();
				TextView nocontent1 = (TextView) findViewById(R.id.nocontent);
				nocontent1.setVisibility(View.GONE);
				ListView lv = (ListView) findViewById(R.id.listview);
				list = (List<Map<String, String>>) msg.obj;
				MyAdapter myadapter = new MyAdapter();
				lv.setAdapter(myadapter);
				// The context menu and the item click are attached only when there are rows.
				registerForContextMenu(lv);
				lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// The extras are read from the row's text views, so they carry what
						// getView displayed. The "address" extra is taken from textView3, which
						// shows Area with its commas removed.
						Intent intent = getIntent();
						intent.putExtra("name", ((TextView) view
								.findViewById(R.id.textView1)).getText());
						intent.putExtra("mobile", ((TextView) view
								.findViewById(R.id.textView2)).getText());
						intent.putExtra("address", ((TextView) view
								.findViewById(R.id.textView3)).getText());
						intent.putExtra("addresscode", ((TextView) view
								.findViewById(R.id.textView4)).getText());
						intent.putExtra("Postalcode", ((TextView) view
								.findViewById(R.id.textView5)).getText());
						// Result 1 hands the caller's own intent back, now carrying the chosen
						// address extras.
						setResult(1, intent);
						finish();

					}
				});
				break;
			case 2:
				pBar.dismiss();
				// A "201" in the reply's return field counts as success, and success reloads the
				// list through getData.
				if (msg.obj.equals("201")) {
					Toast.makeText(getApplicationContext(), "删除成功",
							Toast.LENGTH_SHORT).show();
					getData();
				} else
					Toast.makeText(getApplicationContext(), "删除失败",
							Toast.LENGTH_SHORT).show();
				break;
			case 3:
				pBar.dismiss();
				Toast.makeText(getApplicationContext(), "数据获取失败",
						Toast.LENGTH_SHORT).show();
				break;

			}

			super.handleMessage(msg);
		}
	};

	class MyAdapter extends BaseAdapter {

		public int getCount() {
			return list.size();
		}

		public Object getItem(int arg0) {
			return null;
		}

		public long getItemId(int arg0) {
			return 0;
		}

		public View getView(int position, View view, ViewGroup parent) {
			if (view == null) {
				LayoutInflater inf = LayoutInflater
						.from(getApplicationContext());
				view = inf.inflate(R.layout.delivery_item, parent, false);
				// The listbg background is applied once, when the row view is created; recycled
				// views keep it.
				view.setBackgroundResource(R.drawable.listbg);
			}
			((TextView) view.findViewById(R.id.textView1)).setText(list.get(
					position).get("name"));
			((TextView) view.findViewById(R.id.textView2)).setText(list.get(
					position).get("mobile"));
			((TextView) view.findViewById(R.id.textView3)).setText(list.get(
					position).get("Area").replace(",", ""));
			((TextView) view.findViewById(R.id.textView4)).setText(list.get(
					position).get("addresscode"));
			((TextView) view.findViewById(R.id.textView5)).setText(list.get(
					position).get("Postalcode"));
			return view;
		}

	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		ListView lv = (ListView) findViewById(R.id.listview);
		// The delete item is added only for the address list.
		if (v == lv) {
			menu.add(0, 0, 0, "删除");
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		// The position is captured before the thread starts. The thread reads that row's guid from
		// list to build the delete URL.
		final int selectedPosition = info.position;
		switch (item.getItemId()) {
		case 0:
			new Thread() {

				@Override
				public void run() {
					StringBuffer result = httpget.getArray("/api/address/del/"
							+ list.get(selectedPosition).get("guid")
							+ "?t=1&MemLoginID="
							+ PreferenceManager.getDefaultSharedPreferences(
									getApplicationContext()).getString("name", ""));
					try {
						Message msg = Message.obtain();
						JSONObject json = new JSONObject(result.toString());
						msg.obj = json.getString("return");
						msg.what = 2;
						handler.sendMessage(msg);
					} catch (JSONException e) {
						// If the delete reply cannot be parsed, no message is sent, so no toast
						// appears.
						e.printStackTrace();
					}
				}

			}.start();
			break;

		}
		return super.onContextItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// When a started activity returns result code 1, this screen also closes and reports
		// result 2 to its own caller.
		if (resultCode == 1) {
			pBar.dismiss();
			setResult(2, getIntent());
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// Pressing back reports result 2, the same as the on-screen back button.
		setResult(2, getIntent());
		finish();
		super.onBackPressed();
	}
}
