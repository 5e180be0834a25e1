/*
 * Stand-in for xUtils' com.lidroid.xutils.http.ResponseInfo: only the field this app reads.
 */
package com.lidroid.xutils.http;

public class ResponseInfo<T> {
	public final T result;

	public ResponseInfo(T result) {
		this.result = result;
	}
}
