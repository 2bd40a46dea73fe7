package com.welrinor.babydiary;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class ActivateActivity extends Activity {
	
	static boolean isSuccess=false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isSuccess=false;
		setContentView(R.layout.activate);
	}
	
	public void onActivate(View v){
		startActivity(new Intent(this,OrdersActivity.class));	
	}

	@Override
	protected void onResume() {
		super.onResume();
		// SuccessActivity sets the flag once this account is activated; returning here then closes
		// the screen. A new activation screen clears it, so a second account in the process can pay.
		if(isSuccess){
			finish();
		}
	}
	
	
}
