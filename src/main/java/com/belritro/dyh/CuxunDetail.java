/*
 * Shows one news article chosen by the "guid" intent extra. initLayout configures the image loader
 * and display options, then starts a background thread that fetches the detail JSON, stores its
 * infoList array in a field, and posts message 0 to handler, or message 1 if parsing fails. On the
 * main thread, handler renders the first item's content as HTML into the text view. It then loads
 * the article image unless the "isdown_img" preference is true.
 */
package com.belritro.dyh;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.belritro.dyh.util.HttpConn;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CuxunDetail extends Activity {
	private HttpConn http=new HttpConn();
	/**
	 * Written by the worker thread before it sends the message and read by handler only after that
	 * message arrives.
	 */
	private JSONArray infoList=new JSONArray();
    private DisplayImageOptions options;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.kuxun_detail);
		initLayout();
	}

	private void initLayout() {
		// 初始化ImageLoader   
		ImageLoaderConfiguration ILconfiguration = new ImageLoaderConfiguration.Builder(this)    
		.threadPoolSize(3)
		.threadPriority(Thread.NORM_PRIORITY - 2)
		.denyCacheImageMultipleSizesInMemory()     
		.build();    
		// ImageLoader is a process-wide singleton, and it is initialised each time this screen is
		// created.
		ImageLoader.getInstance().init(ILconfiguration);
		// 使用DisplayImageOption.Builder()创建DisplayImageOptions    
		options = new DisplayImageOptions.Builder()    
		.imageScaleType(ImageScaleType.EXACTLY)
		.showImageOnLoading(R.drawable.pic1)    
		.showImageForEmptyUri(R.drawable.pic1)    
		.showImageOnFail(R.drawable.pic1)     
		.cacheInMemory(true)    
		.cacheOnDisc(true)    
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();           
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		new Thread(){
			public void run(){
				try {
					// Only JSON errors are caught here, which leads to message 1. The response
					// must be an object holding an infoList array.
					StringBuffer result=http.getArray("/Api/MobileApi/GetNewsList.ashx?handle=GetNewsDetail&guid="+getIntent().getStringExtra("guid"));
					JSONObject json=new JSONObject(result.toString());
					infoList=json.getJSONArray("infoList");
					Message msg=Message.obtain();
					msg.what=0;
					handler.sendMessage(msg);
				} catch (JSONException e) {
					handler.sendEmptyMessage(1);
					e.printStackTrace();
				}
			}
		}.start();
		
		
	}
	Handler handler=new Handler(){

		@Override
		public void handleMessage(Message msg) {
			if(msg.what==0){
				try {
					// Only the first element of infoList is used. Non-breaking-space entities,
					// escaped or plain, are stripped before the HTML is converted.
					String content=infoList.getJSONObject(0).getString("content").replace("&amp;nbsp;", "").replace("&nbsp;", "");
					Spanned sp=Html.fromHtml(content);
					TextView tv=(TextView) findViewById(R.id.info);
					tv.setText(sp);
					ImageView img=(ImageView) findViewById(R.id.img);
					img.setScaleType(ImageView.ScaleType.FIT_XY);
					SharedPreferences sp1= PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
					// When isdown_img is true the image is skipped and the view keeps whatever the
					// layout gives it.
					boolean isdown=sp1.getBoolean("isdown_img",false);
					if(isdown==false){
						String url=infoList.getJSONObject(0).getString("articleimg");
						if(url!=null&&!"".equals(url)){
							// A relative image path is turned into a full URL by prefixing the
							// site root.
							if(!url.startsWith("http"))
								url="http://www.mall.example/"+url;
							ImageLoader.getInstance().displayImage(url, img, options);
						}

					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}else{
				Toast.makeText(getApplicationContext(), "数据获取失败", Toast.LENGTH_SHORT).show();
			}
		}
		
	};

}
