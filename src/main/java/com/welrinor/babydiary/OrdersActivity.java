/*
 * Shows the product name and price and passes both to Billing.pay; a true result moves on to
 * SuccessActivity and closes this screen, while false keeps it open with a toast.
 */
package com.welrinor.babydiary;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import stubs.Billing;

public class OrdersActivity extends Activity {
	/**
	 * The same two constants feed both the labels and the payment call, so the text shown matches
	 * what is charged.
	 */
	static final String SUBJECT = "激活成长记", PRICE = "9.9元";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.orders);
		((TextView) findViewById(R.id.product_subject)).setText(SUBJECT);
		((TextView) findViewById(R.id.product_price)).setText(PRICE);
	}

	public void onPay(View v) {
		if (Billing.pay(this, SUBJECT, PRICE)) {
			startActivity(new Intent(this, SuccessActivity.class));
			finish();
		} else {
			Toast.makeText(this, "支付未完成", Toast.LENGTH_SHORT).show();
		}
	}
}
