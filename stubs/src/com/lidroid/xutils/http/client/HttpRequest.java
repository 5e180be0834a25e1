/*
 * Stand-in for xUtils' com.lidroid.xutils.http.client.HttpRequest: only its nested HttpMethod, with
 * the one method this app uses.
 */
package com.lidroid.xutils.http.client;

public class HttpRequest {
	public enum HttpMethod {
		GET
	}
}
