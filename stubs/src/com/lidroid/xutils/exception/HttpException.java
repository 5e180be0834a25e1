/*
 * Stand-in for xUtils' com.lidroid.xutils.exception.HttpException: the error handed to
 * RequestCallBack.onFailure.
 */
package com.lidroid.xutils.exception;

public class HttpException extends Exception {
	public HttpException(Throwable cause) {
		super(cause);
	}
}
