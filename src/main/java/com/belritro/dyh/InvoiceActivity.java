/*
 * Invoice editor: prefills the checkbox, title and detail from the Intent extras and, on confirm,
 * returns all three in a result Intent.
 */
package com.belritro.dyh;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * 发票信息，返回 "isInvoice"、"title"、"detail"
 */
public class InvoiceActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.invoice);
		final CheckBox isinvoice = (CheckBox) findViewById(R.id.isinvoice);
		final EditText title = (EditText) findViewById(R.id.invoice_title);
		final EditText detail = (EditText) findViewById(R.id.invoice_detail);
		isinvoice.setChecked(getIntent().getBooleanExtra("isInvoice", false));
		// Only an extra that is present overwrites the field's layout text.
		if (getIntent().getStringExtra("title") != null) {
			title.setText(getIntent().getStringExtra("title"));
		}
		if (getIntent().getStringExtra("detail") != null) {
			detail.setText(getIntent().getStringExtra("detail"));
		}
		((LinearLayout) findViewById(R.id.back)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((Button) findViewById(R.id.confirm)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("isInvoice", isinvoice.isChecked());
				intent.putExtra("title", title.getText().toString());
				intent.putExtra("detail", detail.getText().toString());
				// Result code 0 equals Activity.RESULT_CANCELED, the same code a back press
				// produces. A caller can only tell a confirm apart by the data being non-null.
				setResult(0, intent);
				finish();
			}
		});
	}
}
