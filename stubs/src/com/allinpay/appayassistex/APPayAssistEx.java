/*
 * Plain stand-in for the entry class of a billing SDK (com.allinpay.appayassistex.APPayAssistEx):
 * startPay opens APPayActivity for result with request code 1356. No payment is made.
 */
package com.allinpay.appayassistex;

import android.app.Activity;
import android.content.Intent;

public class APPayAssistEx {
	public static void startPay(Activity activity, String payJson, String mode) {
		Intent intent = new Intent(activity, APPayActivity.class);
		intent.putExtra("payJson", payJson);
		activity.startActivityForResult(intent, 1356);
	}
}
