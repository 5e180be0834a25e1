/*
 * Shows a web page in a WebView, loading the "Url" extra only when the stored "username"
 * preference is non-empty and otherwise showing a toast and loading a fixed fallback page. Links
 * tapped inside the page open in the same WebView through the inner client, and Back steps through
 * the WebView's history before leaving the activity, handled both by a key listener on the WebView
 * and by onKeyDown.
 */
package com.belritro.dyh;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

public class WebActivity1 extends Activity{
	private WebView webview;
	private String weburl = "";

	@SuppressLint("SetJavaScriptEnabled")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview);
		webview = (WebView) findViewById(R.id.webview);
		webview.setWebViewClient(new webViewClient());
		webview.setWebChromeClient(new WebChromeClient());
		// JavaScript and DOM storage are on for the loaded pages, and caching is off so each load
		// goes to the network.
		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setDomStorageEnabled(true);
		webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		// getStringExtra yields null when the extra is absent, and that null picks the fallback
		// branch below.
		weburl = getIntent().getStringExtra("Url");
		try {
			if (weburl == null) {
				Toast.makeText(getApplicationContext(), "url错误！", Toast.LENGTH_SHORT).show();
				webview.loadUrl("http://m.baidu.com");
			}else{
				// The default "" makes a missing key behave like an empty name, so both cases take
				// the toast-and-fallback path.
				String name=PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("username", "");				
				System.out.println("username: "+name);
				if (!"".equals(name)) {
					webview.loadUrl(weburl);
				}else {
					Toast.makeText(getApplicationContext(), "用户名为空！", Toast.LENGTH_SHORT).show();
					webview.loadUrl("http://m.baidu.com");
				}
			}
			
		}catch(Exception e){
			e.printStackTrace();
		}
		// Consumes only a Back key-down that has history to go back to; returning false otherwise
		// lets the event reach the activity.
		webview.setOnKeyListener(new View.OnKeyListener() { 
			@Override  
			public boolean onKey(View v, int keyCode, KeyEvent event) {  
	 			if(event.getAction() == KeyEvent.ACTION_DOWN){
	 				if((keyCode == KeyEvent.KEYCODE_BACK)
						&& webview.canGoBack()) {
	 					webview.goBack();
						return true;
					}
				}
				return false;
	         }
	    }); 
	}
	/**
	 * Covers Back presses that reach the activity directly; with no history the default handling
	 * runs and the activity closes.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webview.canGoBack()) {
			webview.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	class webViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}
	}
}
