/*
 * Stand-in for xUtils' com.lidroid.xutils.HttpUtils (the library is not served by any registry):
 * only the members this app calls. The request itself (URL escaping, sending, reading the body as
 * UTF-8) is done by the app's own com.belritro.dyh.util.HttpConn.fetch.
 */
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.belritro.dyh.util.HttpConn;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

public class HttpUtils {
	/** Sends the request on a worker thread; the callback runs on the main thread. */
	public void send(HttpRequest.HttpMethod method, final String url, final RequestCallBack<String> callBack) {
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread() {
			public void run() {
				try {
					final String body = HttpConn.fetch(url, null);
					handler.post(new Runnable() {
						public void run() {
							callBack.onSuccess(new ResponseInfo<String>(body));
						}
					});
				} catch (final Exception e) {
					handler.post(new Runnable() {
						public void run() {
							callBack.onFailure(new HttpException(e), e.getMessage());
						}
					});
				}
			}
		}.start();
	}
}
